/*
 * Edits an alarm class mapping value through a compact label-and-button editor whose button opens
 * a popup with two tables: alarm class definitions (name, icon, hyperlink and, except in micro
 * edition, sound) and the mapping of alarm class names to definition names. doLoadValue fills both
 * table models from the value. The add, edit, delete and map commands change only those models.
 * doSaveValue builds two new components from the table rows and sets them on the value it was
 * given. The isMicroEdition flag decides the definition column count in load, save, add, edit and
 * the definition pane, so row arrays always match the columns.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.ui.portal.BPortalAlarmConsole;
import com.tridium.ui.UiEnv;
import com.tridium.workbench.fieldeditors.BOrdFE;
import com.tridium.workbench.ord.BFileOrdChooser;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.ui.table.TableController;
import javax.baja.ui.util.BTitlePane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BAlarmClassMappingFE is the FE for BAlarmClassMapping
 */
public class BAlarmClassMappingFE
  extends BWbFieldEditor
{
  /**
   * Get the type for this Object.
   */
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BAlarmClassMappingFE.class);

  /**
   * Used by the mapping table model to log, at FINE level, a failed alarm service lookup.
   */
  public final static Logger logger = Logger.getLogger("alarm");
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  /**
   * Create the AlarmClassMapping field editor.
   */
  public BAlarmClassMappingFE() 
  {
    // Micro edition drops the sound column. The flag set below is read by every method that builds
    // or reads a definition row, so rows hold three entries there and four otherwise.
    if (UiEnv.get().isMicroEdition())
    {
      defTableModel = new DefaultTableModel(
          new String[] {
              lexicon.getText("alarmClassMapper.name"),
              lexicon.getText("alarmClassMapper.icon"),
              lexicon.getText("alarmClassMapper.hyperlink"),
          });
       isMicroEdition = true;
    }
    else
    {
      defTableModel = new DefaultTableModel(
          new String[] {
              lexicon.getText("alarmClassMapper.name"),
              lexicon.getText("alarmClassMapper.icon"),
              lexicon.getText("alarmClassMapper.hyperlink"),
              lexicon.getText("alarmClassMapper.sound")
          });
    }
    // The popup is built once and kept, so its tables are the same models that doLoadValue fills
    // and doSaveValue reads.
    Command cmd = 
      new Command(this, lexicon.module, "commands.alarmClassMappingFE")
      {
        public CommandArtifact doInvoke()
        {
          if (popup == null)  popup = createPopup();
          int retVal = 
            BDialog.open(
              BAlarmClassMappingFE.this, 
              lexicon.getText("alarmClassMapper.title"),
              popup,
              3
            );
          // Edits in the popup go straight into the table models, so another dialog result does
          // not undo them; it only skips marking the editor modified.
          if (retVal == 1)
            setModified();
          return null;
        }
      };
    
    BButton button = new BButton(cmd, false, true);
    
    BGridPane pane = new BGridPane(2);
    pane.add("name", new BLabel(lexicon.getText("alarmClassMapper.mapping")));
    BToolBar toolBar = new BToolBar();
    toolBar.add("btn", button);
    pane.add("button", toolBar);
    
    setContent(pane);
  }
  
  /**
   * Create the popup for AlarmClassMapping.
   */
  public BWidget createPopup()
  {
    addDefCommand =
      new Command(this, lexicon.module, "commands.addDef")
      {
        public CommandArtifact doInvoke()
        { 
          BAlarmClassMappingFE.this.addAlarmClassDef();
          return null;
        }
      };
    BButton addDefBtn = new BButton(addDefCommand);
    
    editDefCommand =
      new Command(this, lexicon.module, "commands.editDef")
      {
        public CommandArtifact doInvoke()
        {
          BAlarmClassMappingFE.this.editAlarmClassDef();
          return null;
        }
      };
    BButton editDefBtn = new BButton(editDefCommand);
    // Reflects whatever rows are already in the model when the popup is first built; afterwards
    // add, delete and the table controller keep these states current.
    editDefCommand.setEnabled(defTableModel.getRowCount() > 0);
    
    delDefCommand =
      new Command(this, lexicon.module, "commands.deleteDef")
      {
        public CommandArtifact doInvoke()
        {
          BAlarmClassMappingFE.this.delAlarmClassDef();
          return null;
        }
      };
    BButton delDefBtn = new BButton(delDefCommand);
    delDefCommand.setEnabled(defTableModel.getRowCount() > 0);
    
    BEdgePane mainPane = new BEdgePane();
    BEdgePane acDefPane = new BEdgePane();
    BGridPane buttonPane = new BGridPane(3);
    buttonPane.add("add", addDefBtn);
    buttonPane.add("edit", editDefBtn);
    buttonPane.add("del", delDefBtn);
    acDefPane.setCenter(
        new BBorderPane(new BTable(defTableModel, new AlarmClassDefTableController())));
    acDefPane.setBottom(new BBorderPane(buttonPane));
    
    // Single selection makes getSelection().getRow() in edit and delete refer to exactly one
    // definition row.
    defTableModel.getTable().setMultipleSelection(false);

    mainPane.setCenter(
        new BTitlePane(lexicon.getText("alarmClassMapper.alarmClassDefs"), acDefPane));
    
    mapCommand =
      new Command(this, lexicon.module, "commands.mapAlarmClass")
      {
        public CommandArtifact doInvoke()
        {
          BAlarmClassMappingFE.this.mapAlarmClass();
          return null;
        }
      };
    BButton mapBtn = new BButton(mapCommand);

    removeMapCommand =
      new Command(this, lexicon.module, "commands.deleteAlarmClassMap")
      {
        public CommandArtifact doInvoke()
        {
          BAlarmClassMappingFE.this.deleteAlarmClassMap();
          return null;
        }
      };
    // Stays disabled until MappingTableController sees a selected row.
    removeMapCommand.setEnabled(false);
    BButton delMapBtn = new BButton(removeMapCommand);

    BGridPane mapBtnPane = new BGridPane(3);
    mapBtnPane.add("b1", mapBtn);
    mapBtnPane.add("b3", delMapBtn);    
    
    BEdgePane mapPane = new BEdgePane();
    // The model's column 0 holds raw alarm class names, but the table shows display names through
    // the model's getValueAt override.
    BTable mappingTable = new BTable(mappingTableModel, 
        new MappingTableController());
    // set an initial size for this table
    mappingTable.setPreferredSize(800, 800);

    mapPane.setCenter(new BBorderPane(mappingTable));

    mapPane.setBottom(new BBorderPane(mapBtnPane));

    // Splits vertically with the definitions above and the mappings below.
    BSplitPane outerPane = new BSplitPane(BOrientation.vertical, 50);
    outerPane.setWidget1(mainPane);
    outerPane.setWidget2(new BTitlePane(lexicon.getText("alarmClassMapper.alarmClassDefMapping"), mapPane));
    
    return outerPane;
  }
  

   /**
    * Set the read only state of this editor.  Always a no-op.
    */
   protected void doSetReadonly(boolean readonly) {
   }

  /**
   * Populates the alarm class definition table and the alarm class and
   * alarm class definition mapping table.
   */
  protected void doLoadValue(BObject value, Context cx)
  {
    BAlarmClassMapping acDefList = (BAlarmClassMapping) value;
    // Kept for mapAlarmClass, which formats the chosen alarm class with it; it stays null until a
    // value has been loaded.
    context = cx;

    // Load alarm class definitions
    BAlarmClassDef defs[] = (BAlarmClassDef[]) acDefList.getAlarmClassDefinitions().getChildren(BAlarmClassDef.class);
    // Clearing first keeps a reload from appending a second copy of every row.
    defTableModel.removeAllRows();
    for (int i=0; i < defs.length; i++)
    {
      if (isMicroEdition)
      {
        // Names are slot-unescaped for display and escaped again in doSaveValue, so a name
        // containing characters not legal in a slot name round-trips unchanged.
        defTableModel.addRow( new Object[] {SlotPath.unescape(defs[i].getDefName()),
                                            defs[i].getAlarmIcon(),
                                            defs[i].getAlarmUrl(),
                                          }
                           );
      }
      else
      {
        defTableModel.addRow( new Object[] {SlotPath.unescape(defs[i].getDefName()),
                                            defs[i].getAlarmIcon(),
                                            defs[i].getAlarmUrl(),
                                            defs[i].getAlarmSound(),
                                          }
                           );
      }
    }
    defTableModel.updateTable();
    
    // Load alarm class and alarm class definition mapping
    BComponent mapping = acDefList.getAlarmClassDefMapping();
    mappingTableModel.removeAllRows();
    // Only BString properties are read; mapping slots of any other type are skipped and so are
    // dropped on the next save.
    SlotCursor<Property> cursor = mapping.getProperties();
    while (cursor.next(BString.class))
    {
      Property prop = cursor.property();
      String name = SlotPath.unescape(prop.getName());
      BString defValue = (BString) cursor.get();      
      // Column 0 holds the unescaped alarm class name as a String, and column 1 holds the
      // definition name as a BString.
      mappingTableModel.addRow( new Object[]{name, defValue});
    }
    mappingTableModel.updateTable();         
  }

  /**
   * Converts table models to alarm class definitions and mappings.
   */
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // Save AlarmClassDefinitions
    BComponent acDefs = new BComponent();
    // Column positions are fixed: 0 name, 1 icon, 2 hyperlink, 3 sound, matching the arrays built
    // in load and add.
    for (int i=0; i < defTableModel.getRowCount(); i++)
    {
      BAlarmClassDef def = new BAlarmClassDef();
      
      // The escaped display name becomes the slot name, so two rows with the same name make add
      // fail, and the save throws.
      String name = SlotPath.escape((String) defTableModel.getValueAt(i, 0));
      BOrd icon = (BOrd) defTableModel.getValueAt(i, 1);
      BOrd url = (BOrd) defTableModel.getValueAt(i, 2);
      
      def.setDefName(name);
      def.setAlarmIcon(icon);
      def.setAlarmUrl(url);
      if (!isMicroEdition)
      {
        BOrd sound = (BOrd) defTableModel.getValueAt(i, 3);
        def.setAlarmSound(sound);
      }
      
      acDefs.add(name, def);
    }
 
    // Save alarm class definition mapping
    BComponent acMap = new BComponent();

    for (int i=0; i < mappingTableModel.getRowCount(); i++)
    {
      // getAlarmClassName is used because getValueAt on column 0 returns the translated display
      // name, which must not become the saved slot name.
      String acName = SlotPath.escape(mappingTableModel.getAlarmClassName(i));
      BString defName = (BString) mappingTableModel.getValueAt(i, 1);
      // mapAlarmClass keeps one row per alarm class, so rows added there do not produce two slots
      // with the same name.
      acMap.add(acName, defName);
    }
    
    // The value passed in is changed in place and returned, with both children replaced by the
    // newly built components.
    BAlarmClassMapping mapping = (BAlarmClassMapping) value;
    mapping.setAlarmClassDefinitions(acDefs);
    mapping.setAlarmClassDefMapping(acMap);
    
    value = mapping;
    
    return mapping;
  }
  
  /**
   * Create a generic alarm class definition creation page.
   */
  protected BWidget makeAlarmClassDefPane(String name, BAlarmClassDef def)
  {
    // A null definition supplies default icon, hyperlink and sound values for a new entry. The
    // child names given below are the keys add and edit use to read the fields back.
    if (def == null)  def = new BAlarmClassDef();
    
    BGridPane pane = new BGridPane(2);
    pane.add(
      "nameLbl", 
      new BLabel(lexicon.getText("alarmClassMapper.name"))
    );
    pane.add(
      "nameField", 
      new BTextField(name, 20)
    );
    pane.add(
      "iconLbl", 
      new BLabel(lexicon.getText("alarmClassMapper.icon"))
    );
    BOrdFE iconFE = new BOrdFE();
    iconFE.allowLinkButton(false);
    // Icon and sound offer a file chooser in their menus; the hyperlink editor gets an empty
    // chooser list.
    iconFE.loadMenu(new TypeInfo[] {BFileOrdChooser.TYPE.getTypeInfo()});
    iconFE.loadValue(def.getAlarmIcon());
    pane.add("iconField", iconFE);
    pane.add(
      "hyperlinkLbl", 
      new BLabel(lexicon.getText("alarmClassMapper.hyperlink"))
    );
    BOrdFE urlFE = new BOrdFE();
    urlFE.allowLinkButton(false);
    urlFE.loadMenu(new TypeInfo[] {});
    urlFE.loadValue(def.getAlarmUrl());
    pane.add("hyperlinkField", urlFE);
    if (!isMicroEdition)
    {
      pane.add(
        "soundLbl", 
        new BLabel(lexicon.getText("alarmClassMapper.sound"))
      );
      BOrdFE soundFE = new BOrdFE();
      soundFE.allowLinkButton(false);
      soundFE.loadMenu(new TypeInfo[] {BFileOrdChooser.TYPE.getTypeInfo()});
      soundFE.loadValue(def.getAlarmSound());
      pane.add("soundField", soundFE);
    }

    return pane;
  }
  
  /**
   * Add a new Alarm Class Definition.
   */
  protected void addAlarmClassDef() 
  {
    BWidget editPane = makeAlarmClassDefPane("", null);
    int retVal = 
      BDialog.open(this, lexicon.getText("commands.addDef.label"),
                   editPane, 3);
    // A dialog result of 2 cancels; any other result proceeds to read the fields.
    if (retVal == 2)  return;
    
    try
    {
      // The name is not checked for emptiness or duplicates here; a duplicate makes slot creation
      // in doSaveValue fail.
      String name = ((BTextField) editPane.get("nameField")).getText();
      BOrd icon = (BOrd) ((BOrdFE) editPane.get("iconField")).saveValue();
      BOrd url = (BOrd) ((BOrdFE) editPane.get("hyperlinkField")).saveValue();
      if (!isMicroEdition)
      {
        BOrd sound = (BOrd) ((BOrdFE) editPane.get("soundField")).saveValue();
        // The row array length follows the column count chosen in the constructor.
        defTableModel.addRow(new Object[] {name, icon, url, sound});
      }
      else
      {
        defTableModel.addRow(new Object[] {name, icon, url});
      }
      defTableModel.updateTable();
      
      // At least one row now exists, so edit and delete become usable.
      editDefCommand.setEnabled(true);
      delDefCommand.setEnabled(true);
      
    }
    catch (Exception ex) {ex.printStackTrace();}
  }
  
  /**
   * Edit an existing Alarm Class Definition.
   */
  protected void editAlarmClassDef()
  {
    // getRow() is negative when nothing is selected, which ends the edit.
    int row = defTableModel.getTable().getSelection().getRow();
    if (row < 0)  return;
    // The temporary definition only carries the row's current values into the edit pane.
    BAlarmClassDef def = new BAlarmClassDef();
    String name = (String) defTableModel.getValueAt(row, 0);
    BOrd icon = (BOrd) defTableModel.getValueAt(row, 1);
    BOrd url = (BOrd) defTableModel.getValueAt(row, 2);
    def.setDefName(name);
    def.setAlarmIcon(icon);
    def.setAlarmUrl(url);
    if (!isMicroEdition)
    {
      BOrd sound = (BOrd) defTableModel.getValueAt(row, 3);
      def.setAlarmSound(sound);
    }
    
    BWidget editPane = makeAlarmClassDefPane(def.getDefName(), def);
    int retVal = 
      BDialog.open(this, lexicon.getText("commands.editDef.label"),
                   editPane, 3);
    if (retVal == 2)  return;
    
    try
    {
      // A rename is copied into every mapping row that pointed at the old name. For example,
      // renaming "High" to "Critical" rewrites each mapping whose definition column reads "High",
      // keeping mappings attached to the renamed definition.
      String oldName = name;
      name = ((BTextField) editPane.get("nameField")).getText();
      icon = (BOrd) ((BOrdFE) editPane.get("iconField")).saveValue();
      url = (BOrd) ((BOrdFE) editPane.get("hyperlinkField")).saveValue();
      // Values are written one at a time, so if reading the sound editor throws, the name, icon
      // and hyperlink changes have already been applied.
      defTableModel.set(row, 0, name);
      for (int i=0; i < mappingTableModel.getRowCount(); i++)
      {
        if (oldName.equals(mappingTableModel.getValueAt(i, 1).toString()))
          mappingTableModel.set(i, 1, BString.make(name));
      }
      mappingTableModel.updateTable();
      defTableModel.set(row, 1, icon);
      defTableModel.set(row, 2, url);
      if (!isMicroEdition)
      {
        BOrd sound = (BOrd) ((BOrdFE) editPane.get("soundField")).saveValue();
        defTableModel.set(row, 3, sound);
      }
      
      defTableModel.updateTable();
    }
    catch (Exception ex) {ex.printStackTrace();}
  }
  
  /**
   * Delete an existing Alarm Class Definition.
   */
  protected void delAlarmClassDef() 
  {
    int row = defTableModel.getTable().getSelection().getRow();
    if (row < 0)  return;

    // The name is captured before the row is removed, because it is needed afterwards to find the
    // dependent mappings.
    String defName = (String) defTableModel.getValueAt(row, 0);

    defTableModel.removeRow(row);
    defTableModel.updateTable();
    
    // Both commands follow the row count, so deleting the last definition disables them.
    delDefCommand.setEnabled(defTableModel.getRowCount() > 0);
    editDefCommand.setEnabled(defTableModel.getRowCount() > 0);
    
    // Delete alarm class mapping for deleted alarm class definition
    try
    {
      int rowCount = mappingTableModel.getRowCount();
      // Walking backwards keeps unvisited indices valid after a removal. For example, if rows 1
      // and 2 both match, a forward loop would remove row 1, shift the old row 2 to index 1 and
      // then skip it.
      for (int i=rowCount-1; i >= 0; i--) 
      {
        String testName = mappingTableModel.getValueAt(i, 1).toString();
        if (defName.equals(testName))
        {
          mappingTableModel.removeRow(i);
          mappingTableModel.updateTable();
        }
      }
    }
    catch (Exception ex) {ex.printStackTrace();}
  }

  /**
   * Maps an associated alarm class definition to an alarm class.
   */
  protected void mapAlarmClass() 
  {
    BGridPane grid = new BGridPane(2);
    grid.setColumnAlign(BHalign.fill);
    
    BEdgePane acLabelPane = new BEdgePane();
    acLabelPane.setLeft(new BLabel(lexicon.getText("alarm.alarmClass")));
    grid.add("acLbl", acLabelPane);

    boolean isAlarmClassTextField = false;
    BWidget alarmClassEditor;
    // Inside a portal alarm console the alarm class is typed as free text; elsewhere a
    // BAlarmClassFE is used, starting at the service's default alarm class name.
    BComplex parent = getParent();
    if (parent != null && 
        parent.getType().is(BPortalAlarmConsole.TYPE))
    {
      // In the portal console the alarm class is edited as a simple text field.
      alarmClassEditor = new BTextField("");
      isAlarmClassTextField = true;
    }
    else
    {
      alarmClassEditor = new BAlarmClassFE();
      // The editor is a child named "fe" of this field editor only while loadValue runs, and it is
      // removed again before being placed in the dialog grid.
      add("fe", alarmClassEditor);
      ((BAlarmClassFE)alarmClassEditor).loadValue(BString.make(BAlarmService.defaultAlarmClass.getName()));
      remove((BComplex)alarmClassEditor);
    }
    grid.add("ac", alarmClassEditor);

    BEdgePane defLabelPane = new BEdgePane();
    defLabelPane.setLeft(new BLabel(lexicon.getText("alarmClassMapper.definition")));
    grid.add("defLbl", defLabelPane);
    BTextDropDown defSelect = new BTextDropDown(false);
    // Definitions are listed in table order with the first one preselected; with no definitions
    // the text stays empty, and an empty definition name can then be mapped.
    for (int i=0; i < defTableModel.getRowCount(); i++)
    {
      String defName = (String) defTableModel.getValueAt(i, 0);
      defSelect.getList().addItem(defName);
      if (i == 0)  defSelect.setText(defName);
    }
    
    grid.add("def", defSelect);
    
    int retVal = 
      BDialog.open(
          this, 
          lexicon.getText("commands.mapAlarmClass"),
          grid, 
          3);
    if (retVal == 2)  return;
    
    try
    {
      String acName;
      if (isAlarmClassTextField == true)
        acName = ((BTextField)alarmClassEditor).getText();
      else
        acName = ((BAlarmClassFE)alarmClassEditor).saveValue().toString(context);
     
      String defName = defSelect.getText();
      
      // Remove alarm class mapping if it already exists
      for (int i=mappingTableModel.getRowCount()-1; i >= 0; i--) 
      {
        String ac = mappingTableModel.getAlarmClassName(i);
        if (ac.equals(acName))
        {
          mappingTableModel.removeRow(i);
          mappingTableModel.updateTable();
        }
      }    
      // The new or replacing mapping is always appended at the end of the table.
      mappingTableModel.addRow(new Object[] {acName, BString.make(defName)});
      mappingTableModel.updateTable();       
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }    
  }

  /**
   * Deletes an alarm class mapping.
   */
  protected void deleteAlarmClassMap()
  {
    int row;
    try
    {
      // A negative row means no selection, so nothing is removed.
      row = mappingTableModel.getTable().getSelection().getRow();
      if (row < 0)  return;
      mappingTableModel.removeRow(row);
      mappingTableModel.updateTable();
    }
    catch (Exception ex) {ex.printStackTrace();}
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  protected boolean isMicroEdition = false;
  /**
   * Created on first invocation of the editor's button and reused after that.
   */
  protected BWidget popup;
  protected Command mapCommand;
  protected Command removeMapCommand;
  protected Command addDefCommand;
  protected Command editDefCommand;
  protected Command delDefCommand;
  /**
   * Created with the instance, so doLoadValue can fill it before the popup exists.
   */
  protected MappingTableModel mappingTableModel = new MappingTableModel();
  protected Context context;
  protected DefaultTableModel defTableModel;

  /**
   * Texts and command resources come from the lexicon of the module that holds BAlarmConsole.
   */
  public final static UiLexicon lexicon = 
      UiLexicon.makeUiLexicon(BAlarmConsole.class);
  
////////////////////////////////////////////////////////////////
// Table Models
////////////////////////////////////////////////////////////////

  // Table for mappings between alarm class and alarm class definitions
  class MappingTableModel extends DefaultTableModel
  {
    public MappingTableModel() 
    {
      super(new String[] {lexicon.getText("alarmClassMapper.alarmClass"),
                          lexicon.getText("alarmClassMapper.definition")
                         });
    }
    
    // Override getValueAt to display the translated alarm class name while
    // rendering the table.
    public synchronized Object getValueAt(int row, int col)
    {
      // When the service is found, column 0 is shown translated; otherwise the raw alarm class
      // name is returned. Other columns pass through unchanged.
      BAlarmService alarmService = getAlarmService();
      if ((col == 0) && (alarmService != null))
      {
        String acName = super.getValueAt(row, col).toString();
        return alarmService.getAlarmClassDisplayName(BString.make(acName), null).toString();
      } 
      return super.getValueAt(row, col);
    }
    
    /**
     * Returns the stored, untranslated name; saving and duplicate checks depend on this instead of
     * getValueAt.
     */
    public String getAlarmClassName(int row)
    {
      return super.getValueAt(row, 0).toString();
    }

    private BAlarmService getAlarmService()
    {
      // A failed lookup leaves the field null, so the lookup is tried again on the next call,
      // which can be once per rendered cell.
      if (alarmService == null) {
        // Resolution may fail; the service is then treated as unavailable.
        try {
          BWbShell shell = getWbShell();
          // The service is resolved relative to the shell's active ord, so it comes from the
          // station being viewed.
          BOrd ord = BOrd.make(shell.getActiveOrd(), "service:alarm:AlarmService");
          alarmService = (BAlarmService) ord.get();
        } catch (Exception ex) {
          // Not available
          logger.log(Level.FINE, "AlarmService is not available ", ex);
        }
      }
      return alarmService;
    }
    
    /**
     * Cached per model once resolved successfully.
     */
    BAlarmService alarmService = null;
  }
  
  /**
   * Controller for Alarm Class Definition table.
   */
  class AlarmClassDefTableController extends TableController
  {
    public void mouseReleased(BMouseEvent event) 
    {
      super.mouseReleased(event);
      // Edit and delete are enabled only while a definition row is selected, so a click that
      // clears the selection disables them.
      if (getTable().getSelection().getRowCount() > 0)
      {
        editDefCommand.setEnabled(true);
        delDefCommand.setEnabled(true);
      }
      else
      {
        editDefCommand.setEnabled(false);
        delDefCommand.setEnabled(false);
      }
    }
    
    protected void cellReleased(BMouseEvent event, int row, int col)
    {
      super.cellReleased(event, row, col);
      // A double-click opens the edit dialog; editAlarmClassDef reads the table selection rather
      // than the row passed here.
      if (event.getClickCount() == 2)
      {
        editAlarmClassDef();
      }
    }

  }
  
  /**
   * Controller for Alarm Class Mapping table.
   */
  class MappingTableController extends TableController
  {
    public void mouseReleased(BMouseEvent event) 
    {
      super.mouseReleased(event);
      // Removing a mapping is allowed only while a mapping row is selected.
      if (getTable().getSelection().getRowCount() > 0)
      {
        removeMapCommand.setEnabled(true);
      }
      else
      {
        removeMapCommand.setEnabled(false);
      }
    }
  }  
}
