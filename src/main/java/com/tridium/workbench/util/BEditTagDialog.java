/*
 * Shows a modal Workbench dialog for viewing and editing the tags of one component. The
 * constructor loads the target's tag-group relations, direct tags and implied tags into scratch
 * components, shown in field editors beside a tag dictionary pane. The Add, Remove, Save and
 * Cancel buttons are linked to actions whose do-methods edit the scratch direct-tag component.
 * Save writes the edits back to the target, except in batch mode, where the static open overload
 * copies the collected tags into a new component for the caller. Static fields carry window
 * bounds, namespace and search text from one dialog to the next: close() writes them and open()
 * applies them.
 */
package com.tridium.workbench.util;

import com.tridium.file.types.bog.BBogSpace;
import com.tridium.sys.tag.ComponentRelations;
import com.tridium.sys.tag.ComponentTags;
import com.tridium.util.CompUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Optional;

import javax.baja.data.BIDataValue;
import javax.baja.gx.BImage;
import javax.baja.gx.IRectGeom;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.space.BSpace;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BMarker;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelation;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tag.Relation;
import javax.baja.tag.Tag;
import javax.baja.tag.TagDictionary;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tag.TagInfo;
import javax.baja.tag.Tags;
import javax.baja.tag.util.ImpliedTags;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.table.BTable;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.mgr.MgrTagDictionary;
import javax.baja.workbench.mgr.tag.BTagDictionaryPane;
import javax.baja.workbench.mgr.tag.BTagFilterEnum;

public class BEditTagDialog extends BDialog
{

/*-class- BEditTagDialog Class-*/

  public static void open(BWbShell shell, String title, BComponent base)
  {
    // The display name is appended only when it is non-empty; for example, title "Edit Tags" and
    // name "AHU1" give "Edit Tags: AHU1".
    String name = base.getDisplayName(null);
    if(name != null && !name.isEmpty())
    {
      title = title + ": " + name;
    }

    BEditTagDialog dialog = new BEditTagDialog(shell, title, base);
    // The constructor clears mgr when there is no tag service, a station has no service, no
    // dictionary is enabled, or the existing tags cannot be loaded; the error was already shown,
    // so the dialog is not opened.
    if (dialog.mgr == null) return;

    // The first dialog has no saved bounds and is centered on its owner; later dialogs reuse the
    // bounds that close() stored.
    if (lastBounds == null)
      dialog.setBoundsCenteredOnOwner();
    else
      dialog.setScreenBounds(lastBounds.x(), lastBounds.y(), lastBounds.width(), lastBounds.height());


    // A non-null mgr means the constructor reached the branch that builds tagDictionaryPane, so
    // these setters have a pane to act on.
    if (lastTagNamespace != null)
      dialog.setNamespace(lastTagNamespace);
    if (lastSearch != null)
      dialog.setTagSearch(lastSearch);

    dialog.open();
  }

  /**
   * Batch variant: returns a new component holding the tags gathered in the dialog, or null on
   * cancel, failed construction or a copy error. It does not append the display name to the title.
   */
  public static BComponent open(BWbShell shell, String title, BComponent base, boolean isBatchEdit)
  {
    BEditTagDialog dialog = new BEditTagDialog(shell, title, base, isBatchEdit);
    if (dialog.mgr == null)
      return null;

    if (lastBounds == null)
      dialog.setBoundsCenteredOnOwner();
    else
      dialog.setScreenBounds(lastBounds.x(), lastBounds.y(), lastBounds.width(), lastBounds.height());

    if (lastTagNamespace != null)
      dialog.setNamespace(lastTagNamespace);
    if (lastSearch != null)
      dialog.setTagSearch(lastSearch);

    // The result is read as soon as open returns, so this relies on the modal dialog staying open
    // until doSave or doCancel closes it.
    dialog.open();

    // Only doSave sets result 1. In batch mode it skips writing to the target, so the tags reach
    // the caller only through this copy.
    if (dialog.getResult() == 1)
    {
      BComponent newTags = new BComponent();
      try
      {
        BComponent directTags = dialog.getDirectTags();

        StringBuilder msg = new StringBuilder();
        for (Property pProp : directTags.getProperties())
        {
          String name = pProp.getName();

          
          BValue val;
          int flags;
          // Entries marked with TAG_GROUP_FACET become n:tagGroup relations with flags 0. Every
          // other entry keeps its value and gets the same 16384 flags that doAdd uses for plain
          // tags.
          if (isTagGroupRelationTag(directTags, pProp))
          {
            /* capture the tag group component in the parent's direct tags */
            val = makeTagGroupRelation(directTags, pProp);
            flags = 0;
          }
          else
          {
            /* copy the tag prop over with the same value */
            val = directTags.get(pProp);
            flags = 16384;
          }
          newTags.add(name, val, flags);
        }

        return newTags;
      }
      catch(Exception e)
      {
        // A failure while copying shows an error and falls through to return null, so the caller
        // sees the same result as a cancel.
        error(shell, "Error", "Failed", e);
      }
    }
    return null;

  }

/*-begin declare actions-*/


