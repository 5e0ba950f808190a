/*
 * Supplies the slot sheet view with its editing commands and keeps their enabled state in step
 * with the sheet's slot selection. The constructor builds one instance of each command, and
 * getViewMenus and getViewToolBar place them in the view's menu and toolbar. updateCommands must
 * run whenever the selection changes, since every command acts on sheet.component and the
 * currently selected slots. Most commands end with the same refresh step: they call
 * sheet.updateModels() when forceUpdate() returns true. The static lastName and lastType are
 * shared by every instance, so the add dialog opens with the values used in the previous add.
 */
package com.tridium.workbench.slotsheet;

import com.tridium.util.ObjectUtil;
import com.tridium.workbench.fieldeditors.BTypeSpecFE;
import com.tridium.workbench.shell.WbCommands;
import com.tridium.workbench.util.BFlagConfig;
import com.tridium.workbench.util.ConfigFlagsCommand;
import com.tridium.workbench.util.WbUtil;

import java.util.HashMap;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.space.Mark;
import javax.baja.sync.Transaction;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.commands.SetDisplayNameCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.transfer.Clipboard;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.commands.ComponentRenameCommand;
import javax.baja.workbench.commands.ComponentReorderCommand;

public class SlotSheetCommands
{
  /**
   * Rename and flags start disabled. They become usable only after updateCommands sees a
   * selection.
   */
  public SlotSheetCommands(BSlotSheet slotSheet)
  {
    this.sheet = slotSheet;
    this.add   = new AddCommand();
    this.copy  = new CopyCommand();
    this.delete = new DeleteCommand();
    this.rename = new RenameCommand();
    this.flags = new FlagsCommand();
    this.facets = new FacetsCommand();
    this.reorder = new ReorderCommand();
    this.displayName = new DisplayNameCommand();
    this.bajadocForType = new BajadocForTypeCommand();

    rename.setEnabled(false);
    flags.setEnabled(false);
  }

  /**
   * The menu holds a wider set of commands than the toolbar, with bajadocForType placed after a
   * separator. Copy and delete are in neither; updateCommands instead mirrors their state onto the
   * sheet's own commands.
   */
  public BMenu[] getViewMenus()
  {
    BMenu menu = UiLexicon.bajaui().buildMenu("slotsheet.menu.label");

    menu.add("add", add);
    menu.add("rename", rename);
    menu.add("flags", flags);
    menu.add("facets", facets);
    menu.add("reorder", reorder);

    menu.add("displayName", displayName);

    menu.add("sep0", new BSeparator());

    menu.add("bajadocForType", bajadocForType);

    return new BMenu[] { menu };
  }

  public BToolBar getViewToolBar()
  {
    BToolBar tb = new BToolBar();

    tb.add("add", add);
    tb.add("rename", rename);
    tb.add("flags", flags);
    tb.add("reorder", reorder);
    return tb;
  }

  /**
   * Selection rules: rename, facets and delete need a non-empty selection of dynamic slots only.
   * Copy needs every selected slot to be a property whose value is a BComponent. Flags needs any
   * selection, and displayName needs exactly one slot. For example, selecting one dynamic and one
   * frozen slot disables rename, facets and delete but leaves flags enabled.
   */
  public void updateCommands()
  {
    BIPropertyContainer container = sheet.component;
    Slot[] selectedSlots = sheet.getSelectedSlots();
    int numSelectedSlots = selectedSlots.length;
    boolean canRename = numSelectedSlots > 0;
    boolean canDelete = numSelectedSlots > 0;
    boolean canCopy = numSelectedSlots > 0;

    for(int i=0; i< selectedSlots.length; ++i)
    {
      Slot slot = selectedSlots[i];
      BObject object = null;
      // A non-property slot leaves object null, so the instanceof test below fails and copy is
      // disabled.
      if (slot.isProperty())
        object = container.get(slot.asProperty());

      canRename &= selectedSlots[i].isDynamic();
      canDelete &= selectedSlots[i].isDynamic();
      canCopy = canCopy && (object instanceof BComponent);
    }
    delete.setEnabled(canDelete);
    copy.setEnabled(canCopy);
    rename.setEnabled(canRename);
    facets.setEnabled(canRename);
    flags.setEnabled(numSelectedSlots > 0);
    displayName.setEnabled(numSelectedSlots == 1);
    // The length check short-circuits, so selectedSlots[0] is never read on an empty selection.
    bajadocForType.setEnabled(numSelectedSlots == 1 && selectedSlots[0].isProperty());
    // sheet command indices: 1 = copy, 4 = delete, 5 = rename
    sheet.setCommandEnabled(1, copy.isEnabled());
    sheet.setCommandEnabled(4, delete.isEnabled());
    sheet.setCommandEnabled(5, rename.isEnabled());
  }

