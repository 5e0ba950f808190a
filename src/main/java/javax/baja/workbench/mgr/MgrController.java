/*
 * Builds and runs the command set of a component manager view: the constructor creates every
 * command and gives each a bit mask of flags, and getCommands then assembles them into one cached
 * list from which the tool bar, menu bar, action bar and popup menus are built by filtering on
 * those flags. The selection and mode callbacks and init all funnel into updateCommands, which
 * re-derives every command's enabled state from the current database, learn and tag selections and
 * the discovery job. Invoking a command brackets the work with manager.setMgrEditState, setting a
 * value before the call and 0 after, and builds a MgrEdit whose rows are filled from database
 * components, discovered objects or templates. Double-clicks and drops on the manager's tables are
 * routed to the same commands.
 */
package javax.baja.workbench.mgr;

import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.job.BJob;
import javax.baja.naming.SlotPath;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tag.TagInfo;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BMenu;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BToolBar;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.treetable.BTreeTable;
import javax.baja.ui.treetable.TreeTableSubject;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.component.table.ComponentTableSubject;

/**
 * MgrController provides all standard
 * functionality for the manager including the commands, popups, 
 * and handling of mouse gestures.
 *
 *     Modes:
 *     -----------------
 *     1. Database
 *        - edit database 
 *        - drag add
 *     2. Learn
 *        - discover new devices
 *        - drag add and match
 *     3. Tag
 *        - tag components
 *     4. Template
 *        - deploy templates
 *
 *     Actions:
 *     -----------------
 *      new      - prompt and add new components to database
 *      <edit>   - poly edit selected components
 *      tag      - tag selected components
 *      discover - discover devices and components
 *      add      - add selected components
 *      match    - match one selected component
 *      cancel   - cancel discover
 *      deploy   - deploy selected template
 * 
 */
