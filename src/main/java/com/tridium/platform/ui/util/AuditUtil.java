package com.tridium.platform.ui.util;

import com.tridium.platform.SystemFilePaths;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.BFolder;
import javax.baja.workbench.BWbShell;

/**
 * AuditUtl provides property change auditing services for the platform. The audit files
 * are accessed using the AuditUtil.ViewAuditCommand.
 */
public class AuditUtil
{

/**
 * Audit the change to a property. The change information will be stored in a bog
 * file which can be viewed later.
 * @param oldRoot A copy of the component, prior to the change. 
 * @param newRoot A copy of the component, after to the change. 
 * @param editor The type of the editor performing the change.
 * @param host The host being modified.
 * @param filename The filename for the audit file.
 **/
  public static void audit(
    String filename, BHost host, Type editor, BComponent oldRoot, BComponent newRoot)
    throws Exception
  {
    // Records the editor by its Type name.
    audit(filename, host, editor.toString(), oldRoot, newRoot);
  }

  public static void audit(
    String filename, BHost host, String editor, BComponent oldRoot, BComponent newRoot)
    throws Exception
  {
    // Each entry holds the host name (only when a host is given), the editor, the time and copies
    // of both roots, so later edits to the live components do not alter the record.
    BFolder auditData = new BFolder();
    if (host != null) 
      auditData.add("host", BString.make(host.getNavDisplayName(null)),1);
    auditData.add("editor", BString.make(editor),1);
    auditData.add("modTime", BAbsTime.make(),1);
    auditData.add( "priorValue",oldRoot.newCopy(),1);
    auditData.add( "newValue",newRoot.newCopy(),1);
    // The file name is the given filename with ".bog" added, placed in the platform audit
    // directory; an existing file is decoded and the new entry is appended to it.
    BIFile auditFile = BFileSystem.INSTANCE.findFile(getAuditHomePath().merge(filename+".bog"));
    BFolder auditComp = new BFolder();
    if (auditFile == null)
      auditFile =  BFileSystem.INSTANCE.makeFile(getAuditHomePath().merge(filename+".bog"));
    else
      auditComp = (BFolder)(new ValueDocDecoder(auditFile)).decodeDocument(true);
  
    // The slot name is 'd' followed by the date and a 1-24 clock hour, for example
    // "d20240105143005"; a later audit in the same second gets a numeric suffix.
    auditComp.add(timestampFormat.format(new Date())+"?",auditData);
    // write out the audit to the file
    ValueDocEncoder enc = new ValueDocEncoder(auditFile.getOutputStream());
    try
    {
      // Transient slots are written too, so the copied components are stored in full.
      enc.setEncodeTransients(true);
      enc.encodeDocument(auditComp);
    }
    finally
    {
      enc.close();
    }
  }

/**
 * Open an audit log with the Property Sheet viewer. 
 */
 public static class ViewAuditCommand extends Command
 {
   public ViewAuditCommand(String pauditName, BWidget pOwner)
   {
     super(pOwner, Sys.loadModule("platform"), "AuditUtil.command");
     // Starts disabled; the caller decides when to enable it, for example after auditFileExists().
     setEnabled(false);
     if (pOwner.getShell() instanceof BWbShell ) 
       wbShell = (BWbShell)pOwner.getShell();
     auditName = pauditName;
   }

   /**
    * Test whether the audit file of this command exists.
    */
   public boolean auditFileExists() 
   {
     return BFileSystem.INSTANCE.findFile(getAuditHomePath().merge(auditName+".bog")) != null;
   }

   public  CommandArtifact doInvoke()
   {

     // Does nothing when the owner's shell is not a workbench shell.
     if (wbShell != null)
       wbShell.hyperlink( BOrd.make(
         "local:|"+getAuditHomePath().merge(auditName+".bog")+"|bog:|slot:/|view:workbench:PropertySheet"));
     return null;
   }
     private BWbShell wbShell;
     private String auditName;
 }  
 
 ///////////////////////////////////////////////////////////////////////////
 // Private methods and data
 ///////////////////////////////////////////////////////////////////////////
 
 private static FilePath getAuditHomePath()
 {
   // Resolved lazily once and then cached; the check is not synchronized.
   if (auditHomePath == null)
     auditHomePath = SystemFilePaths.getPlatformAuditDirPath();
   return auditHomePath;
 }    
 
 private static FilePath auditHomePath = null;
 
 private static SimpleDateFormat timestampFormat = new SimpleDateFormat("'d'yyyyMMddkkmmss");
 
}
