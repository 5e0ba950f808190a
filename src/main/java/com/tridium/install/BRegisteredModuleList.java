/*
 * Lists the module jars of the local modules folder as module installables, through one shared
 * instance. Its doInit clears the list and rescans the folder instead of asking a daemon, and it
 * never sets the base class's loaded flag, so every call to init rescans the folder.
 */
package com.tridium.install;

import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRegisteredModuleList is the list of the module jars this installation has in its modules
 * folder.
 */
public class BRegisteredModuleList
  extends BModuleList
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRegisteredModuleList.class);

  public static BRegisteredModuleList getInstance() { return INSTANCE; }

  @Override
  public synchronized void doInit(DaemonSessionTaskListener listener)
  {
    getModules().removeAll();
    // A missing path, or one that is not a directory, leaves the list empty.
    BIFile dir = BFileSystem.INSTANCE.findFile(BModulePart.MODULES_PATH);
    if (dir instanceof BDirectory)
    {
      for (BIFile f : ((BDirectory)dir).listFiles())
      {
        String ext = f.getExtension();
        if (!ext.equals("jar") && !ext.equals("sjar")) continue;
        // With false, a jar that has no manifest yields null and is skipped.
        BModuleInstallable installable = BModuleInstallable.make(f, false);
        if (installable != null) add(installable);
      }
    }
  }

  private static final BRegisteredModuleList INSTANCE = new BRegisteredModuleList();
}