  /**
   * Returns true, meaning callers refresh the sheet's models themselves, when the container is not
   * a BComponent or is an unmounted one. It returns false only for a mounted BComponent.
   */
  private boolean forceUpdate()
  {
    if (sheet.component instanceof BComponent)
      return !((BComponent)sheet.component).isMounted();
    return true;
  }

/////////////////////////////////////////////////////////////////
// SlotSheetCommand
/////////////////////////////////////////////////////////////////

  /**
   * Base command for this view.
   */
  public class SlotSheetCommand extends Command
  {
    public SlotSheetCommand(String key)
    {
      super(sheet, UiLexicon.bajaui().module, key);
    }

    public CommandArtifact doInvoke()  throws Exception
    {
      BDialog.message(sheet, "Incomplete: " + getLabel());
      return null;
    }

  }

  
/////////////////////////////////////////////////////////////////
// AddCommand
/////////////////////////////////////////////////////////////////

  /**
   * Add a new slot with a given name and type.
   */
  public class AddCommand extends SlotSheetCommand implements ObjectUtil.NameContainer     
  {
    public AddCommand()
    {
      super("slotsheet.commands.add");
    }
    
    public boolean contains(String name)  { return (sheet.component.getSlot(name) != null); }

    public CommandArtifact doInvoke()  throws CannotSaveException, Exception
    {
      // default name
      String dname = SlotPath.unescape(ObjectUtil.generateUniqueSlotName(lastName, this));
      BTextField name = new BTextField(dname, 25);
      BGridPane nameInner = new BGridPane();
      nameInner.setHalign(BHalign.left);
      nameInner.add(null, name);
      BBorderPane nameEditor = new BBorderPane(nameInner, "Name");

      // default type
      BTypeSpecFE type = new BTypeSpecFE();
      // The type editor rejects null, lists only types under baja:Value and hides abstract types,
      // so spec.getInstance() below can be cast to BValue.
      BFacets typeFacets = BFacets.make( "allowNull", BBoolean.FALSE
                                       , "targetType", BString.make("baja:Value")
                                       , "showAbstract", BBoolean.FALSE
                                       );
      type.loadValue(lastType, typeFacets);
      BGridPane typeInner = new BGridPane();
      typeInner.setHalign(BHalign.left);
      typeInner.add(null, type);
      BBorderPane typeEditor = new BBorderPane(typeInner, "Type");

      // Flag choices are read back as an int by flags.save() and passed to component.add.
      BFlagConfig flags = new BFlagConfig(sheet.component, null);
      BGridPane flagsInner = new BGridPane();
      flagsInner.setHalign(BHalign.left);
      flagsInner.add(null, flags);
      BBorderPane flagEditor = new BBorderPane(flagsInner, "Flags");

      BGridPane grid = new BGridPane(1);
      grid.setColumnAlign(BHalign.fill);
      grid.add(null, nameEditor);
      grid.add(null, typeEditor);
      grid.add(null, flagEditor);

      String label = getLabel();
      // 3: ok and cancel buttons
      final int result = BDialog.open(sheet, label, grid, 3, null);
      
      // check to see if the user hit cancel
      if (result == 2) return null;
      
      // The name and type are remembered before the slot is added. They become the defaults the
      // next time the dialog opens, even if the add itself throws.
      String nname = name.getText();
      nname = SlotPath.escape(nname);
      lastName = nname;
      
      BTypeSpec spec = (BTypeSpec)type.saveValue();
      lastType = spec;
      
      int opFlags = flags.save();

      // create a new slot
      BValue newValue = (BValue)spec.getInstance();
      sheet.component.add(nname, newValue, opFlags, null, null);
      
      // refresh
      if (forceUpdate())
        sheet.updateModels();
      return null;
    } 
  }
    
  /**
   * Default type offered by the add dialog, shared across all sheets and overwritten by each add.
   */
  static BTypeSpec lastType = BTypeSpec.make("baja", "String");

/////////////////////////////////////////////////////////////////
// CopyCommand
/////////////////////////////////////////////////////////////////

  /**
   * Copy the selected slots.
   */
  public class CopyCommand extends SlotSheetCommand
  {
    public CopyCommand() { super("commands.copy"); }