  public static final Action add = newAction(0, null);

  /**
   * Invoking the action runs doAdd on this component; the Add button is linked to this action in
   * makeAddButton.
   */
  public void add()
  {
    invoke(add, null, null);
  }



  public static final Action remove = newAction(0, null);

  /**
   * Runs doRemove through the action; the Remove button is linked here.
   */
  public void remove()
  {
    invoke(remove, null, null);
  }



  public static final Action save = newAction(0, null);

  /**
   * Runs doSave through the action; it is fired by the Save button.
   */
  public void save()
  {
    invoke(save, null, null);
  }



  public static final Action cancel = newAction(0, null);

  /**
   * Runs doCancel through the action; it is fired by the Cancel button.
   */
  public void cancel()
  {
    invoke(cancel, null, null);
  }



  public static final Action updateCommands = newAction(0, null);

  /**
   * Runs doUpdateCommands; it is linked to tab changes and to selection changes in the dictionary
   * table.
   */
  public void updateCommands()
  {
    invoke(updateCommands, null, null);
  }



  public static final Action tagsModified = newAction(0, null);

  /**
   * Runs doTagsModified; it is linked to the direct editor's pluginModified event, so any edit
   * enables Save.
   */
  public void tagsModified()
  {
    invoke(tagsModified, null, null);
  }


/*-end declare actions-*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEditTagDialog.class);


/*-class- fields -*/

  private static IRectGeom lastBounds;
  /**
   * Static, so the last namespace and search text are shared by every dialog in this VM; close()
   * writes them.
   */
  private static String lastTagNamespace;
  private static String lastSearch;

/*-constructor-*/

  public BEditTagDialog()
  {
    // A dialog cannot be built without a shell and a target, so the no-argument form always fails.
    throw new IllegalStateException();
  }

  public BEditTagDialog(BWbShell shell, String title, BComponent base)
  {
    this(shell, title, base, false);
  }

