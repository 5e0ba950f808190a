/*
 * Workbench manager that lists the file descriptors under a Niagara file device extension and
 * discovers files on the remote station for import. Discovery asks the fox session's point channel
 * for the files under a path, starting at the path "^". The learn table shows the results as a
 * tree that expands directories by asking again for each one's files. Adding discovered entries
 * creates a single file import row whose files map sends each discovered path ord to itself. An
 * execute command runs every selected descriptor, and the manager state keeps the discovered roots
 * across navigation unless the fox session has changed.
 */
package com.tridium.nd.ui.file;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.file.BNiagaraFileDescriptor;
import com.tridium.nd.file.BNiagaraFileDeviceExt;
import com.tridium.nd.file.BNiagaraFileImport;
import com.tridium.nd.point.BPointChannel;
import com.tridium.nd.util.BSimpleMap;

import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BDescriptor;
import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * BNiagaraFileManager manages the file descriptors of a Niagara file device extension
 * and discovers files on the remote station.
 */
public final class BNiagaraFileManager extends BAbstractManager
{
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  @Override
  public javax.baja.sys.Type getType() { return TYPE; }
  public static final javax.baja.sys.Type TYPE = Sys.loadType(BNiagaraFileManager.class);

/////////////////////////////////////////////////////////////////////////////////////
// MgrModel
/////////////////////////////////////////////////////////////////////////////////////

  protected MgrModel makeModel()       { return new Model(this); }
  protected MgrController makeController()   { return new Controller(this); }
  protected MgrLearn makeLearn()        { return new Learn(this); }
  protected MgrState makeState()        { return new State(); }     

  private class Model extends MgrModel
  {
    public Model(BNiagaraFileManager mgr) { super(mgr); }
 
    /**
     * The main table shows only file descriptors, and new rows are created as BNiagaraFileImport.
     */
    public javax.baja.sys.Type[] getIncludeTypes() {return new javax.baja.sys.Type[] {BNiagaraFileDescriptor.TYPE};} 
     
    public MgrTypeInfo[] getNewTypes() {return new MgrTypeInfo[] {MgrTypeInfo.make(BNiagaraFileImport.TYPE)}; }   
      
    protected MgrColumn[] makeColumns()       {  return cols; }   
   
 } 
     
////////////////////////////////////////////////////////////////
// Areas
////////////////////////////////////////////////////////////////
 
 private class Learn extends MgrLearn
 {
   public Learn(BNiagaraFileManager mgr) { super(mgr); }
   
   public String makeTableTitle() { return lex.getText("fileDiscover.remoteDiscovered"); } 
    
   protected MgrColumn[] makeColumns()   
   {
     return new MgrColumn[] {
      new MgrColumn.Name()
        {
          // Learn rows are BIFileStore discoveries, shown by file name.
          public Object get(Object row)   
          {
            BIFileStore file = (BIFileStore)row;
            return file.getFileName(); 
          }
        }, };
    }
    
    public void toRow(Object discovery, MgrEditRow row)
      throws Exception
    {
    }

    public MgrTypeInfo[] toTypes(Object discovery)
      throws Exception
    {
      return new MgrTypeInfo[0];
    }
    
    public boolean isDepthExpandable(int depth)
    {
      // Every depth may be expanded; whether a node actually has children is decided by
      // hasChildren.
      return true;
    } 
    
    public boolean hasChildren(Object discovery)
    {
      BIFileStore file = (BIFileStore)discovery;
      // Only directories expand; their entries are fetched from the remote station by getChildren
      // through getFileKids.
      return file.isDirectory();  
    }  
    
    public Object[] getChildren(Object discovery)
    {
      BIFileStore file = (BIFileStore)discovery;
      return getFileKids(file.getFilePath());
    }
    
    public BImage getIcon(Object discovery)
    {
      // Discoveries must be BObjects to supply an icon.
      return BImage.make(((BObject)discovery).getIcon()); 
    }
    