    /**
     * Every selected slot is read as a property holding a BComponent, which updateCommands ensures
     * by enabling copy only in that case. The values are wrapped in a Mark that goes both to the
     * default clipboard and to Mark.setCurrent.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      BIPropertyContainer container = sheet.component;
      Slot[] slots = sheet.getSelectedSlots();
      BComponent[] data = new BComponent[slots.length];
      for(int i=0; i< data.length; i++)
      {
        data[i] = (BComponent)container.get(slots[i].asProperty());
      }
      Mark mark = new Mark(data);
      TransferEnvelope env = TransferEnvelope.make(mark);
      Clipboard cb = Clipboard.getDefault();
      cb.setContents(env);
      Mark.setCurrent(mark);
      return null;
    }
  }  

/////////////////////////////////////////////////////////////////
// DeleteCommand
/////////////////////////////////////////////////////////////////

  /**
   * Delete the current slot.
   */
  public class DeleteCommand extends SlotSheetCommand
  {
    public DeleteCommand() { super("commands.delete"); }
    public CommandArtifact doInvoke() throws Exception
    {
      BIPropertyContainer container = sheet.component;
      // Only a BComponent container gets a transaction, so all removals run under one context. For
      // other containers cx stays null.
      boolean useTx = container instanceof BComponent;
      Slot[] slots = sheet.getSelectedSlots();

      // 2: cancel
      if (WbUtil.compositeDeletionWarning(sheet, container, slots) == 2)
        return null;

      Context cx  = useTx ? Transaction.start((BComponent)container, null) : null;
      try
      {
        for(int i=0; i< slots.length; i++)
        {
          delete(container, slots[i], cx);
        }
      }
      finally
      {
        // Running this in finally ends the transaction even when a removal throws partway through
        // the selection.
        if (useTx)
          Transaction.end((BComponent)container, cx);
      }
      
      if (forceUpdate())
        sheet.updateModels();
      return null;
    }
  }  
  
  /**
   * Frozen slots are skipped silently, so a mixed selection removes only its non-frozen slots.
   */
  void delete(BIPropertyContainer container, Slot slot, Context cx)
  {
    if (slot.isFrozen())
      return;
    container.remove(slot.asProperty(), cx);
  }
  
/////////////////////////////////////////////////////////////////
// RenameCommand
/////////////////////////////////////////////////////////////////
  
  /**
   * Rename the selected slot.
   */
  public class RenameCommand extends SlotSheetCommand
  {
    public RenameCommand()
    {
      super("slotsheet.commands.rename");
    }

    /**
     * Builds parallel arrays in which each selected slot is paired with the same container, then
     * delegates to ComponentRenameCommand. Its artifact is returned to the caller.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      BIPropertyContainer c = sheet.component;
      Slot[] slots = sheet.getSelectedSlots();
      BIPropertyContainer[] cs = new BIPropertyContainer[slots.length];
      Property[] props = new Property[slots.length];
      for(int i=0; i< slots.length; ++i)
      {
        cs[i] = c;
        props[i] = (Property)slots[i];
      }
      ComponentRenameCommand cmd = new ComponentRenameCommand(sheet, cs, props, null);
      CommandArtifact ca = cmd.doInvoke();
      if (forceUpdate())
        sheet.updateModels();
      return ca;
    }
  }
  
/////////////////////////////////////////////////////////////////
// FlagsCommand
/////////////////////////////////////////////////////////////////

  /**
   * Change the flags of the selected slots.
   */
  public class FlagsCommand extends SlotSheetCommand
  {
    public FlagsCommand() { super("commands.configFlags"); }  

    /**
     * Delegates to ConfigFlagsCommand with all selected slots and returns its artifact after the
     * refresh step.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      Slot[] slots = sheet.getSelectedSlots();
      BIPropertyContainer comp = sheet.component;
      CommandArtifact ca = new ConfigFlagsCommand(sheet, comp, slots).doInvoke();
      if (forceUpdate())
        sheet.updateModels();
      return ca;
    }
  }

/////////////////////////////////////////////////////////////////
// FacetsCommand
/////////////////////////////////////////////////////////////////

  /**
   * Modify the facets of the current property.
   */
  public class FacetsCommand extends SlotSheetCommand
  {
    public FacetsCommand() { super("commands.configFacets"); }

    public CommandArtifact doInvoke() throws Exception
    {
      // The selected slots are copied into a Property array for ConfigFacetsCommand, so each one
      // is handled as a property.
      Slot[] slots = sheet.getSelectedSlots();
      Property[] props = new Property[slots.length];
      System.arraycopy(slots, 0, props, 0, props.length);

      BIPropertyContainer comp = sheet.component;
      CommandArtifact ca = new ConfigFacetsCommand(sheet, comp, props).doInvoke();
      if (forceUpdate())
        sheet.updateModels();
      return ca;
    }
  }

/////////////////////////////////////////////////////////////////
// ReorderCommand
/////////////////////////////////////////////////////////////////
  
  /**
   * Reorder current slots in the component.
   */
  public class ReorderCommand extends SlotSheetCommand
  {
    public ReorderCommand()
    {
      super("commands.reorder");
    }

