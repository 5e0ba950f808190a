package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.part.BModulePart;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.file.BIFile;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.naming.SlotPath;

/**
 * BModuleInstallable is the installable of one module part (a module jar): its single part is
 * the BModulePart read from the jar's manifest.
 */
public class BModuleInstallable
  extends BInstallable
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleInstallable.class);

  public BModuleInstallable() {}

  /**
   * The installable of the module jar, or null if the file is no module jar (it has no
   * manifest). With flagMissingManifest, a jar without a manifest still gives an installable,
   * whose part is flagged as having none.
   */
  public static BModuleInstallable make(BIFile file, boolean flagMissingManifest)
  {
    BModuleInstallable result = new BModuleInstallable();
    result.setInstallableFileProperties(file);
    BModulePart part = BModulePart.make(file, result);
    if (part == null)
    {
      if (!flagMissingManifest) return null;
      String name = file.getFileName();
      int dot = name.lastIndexOf('.');
      part = BModulePart.make(dot < 0 ? name : name.substring(0, dot), null);
    }
    result.file = file;
    result.setPart(part);
    return result;
  }

  /**
   * The installable of a module part the daemon of a host describes (no local file).
   */
  public static BModuleInstallable make(BModulePart part)
  {
    BModuleInstallable result = new BModuleInstallable();
    result.setPart(part);
    return result;
  }

  private void setPart(BModulePart part)
  {
    getParts().add(SlotPath.escape(part.getPartName()), part);
    setInstallableName(part.getPartName());
    setDescription(part.getDescription());
    setVersion((com.tridium.install.BVersion)part.getVersion().newCopy());
    setReleaseDateString(part.getReleaseDateString());
  }

  /**
   * The module part of the installable.
   */
  public BModulePart getModulePart()
  {
    return (BModulePart)getPart();
  }

  /**
   * The module's jar, sent to the module folder of the target.
   */
  @Override
  public FileTransferMessageElement[] getTransferElements(BDaemonPlatform target, StoreCache fileStoreCache,
                                                          ICancelHint cancelHint, DaemonSessionTaskListener listener)
  {
    BModulePart part = getModulePart();
    if (part == null || !part.canMakeTransferElements()) return new FileTransferMessageElement[0];
    return new FileTransferMessageElement[] { part.makeTransferElement(target) };
  }

  /**
   * A runtime module can only be replaced while no station runs; other parts need nothing.
   */
  @Override
  public long getProcessingFlags(BDaemonPlatform target, DaemonSessionTaskListener listener)
  {
    BModulePart part = getModulePart();
    return part != null && part.getRuntimeProfile() == RuntimeProfile.rt ? FLAG_NO_RUNNING_STATION : 0L;
  }

  @Override
  public void close()
  {
  }

  @Override
  public BInstallable makeLocalInstance()
  {
    if (file != null) return this;
    try
    {
      return make((BIFile)getInstallableFileOrd().get(), true);
    }
    catch (UnresolvedException e)
    {
      return null;
    }
  }

  public BIcon getIcon() { return BIcon.std("module.png"); }

  private BIFile file;
}