    private Object[] getFileKids(FilePath path)
    {
      // The device extension is the manager's current value; its station's session must be a
      // BFoxSession, and the channel is looked up under the name point with type BPointChannel.
      BNiagaraStation station = getDeviceExt().getNiagaraStation();
      
      BFoxSession session = (BFoxSession)station.getSession();
      BPointChannel channel = (BPointChannel)session.getConnection().getChannels().get("point", BPointChannel.TYPE);
      try
      {
        // Asks the remote station, identified by station name, for the entries under path.
        return channel.discoverFiles(station.getStationName(), path);
      }
      catch (Exception e)
      {
        // On failure the error is logged and an empty array is returned, so the node simply shows
        // no children.
        LOG.log(Level.SEVERE, "Could not discover files for " + path, e);
      }
      
      return new Object[0];
      
    } 
  }  
    
  private class Controller extends MgrController
  {            
    public Controller(BNiagaraFileManager mgr)
    { 
      super(mgr);
      
      executeCmd = new ExecuteCmd(mgr);
      executeCmd.setFlags(7);
    }
    
    protected IMgrCommand[] makeCommands() 
    {
      // Adds the execute command after the base manager's commands.
      return append(super.makeCommands(),
            new IMgrCommand[] {
              executeCmd,
            }); 
    }
  
    public void updateCommands()
    {
      super.updateCommands(); 
      // Execute is enabled only while at least one component is selected in the main table.
      executeCmd.setEnabled(getSelectedComponents().length > 0);
    }
    
    public CommandArtifact doDiscover(Context cx)
      throws Exception
    {
      // load the remote station's root files into the learn table
      Learn learn = (Learn)BNiagaraFileManager.this.getLearn();
      // The learn table roots are set from the files under "^" before the base discover runs.
      Object[] rootKids = learn.getFileKids(new FilePath("^"));
      learn.updateRoots(rootKids);
      return super.doDiscover(cx);
    }    

    protected CommandArtifact doAdd(Object[] discovery, Context cx)
      throws Exception
    { 
      // Uses the model's new types, so the added row is always a BNiagaraFileImport.
      MgrTypeInfo[] infos = BNiagaraFileManager.this.getModel().getNewTypes(); 
      
      MgrEdit edit = makeEdit(add.getLabel());
     
      // add one row for all discovered files
      MgrEditRow row = edit.addRow(discovery, infos);
      
      // map each discovered file to itself
      LinkedHashMap<BOrd, BOrd> fileMap = new LinkedHashMap<BOrd, BOrd>();
      // All chosen discoveries go into one row: choosing a.txt and b.txt yields one import whose
      // map holds a.txt to a.txt and b.txt to b.txt; identical paths collapse into one entry.
      for (int i = 0; i < discovery.length; ++i)
      {   
        BIFileStore file = (BIFileStore)discovery[i];     
        BOrd fileOrd = BOrd.make(file.getFilePath());
        fileMap.put(fileOrd, fileOrd);
      }
      // The map is placed in the files column cell before the edit is invoked, so the new row
      // starts with it filled in.
      row.setCell(colFiles, BSimpleMap.make(fileMap)); 
      
      // invoke and return
      return edit.invoke(cx);
    } 
    
    private ExecuteCmd executeCmd;
  }

////////////////////////////////////////////////////////////////
// Commands
////////////////////////////////////////////////////////////////  
  
  private class ExecuteCmd extends MgrController.MgrCommand
  {
    public ExecuteCmd(BWidget owner)
    {
      super(owner, lex, "commands.execute");
    }
    