    /**
     * Reordering covers the whole component rather than the selection.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      BIPropertyContainer c = sheet.component;
      CommandArtifact ca = new ComponentReorderCommand(sheet, c).doInvoke();
      if (forceUpdate())
        sheet.updateModels();
      return ca;
    }
  }

/////////////////////////////////////////////////////////////////
// DisplayName
/////////////////////////////////////////////////////////////////
  
  class DisplayNameCommand extends SlotSheetCommand
  {
    int row;

    public DisplayNameCommand()
    {
      super("slotsheet.commands.displayName");
    }
    
    /**
     * Acts on the first selected entry only, relying on updateCommands to enable this command just
     * for a single selection. A null prompt result means the user cancelled, and nothing changes.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      BSlotSheet.SlotEntry se = sheet.getSelectedEntries()[0];
      Slot slot = se.slot;
      BIPropertyContainer comp = sheet.component;
      String newDisplayName =
        SetDisplayNameCommand.promptForNewDisplayName(getOwner(), comp, se.toDisplayName());
      if (newDisplayName == null)
        return null;

      BNameMap newNameMap = buildNewNameMap(comp, slot.getName(), newDisplayName);
      Property prop = comp.getProperty("displayNames");
      // An empty rebuilt map removes the displayNames property entirely instead of storing a null
      // map. A non-empty one is added or replaces the existing value.
      if (newNameMap.isNull())
      {
        if (prop != null) 
          comp.remove(prop, null);
      }
      else
      { 
        if (prop == null)
          comp.add("displayNames", newNameMap, 261, null, null);
        else 
          comp.set(prop, newNameMap, null);
      }
      if (forceUpdate())
        sheet.updateModels();
      return null;
    }
  }
  
  /**
   * Rebuilds the whole displayNames map by walking the component's current slots. Entries for
   * other slots are copied from the old map, and the target slot gets the new text. An empty
   * newDisplay drops the target's entry. Names in the old map that no longer match a slot are left
   * out. Example: slots a and b with old map {a:"A", z:"Z"} and slot b renamed to "Bee" gives
   * {a:"A", b:"Bee"}.
   */
  static BNameMap buildNewNameMap(BIPropertyContainer comp, String slotName, String newDisplay)
  {
    BNameMap oldMap = null;
    {
      // A missing or non-BNameMap displayNames value is treated as having no previous entries.
      BValue x = comp.get("displayNames");
      if (x instanceof BNameMap)
        oldMap = (BNameMap)x;
    }

    HashMap<String, BFormat> map = new HashMap<String, BFormat>();
    Slot[] slots = comp.getSlotsArray();
    for(int i=0; i< slots.length; i++)
    {
      Slot s = slots[i];
      String n = s.getName();
      if (n.equals(slotName))
      {
        if (newDisplay.length() > 0)
          map.put(n, BFormat.make(newDisplay));
      }
      else if (oldMap != null)
      {
        BFormat old = oldMap.get(n);
        if (old != null)
          map.put(n, old);
      }
    }

    return BNameMap.make(map);    
  }

/////////////////////////////////////////////////////////////////
// BajadocForType
/////////////////////////////////////////////////////////////////

  /**
   * Brings up the Bajadoc page for the type of the selected property.
   */
  class BajadocForTypeCommand extends SlotSheetCommand
  {
    public BajadocForTypeCommand()
    {
      super("slotsheet.commands.bajadocForType");
    }

    /**
     * Looks up the help ord for the selected property's value and opens it in the shell. Nothing
     * happens when no help system exists, when the ord is null or when the shell is not a
     * BWbShell.
     */
    public CommandArtifact doInvoke() throws Exception
    {
      Property prop = (Property)sheet.getSelectedSlots()[0];
      BValue   val  = sheet.component.get(prop); 
      if (WbCommands.HelpUtil.helpSystemExists())
      { 
        BOrd   ord  = WbCommands.HelpUtil.getReferenceHelpOrd(val);
        if (!ord.isNull())
        {
          BWidgetShell shell = getShell();
          if (shell instanceof BWbShell)
            ((BWbShell)shell).hyperlink(ord); 
        }  
      }
      return null;
    }
  }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////
 
  final UiLexicon lex = UiLexicon.bajaui();
  /**
   * Default base name for the add dialog, stored escaped and shared by all instances.
   */
  static String lastName = "newSlot";
  
  public final BSlotSheet sheet;

  public AddCommand add;                 
  public CopyCommand copy;  
  public DeleteCommand delete;           
  public RenameCommand rename;               
  public FlagsCommand flags;             
  public FacetsCommand facets;
  public ReorderCommand reorder;
  public DisplayNameCommand displayName;
  public BajadocForTypeCommand bajadocForType;
}