public class MgrController 
  extends MgrSupport
{                                        

////////////////////////////////////////////////////////////////
// Definitions
////////////////////////////////////////////////////////////////
   
   public interface IMgrCommand
   {               
      /**
       * Escaped name used to build popup slot names of the form "mgr_" + name, so it must be
       * unique among the commands placed in one popup.
       */
      public String getName();
      /**
       * Bit mask of MENU_BAR, TOOL_BAR, ACTION_BAR, POPUP and LEARN_POPUP; a command whose mask is
       * 0 is built but appears in no bar or popup.
       */
      public int getFlags();
      public void setFlags(int flags);
   }
   
   /**
    * Plain command carrying an escaped name and a placement mask; new instances start with flags
    * 0.
    */
   public static class MgrCommand 
     extends Command 
     implements IMgrCommand
   {
      public MgrCommand(BWidget owner, Lexicon lexicon, String keyBase)
      {
         super(owner, lexicon, keyBase);
         // The lexicon key, not the localized label, becomes the name, so it stays the same across
         // languages.
         name = SlotPath.escape(keyBase);
      }                          
      
      public MgrCommand(BWidget owner, String label)
      {
         super(owner, label);
         // With no lexicon, the label itself is escaped; spaces and other characters not legal in
         // a slot name are escaped by SlotPath.
         name = SlotPath.escape(label);
      }

      public String getName() { return name; }
      public int getFlags() { return flags; }
      public void setFlags(int flags) { this.flags = flags; }
      
      private String name;
      private int flags;
   }   
 
   /**
    * Toggle counterpart of MgrCommand, used for the learn, tag and template mode switches,
    * carrying the same name and flags.
    */
   public static class MgrToggleCommand 
     extends ToggleCommand 
     implements IMgrCommand
   {
      public MgrToggleCommand(BWidget owner, Lexicon lexicon, String keyBase)
      {
         super(owner, lexicon, keyBase);
         name = SlotPath.escape(keyBase);
      }                          
      
      public MgrToggleCommand(BWidget owner, String label)
      {
         super(owner, label);
         name = SlotPath.escape(label);
      }

      public String getName() { return name; }
      public int getFlags() { return flags; }
      public void setFlags(int flags) { this.flags = flags; }
      
      private String name;
      private int flags;
   }
 
   /**
    * Each flag is a separate bit so they can be OR'ed together; for example TOOL_BAR | MENU_BAR is
    * 2 | 1 = 3.
    */
   public static final int MENU_BAR    = 1;            
   public static final int TOOL_BAR    = 2;            
   public static final int ACTION_BAR  = 4;            
   public static final int POPUP       = 8;            
   public static final int LEARN_POPUP = 16;            
   /**
    * Equals MENU_BAR | TOOL_BAR | ACTION_BAR (1 + 2 + 4).
    */
   public static final int BARS        = 7;
   
   /**
    * Shared zero-length results returned when a table is absent, so callers can test length
    * without a null check.
    */
   static final int[] emptySelection = new int[0];  
   static final BComponent[] emptyComponentTable = new BComponent[0];
   
   /**
    * Shared context instance passed to MgrEdit.invoke by the quick add and quick match paths in
    * place of null; the edit that receives it decides what it changes.
    */
   static public final Context quickContext = new BasicContext();

   final Lexicon lex = Lexicon.make(MgrController.class);

   /**
    * Static, so one setting is shared by every controller in the VM; it gates only the quick
    * variants of add and match.
    */
   static boolean quickCommandsEnabled = true;

////////////////////////////////////////////////////////////////
// Manager
////////////////////////////////////////////////////////////////

   public MgrController(BAbstractManager manager)
   {                                            
      // Each command is owned by the manager widget, so labels and dialogs resolve against it.
      super(manager);
      
      newCommand  = new New(manager);
      edit        = new Edit(manager);
      
      learnMode   = new LearnMode(manager);
      tagMode     = new TagMode(manager);
      templateMode= new TemplateMode(manager);
      
      discover    = new Discover(manager);
      cancel      = new Cancel(manager);
      
      add         = new Add(manager);
      match       = new Match(manager);
      
      quickAdd    = new QuickAdd(manager);
      quickMatch  = new QuickMatch(manager);
      
      tagIt       = new TagIt(manager);
      deploy      = new Deploy(manager);
      
      // flags
      
      newCommand.setFlags(TOOL_BAR |  ACTION_BAR | MENU_BAR | POPUP);
      // New and edit are placed everywhere regardless of manager capabilities; the remaining
      // commands keep a 0 mask unless the manager reports the matching capability, which hides
      // them from all bars and popups.
      edit.setFlags(      TOOL_BAR |  ACTION_BAR | MENU_BAR | POPUP);

      if (manager.isLearnable())
      {
         // Mode toggles go only on the tool bar and menu; the action bar carries the operations
         // performed within a mode.
         learnMode.setFlags(TOOL_BAR |  MENU_BAR);
         discover.setFlags(TOOL_BAR |  ACTION_BAR | MENU_BAR);
         cancel.setFlags(  TOOL_BAR |  ACTION_BAR | MENU_BAR);
         add.setFlags(     TOOL_BAR |  ACTION_BAR | MENU_BAR | LEARN_POPUP);
         // Quick variants appear only in the menu bar, beside their full counterparts.
         quickAdd.setFlags(MENU_BAR);
         match.setFlags(   TOOL_BAR |  ACTION_BAR | MENU_BAR | LEARN_POPUP);
         quickMatch.setFlags(MENU_BAR);
      }
     
      if (manager.isTaggable())
      {
         tagMode.setFlags(TOOL_BAR |  MENU_BAR);
         tagIt.setFlags(  TOOL_BAR |  ACTION_BAR | MENU_BAR);
      }            
      
      if (manager.isTemplatable())
      {                                
         templateMode.setFlags(TOOL_BAR |  MENU_BAR);
         // Template mode is placed but starts disabled, and updateCommands never re-enables it, so
         // enabling it is left to subclasses.
         templateMode.setEnabled(false);
      }      
   }
   
   public void init()
   {        
      // Sets the initial enabled state of every command from the current selections and job state.
      updateCommands();
   }

////////////////////////////////////////////////////////////////
// Command Defs
////////////////////////////////////////////////////////////////

   public BToolBar makeToolBar() 
   {                                
      BToolBar toolBar = new BToolBar();
      // Works on a copy of the full ordered list, so i is a command's position in that list and
      // "cmd" + i stays unique.
      IMgrCommand[] cmds = getCommands();
      for(int i=0; i<cmds.length; i ++)
      {
         IMgrCommand cmd = cmds[i];
         if ((cmd.getFlags() & TOOL_BAR) == 0) continue;     
                      
         String name = "cmd" + i;     
         toolBar.add(name, (Command)cmd);

         // Fetches back the button the tool bar created for the command so a drop-down menu can be
         // attached to it.
         BAbstractButton b = (BAbstractButton)toolBar.get(name);
         IMgrCommand[] drop = getDropDownCommands(cmd);
         // With the default getDropDownCommands returning null, no button gets a menu controller
         // unless a subclass supplies drop-down commands.
         if ((drop != null) && (drop.length > 0)) b.setMenuController( new MenuController() );
      }
      return toolBar;
   }

   public BMenu[] makeMenus()
   {                           
      // All menu-bar commands go into a single menu whose title comes from the "manager" lexicon
      // key.
      BMenu menu = new BMenu(lex.getText("manager"));
      IMgrCommand[] cmds = getCommands();
      for(int i=0; i<cmds.length; ++i)
         if ((cmds[i].getFlags() & MENU_BAR) != 0)
            menu.add("cmd" + i, (Command)cmds[i]);
      return new BMenu[] { menu };
   }

   public BWidget makeActionBar()
   {                                       
      return makeActionPane(getCommands());                             
   }               

   /**
    * Lays out one button per command flagged ACTION_BAR, in the order given.
    */
   protected BWidget makeActionPane(IMgrCommand[] cmds)
   {          
      // Only a zero-length input yields the null widget; a non-empty list with no ACTION_BAR
      // entries yields an empty grid.
      if (cmds.length == 0) return new BNullWidget();
      
      int n = 0;
      BGridPane pane = new BGridPane();
      for(int i=0; i<cmds.length; ++i)
      {
         IMgrCommand cmd = cmds[i];
         if ((cmd.getFlags() & ACTION_BAR) == 0) continue;     
         BAbstractButton b = BAbstractButton.make((Command)cmd);
         IMgrCommand[] drop = getDropDownCommands(cmd);
         if ((drop != null) && (drop.length > 0)) b.setMenuController( new MenuController() );
         pane.add("cmd"+i, b);
         n++;
      }                                                                                        
      // Using the count of added buttons as the column count puts every button on a single row;
      // with four buttons the grid has four columns.
      pane.setColumnCount(n);
      return pane;
   }        

   // Menu Controller
   
   class MenuController implements BAbstractButton.MenuController
   {                                   
      /**
       * Tells the button its menu is opened separately from clicking the button itself, so the
       * button's own command still runs on a normal click.
       */
      public boolean isMenuDistinct() { return true; }
      public BMenu getMenu(BAbstractButton button) 
      {
         // The menu is rebuilt from getDropDownCommands on every open, so drop-down contents can
         // depend on the current state.
         IMgrCommand[] cmds = getDropDownCommands( (IMgrCommand)button.getCommand() );
         BMenu menu = new BMenu();
         for(int i=0; i<cmds.length; ++i)
            menu.add(null, (Command)cmds[i]);         
         return menu;
      }     
   }
   
   // Drop Down
    
   public IMgrCommand[] getDropDownCommands(IMgrCommand command)
   {               
      // Hook for subclasses; a null or empty result means the command gets no drop-down menu.
      return null;
   }
   
////////////////////////////////////////////////////////////////
// Command Impls
////////////////////////////////////////////////////////////////

   // Standard
   
   IMgrCommand[] commands;    
     
   /**
    * Lazily builds the three groups once through the overridable make methods and caches their
    * concatenation in order base, tag, template; subclasses must therefore have their command
    * fields ready before the first call.
    */
   public final IMgrCommand[] getCommands()
   {   
      if (baseCommands     == null) baseCommands     = makeCommands();
      if (tagCommands      == null) tagCommands      = makeTagCommands();
      if (templateCommands == null) templateCommands = makeTemplateCommands();
      
      if (commands == null)
      { 
         commands = append(baseCommands, tagCommands);
         commands = append(commands, templateCommands);
      }                    
      
      // Returns a shallow copy so callers cannot reorder or replace entries in the cached array;
      // the command objects themselves are shared.
      return commands.clone();
   }

   public final int getCommandCount()
   {
      // Reads the cached array directly and does not build it, so it must follow a call to
      // getCommands or getCommand.
      return commands.length; 
   }   
   
   /**
    * Same lazy build as getCommands, then indexes the cached array; an index outside 0 to length -
    * 1 throws ArrayIndexOutOfBoundsException.
    */
   public final IMgrCommand getCommand(int index)
   {
      if (baseCommands     == null) baseCommands     = makeCommands();
      if (tagCommands      == null) tagCommands      = makeTagCommands();
      if (templateCommands == null) templateCommands = makeTemplateCommands();
      
      if (commands == null)
      { 
         commands = append(baseCommands, tagCommands);
         commands = append(commands, templateCommands);
      }                    
      
      return commands[index]; 
   }                                      
   
   
   IMgrCommand[] baseCommands;
   IMgrCommand[] tagCommands;
   IMgrCommand[] templateCommands;

   /**
    * Ten commands; templateMode sits in this base group, the template group starts empty, and
    * deploy is in none of the three lists.
    */
   protected IMgrCommand[] makeCommands()
   {                    
      return new IMgrCommand[] 
      {
         newCommand,
         edit,
         learnMode,
         discover,
         cancel,
         add,
         quickAdd,
         match,
         quickMatch,
         templateMode
      };
   }            

   protected IMgrCommand[] makeTagCommands()
   {                    
      return new IMgrCommand[]
      {
         tagMode,
         tagIt
      };
   }                                                              

   protected IMgrCommand[] makeTemplateCommands()
   {                    
      return new IMgrCommand[0];
   }

   /**
    * Concatenates a then b into a new array; with the default groups, 10 base plus 2 tag plus 0
    * template gives 12 entries.
    */
   public static IMgrCommand[] append(IMgrCommand[] a, IMgrCommand[] b)
   {
      IMgrCommand[] r = new IMgrCommand[a.length + b.length];
      System.arraycopy(a, 0, r, 0, a.length);
      System.arraycopy(b, 0, r, a.length, b.length);
      return r;  
   }

   // Updating
   
   public void setQuickCommandsEnabled(boolean enabled) 
   { 
      // Changes the static flag for every controller but refreshes only this one's commands.
      quickCommandsEnabled = enabled;
      updateCommands();
   }
   
   /**
    * Central place where enabled states are derived; callers invoke it after any selection, mode
    * or job change.
    */
   public void updateCommands()
   {
      // general
      int[] sel = getSelectedRows();
      // Edit needs at least one selected database row.
      edit.setEnabled(sel.length > 0);

      // discover
      if (manager.learn != null)
      {
         BJob job = manager.learn.getJob();
         // Discover and cancel are mutually exclusive while a job runs: no job or a finished job
         // enables discover only, a running job enables cancel only.
         discover.setEnabled(job == null || !job.getJobState().isRunning());
         cancel.setEnabled(job != null && job.getJobState().isRunning());
      }
      else
      {
         discover.setEnabled(false);
         cancel.setEnabled(false);
      }               
      
      // learn
      if (learnMode.isSelected())
      {                                 
         // Add and match are only live in learn mode; add needs any learn selection, match needs
         // one learn row and one database row.
         int[] learnSel = getLearnSelectedRows();
         add.setEnabled(learnSel.length > 0);
         match.setEnabled(checkMatch(learnSel, sel));
         // Quick variants depend on their base command's state just computed above, so these two
         // lines must stay after add and match are set.
         quickAdd.setEnabled(add.isEnabled() && quickCommandsEnabled);
         quickMatch.setEnabled(match.isEnabled() && quickCommandsEnabled);
      }
      else
      {
         add.setEnabled(false);
         match.setEnabled(false);
         quickAdd.setEnabled(false);
         quickMatch.setEnabled(false);
      }

      // tag
      if (tagMode.isSelected())
      {
         // Tag selections come from the manager's tag dictionary rather than from a table
         // selection.
         Object[] tagSel = manager.getMgrTagDictionary().getSelectedObjects();
         tagIt.setEnabled(checkTag(tagSel, sel));
      }             
      else
      {
         tagIt.setEnabled(false);
      }
   }
                                  
   /**
    * True only when exactly one discovered row and exactly one database row are selected and the
    * learn support accepts the pair.
    */
   private boolean checkMatch(int[] learnSel, int[] dbSel)
   {                   
      try
      {
         if (learnSel.length != 1) return false;
         if (dbSel.length != 1) return false;              
         Object dis = getLearnTable().getObjectAt(learnSel[0]);
         BComponent db = getTable().getComponentModel().getComponentAt(dbSel[0]);
         return manager.getLearn().isMatchable(dis, db);
      }
      catch(Exception e)
      { 
         // Any failure while resolving the rows is printed and treated as not matchable, so
         // command updating never throws from here.
         e.printStackTrace();
         return false;
      }                
   }   

   /**
    * Requires every selected tag object to be applicable to every selected database component; for
    * 2 tags and 3 rows that is 6 checks, and one refusal disables tagging.
    */
   private boolean checkTag(Object[] tagSel, int[] dbSel)
   {
      // An empty selection on either side leaves tagging disabled.
      if (tagSel.length == 0 || dbSel.length == 0) return false;
      for(int t=0; t<tagSel.length; t++)
      {                    
         Object tagObject = tagSel[t];
         
         for(int d=0; d<dbSel.length; d++)
         {
            // The component is looked up inside the tag loop, so each row is re-fetched once per
            // tag.
            BComponent dbObject = getTable().getComponentModel().getComponentAt(dbSel[d]);
                    
            if (tagObject instanceof TagInfo)
            {
               if (!getManager().getMgrTagDictionary().isTaggable((TagInfo)tagObject, dbObject)) return false;
            }
            else
            if (tagObject instanceof TagGroupInfo)
            {
               if (!getManager().getMgrTagDictionary().isTaggable((TagGroupInfo)tagObject, dbObject))  return false;
            }
            else
            return false;
         }
      }
      return true;
   }
      
////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

   public MgrEdit makeEdit(String label)
   {                                    
      // Factory hook; subclasses can override it to supply their own MgrEdit for the new, edit,
      // add and match flows.
      return new MgrEdit(getManager(), label);
   }

   public final BMgrTable getTable()
   { 
      return manager.model.table; 
   }
   
   public final BLearnTable getLearnTable()        
   { 
      // Null when the manager has no learn support; callers that may run without it must check.
      return manager.learn == null ? null : manager.learn.table;
   }                        
   
   public final BTemplateTable getDevTemplateTable()
   { 
      return manager.template == null ? null : manager.template.table;
   }                                              
   
   public final int[] getSelectedRows()  
   { 
      BTable table = getTable();
      // A missing table yields the shared empty array instead of null.
      if (table == null) return emptySelection;                     
      return table.getSelection().getRows();
   }
   
   // TODO: would be nicer is there were a selection listener on table - someday
   public void learnSelectionChanged()                              
   {              
      // The template side is told of the learn selection before commands are refreshed, so any
      // state it changes is seen by updateCommands.
      if (manager.template != null)                                                                        
         manager.template.learnSelected();
      updateCommands();
   }
        
   public int[] getLearnSelectedRows()
   { 
      BLearnTable table = getLearnTable();
      if (table == null) return emptySelection;
      return table.getSelection().getRows();
   }
   
   public void tagSelectionChanged()                              
   {              
      updateCommands();         
   }
   
   public void dbSelectionChanged()                              
   {              
      updateCommands();         
   }
        
   public final BComponent[] getSelectedComponents()
   { 
      BMgrTable table = getTable();
      if (table == null) return emptyComponentTable;
      return table.getSelectedComponents();
   }                      

////////////////////////////////////////////////////////////////
// Popup
////////////////////////////////////////////////////////////////

   public BMenu makePopup(BMgrTable table, ComponentTableSubject subject, BMenu menu)
   {             
     // Appends to a caller-supplied menu when given one, separated from its existing items; only
     // POPUP-flagged commands are added.
     if (menu == null) menu = new BMenu();
      menu.add(null, new BSeparator());
                      
      IMgrCommand[] cmds = getCommands();
      for(int i=0; i<cmds.length; i++)                       
      {
         IMgrCommand cmd = cmds[i];
         if ((cmd.getFlags() & POPUP) != 0)
            menu.add("mgr_" + cmd.getName(), (Command)cmd);
      }                

      return menu;
   }

   /**
    * Learn-table popup: LEARN_POPUP commands first, then show-existing for a single row, then
    * select-all.
    */
   public BMenu makePopup(BLearnTable table, TreeTableSubject subject, BMenu menu)
   {                                              
      if (menu == null) menu = new BMenu();
      
      IMgrCommand[] cmds = getCommands();          
      for(int i=0; i<cmds.length; i++)  
      {
         IMgrCommand cmd = cmds[i];
         if ((cmd.getFlags() & LEARN_POPUP) != 0)
            menu.add("mgr_" + cmd.getName(), (Command)cmd);
      }                

      // Show-existing is offered only when exactly one row is under the popup; getExisting may
      // return null, which disables the item.
      if (subject.size() == 1)
      {                           
         BComponent existing = getManager().getLearn().getExisting(subject.get(0));
         menu.add("existing", new ShowExisting(table, existing) );
     }

      menu.add("selectAll", new SelectAll(table) );
      
      return menu;
   }
   
   class ShowExisting extends MgrCommand
   {
      /**
       * Disabled when there is no existing database component, so doInvoke never runs with a null
       * component.
       */
      ShowExisting(BWidget owner, BComponent existing) 
      { 
         super(owner, lex, "showExisting"); 
         this.existing = existing;
         setEnabled(existing != null);
      }
      
      public CommandArtifact doInvoke() throws Exception
      {                                 
         // Shows the existing component's display path in a message dialog titled with this
         // command's label.
         BDialog.message(getOwner(), getLabel(), existing.toDisplayPathString(null));
         return null;
      } 
      
      BComponent existing;
   }   
   
   class SelectAll extends MgrCommand
   {
      SelectAll(BLearnTable owner) 
      { 
         // Label comes from the general UI lexicon rather than this controller's lexicon.
         super(owner, UiLexicon.bajaui(), "commands.selectAll");
      }
      
      public CommandArtifact doInvoke() throws Exception
      {                                 
         ((BLearnTable)getOwner()).getSelection().selectAll();
         return null;
      } 
   }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////
   public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
   {
      // The edit state is set around the invoke so code reacting during the edit sees the same
      // value Edit.doInvoke sets, then cleared to 0.
      if ( edit.isEnabled() )
      {
         manager.setMgrEditState(2);
         edit.invoke();
         manager.setMgrEditState(0);
      }
   }

   public void cellDoubleClicked(BLearnTable table, BMouseEvent event, int row, int col)
   {
      // Double-clicking a discovered row performs add, only when add is enabled, which requires
      // learn mode and a learn selection.
      if ( add.isEnabled() )
      {
         manager.setMgrEditState(1);
         add.invoke();
         manager.setMgrEditState(0);
      }
   }
   
   public void cellDoubleClicked(BTreeTable table, BMouseEvent event, int row, int col)
   {
      if ( tagIt.isEnabled() )
         tagIt.invoke();
   }

   public void cellDoubleClicked(BTemplateTable table, BMouseEvent event, int row, int col)
   {
      // Deploy has no flags, so double-clicking a template row and dropping are the only paths
      // shown here that invoke it.
      if ( deploy.isEnabled() )
         deploy.invoke();
   }

   /**
    * These options-menu hooks return the given menu unchanged; subclasses add items.
    */
   public BMenu makeOptionsMenu(BMgrTable table, BMenu menu) { return menu; }
   
   public BMenu makeOptionsMenu(BLearnTable table, BMenu menu) { return menu; }
   
   public BMenu makeOptionsMenu(BTemplateTable table, BMenu menu) { return menu; }

////////////////////////////////////////////////////////////////
// Standard Drop
////////////////////////////////////////////////////////////////

   public CommandArtifact drop(BMgrTable table, TransferContext cx)
      throws Exception
   {         
      // Here we check for standard drags on the manager.

      try
      {
         // Standard drags encode their source and the manager's hash code as a string, so only a
         // drag from this same manager instance matches a marker.
         BAbstractManager mgr = getManager();      
         String data = (String)cx.getEnvelope().getData(TransferFormat.string);                      
         if (data.equals("dragFromLearn:" + mgr.hashCode())) return add.doInvoke();                      
         if (data.equals("dragFromTag:" + mgr.hashCode())) return tagIt.doInvoke();                      
         if (data.equals("dragFromTemplate:" + mgr.hashCode())) return deploy.doInvoke();
         // A dragged template file, given as a "file:" string ending in ".ntpl", is deployed using
         // the transfer context, which lets doDeploy read the dragged mark.
         if (data.startsWith("file:") && data.endsWith(".ntpl")) return doDeploy(cx);
      }
      catch (Exception e)
      {
      }

      // Reached when no marker matched or when anything in the try block threw; the exception is
      // discarded and the table's default drop runs.
      return table.superDrop(cx);      
   }                                       

////////////////////////////////////////////////////////////////
// Learn mode
////////////////////////////////////////////////////////////////
   
   class LearnMode extends MgrToggleCommand
   {
      LearnMode(BWidget owner) 
      { 
         super(owner, lex, "learnMode"); 
      }

      /**
       * Overriding setSelected means every selection change, including the one made by doDiscover,
       * refreshes the content and commands.
       */
      public void setSelected(boolean sel)
      {
         super.setSelected(sel);
         doLearnMode(sel);
      }

   } 

   
   /**
    * The boolean is not used here; the base behavior only rebuilds the manager content for the new
    * mode and recomputes enabled states.
    */
   public void doLearnMode(boolean learnMode)
   {
      manager.updateContent();
      updateCommands();
   }                      

////////////////////////////////////////////////////////////////
// Tag mode
////////////////////////////////////////////////////////////////
   
   class TagMode extends MgrToggleCommand
   {
      TagMode(BWidget owner) 
      { 
         super(owner, lex, "tagMode"); 
      }

      /**
       * Same pattern as LearnMode: toggling redisplays content through doTagMode.
       */
      public void setSelected(boolean sel)
      {
         super.setSelected(sel);
         doTagMode(sel);
      }

   } 

   
   public void doTagMode(boolean tagMode)
   {
      manager.updateContent();
      updateCommands();
   }

////////////////////////////////////////////////////////////////
// Template mode
////////////////////////////////////////////////////////////////

   class TemplateMode extends MgrToggleCommand
   {
      TemplateMode(BWidget owner)
      {
         super(owner, lex, "templateMode");
      }

      /**
       * Same pattern as LearnMode, routing through doTemplateMode.
       */
      public void setSelected(boolean sel)
      {
         super.setSelected(sel);
         doTemplateMode(sel);
      }
   }


   public void doTemplateMode(boolean templateMode)
   {
      manager.updateContent();
      updateCommands();
   }

////////////////////////////////////////////////////////////////
// Discover
////////////////////////////////////////////////////////////////
   
   public final MgrCommand newCommand;
   /**
    * Created once in the constructor; makeCommands and the flag settings refer to these instances.
    */
   public final MgrCommand edit;
   public final MgrToggleCommand learnMode;
   public final MgrToggleCommand tagMode;
   public final MgrToggleCommand templateMode;
   public final MgrCommand discover;
   public final MgrCommand cancel;
   public final MgrCommand add;
   public final MgrCommand match;
   public final MgrCommand quickAdd;
   public final MgrCommand quickMatch;
   public final MgrCommand tagIt;
   public final MgrCommand deploy;
   
   class Discover extends MgrCommand
   {
      Discover(BWidget owner)
      {
         super(owner, lex, "discover");
      }

      /**
       * Passes a null context; subclasses start discovery by overriding doDiscover.
       */
      public CommandArtifact doInvoke() throws Exception
      {
         return doDiscover(null); 
      }
   }                   
   
   /**
    * Base behavior only switches into learn mode, which through LearnMode.setSelected refreshes
    * content and commands; returns no artifact.
    */
   public CommandArtifact doDiscover(Context cx) throws Exception
   {
      learnMode.setSelected(true);
      return null;               
   }           

////////////////////////////////////////////////////////////////
// Cancel
////////////////////////////////////////////////////////////////
   
   class Cancel extends MgrCommand
   {
      Cancel(BWidget owner)
      {
         super(owner, lex, "cancel");
      }

      public CommandArtifact doInvoke() throws Exception
      {
         return doCancel(null); 
      }
   }              
   
   /**
    * Cancels the learn job when one exists; the resulting job state change is not reflected in
    * cancel or discover until updateCommands runs again.
    */
   public CommandArtifact doCancel(Context cx) throws Exception
   {              
      if (manager.getLearn() != null)
      {
         BJob job = manager.getLearn().getJob();
         if (job != null) job.cancel();    
      }            
      return null;
   }             

////////////////////////////////////////////////////////////////
// New
////////////////////////////////////////////////////////////////
   
   class New extends MgrCommand
   {
      New(BWidget owner)
      {
         super(owner, lex, "new");
      }

      public CommandArtifact doInvoke() throws Exception
      {
         // Brackets the new flow with its own edit state value, cleared to 0 afterwards.
         manager.setMgrEditState(4);
         CommandArtifact artifact = doNew(null); 
         manager.setMgrEditState(0);
         return artifact;
      }
      
      /**
       * Returns itself instead of combining with the given command.
       */
      public Command doMerge(Command c)
      {
         return this;
      }
   }         
   
   /**
    * A null edit means the user cancelled or no types were available, and nothing is invoked.
    */
   public CommandArtifact doNew(Context cx) throws Exception
   {
      MgrEdit edit = promptForNew(cx);
      if (edit == null) return null;
      return edit.invoke(null);
   }
      
   public MgrEdit promptForNew(Context cx)
      throws Exception
   {                        
      MgrModel model = manager.getModel();
      MgrTypeInfo[] types = model.getNewTypes();
      // Without new types from the model, an error dialog is shown and the flow stops.
      if (types == null)
      {            
         BDialog.error(manager, "Must override MgrModel.getNewTypes()");
         return null;
      }                                    
      // Called before the types are listed in the drop-down.
      MgrTypeInfo.markDuplicates(types);

      BListDropDown typeField = new BListDropDown();
      for(int i=0; i<types.length; ++i)
         typeField.getList().addItem(types[i].getIcon(), types[i]);
      // The first type is preselected, so pressing OK without choosing still yields a type.
      typeField.setSelectedIndex(0); 
      
      BIntegerFE countField = new BIntegerFE();
      // Count starts at 1 and is bounded from 1 to the model's maximum number of new instances,
      // with a three-character field.
      countField.loadValue(
         BInteger.make(1),
         BFacets.make(
            "min",        BInteger.make(1),
            "max",        BInteger.make(model.getMaxNewInstances()),
            "fieldWidth", BInteger.make(3)
         )
      );

      BGridPane grid = new BGridPane(2);
      grid.add(null, new BLabel(lex.getText("add.type")));
      grid.add(null, typeField);
      grid.add(null, new BLabel(lex.getText("add.count")));
      grid.add(null, countField); 

      String title = newCommand.getLabel();
      // 3 = ok/cancel dialog, 2 = cancel pressed
      int r = BDialog.open(manager, title, grid, 3);
      // Any result other than 2 proceeds to build the edit.
      if (r == 2) return null;
           
      MgrTypeInfo type = (MgrTypeInfo)typeField.getSelectedItem();      
      int count = ((BInteger)countField.saveValue()).getInt();

      MgrEdit edit = makeEdit(title);                             
      // Adds one row per requested instance, each a fresh instance of the chosen type offered the
      // full type list; a count of 3 gives three rows.
      for(int i=0; i<count; ++i)                   
         edit.addRow(edit.makeRow(model.newInstance(type), null, types));
      return edit;
   }    

////////////////////////////////////////////////////////////////
// Edit
////////////////////////////////////////////////////////////////
   
   class Edit extends MgrCommand
   {
      Edit(BWidget owner)
      {
         super(owner, lex, "edit");
      }

      public CommandArtifact doInvoke() throws Exception
      {
         manager.setMgrEditState(2);
         CommandArtifact artifact = doEdit(manager.getCurrentContext());
         manager.setMgrEditState(0);
         return artifact;
      }
      
      public Command doMerge(Command c)
      {
         return this;
      }
   }
   
   /**
    * Nothing is selected means no edit and a null artifact; otherwise each selected component
    * becomes one row.
    */
   public CommandArtifact doEdit(Context cx) throws Exception
   {                           
      BComponent[] sel = getSelectedComponents();
      if (sel.length == 0) return null;
      
      MgrEdit edit = makeEdit(this.edit.getLabel());
      for(int i=0; i<sel.length; ++i)
         edit.addRow(sel[i]);
      // Every row starts selected in the edit, so changes apply to all of them at once.
      edit.setSelectAll(true);
      
      return edit.invoke(cx);
   }                  

////////////////////////////////////////////////////////////////
// Standard Add model
////////////////////////////////////////////////////////////////
   
   class Add extends MgrCommand
   {
      Add(BWidget owner)
      {
         super(owner, lex, "add");
      }

      public CommandArtifact doInvoke() throws Exception
      {
         manager.setMgrEditState(1);
         Context cx = null;
         // With template support and exactly one template selected, the add runs with the quick
         // context, as QuickAdd does.
         if ( getManager().isTemplatable() && getManager().getMgrTemplate().getTable().getSelectedObjects().length == 1 )
            cx = MgrController.quickContext;

         CommandArtifact artifact = doAdd(cx);
         manager.setMgrEditState(0);
         return artifact;
      }
      
      public Command doMerge(Command c)
      {
         return this;
      }
   }

   class QuickAdd extends MgrCommand
   {
      QuickAdd(BWidget owner)
      {
         super(owner, lex, "quickAdd");
      }

      /**
       * Same as Add but always passes the quick context.
       */
      public CommandArtifact doInvoke() throws Exception
      {
         manager.setMgrEditState(1);
         CommandArtifact artifact = doAdd(MgrController.quickContext);
         manager.setMgrEditState(0);
         return artifact;
      }

      public Command doMerge(Command c)
      {
         return this;
      }
   }   
   
   /**
    * The learn selection takes precedence; templates are added only when no discovered object is
    * selected, and with neither selected nothing happens.
    */
   public CommandArtifact doAdd(Context cx) throws Exception
   {        
      if (manager.getLearn() != null && getLearnTable().getSelectedObjects().length > 0 )
      {
         Object[] dis = getLearnTable().getSelectedObjects();
         if (dis.length > 0) return doAdd(dis, cx);
      }
      
      if (manager.getMgrTemplate() != null)
      {
         Object[] templates = manager.template.table.getSelectedObjects();
         if(templates.length > 0) return doAddTemplates(templates, cx);
      }
      
      return null;
   }
   
   /**
    * Discoveries whose toTypes returns null or an empty array are skipped; the others get one row
    * each, filled by the learn support's toRow.
    */
   protected CommandArtifact doAdd(Object[] discovery, Context cx) throws Exception
   {                                       
      MgrEdit edit = makeEdit(add.getLabel());
      for(int i=0; i<discovery.length; ++i)
      {                                                           
         Object dis = discovery[i];
         MgrTypeInfo[] types = manager.getLearn().toTypes(dis);                   
         if (types == null || types.length == 0) continue;

         MgrEditRow row = edit.addRow(dis, types);
         manager.getLearn().toRow(dis, row);
      }                               
      
      // Invoked even if every discovery was skipped, in which case the edit has no rows.
      return edit.invoke(cx);
   }

   /**
    * Mirror of the discovery add, taking types and row values from the template support.
    */
   protected CommandArtifact doAddTemplates(Object[] templates, Context cx) throws Exception
   {
      MgrEdit edit = makeEdit(add.getLabel());
      for(int i=0; i<templates.length; ++i)
      {
         Object template = templates[i];
         MgrTypeInfo[] types = manager.getMgrTemplate().toTypes(template);
         if (types == null || types.length == 0) continue;

         MgrEditRow row = edit.addRow(template, types);
         manager.getMgrTemplate().toRow(template, row);
      }

      return edit.invoke(cx);
   }

////////////////////////////////////////////////////////////////
// Standard Match model
////////////////////////////////////////////////////////////////

   class Match extends MgrCommand
   {
      Match(BWidget owner)
      {
         super(owner, lex, "match");
      }

      public CommandArtifact doInvoke() throws Exception
      {
         manager.setMgrEditState(3);
         CommandArtifact artifact = doMatch(null);
         manager.setMgrEditState(0);
         return artifact;
      }
      
      public Command doMerge(Command c)
      {
         return this;
      }
   }                      

   class QuickMatch extends MgrCommand
   {
      QuickMatch(BWidget owner)
      {
         super(owner, lex, "quickMatch");
      }

      public CommandArtifact doInvoke() throws Exception
      {
         manager.setMgrEditState(3);
         CommandArtifact artifact = doMatch(MgrController.quickContext);
         manager.setMgrEditState(0);
         return artifact;
      }

      public Command doMerge(Command c)
      {
         return this;
      }
   }

   /**
    * Needs learn support plus one selected discovered object and one selected database component;
    * any missing piece returns null without a dialog.
    */
   public CommandArtifact doMatch(Context cx) throws Exception
   {        
      if (!manager.isLearnable()) return null;
                                  
      Object dis = getLearnTable().getSelectedObject();
      if (dis == null) return null;
      
      BComponent db = getTable().getSelectedComponent();
      if (db == null) return null;
        
      return doMatch(dis, db, cx);
   }

   /**
    * Builds a one-row edit on the existing database component and lets the learn support copy the
    * discovered values into it, so invoking the edit updates that component in place.
    */
   public CommandArtifact doMatch(Object discovery, BComponent database, Context cx) 
      throws Exception
   {                                        
      MgrEdit edit = makeEdit(match.getLabel());
      MgrEditRow row = edit.addRow(database);
      manager.getLearn().toRow(discovery, row);    
      return edit.invoke(cx);      
   }

////////////////////////////////////////////////////////////////
// Tag
////////////////////////////////////////////////////////////////

   class TagIt extends MgrCommand
   {
      TagIt(BWidget owner)
      {
         super(owner, lex, "tagIt");
      }

      /**
       * Uses the same edit state value as Edit.
       */
      public CommandArtifact doInvoke() throws Exception
      {
         manager.setMgrEditState(2);
         CommandArtifact artifact = doTagIt(null);
         manager.setMgrEditState(0);
         return artifact;
      }
      
      public Command doMerge(Command c)
      {
         return this;
      }
   }                 
   
   /**
    * Delegates to the tag dictionary; without tag support it returns null.
    */
   public CommandArtifact doTagIt(Context cx) throws Exception
   {
      if (manager.isTaggable())
         return manager.getMgrTagDictionary().doTagIt(cx);
      return null;
   }

////////////////////////////////////////////////////////////////
// Template /Deploy
////////////////////////////////////////////////////////////////

   class Deploy extends MgrCommand
   {
      Deploy(BWidget owner)
      {
         super(owner, lex, "deploy");
      }

      /**
       * Unlike the other commands, no edit state is set around deploy.
       */
      public CommandArtifact doInvoke() throws Exception
      {
         return doDeploy(null);
      }

      public Command doMerge(Command c)
      {
         return this;
      }
   }

   /**
    * A selected template row is deployed first; otherwise, for a drop, the first value of the
    * dragged mark is deployed.
    */
   public CommandArtifact doDeploy(Context cx) throws Exception
   {
      if (!manager.isTemplatable()) return null;

      Object template = getDevTemplateTable().getSelectedObject();
      if (template == null)
      {
         if ( cx instanceof TransferContext )
         {
            // Reached from drop with a TransferContext carrying a mark; the cast assumes the
            // envelope offers mark data.
            Mark mark = (Mark)((TransferContext)cx).getEnvelope().getData(TransferFormat.mark);
            return doDeploy(mark.getValue(0), cx);
         }
         return null;
      }
      else
         return doDeploy(template, cx);
   }

   /**
    * Hook for subclasses; the base deploy does nothing and returns null.
    */
   protected CommandArtifact doDeploy(Object discovery, Context cx)
      throws Exception
   {
      return null;
   }


   /**
    * Hook for subclasses to react to a right-click on a template table column header.
    */
   public void headerPopup(BTemplateTable table, BMouseEvent event, int column)
   {
      // Do Nothing
   }

}
