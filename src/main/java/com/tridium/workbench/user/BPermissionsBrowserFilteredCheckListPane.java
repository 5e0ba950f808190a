/*
 * Shows the BComplex keys of a caller-supplied map as a check list whose checks mirror the map's
 * Boolean values, with a search field that narrows which keys are listed. The constructor builds
 * the layout and links two events to actions: each edit of the search field invokes updateList,
 * which rebuilds the list in doUpdateList, and each change of the list selection invokes
 * updateSelections, which writes the checks back into the map in doUpdateSelections. The map is
 * held by reference, so the caller reads the user's choices from the same map it passed in. Only
 * values are replaced, never keys. The context supplies display names and lexicon text.
 */
package com.tridium.workbench.user;

import com.tridium.ui.theme.Theme;

import java.util.Map;

import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListRenderer;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Line;
import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextRenderer;
import javax.baja.util.LexiconModule;
import javax.baja.util.PatternFilter;

@NiagaraType
@NiagaraProperty(
  name = "content",
  type = "BWidget",
  defaultValue = "new BNullWidget()",
  flags = 4
)
@NiagaraActions(
  {
    @NiagaraAction(
      name = "updateList",
      flags = 4
    ),
    @NiagaraAction(
      name = "updateSelections",
      flags = 4
    )
  }
)
public class BPermissionsBrowserFilteredCheckListPane
  extends BPane
{

////////////////////////////////////////////////////////////////
// Property "content"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code content} property.
   * @see #getContent
   * @see #setContent
   */
  public static final Property content = newProperty(4, new BNullWidget(), null);
  
  /**
   * Get the {@code content} property.
   * @see #content
   */
  public BWidget getContent() { return (BWidget)get(content); }
  
  /**
   * Set the {@code content} property.
   * @see #content
   */
  public void setContent(BWidget v) { set(content, v, null); }

////////////////////////////////////////////////////////////////
// Action "updateList"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code updateList} action.
   * @see #updateList()
   */
  public static final Action updateList = newAction(4, null);
  
  /**
   * Invoke the {@code updateList} action.
   * @see #updateList
   */
  public void updateList() { invoke(updateList, null, null); }

////////////////////////////////////////////////////////////////
// Action "updateSelections"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code updateSelections} action.
   * @see #updateSelections()
   */
  public static final Action updateSelections = newAction(4, null);
  
  /**
   * Invoke the {@code updateSelections} action.
   * @see #updateSelections
   */
  public void updateSelections() { invoke(updateSelections, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPermissionsBrowserFilteredCheckListPane.class);

//@formatter:off
  @SuppressWarnings("all")
  public BPermissionsBrowserFilteredCheckListPane()
  {
    // The no-argument form always throws, so instances must come from the constructor that takes
    // the title, map and context.
    throw new IllegalStateException();
  }

  // The title serves both as the label text and as the search field width in columns, so a title
  // of 11 characters gives an 11-column field.
  public BPermissionsBrowserFilteredCheckListPane(String title, Map<BComplex, Boolean> selectedItemsMap, Context context)
  {
    this.selectedItemsMap = selectedItemsMap;
    this.context = context;
    BEdgePane selPain = new BEdgePane();
    selPain.setLeft(new BLabel(title));
    searchField = new BTextField("", title.length());
    searchField.setRenderer(new SearchFieldRenderer());
    // Every text change rebuilds the list through the updateList action.
    linkTo(searchField, BTextEditor.textModified, updateList);
    BGridPane searchFieldGrid = new BGridPane(2);
    searchFieldGrid.add(null, new BLabel(BImage.make(BIcon.std("filter.png"))));
    searchFieldGrid.add(null, searchField);
    BEdgePane top = new BEdgePane();
    top.setTop(selPain);
    top.setLeft(new BBorderPane(searchFieldGrid, 5, 0, 0, 0));
    checkList = new BCheckList();
    checkList.setRenderer(new BrowserItemsRenderer());
    // The list is filled before the link to updateSelections is made, so the selections set during
    // this first fill are not routed to doUpdateSelections.
    doUpdateList();
    linkTo(checkList, BList.selectionModified, updateSelections);
    BConstrainedPane center = new BConstrainedPane(new BBorderPane(checkList, BBorder.inset, BInsets.make(0, 0, 0,
      0)));
    center.setMinWidth(selPain.getWidth());
    BEdgePane edge = new BEdgePane();
    edge.setTop(new BBorderPane(top, 0, 0, 10, 0));
    edge.setCenter(center);
    setContent(new BBorderPane(edge, 10, 10, 10, 10));
  }

  // Focus goes to the search field so that typing filters the list at once.
  public void started()
    throws Exception
  {
    searchField.requestFocus();
  }

  @Override
  public void computePreferredSize()
  {
    // The preferred size is taken from the single content widget.
    BWidget cn = getContent();
    cn.computePreferredSize();
    setPreferredSize(cn.getPreferredWidth(), cn.getPreferredHeight());
  }

  @Override
  public void doLayout(BWidget[] kids)
  {
    // The content widget always fills the whole pane.
    getContent().setBounds(0, 0, getWidth(), getHeight());
  }

  // Rebuilds the list from the map's entries in the map's own iteration order. With an empty
  // filter every entry is shown. Otherwise the entries shown are those whose lowercased display
  // name the pattern accepts. For example, " Adm " in the field becomes the pattern "adm*".
  public void doUpdateList()
  {
    checkList.removeAllItems();
    String searchText = searchField.getText().trim().toLowerCase();
    if (!searchText.isEmpty())
    {
      searchText += "*";
      PatternFilter filter = new PatternFilter(searchText);
      selectedItemsMap.entrySet().stream()
        .filter(e -> filter.accept(e.getKey().getDisplayName(context).toLowerCase()))
        .forEach(e -> addItem(e.getKey(), e.getValue()));
    }
    else
    {
      selectedItemsMap.forEach(this::addItem);
    }
  }

  // The item's index is looked up after adding so that its check can be set from the map value.
  private void addItem(BComplex complex, Boolean isSelected)
  {
    checkList.addItem(complex);
    int index = checkList.indexOfItem(complex);
    if (isSelected)
    {
      checkList.getSelection().select(index);
    }
    else
    {
      checkList.getSelection().deselect(index);
    }
  }

  // Only the items currently listed are visited, so keys hidden by the filter keep their stored
  // value. Map.replace changes only keys that are already present and never adds a key.
  public void doUpdateSelections()
  {
    int len = checkList.getItemCount();
    for (int i = 0; i < len; ++i)
    {
      Object item = checkList.getItem(i);
      if (item instanceof BComplex)
      {
        selectedItemsMap.replace((BComplex) item, checkList.isSelected(i));
      }
    }
  }



  // The lexicon comes from the BPermissionsBrowser module and supplies the search field's hint
  // text.
  public static final LexiconModule LEXICON = LexiconModule.make(BPermissionsBrowser.class);

  // Maps each listed item to whether it is checked. This is the caller's map, and it is updated in
  // place.
  private final Map<BComplex, Boolean> selectedItemsMap;
  private final Context context;
  private final BTextField searchField;
  private final BCheckList checkList;

  // Paints a hint in the empty search field by drawing a substitute line whose single segment has
  // type -1. getForeground then draws that segment in the theme's disabled colour.
  private class SearchFieldRenderer
    extends TextRenderer
  {
    @Override
    public void paintLine(Graphics g, LineInfo line)
    {
      // an empty field shows the filter hint text in the disabled color
      if (line.line.segments.length == 0)
      {
        // The substitute line has its selection start and end at column 0, so no selection
        // highlight is drawn over the hint.
        LineInfo copy = new LineInfo();
        copy.lineIndex = 0;
        copy.selectionStartColumn = 0;
        copy.selectionEndColumn = 0;
        String filterText = LEXICON.getText("permissions.filterBoxText", BPermissionsBrowserFilteredCheckListPane.this.context);
        copy.line = new Line(filterText.toCharArray(), new Segment[] {
          new Segment(-1, 0, filterText.length())});
        super.paintLine(g, copy);
      }
      else
      {
        super.paintLine(g, line);
      }
    }
    @Override
    public BBrush getForeground(Segment segment)
    {
      // Type -1 marks the hint segment built in paintLine.
      if (segment.type == -1)
      {
        return Theme.textEditor().getDisabledTextBrush();
      }
      return super.getForeground(segment);
    }
  }

  // Labels BComplex items with their display name in the pane's context. Any other item keeps the
  // default text.
  private class BrowserItemsRenderer
    extends BCheckList.CheckListRenderer
  {
    @Override
    public String getItemText(ListRenderer.Item item)
    {
      if (item.value instanceof BComplex)
      {
        return ((BComplex) item.value).getDisplayName(BPermissionsBrowserFilteredCheckListPane.this.context);
      }
      return super.getItemText(item);
    }
  }
//@formatter:on
}