  public BEditTagDialog(BWbShell shell, String title, BComponent base, boolean isBatchEdit)
  {
    super(shell, title, true);
    this.shell = shell;
    this.target = base;
    this.isBatchEdit = isBatchEdit;

    
    // The manager supplies the MgrTagDictionary. A null dictionary means there is no tag service,
    // and the dialog reports that and stops building.
    tagManager = new BEditTagManager(this, base);
    mgr = tagManager.getMgrTagDictionary();
    
    
    BSpace space = target.getSpace();
    if (space instanceof BBogSpace) {
      // isTemplate is set only for a bog space whose string contains "dummy.bog". In that case
      // doSave names new relation slots after their tag key.
      isTemplate = space.toString().contains("dummy.bog");
    }
    if (mgr == null)
    {
      error(shell, lex.getText("editTagDialog.noTagService.error.message"));
      return;
    }
    else
    if (mgr instanceof BEditTagManager.MgrNoServiceTagDictionary)
    {
      // A dictionary without a service is tolerated only when the target's space root is not a
      // station. The dialog then carries an offline suffix in its title.
      boolean isStation = target.getComponentSpace().getRootComponent() instanceof BStation;
      if (isStation)
      {
        error(shell, lex.getText("editTagDialog.noTagService.error.message"));
        mgr = null;
        return;
      }

      setTitle(title + " " + lex.getText("editTagDialog.template.offline.title"));
    }

    /* determine if there are enabled dictionaries */
    TagDictionaryService service = mgr.getTagDictionaryService();
    Iterator<TagDictionary> dicts = null;
    if (service != null)
      dicts = service.getTagDictionaries().iterator();

    // Building goes on only when the service exists and has at least one dictionary.
    // initComponentTags can clear mgr on failure, so mgr is checked again right after it.
    if (dicts != null && dicts.hasNext())
    {
      initComponentTags();
      if (mgr == null) return;
      directEditor = BWbFieldEditor.makeFor(directTags);
      directEditor.loadValue(directTags);

      tabbedPane = new BTabbedPane();
      tabbedPane.addPane("Direct Tags", directEditor);
      // In batch mode initComponentTags returns before creating impliedTags, so only the Direct
      // Tags tab is added.
      if (impliedTags != null)
      {
        BWbFieldEditor impliedEditor = BWbFieldEditor.makeFor(impliedTags);
        impliedEditor.loadValue(impliedTags);
        tabbedPane.addPane("Implied Tags", impliedEditor);
      }
      tabbedPane.setShowSingleTab(false);

      // The pane is bound to the target, set to show all tags with its root expanded, and then
      // filled by doUpdateDictionary.
      tagDictionaryPane = (BTagDictionaryPane) mgr.makePane();
      tagDictionaryPane.setTagEditComp(target);
      tagDictionaryPane.setTagFilter(BTagFilterEnum.showAll);
      tagDictionaryPane.setTagsRootExpanded(true);
      tagDictionaryPane.doUpdateDictionary();
      tagDictionaryPane.setVisible(true);

      BSplitPane pane = new BSplitPane();
      pane.setOrientation(BOrientation.vertical);
      pane.setWidget1(tagDictionaryPane);
      pane.setWidget2(tabbedPane);

      BEdgePane rootPane = new BEdgePane();
      rootPane.setCenter(pane);
      rootPane.setBottom(buildButtonPane());
      setContent(rootPane);

      // Edits in the direct editor fire tagsModified, which enables Save. Tab switches and table
      // selection fire updateCommands, which enables or disables Add and Remove.
      linkTo(directEditor, BWbFieldEditor.pluginModified, tagsModified);
      linkTo(tabbedPane, BTabbedPane.selectionModified, updateCommands);

      try
      {
        // A failure to link the table selection is only printed, so the dialog still opens,
        // although Add and Remove then ignore table selection changes.
        if (tagDictionaryPane != null && tagDictionaryPane.getTable() != null)
          linkTo(tagDictionaryPane.getTable(), BTable.selectionModified, updateCommands);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      // This must come after buildButtonPane, because it uses btnAdd and btnRemove. It sets the
      // buttons for the initially selected tab.
      doUpdateCommands();
    }
    else
    {
      error(shell, lex.getText("editTagDialog.noTagDictionaries.error.message"));
      mgr = null;
    }

  }

/*-methods-*/

  private void setNamespace(String namespace)
  {
    tagDictionaryPane.setNamespace(namespace);
  }

  private void setTagSearch(String lastFilter)
  {
    tagDictionaryPane.setTagSearch(lastFilter);
  }

  /**
   * Fills directTags and impliedTags under a throwaway parent. Tag-group relations are loaded
   * first, then the target's own tags, then implied tags. Each later step skips keys that are
   * already present. Any exception clears mgr so that open() does not show the dialog.
   */
  private void initComponentTags()
  {
    try
    {
      BComponent baseTags = new BComponent(); // don't care about the stuff fed to the base slot

      hasUnhiddenTag = false;
      directTags = new BComponent();
      // if batch edit, only pass back added tags
      if(isBatchEdit)
      {
        // In batch mode nothing is read from the target, so directTags holds only the tags added
        // in this dialog.
        baseTags.add("addTags", directTags);
        return;
      }

      baseTags.add("direct", directTags);


      this.impliedTags = new BComponent();
      baseTags.add("implied", impliedTags);

      /* load direct tags already included in source doc */
      TagDictionaryService service = mgr.getTagDictionaryService();
      if (service != null)
      {

        if(!target.isRunning()) // offline components are read through their relation slots
        {
          // get all internal/component entities from the target component
          BRelation[] relations = (BRelation[])target.getChildren(BRelation.class);
          for(BRelation r : relations)
          {
            // Links appear among the BRelation children, so they are skipped here and in doSave.
            if(r instanceof BLink) continue;
            if(r.getId().equals(TAG_GROUP_RELATION))
            {
              BOrd tgo = r.getEndpointOrd();
              String key = "r"; // default name when the endpoint is not a tag group
              Entity ep = r.getEndpoint();

              if(ep instanceof TagGroupInfo)
              {
                TagGroupInfo tgi = (TagGroupInfo)ep;
                // The key is the group's qualified name, escaped for use as a slot name, which is
                // the form doAdd and doSave look up.
                key = tgi.getGroupId().getQName();
                key = SlotPath.escape(key);
              } // populate the key name if not already in direct tags
              if(directTags.get(key) == null)
              {
                // The stored value is the endpoint ord. The facet marks the slot so that
                // makeTagGroupRelation and doSave treat it as a relation rather than a tag.
                Property prop = directTags.add(key, tgo, TAG_GROUP_FLAGS);
                directTags.setFacets(prop, BFacets.make(TAG_GROUP_FACET, true));
              }
              hasUnhiddenTag = true;
            }
          }
        }
        else
        {  // target is running - runtime approach below
          // For a running component, relations come from ComponentRelations, and each group
          // endpoint is resolved to its component.
          ComponentRelations relations = new ComponentRelations(target);
          for(Relation rel : relations)
          {
            if(rel.getId().equals(TAG_GROUP_RELATION))
            {

              Entity ep = rel.getEndpoint();
              if(ep instanceof TagGroupInfo)
              {
                Optional<BOrd> opt = ep.getOrdToEntity();
                opt.ifPresent(ord ->
                {
                  // The entity ord is resolved relative to the target and stored as the
                  // component's slot path ord, the same form doAdd uses.
                  BOrd tgo = ord.get(target).asComponent().getSlotPathOrd();
                  TagGroupInfo tgi = (TagGroupInfo)ep;
                  String tgKey = SlotPath.escape(tgi.getGroupId().getQName());
                  if(directTags.get(tgKey) == null)
                    directTags.add(tgKey, tgo, TAG_GROUP_FLAGS);
                  hasUnhiddenTag = true;
                });
              }
            }
          }
        }

        // A frozen property gets bit 0x10000000 added to its flags, which doRemove's 0x10000004
        // mask uses to keep it out of the remove list. A non-frozen property with bit 4 clear sets
        // hasUnhiddenTag; for example, flags 0 enable Remove.
        ComponentTags tags = new ComponentTags(target);
        for(Tag tag : tags)
        {
          String key = SlotPath.escape(tag.getId().getQName());
          Property prop = target.getProperty(key);
          int flags = target.getFlags(prop);

          if(prop != null && prop.isFrozen())
            flags |= 0x10000000;
          else
          if((flags & 4) == 0) // not hidden
            hasUnhiddenTag = true;

          // Tag-group entries added above win over a tag with the same escaped id.
          if(directTags.get(SlotPath.escape(tag.getId().getQName())) == null)
            directTags.add(SlotPath.escape(tag.getId().getQName()), (BValue) tag.getValue(), flags);
        }

        // now implied stuff
        ImpliedTags implied = new ImpliedTags(service, target);

        // caches the implied values
        if(implied != null)
          implied.getAll();


        // A fresh ImpliedTags is iterated. Each implied tag without a direct counterpart is stored
        // with flags 16385, the same value as TAG_GROUP_FLAGS.
        ImpliedTags iTags = new ImpliedTags(service, target);
        for (Tag t : iTags)
        {
          String id = SlotPath.escape(t.getId().getQName());

          if (directTags.get(id) == null) // dont override direct tags
          {
            this.impliedTags.add(id, (BValue) t.getValue(), 16385);
          }
        }


      }

    }
    catch(Exception e)
    {
      e.printStackTrace();
      error(shell, "Error", "Failed", e);
      // Clearing mgr makes both static open methods return without showing the dialog.
      mgr = null;
    }
  }

  /**
   * Adds from three sources. Tag groups selected in the dictionary table and tags selected there
   * are added directly; if nothing is selected, an ad hoc id and type are prompted for. The editor
   * is then reloaded, the buttons are updated and the selection is cleared, so the next Add with
   * nothing selected prompts again.
   */
  public void doAdd()
  {
    boolean isAdHoc = true;

    // using Add item from Table?
    ArrayList<TagGroupInfo> tgis = getSelectedTagGroupInfos();
    if(tgis.size() > 0)
    {
      isAdHoc = false;
      for (TagGroupInfo tgi : tgis)
      {
        if(tgi instanceof Entity)
        {
          Entity entity = (Entity)tgi;
          Optional<BOrd> opt = entity.getOrdToEntity();
          if(opt.isPresent())
          {
            BOrd ord = opt.get();
            BObject obj = ord.get(target);
            BComponent comp = obj.asComponent();
            // The group is stored as the slot path ord of its component, resolved from the target.
            BOrd tgo = comp.getSlotPathOrd();
            // A group entry already in the direct tags is not added again.
            String tgKey = SlotPath.escape(tgi.getGroupId().getQName());
            if(directTags.get(tgKey) == null)
            {
              Property tgProp = directTags.add(tgKey, tgo, TAG_GROUP_FLAGS);
              directTags.setFacets(tgProp, TAG_GROUP_FACETS);
            }
            hasUnhiddenTag = true;
          }
        }
      }
    }

    // using Add component from table?
    ArrayList<TagInfo> tis = getSelectedTagInfos();
    if(tis.size() > 0)
    {
      isAdHoc = false;
      for (TagInfo ti : tis)
      {
        String id = SlotPath.escape(ti.getTagId().getQName());
        // A tag that is already present is left unchanged. A new one takes the dictionary's
        // default value.
        if(directTags.get(id) == null)
        {
          directTags.add(id, (BValue) ti.getDefaultValue(), 16384);
          hasUnhiddenTag = true;
        }
      }
    }

    // ad hoc tags
    if(isAdHoc)
    {
      BTextField txtId = new BTextField();
      BListDropDown ddType = new BListDropDown();

      // grab all data value types
      TypeInfo[] iTypes = Sys.getRegistry().getConcreteTypes(BIDataValue.TYPE.getTypeInfo());
      BList list = ddType.getList();
      Arrays.stream(iTypes).forEach(list::addItem);

      ddType.setSelectedItem(BMarker.TYPE.getTypeInfo());

      BGridPane pane = new BGridPane(2);
      BLabel idL = new BLabel(lex.getText("add.tag.tagId"));
      pane.add(null, idL);
      pane.add(null, txtId);

      BLabel typeL = new BLabel(lex.getText("add.tag.type"));
      pane.add(null, typeL);
      pane.add(null, ddType);

      BBorderPane borderPane = new BBorderPane(pane, 10, 10, 10, 10);
      // The prompt repeats until a valid id is entered. Cancel returns at once, skipping the
      // editor reload and the button update below.
      while(true)
      {
        int ok = BDialog.open(this, lex.getText("add.tag.title"), borderPane, 3, addIcon);
        if(1 != ok) return;

        String id = txtId.getText();
        if(TagUtil.isValidTagId(id))
        {
          // The prefix is trimmed and only the text up to the second colon is kept; for example,
          // an input of " n:foo" becomes "n:foo" before escaping.
          String[] split = id.split(":");
          String key = split[0].trim() + ':' + split[1];
          key = SlotPath.escape(key);

          // A duplicate key ends doAdd silently, with no reload or button update.
          if(directTags.get(key) != null) return;

          Object type = ddType.getSelectedItem();
          try
          {
            TypeInfo ti = (TypeInfo) type;
            // The new tag holds a fresh instance of the chosen type. A failure is only printed,
            // and the loop still exits.
            BValue val = ti.getInstance().asValue();
            directTags.add(key, val, 16384);
            hasUnhiddenTag = true;
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
          break;
        }

        error(this, lex.getText("add.tag.error.title"), lex.getText("add.tag.error.invalid.id", new Object[]{id}));
      }

    } // end isAdHoc processing

    try
    {
      // Editor save failures are only printed; loadValue then shows the current directTags,
      // including the new slots.
      directEditor.saveValue();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    directEditor.loadValue(directTags);
    doTagsModified();
    doUpdateCommands();
    mgr.clearSelectedObjects();



  }

  /**
   * Saves pending editor edits, then offers one checkbox per visible tag, plus a RemoveAll option
   * when there are two or more tags, and removes the chosen tags after OK.
   */
  public void doRemove()
  {
    try
    {
      directEditor.saveValue();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    Property[] props = directTags.getPropertiesArray();

    BCheckBox[] chkRemove = new BCheckBox[props.length];
    // Each group of 20 tags adds one checkbox-and-label column pair; for example, 45 tags give
    // 45/20 = 2 and 2*(1+2) = 6 grid columns, three pairs per row.
    int col = props.length / 20;
    int cols = 2 * (1 + col);

    BEdgePane common = new BEdgePane();
    BGridPane pane = new BGridPane(cols);

    for(int i = 0; i < props.length; i++)
    {
      chkRemove[i] = new BCheckBox();

      // don't show hidden/frozen tags
      if((directTags.getFlags(props[i]) & 0x10000004) == 0)
      {
        pane.add(null, chkRemove[i]);
        pane.add(null, new BLabel(SlotPath.unescape(props[i].getName())));
      }

    }

    BCheckBox chkAll = new BCheckBox();

    // A single tag is preselected. If that tag is hidden, its checkbox has no parent and the tag
    // is still kept.
    if(props.length == 1)
    {
      chkRemove[0].setSelected(true);
    }
    else
    if(props.length > 1) // offer Remove All if there are multiple tags
    {
      BGridPane p2 = new BGridPane(2);
      p2.add(null, chkAll);
      p2.add(null, new BLabel("RemoveAll"));
      common.setBottom(p2);
    }

    common.setCenter(pane);

    int ok = BDialog.open(this, lex.getText("Remove"), common, 3);
    if(1 != ok) return;

    for(int i = 0; i < props.length; i++)
    {
      if(chkRemove[i].getParent() != null)
        if(chkAll.isSelected() || chkRemove[i].isSelected())
          directTags.remove(props[i]);
    }

    directEditor.loadValue(directTags);

      props = directTags.getPropertiesArray();
      // After removal, Remove stays enabled whenever any property is left, hidden ones included.
      hasUnhiddenTag = (props.length > 0) ? true: false;

    doTagsModified();
    doUpdateCommands();

  }

  /**
   * Commits the editor, then, unless in batch mode, syncs the target with directTags: it drops
   * tag-group relations no longer listed, adds new relations, tag-group tags and tags, and removes
   * tags that were deleted. It then records result 1 and closes. An editor save failure shows its
   * message and keeps the dialog open.
   */
  public void doSave()
  {
    // put direct tags from all tabs
    try
    {
      directEditor.saveValue();
    }
    catch(Exception e)
    {
      error(shell, e.getLocalizedMessage());
      return;
    }

    if(!isBatchEdit)
    {
      
      // Wrapping directTags in ComponentTags lets edited entries be looked up by Id in the same
      // way as the target's own tags.
      ComponentTags edited = new ComponentTags(directTags);
      ComponentTags existTags = new ComponentTags(target);

      // remove any tag relations and specs not in edited tags
      BRelation[] relations = (BRelation[])target.getChildren(BRelation.class);
      for(BRelation relation : relations)
      {
        if(relation instanceof BLink) continue;

        // remove relations not in edited
        Entity endpoint = relation.getEndpoint();
        // Only relations whose endpoint is both a TagGroupInfo and a BComponent are candidates for
        // deletion.
        if(endpoint instanceof TagGroupInfo)
          if(endpoint instanceof BComponent)
          {
            TagGroupInfo tgi = (TagGroupInfo)endpoint;

            if(!edited.contains(tgi.getGroupId()))
            { // delete from target comp
              target.remove(relation);
            }
          }
      }

      ComponentRelations compRelations = new ComponentRelations(target);
      compRelations.getAll(TAG_GROUP_RELATION);

      Tags tags = target.tags();


      // add tags
      for (Property pProp : directTags.getProperties())
      {
        String name = SlotPath.unescape(pProp.getName());
        BValue val = directTags.get(pProp);


        // Only names containing a colon that hold a data value are written as tags; other slots
        // that are not marked as a group or group tag are ignored.
        boolean isId = name.contains(":") && val instanceof BIDataValue;

        // try to add relations
        if(isTagGroupRelationTag(directTags, pProp))
        {
          BRelation r = makeTagGroupRelation(directTags, pProp);
          // A relation is added only when the target has no non-link relation with the same id
          // whose endpoint resolves to the same object.
          if(r != null && !hasRelation(r, target))
          {
            String n = "r?";
            if(isTemplate)
              n = pProp.getName();
            target.add(n, r, 1, TAG_GROUP_FACETS, null);
          }
        }
        else
        if(isTagGroupTag(directTags, pProp)) // was this tag prop a tag group tag?
        {
          // Group-tag slots are set on the target, or added to it, with the group-tag flags and
          // facets.
          CompUtil.setOrAdd(target, pProp.getName(), val, TAG_GROUP_TAG_FLAGS, TAG_GROUP_TAG_FACETS, null);
        }
        else
        if(isId)
        {
          // add to the target's tags
          Id id = Id.newId(name);
          // Multi-valued ids get the value appended; others have their value replaced.
          if(tags.isMulti(id))
            tags.addMulti(id, (BIDataValue)val);
          else
            tags.set(id, (BIDataValue)val);
        }
      }

      // remove tags no longer in the edited set
      for (Tag tag : existTags)
      {
        // Any existing tag whose id is missing from the edited set is removed from the target.
        Optional<Tag> opt = edited.get(tag.getId());
        if(!opt.isPresent())
        {
          if(tags.isMulti(tag.getId()))
            tags.remove(tag);
          else
            tags.remove(tag);          
        }
      }

    } // is BatchEdit

    // getResult() reads this value, which the batch open uses to decide whether to return the
    // tags.
    results = 1; // ok
    close();
  }

  public void doCancel()
  {
    results = 2; // cancel
    close();
  }

  public BComponent getDirectTags()
  {
    return directTags;
  }

  public int getResult()
  {
    return results;
  }

  public void doTagsModified()
  {
    // The controller is told that the tag selection changed, and Save is enabled; Save starts
    // disabled until the first edit or add.
    tagManager.getController().tagSelectionChanged();
    btnSave.setEnabled(true);
  }

  public void doUpdateCommands()
  {
    // Add is enabled only on the Direct Tags tab. Remove also needs hasUnhiddenTag there, and both
    // are disabled on the Implied Tags tab.
    BWidget selPane = tabbedPane.getSelectedPane();
    boolean enabled = false;

    if(selPane.equals(directEditor))
    {
      enabled = true;
      btnAdd.setEnabled(enabled);
      btnRemove.setEnabled(hasUnhiddenTag);
    }
    else
    {
      btnAdd.setEnabled(enabled);
      btnRemove.setEnabled(enabled);
    }
  }

/*-helper-methods-----------------------------------------------------------*/

  private ArrayList<TagGroupInfo> getSelectedTagGroupInfos()
  {
    ArrayList<TagGroupInfo> groups = new ArrayList<>();

    // Picks out the dictionary selections that are tag groups; doAdd handles these before
    // individual tags.
    for (Object obj : mgr.getSelectedObjects())
      if (obj instanceof TagGroupInfo)
        groups.add((TagGroupInfo)obj);

    return groups;
  }

  private ArrayList<TagInfo> getSelectedTagInfos()
  {
    ArrayList<TagInfo> tis = new ArrayList<>();
    // Picks out the selections that are individual tag definitions.
    Iterator selTags = Arrays.asList(mgr.getSelectedObjects()).iterator();

    Object obj;

    while(selTags.hasNext())
    {
      obj = selTags.next();
      if(obj instanceof TagInfo)
        tis.add((TagInfo)obj);
    }

    return tis;
  }

  private BPane buildButtonPane()
  {
    // Buttons are laid out as Save, Add, Remove, Cancel. Each maker stores its button in a field
    // used by doUpdateCommands and doTagsModified.
    BFlowPane flow = new BFlowPane();
    flow.setAlign(BHalign.center);

    flow.add(null, makeSaveButton());
    flow.add(null, makeAddButton());
    flow.add(null, makeRemoveButton());
    flow.add(null, makeCancelButton());

    return flow;
  }

  protected BButton makeCancelButton()
  {
    BButton commit = new BButton(new Command(this, lex, "cancel"));
    linkTo(commit, BButton.actionPerformed, cancel);
    return commit;
  }

  protected BButton makeAddButton()
  {
    btnAdd = new BButton(new Command(this, lex, "command.add"));
    linkTo(btnAdd, BButton.actionPerformed, add);
    // Starts disabled; doUpdateCommands enables it once a tab is known.
    btnAdd.setEnabled(false);
    return btnAdd;
  }

  protected BButton makeRemoveButton()
  {
    btnRemove = new BButton(new Command(this, lex, "command.remove"));
    linkTo(btnRemove, BButton.actionPerformed, remove);
    btnRemove.setEnabled(false);
    return btnRemove;
  }

  protected BButton makeSaveButton()
  {
    btnSave = new BButton(new Command(this, lex, "bogFile.save"));
    linkTo(btnSave, BButton.actionPerformed, save);
    // Save starts disabled and is enabled only by doTagsModified.
    btnSave.setEnabled(false);
    return btnSave;
  }

  @Override
  public void close()
  {
    // Bounds, namespace and search text are saved for the next dialog. This needs
    // tagDictionaryPane, which exists whenever the dialog was shown.
    lastBounds = getScreenBounds();
    lastTagNamespace = tagDictionaryPane.getNamespace();
    lastSearch = tagDictionaryPane.getTagSearch();
    super.close();
  }

  /** Test if this property name/value pair is tag group */
  private static boolean isTagGroupRelationTag(BComponent tags, Property p)
  {
    // A slot counts as a tag-group entry only if its facets hold TAG_GROUP_FACET set to true; a
    // missing facet means false.
    BFacets f = tags.getSlotFacets(p);
    return f.getb(TAG_GROUP_FACET, false);
  }

  /** Test if this property name/value pair is a tag group tag */
  private static boolean isTagGroupTag(BComponent tags, Property p)
  {
    BFacets f = tags.getSlotFacets(p);
    return f.getb(TAG_GROUP_TAG_FACET, false);
  }

  /**
   * Returns an n:tagGroup relation to the stored ord, or null when the slot is unmarked or does
   * not hold a BOrd.
   */
  private static BRelation makeTagGroupRelation(BComponent tags, Property p)
  {
    if(isTagGroupRelationTag(tags, p))
    {
      
      BValue val = tags.get(p);
      if(val instanceof BOrd)
      {
        BOrd tgo = (BOrd)val;
        return new BRelation(TAG_GROUP_RELATION, tgo);
      }
    }

    return null;
  }

  /** See if target object has an existing relation */
  private static boolean hasRelation(BRelation test, BComponent ctx)
  {
    // Non-link relations are compared by id and by the objects their endpoint ords resolve to
    // against ctx; the first match ends the search.
    boolean has = false;

    BRelation[] rels = (BRelation[])ctx.getChildren(BRelation.class);
    for(BRelation rel : rels)
    {
      if(rel instanceof BLink) continue;

      BObject r1ep = rel.getEndpointOrd().resolve(ctx).get();
      BObject testEp =  test.getEndpointOrd().resolve(ctx).get();
      if(rel.getId().equals(test.getId()) && r1ep.equals(testEp))
      {
        has = true;
        break;
      }
    }
    return has;
  }

/*-class- fields ----------------------------------------------------------*/

  public static int TAG_GROUP_FLAGS = 16385;
  public static int TAG_GROUP_TAG_FLAGS = 16384;

  /**
   * The relation id that marks tag-group membership; it is used when loading, comparing and
   * creating relations.
   */
  public static Id TAG_GROUP_RELATION = Id.newId("n:tagGroup");
  /**
   * These facet keys distinguish tag-group relation entries from tag-group tag entries within
   * directTags.
   */
  public static final String TAG_GROUP_FACET = "tg__";
  public static final String TAG_GROUP_TAG_FACET = "tgt__";

  public static final BFacets TAG_GROUP_TAG_FACETS;
  public static final BFacets TAG_GROUP_FACETS;

  static
  {
    TAG_GROUP_TAG_FACETS = BFacets.make(TAG_GROUP_TAG_FACET, true);
    TAG_GROUP_FACETS = BFacets.make(TAG_GROUP_FACET, true);
  }

  private static final BImage addIcon = BImage.make("module://icons/x16/add.png");

  private static final Lexicon lex = Lexicon.make("workbench");

  private BButton btnSave;
  private BButton btnAdd;
  private BButton btnRemove;
  private BTabbedPane tabbedPane;
  private BTagDictionaryPane tagDictionaryPane;
  private BEditTagManager tagManager;

  private boolean isBatchEdit;


  private BWbShell shell;
  private MgrTagDictionary mgr;

  private BComponent target;
  private boolean isTemplate = false, hasUnhiddenTag = false;

  /**
   * getResult() reports this value; 1 means Save completed and 2 means cancelled or closed by
   * other means.
   */
  private int results = 2; // assume cancel until modified in doSave()
  /**
   * The scratch component that the Direct Tags editor edits; getDirectTags and the batch open read
   * it.
   */
  public BComponent directTags;
  public BComponent impliedTags;
  BWbFieldEditor directEditor;

}
