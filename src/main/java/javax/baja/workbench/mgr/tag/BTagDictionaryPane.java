package javax.baja.workbench.mgr.tag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tag.TagInfo;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.workbench.mgr.MgrTagDictionary;

/**
 * BTagDictionaryPane shows the tag groups and tags of one dictionary of the
 * tag dictionary service, picked by its namespace and narrowed by a search
 * text and a tag filter; the rows selected in its table become the selected
 * objects of the tag dictionary support.
 */
public class BTagDictionaryPane
  extends BEdgePane
{
  public static final Action updateDictionary = newAction(0, null);
  public void updateDictionary() { invoke(updateDictionary, null, null); }

  public static final Action selectionModified = newAction(0, null);
  public void selectionModified() { invoke(selectionModified, null, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagDictionaryPane.class);

  public BTagDictionaryPane() { this(null); }

  public BTagDictionaryPane(MgrTagDictionary mgr)
  {
    this.mgr = mgr;
    BGridPane top = new BGridPane(4);
    top.add(null, new BLabel("Dictionary"));
    top.add(null, namespaces);
    top.add(null, new BLabel("Search"));
    top.add(null, search);
    setTop(top);
    setCenter(table);
    linkTo(namespaces, BListDropDown.valueModified, updateDictionary);
    linkTo(search, BTextField.actionPerformed, updateDictionary);
    linkTo(table, BTable.selectionModified, selectionModified);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /** The component whose tags are edited: the filter checks the rows against it. */
  public void setTagEditComp(BComponent comp) { tagEditComp = comp; }
  public BComponent getTagEditComp() { return tagEditComp; }

  public void setTagFilter(BTagFilterEnum filter) { this.filter = filter; }
  public BTagFilterEnum getTagFilter() { return filter; }

  /** Whether the tags are listed under the tag groups, or the tag groups only. */
  public void setTagsRootExpanded(boolean expanded) { tagsExpanded = expanded; }

  public BTable getTable() { return table; }

  /** The namespace of the dictionary shown, or null. */
  public String getNamespace()
  {
    Object ns = namespaces.getSelectedItem();
    return ns == null ? null : ns.toString();
  }

  /** Show the dictionary of the namespace, if the service holds one. */
  public void setNamespace(String namespace)
  {
    loadNamespaces();
    if (namespaces.getList().indexOfItem(namespace) >= 0)
      namespaces.setSelectedItem(namespace);
    doUpdateDictionary();
  }

  public String getTagSearch() { return search.getText(); }

  public void setTagSearch(String text)
  {
    search.setText(text == null ? "" : text);
    doUpdateDictionary();
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /** Lists the rows of the dictionary picked that pass the search and the filter. */
  public void doUpdateDictionary()
  {
    loadNamespaces();
    rows.clear();
    TagDictionaryService service = mgr == null ? null : mgr.getTagDictionaryService();
    String ns = getNamespace();
    Optional<TagDictionary> dict = service == null || ns == null ? Optional.empty() : service.getTagDictionary(ns);
    if (dict.isPresent())
    {
      try
      {
        for (Iterator<TagGroupInfo> i = dict.get().getTagGroups(); i.hasNext(); )
        {
          TagGroupInfo g = i.next();
          if (accept(g.getGroupId().getQName(), g.isValidFor(tagEditComp), g.getGroupId())) rows.add(g);
        }
        if (tagsExpanded)
          for (Iterator<TagInfo> i = dict.get().getTags(); i.hasNext(); )
          {
            TagInfo t = i.next();
            if (accept(t.getTagId().getQName(), t.isValidFor(tagEditComp), t.getTagId())) rows.add(t);
          }
      }
      catch (RuntimeException e)
      {
        // a dictionary that is not running lists nothing
        rows.clear();
      }
    }
    table.getSelection().deselectAll();
    model.updateTable();
  }

  /** The rows selected in the table are the selected tags and tag groups. */
  public void doSelectionModified()
  {
    if (mgr != null) mgr.setSelectedObjects(table.getSelectedObjects());
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  /** The search matches the id text; validOnly takes what is valid for the component, bestOnly also leaves out what it carries. */
  private boolean accept(String id, boolean valid, javax.baja.tag.Id tagId)
  {
    String text = search.getText().trim().toLowerCase();
    if (!text.isEmpty() && !id.toLowerCase().contains(text)) return false;
    if (tagEditComp == null || filter == BTagFilterEnum.showAll) return true;
    if (!valid) return false;
    return filter != BTagFilterEnum.bestOnly || !tagEditComp.tags().contains(tagId);
  }

  /** The namespaces of the service's dictionaries, its default namespace first picked. */
  private void loadNamespaces()
  {
    BList list = namespaces.getList();
    if (list.getItemCount() > 0) return;
    TagDictionaryService service = mgr == null ? null : mgr.getTagDictionaryService();
    if (service == null) return;
    for (TagDictionary d : service.getTagDictionaries()) list.addItem(d.getNamespace());
    String def = service.getDefaultNamespace();
    if (def != null && list.indexOfItem(def) >= 0) namespaces.setSelectedItem(def);
    else if (list.getItemCount() > 0) namespaces.setSelectedIndex(0);
  }

  /** The rows: id, kind and default value. */
  class Rows extends TableModel
  {
    public int getRowCount() { return rows.size(); }
    public int getColumnCount() { return 3; }
    public String getColumnName(int col) { return col == 0 ? "Id" : col == 1 ? "Kind" : "Default"; }
    public Object getSubject(int row) { return rows.get(row); }
    public Object getValueAt(int row, int col)
    {
      Object r = rows.get(row);
      if (r instanceof TagGroupInfo)
        return col == 0 ? ((TagGroupInfo)r).getGroupId().getQName() : col == 1 ? "Tag Group" : "";
      TagInfo t = (TagInfo)r;
      Object v = t.getDefaultValue();
      return col == 0 ? t.getTagId().getQName() : col == 1 ? "Tag" : v instanceof BObject ? ((BObject)v).toString(null) : String.valueOf(v);
    }
  }

  private final MgrTagDictionary mgr;
  private final List<Object> rows = new ArrayList<>();
  private final Rows model = new Rows();
  private final BListDropDown namespaces = new BListDropDown();
  private final BTextField search = new BTextField("", 20);
  private final BTable table = new BTable(model);
  private BComponent tagEditComp;
  private BTagFilterEnum filter = BTagFilterEnum.showAll;
  private boolean tagsExpanded = true;
}