    public CommandArtifact doInvoke()
      throws Exception
    {
      // Acts on the main table's selection; the casts rely on the model including only file
      // descriptors.
      BComponent[] comps = BNiagaraFileManager.this.getController().getSelectedComponents();
      for(int i = 0; i < comps.length; ++i)
      {
        BNiagaraFileDescriptor des = (BNiagaraFileDescriptor)comps[i];
        des.execute();
      }
      
      return null;
    }
  }   
   
////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////
   
 
  private class State extends MgrState
  {
    protected void saveForOrd(BAbstractManager m)
    {
      // Remembers the learn roots and the fox session id when leaving, so restoreForOrd can tell
      // whether the connection is still the same.
      super.saveForOrd(m);
      Learn learn = (Learn)m.getLearn();
      roots = learn.getRoots();
      
      BFoxSession session = (BFoxSession)m.getCurrentValue().asComponent().getSession();
      lastSessionId = session.getConnection().session().getId();
    }

    protected void restoreForOrd(BAbstractManager m)
    {
      super.restoreForOrd(m);
      BFoxSession session = (BFoxSession)m.getCurrentValue().asComponent().getSession();
      String sessionId = session.getConnection().session().getId();
      // Roots are dropped only when an earlier id was recorded and differs from the current one,
      // as after a reconnect gives a new session; with an empty lastSessionId, as on the first
      // restore, roots are kept.
      if (!lastSessionId.isEmpty() && !lastSessionId.equals(sessionId))
        roots = null;
        
      // The current id becomes the baseline for the next comparison.
      lastSessionId = sessionId;
      
      // if we have roots, then update learn cursor
      if (roots != null)
      {
        Learn learn = (Learn)m.getLearn();
        // Refills the learn table with the saved roots without a new discovery.
        learn.updateRoots(roots);
      }
    }
 
    /**
     * Null until saveForOrd stores the learn roots, and set back to null when the session changes.
     */
    Object[] roots;
    String lastSessionId = "";
 }
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////  

  private BNiagaraFileDeviceExt getDeviceExt()    { return (BNiagaraFileDeviceExt)getCurrentValue(); }
  
////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  private static class FileCol extends MgrColumn.Prop
  {
    private FileCol()
    {
      super(BNiagaraFileDescriptor.files, 1);
    }
    
    public String toDisplayString(Object row, Object value, Context cx)
    {
      String s = super.toDisplayString(row, value, cx);
      // Long file maps are cut for display: a 60-character string shows its first 49 characters
      // plus an ellipsis, while strings of 50 or fewer show in full.
      if (s.length() > 50)
        return s.substring(0, 49) + "...";
      else return s;
    }
  }

////////////////////////////////////////////////////////////////
// Private Fields
////////////////////////////////////////////////////////////////    
  
  static final Logger LOG = Logger.getLogger("niagaraDriver");
  
  /**
   * The execution-time column reads the trigger mode nested under the execution time property.
   */
  private static Property[] timePath = {BDescriptor.executionTime, BTimeTrigger.triggerMode };
  private MgrColumn timeCol = new MgrColumn.PropPath(BDescriptor.executionTime.getDefaultDisplayName(null),timePath,  3);
  /**
   * Kept in a field because doAdd writes the discovered file map into this column.
   */
  private MgrColumn colFiles = new FileCol();
    
  private MgrColumn[] cols = new MgrColumn[] {   
    new MgrColumn.Name(1),  
    new MgrColumn.Type(4),
    timeCol,
    new MgrColumn.Prop(BDescriptor.enabled,  3), 
    new MgrColumn.Prop(BNiagaraFileDescriptor.fileOverwritePolicy, 1),
    new MgrColumn.Prop(BDescriptor.status, 0), 
    new MgrColumn.Prop(BDescriptor.state), 
    new MgrColumn.Prop(BDescriptor.lastAttempt, 2),
    new MgrColumn.Prop(BDescriptor.lastSuccess),
    colFiles,  
    new MgrColumn.Prop(BDescriptor.lastFailure, 2),
    new MgrColumn.Prop(BDescriptor.faultCause, 2),
   
  };
  
  /**
   * Supplies the learn table title and the execute command text.
   */
  private static final Lexicon lex = Lexicon.make(BNiagaraFileManager.class);
}
