package com.tridium.workbench.transfer;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.sys.transfer.CompToComp;
import com.tridium.sys.transfer.DeleteOp;
import com.tridium.sys.transfer.FileToFile;
import com.tridium.sys.transfer.TransferStrategy;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.shell.BGeneralOptions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIDeployable;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BBrush;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListRenderer;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.transfer.TransferConst;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;
import javax.baja.workbench.commands.ComponentRenameCommand;
import javax.baja.workbench.commands.FileRenameCommand;

/**
 * TransferUtil provides utility methods to support copy/paste.
 *
 */
public class TransferUtil
  implements TransferConst
{

////////////////////////////////////////////////////////////////
// Create TransferEnvelope
////////////////////////////////////////////////////////////////
    
  public static TransferEnvelope getTransferData(BObject object)
  {
    if (object == null)
    {
      return null;
    }
    return TransferEnvelope.make(new Mark(object));
  }

////////////////////////////////////////////////////////////////
// Insert
////////////////////////////////////////////////////////////////
  
  public static boolean isComplex(Mark mark)
  {
    BObject[] values = mark.getValues();
    for (int i=0; i<values.length; i++)
    {
      if (!(values[i] instanceof BComplex)) return false;
    }
    return true;
  }

  public static boolean isComponent(Mark mark)
  {
    BObject[] values = mark.getValues();
    for (int i=0; i<values.length; i++)
    {
      if (!(values[i] instanceof BComponent)) return false;
    }
    return true;
  }

  public static boolean isFile(Mark mark)
  {
    BObject[] values = mark.getValues();
    for (int i=0; i<values.length; i++)
    {
      if (!(values[i] instanceof BIFile)) return false;
    }
    return true;
  }

  /**
   *  Insert a Mark based on a TransferContext.
   */
  public static CommandArtifact insert(BWidget owner, TransferContext cx, BObject target, BComponent params) throws Exception
  {
    Mark mark = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
    return insert(owner, cx.getAction(), mark, target, params, cx);
  }    

  /**
   *  Create a TransferArtifact to insert the specified Mark into target
   *  component.
   */
  public static CommandArtifact insert(BWidget owner, int action, Mark mark, BObject target, BComponent params, Context cx) throws Exception
  {
    // Order matters: module check first, then the name prompt, then file replacement, so no dialog
    // is shown for a paste that will be refused anyway.
    if (checkForMissingModules(owner, mark, target)==false)
    {
      return null;
    }
    mark = promptForName(owner, action, mark, target, params);
    if (mark == null)
    {
      return null;
    }
    if (checkFileReplace(owner, mark, target) == false)
    {
      return null;
    }
    TransferArtifact art = new TransferArtifact(owner, action, mark, target, params, cx);
    // The artifact runs once here; a null result means nothing was transferred, so no undoable
    // artifact is returned.
    art.redo();
    if (art.getResult() == null)
    {
      return null;
    }
    else
    {
      return art;
    }
  }

  static Mark promptForName(BWidget owner, int action, Mark mark, BObject target, BComponent params)
  {
    // Prompting applies only to a single-object insert (action 16); moves, multi-object pastes and
    // other actions keep their names.
    if (action != 16  // only for inserts
        || mark.size() != 1) // only for a single object
    { 
      return mark; 
    }
    
    // Files are always prompted, even when the general option to prompt on insert is off.
    if (!BGeneralOptions.make().getPromptForNameOnInsert() && !isFile(mark))
    {
      return mark;
    }
    
    // params.promptForName set to false suppresses prompting on paste
    if (params != null && params.get(PARAM_PROMPT_FOR_NAME) == BBoolean.FALSE)
    {
      return mark;
    }
    
    String name = mark.getNames()[0];
    BObject value = mark.getValues()[0];
     
    // The suggested name must be unique in the real destination, not in whatever wrapper was
    // passed as target.
    target = TransferStrategy.toActualTarget(target);

    if (target instanceof BComponent)
    {
      BComponent c = (BComponent)target;
  
      BComponentSpace space = c.getComponentSpace();
      if (value instanceof BIDeployable)
      {
        // BIDeployables are named by their deploy name
        name = ((BIDeployable)value).getDeployName();
      }
      else if (space != null)
      {
        name = (String)space.fw(111, name, new CompToComp.TargetNameContainer(c, new HashMap<String, String>()), null, null);
      } 
      else
      {
        name = CompToComp.getUniqueName(c, name);
      }
    } 
    else if (target instanceof BDirectory)
    {
      // A file is only renamed here when it already lives in the target directory, which is the
      // duplicate-in-place case; other files keep their names.
      if (!(value instanceof BIFile)) { return mark; }
      if (!isChild((BDirectory)target, (BIFile)value)) { return mark; }
      name = FileToFile.getUniqueFilename((BDirectory)target, name);
    } 

    if (target instanceof BDirectory)
    {
      name = BOptionDialog.promptFileName(owner, lex().getText("name"), name);
    }
    else
    {
      // Component names are slot-escaped, so the user edits the unescaped form and the result is
      // escaped again before use.
      name = BDialog.prompt(owner, lex().getText("name"), SlotPath.unescape(name), 30);
      if (name == null) { return null; }
      name = SlotPath.escape(name);
    }    
    // A null name means the user cancelled, and the whole insert is abandoned.
    if (name == null) return null;
    else return new Mark(value, name);
  }
  

  /**
   * Check for missing remote dependencies in the Mark. Will block add if there is an unmet dependency.
   */
  public static boolean checkForMissingModules(Object owner, Mark mark, BObject target) throws Exception
  {
    return checkForMissingModules(owner, mark, target, true);
  }

  /**
   * Check for missing remote dependencies in the Mark. Will block add if there is an unmet dependency.
   * If allowPartial is true, only missing top level modules block the add; missing deep
   * dependencies prompt the user (or fail in batch mode).
   */
  public static boolean checkForMissingModules(Object owner, Mark mark, BObject target, boolean allowPartial) throws Exception
  {
    try
    {
      // Only component targets with a component space need checks; file and off-space targets
      // always pass.
      target = TransferStrategy.toActualTarget(target);
      if (!(target instanceof BComponent))
      {
        return true;
      }
      BComponent c = (BComponent)target.asComponent();
      BComponentSpace componentSpace = c.getComponentSpace();
      if (componentSpace == null)
      {
        return true;
      }
      BObject[] newObjects = mark.getValues();
      // Template files skip the module check entirely.
      if (newObjects.length > 0 && newObjects[0].getType().toString().equals("template:NtplFile"))
      {
        return true;
      }
      if (newObjects.length > 0 && newObjects[0] instanceof BComponent)
      {
        BComponent firstObject = (BComponent)newObjects[0];
        // Copying within the same component space cannot introduce new module needs, so the check
        // is skipped.
        if (componentSpace == firstObject.getComponentSpace())
        {
          return true;
        }
      }
      
      HashSet<String>    topDependencies = new HashSet<String>();
      HashSet<String>    deepDependencies = new HashSet<String>();
      
      for (int i = 0; i < newObjects.length; i++)
      {
        accumulateDependencies(newObjects[i], deepDependencies, topDependencies, true);
      }
      // Don't allow them to add the template without the module.
      String topMissingModules  = getMissingRemoteModules(topDependencies.toArray(), target);
      String deepMissingModules = getMissingRemoteModules(deepDependencies.toArray(), target);
      String allMissingModules = topMissingModules;
      // Joins both lists, e.g. "a, b" plus "c" gives "a, b, c"; with no top modules it is just the
      // deep list.
      allMissingModules += topMissingModules.isEmpty() ? deepMissingModules : ", " + deepMissingModules; 
      // With allowPartial false, any missing module at any depth counts as blocking.
      boolean topMissing = allowPartial ? !topMissingModules.isEmpty() : !allMissingModules.isEmpty();
      String missingModules = allowPartial ? topMissingModules : allMissingModules;;
      if (topMissing)
      {
        if (owner instanceof BWidget)
        {
          BDialog.error((BWidget)owner, lex().getText("missingModules.error.prompt", new Object [] {missingModules}));
          return false;
        }
        else
        {
          // Batch mode.
          log.log(Level.SEVERE, lex().getText("missingModules.error.prompt", new Object [] {missingModules}));
          return false;
        }
      }
      
      // Runs only when the blocking check passed; in batch mode missing deep modules still refuse
      // the add.
      if (deepMissingModules.length() > 0)
      {
        if (owner instanceof BWidget)
        {
          String title = UiLexicon.bajaui().getText("missingModules.warning.title");
          BWidget prompt = new BLabel(UiLexicon.bajaui().getText("missingModules.warning.prompt", new Object [] {deepMissingModules}), BHalign.left);
          int r = BDialog.open((BWidget)owner, title, prompt, 3, BDialog.QUESTION_ICON);
          // Result 2 is taken as the user declining; anything else lets the add go ahead.
          if (r == 2)
          {
            return false;
          }
          else
          {
            return true;
          }
        }
        else
        {
          // Batch mode.
          log.log(Level.WARNING, lex().getText("missingModules.error.prompt", new Object [] {deepMissingModules}));
          return false;
        }
      }
    }
    catch (Exception e)
    {
      // An error during the check is printed and the add is allowed, not blocked.
      e.printStackTrace();
    }
    return true;
  }
  
  /**
   * Return the list of dependencies whose module version the target
   * reports as missing.
   */
  static String getMissingRemoteModules(Object []modules, BObject target)
  {
    String missingModules = "";
    for (int i = 0; i < modules.length; i++)
    {
      String part = null;
      // Entries look like "module-part"; a name without a dash is looked up with a null part.
      String []module = modules[i].toString().split("-");
      if (module.length > 1)
      {
        part = module[1];
      }
      Version    version = (Version) target.fw(404, module[0], part, null, null);
      // Only a reported Version.NULL counts as missing; a null reply from the target means "not
      // known" and is skipped.
      if ((version != null) && version.equals(Version.NULL))
      {
        if (missingModules.length() > 0)
        {
          missingModules += ", ";
        }
        missingModules += modules[i];
      }
    }
    return missingModules;
  }
  
  /**
   * Accumulate dependencies for this object.
   */
  static void accumulateDependencies(BObject o, HashSet<String> deepDependencies, HashSet<String> topDependencies, boolean top) throws Exception
  {
    BTypeSpec     spec = o.getType().getTypeSpec();
    String        modulePartName = o.getType().getModule().getModulePartName(spec.getResolvedType().getRuntimeProfile());
    o.getType().getModule().getVendorVersion(spec.getResolvedType().getRuntimeProfile());
    // A module already listed as top level is never also listed as deep, but one added as deep
    // first may end up in both sets.
    if (top) topDependencies.add(modulePartName); 
    else if (!topDependencies.contains(modulePartName)) deepDependencies.add(modulePartName);
    
    if (o instanceof BComplex)
    {
      BComplex complex = (BComplex) o.asComplex();  
      SlotCursor<Property> cursor = complex.getProperties();
      while (cursor.next())
      {
        BObject child = complex.get(cursor.property());
        accumulateDependencies(child, deepDependencies, topDependencies, false);
      }       
    }            
    
    if (o instanceof BBogFile)
    {
      Mark mark = null;
      try
      {
        mark = ((BBogFile)o).readComponents();
      }
      catch (Exception e)
      {
        return; // skip bog files that cannot be read
      }
      BObject[] newObjects = mark.getValues();
      for (int i = 0; i < newObjects.length; i++)
      {
        // Components inside a bog file keep the caller's top flag, so a top-level bog file's
        // contents count as top-level.
        accumulateDependencies(newObjects[i], deepDependencies, topDependencies, top);
      }
    }
  }

  /**
   *  Check for files being replaced by a paste.
   *  @return true if no file replacement is occurring, or
   *          true if user accepted replacement. False otherwise
   */
  static boolean checkFileReplace(BWidget owner, Mark mark, BObject target) throws Exception
  {
    if (!isFile(mark))
    {
      return true;
    }
    if (!(target instanceof BIFile))
    {
      return true;
    }
    // Replacement only matters when pasting into a directory.
    if (!(target instanceof BDirectory))
    {
      return true;
    }
    
    // Pasting into the trash never prompts for replacement.
    if (((BIFile)target).getFilePath().getBody().equals(TRASH_FILE_PATH))
    {
      return true;
    }
    
    BDirectory dir = (BDirectory)target;
    String[] names = mark.getNames();
    BIFile[] newFiles = (BIFile[])mark.getValues(new BIFile[mark.size()]);
    
    // build map of files in dir
    // [String,BIFile]
    HashMap<String, BIFile> curMap = new HashMap<String, BIFile>();
    BIFile[] curFiles = dir.listFiles();
    for(int i=0; i<curFiles.length; ++i)
    {
      curMap.put(curFiles[i].getFileName(), curFiles[i]);
    }

    // find duplicates
    Array<BIFile> dupAcc = new Array<BIFile>(BIFile.class);
    for(int i=0; i<names.length; ++i)
    {
      BIFile dup = curMap.get(names[i]);
      if (dup != null)
      {
        dupAcc.add(dup);
      }
    }
    BIFile[] dups = dupAcc.trim();    
    if (dups.length == 0) return true;

    // if trying to paste a file or one of its descendents into itself then warn and return
    for (int i = 0; i < dups.length; i++)
    {
      for (int j = 0; j < newFiles.length; j++)
      {
        BIFile dup = dups[i];
        BIFile newFile = newFiles[j];
        // Replacing a file with itself or pasting a folder into one of its own subfolders would
        // delete the source, so the paste is refused.
        if (dup.equals(newFile) || isDescendent(dup, newFile))
        {
          BDialog.error(owner, lex().getText("file.replace.same", new Object[] { dups[i].getFileName() }));
          return false;
        }
      }
    }
      
    // prompt of files being replaced
    BWidget prompt;
    if (dups.length == 1)
    {
      String label = lex().getText("file.replace.one", new Object[] {dups[0].getFileName()});
      prompt = new BLabel(label, BHalign.left);
    }
    else
    {
      BList list = new BList();
      // Selection colours match the normal ones so the list reads as plain text rather than a
      // choice.
      list.setRenderer(new ListRenderer()
      {
        public BBrush getSelectionForeground(ListRenderer.Item item)
        {
          return getForeground(item);
        }

        public BBrush getSelectionBackground(ListRenderer.Item item)
        {
          return getBackground(item);
        }
      });
      for(int i=0; i<dups.length; ++i) list.addItem(dups[i].getFileName());
      String label = lex().getText("file.replace.multiple");
      BEdgePane edge = new BEdgePane();
      edge.setTop(new BLabel(label, BHalign.left));
      edge.setCenter(list);
      prompt = edge;
    }

    // open dialog prompting user to start replace
    String title = lex().getText("file.replace.title");
    int r = BDialog.open(owner, title, prompt, 3, BDialog.QUESTION_ICON);
    // Result 2 is taken as cancel; otherwise the existing files are deleted before the paste goes
    // ahead.
    if (r == 2)
    {
      return false;
    }

    // delete duplicates        
    mark = new Mark(Arrays.copyOf(dups, dups.length, BObject[].class));
    // Existing duplicates go through the normal delete path, so they move to the trash unless
    // already there.
    delete(owner, mark);
    return true;
  }
  
  /**
   * Tests if the file is contained somewhere below the dir.
   * 
   * @param dir any file
   * @param file any file
   * @return true if file is contained somewhere below dir
   */
  static boolean isDescendent(BIFile dir, BIFile file)
  {
    String dirPath = dir.getFilePath().getBody();
    // A plain prefix match on the path body, so a sibling whose name starts with the dir's name
    // also matches.
    return file.getFilePath().getParent().getBody().startsWith(dirPath);
  }
  
  /**
   * Test if the file is a child of the dir.
   * @param dir any file
   * @param file any file
   * @return true if file is a child of the dir
   */
  static boolean isChild(BIFile dir, BIFile file)
  {
    String dirPath = dir.getFilePath().getBody();
    return file.getFilePath().getParent().getBody().equals(dirPath);  
  }


////////////////////////////////////////////////////////////////
// Duplicate and Delete
////////////////////////////////////////////////////////////////

  /**
   * Duplicate an object in place.
   */
  public static CommandArtifact duplicate(BWidget owner, BObject object) throws Exception
  {
    if (object instanceof BComponent)
    {           
      BComponent parent = (BComponent)object.asComponent().getParent();
      // Inserting into the object's own parent makes the name prompt offer a unique name next to
      // the original.
      return insert(owner, 16, new Mark(object), parent, null, null);
    }
    else if (object instanceof BIFile)
    {      
      BIFile file = (BIFile)object;
      Mark mark = new Mark((BObject)file, file.getFileName());     
      BDirectory parent = (BDirectory)file.getNavParent();
      return insert(owner, 16, mark, parent, null, null);
    }
    else
    {
      throw new UnsupportedOperationException("Don't know how to duplicate: " + object.getType());
    }
  }

  /**
   * Delete the files/components in Mark. This calls deleteFile
   * or deleteComponent. these both return a CommandArtifact. 
   * 
   * The CommandArtifact may be null. See deleteComponent or
   * deleteFile for more info.
   * 
   * @throws UnsupportedOperationException if the Mark is not
   *          a list of complexes or a list of files.
   */
  public static CommandArtifact delete(BWidget owner, Mark mark) throws Exception
  {
    // Components are tested before files, so a mark of all complexes always takes the component
    // path.
    if (isComplex(mark))
    {
      return deleteComponent(owner, mark);
    }
    else if (isFile(mark))
    {
      return deleteFile(owner, mark);
    }
    else
    {
      throw new UnsupportedOperationException("Don't know how to delete");
    }
  }

  /**
   * Delete the components in the Mark. The DeleteOp is obtained
   * from the space of the first component in the Mark; if there
   * is none, a default DeleteOp is made with DeleteOp.make().
   * 
   * The returned CommandArtifact has already been redone.
   */
  static CommandArtifact deleteComponent(BWidget owner, Mark mark) throws Exception
  {
    DeleteOp op = null;
    for (int i = 0; i < mark.size(); i++)
    {
      if (mark.getValue(i).isComponent())
      {
        BComponent comp = mark.getValue(i).asComponent();
        BComponentSpace space = (BComponentSpace)comp.getSpace();
        // The first component's space supplies the DeleteOp for the whole mark, including entries
        // from other spaces.
        op = (DeleteOp) space.fw(112, mark, null, null, null);
      
        break;
      }
    }
    
    if (op == null)
    {
      op = DeleteOp.make(mark, null);
    }   
    DeleteOpArtifact art = new DeleteOpArtifact(op);
    art.redo();
    return art;
  }

  /**
   * This command moves the files to the trash directory
   * which is located at ~trash. If all the files are already
   * in the trash the user will be prompted to delete them
   * permanently. The files will actually be deleted. This
   * cannot be undone.
   * 
   * This command will return null if the files were already
   * in trash or if the user did not accept the confirmation
   * dialog. This does not support undo when returning null.
   */
  static CommandArtifact deleteFile(BWidget owner, Mark mark) throws Exception
  {
    boolean allTrash = true;
    BIFile[] files = (BIFile[])mark.getValues(new BIFile[mark.size()]);
    for(int i=0; i<files.length; ++i)
    {
      // Any path containing "trash/" counts as in the trash; one file outside it sends the whole
      // mark to the trash.
      if (files[i].getFilePath().getBody().indexOf("trash/") < 0)
      {
        allTrash = false;
        break;
      }
    }

    if (allTrash)
    {
      // delete from trash completely
      int r = BDialog.confirm(owner, lex().getText("deleteTrash.confirm"));
      // Result 8 is taken as declining the permanent delete.
      if (r == 8) return null;
      
      for(int i=0; i<files.length; ++i)
      {
        files[i].delete();
      }
      
      // Permanent deletes return null because they cannot be undone.
      return null;      
    }
    else
    {
      // simple case, move to trash and return undoable history
      return insert(owner, 32, mark, getTrash(), null, null);
    }
  }

  public static BDirectory getTrash()
    throws Exception
  {
    BFileSystem fs = BFileSystem.INSTANCE;
    // Creates the trash directory when it is not there yet.
    return (BDirectory)fs.makeDir(new FilePath(TRASH_FILE_PATH));
  }

  /**
   * CommandArtifact which deletes and undeletes using a DeleteOp.
   */
  static class DeleteOpArtifact implements CommandArtifact
  {
    
    DeleteOpArtifact(DeleteOp op)
    {
      this.op = op;
    }
    
    public void redo()
    {
      // Each delete or undelete hands back the op to use for the next step, so redo and undo must
      // alternate.
      op = op.delete();      
    }

    public void undo()
    {
      op = op.undelete();
    }
    
    DeleteOp op;
  }


////////////////////////////////////////////////////////////////
// Rename
////////////////////////////////////////////////////////////////

  public static CommandArtifact rename(BWidget owner, Mark mark) throws Exception
  {
    if (isComponent(mark))
    {
      return renameComponent(owner, mark);
    }
    else if (isFile(mark))
    {
      return renameFile(owner, mark);
    }
    else
    {
      throw new UnsupportedOperationException("Don't know how to rename");
    }
  }

  static CommandArtifact renameComponent(BWidget owner, Mark mark) throws Exception
  {
    int len = mark.size();
    BComponent[] components = (BComponent[])mark.getValues(new BComponent[len]);
    BComponent[] parents = new BComponent[len];
    Property[] slots = new Property[len];
    for(int i=0; i<len; ++i)
    {
      parents[i] = (BComponent)components[i].getParent();
      slots[i] = components[i].getPropertyInParent();
    }

    Command cmd = new ComponentRenameCommand(owner, parents, slots, null);
    return cmd.doInvoke();
  }

  static CommandArtifact renameFile(BWidget owner, Mark mark) throws Exception
  {
    BIFile[] files = (BIFile[])mark.getValues(new BIFile[mark.size()]);
    Command cmd = new FileRenameCommand(owner, files);
    return cmd.doInvoke();
  }

  static UiLexicon lex()
  {
    return UiLexicon.bajaui();
  }
  
  static final String TRASH_FILE_PATH = "~trash";

  /**
   * Name of run time parameter that is used to specify if the
   * user is prompted for a name. If this is set to **false** the 
   * user will not be prompted during paste.
   */
  public static final String PARAM_PROMPT_FOR_NAME = "promptForName";
  
  protected final static Logger log = Logger.getLogger("niagara.transfer");
}
