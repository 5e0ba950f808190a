package com.tridium.platform;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.baja.agent.AgentList;
import javax.baja.file.BajaFileUtil;
import javax.baja.io.ValueDocEncoder;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * PlatformService
 *
 */
@NiagaraType
@NiagaraProperty(name="platformServiceDescription", type="String",      flags=1,        defaultValue="unknown")
@NiagaraActions
({
  @NiagaraAction(name="poll",                         flags=2048),
  @NiagaraAction(name="checkPropertiesLoaded",        flags=4),
  @NiagaraAction(name="savePlatformServiceProperties",flags=4),
})
public abstract class BPlatformService
  extends BComponent
  implements BIService
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "platformServiceDescription"

  /**
   * Slot for the {@code platformServiceDescription} property.
   * @see #getPlatformServiceDescription
   * @see #setPlatformServiceDescription
   */
  public static final Property platformServiceDescription = newProperty(1, "unknown", null);
  
  /**
   * Get the {@code platformServiceDescription} property.
   * @see #platformServiceDescription
   */
  public String getPlatformServiceDescription() { return getString(platformServiceDescription); }
  
  /**
   * Set the {@code platformServiceDescription} property.
   * @see #platformServiceDescription
   */
  public void setPlatformServiceDescription(String v) { setString(platformServiceDescription, v, null); }
  
  //endregion Property "platformServiceDescription"
  
  //region Action "poll"
  
  /**
   * Slot for the {@code poll} action.
   * @see #poll()
   */
  public static final Action poll = newAction(2048, null);
  
  /**
   * Invoke the {@code poll} action.
   * @see #poll
   */
  public void poll() { invoke(poll, null, null); }
  
  //endregion Action "poll"
  
  //region Action "checkPropertiesLoaded"
  
  /**
   * Slot for the {@code checkPropertiesLoaded} action.
   * @see #checkPropertiesLoaded()
   */
  public static final Action checkPropertiesLoaded = newAction(4, null);
  
  /**
   * Invoke the {@code checkPropertiesLoaded} action.
   * @see #checkPropertiesLoaded
   */
  public void checkPropertiesLoaded() { invoke(checkPropertiesLoaded, null, null); }
  
  //endregion Action "checkPropertiesLoaded"
  
  //region Action "savePlatformServiceProperties"
  
  /**
   * Slot for the {@code savePlatformServiceProperties} action.
   * @see #savePlatformServiceProperties()
   */
  public static final Action savePlatformServiceProperties = newAction(4, null);
  
  /**
   * Invoke the {@code savePlatformServiceProperties} action.
   * @see #savePlatformServiceProperties
   */
  public void savePlatformServiceProperties() { invoke(savePlatformServiceProperties, null, null); }
  
  //endregion Action "savePlatformServiceProperties"
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * Type constructor for BPlatformService.
   */
  public static final Type TYPE = Sys.loadType(BPlatformService.class);
  
  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Returns <code>true</code> if this service is a proxy. Services
   * are proxies until they have been started.
   */
  public boolean isProxy() { return isProxy; }

  /**
   * All BPlatformService subclasses must be able to detect if they are
   * being used in the right platform.
   *
   * @return boolean
   */
  public boolean isValidPlatform()
  {
    // No platform is valid unless a subclass overrides this.
    return false;
  }

  /**
   * Return the feature under which the service is licensed in
   * lic.scx.  If null, then the service is not licensed, and
   * will start if valid platform.
   *
   * @return the license feature
   */
  public String getLicenseFeature() { return null; }

  /**
   * Return the vendor under which the service is licensed in
   * lic.scx.
   *
   * @return the license vendor
   */
  public String getLicenseVendor() { return "Tridium"; }

  /**
   * Flags
   */
  public int getSlotFlags()
  {
    return 4;
  }

  /**
   * Load the concrete implementation's properties --
   * they are persisted in the platform.bog
   */
  public void loadPlatformServiceProperties()
  {
  }

  /**
   * Load the native libraries the service needs; true once they are
   * loaded. A service without native code has none to load.
   */
  protected boolean loadLibraries() throws Exception
  {
    return true;
  }

  public void doStationStarted(BStation station)
  {
  }

  /**
   * If <code>true</code> then start polling when the service
   * is subscribed and stop polling when it is unsubscribed.
   * If <code>false</code> then poll once when the service is
   * subscribed and do not poll on unsubscribe.
   */
  protected boolean startPollTimerOnSubscribe()
  {
    // The default is to poll once on subscribe and leave no timer running.
    return false;
  }

  /**
   * Return the poll frequency for the service.
   */
  public BRelTime getPollFrequency()
  {
    // A frequency of zero or less means startPollTimer polls once and schedules nothing.
    return BRelTime.DEFAULT;
  }

  // Hides the property sheet view for platform services. A failure is printed, then rethrown;
  // checked exceptions are wrapped in BajaRuntimeException so the signature stays unchecked.
  public AgentList getAgents(Context cx) {
    try {
      AgentList result = super.getAgents(cx);
      result.remove("workbench:PropertySheet");
      return result;
    } catch (Exception e) {
      e.printStackTrace();
      if (e instanceof RuntimeException)
      {
        throw ((RuntimeException) e);
      }
      else
      {
        throw new BajaRuntimeException(e);
      }
    }
  }

  // Polls do nothing until the component is running. After that they only make sure properties are
  // loaded.
  public void doPoll(Context cx)
  {
    if (!isRunning()) return;
    checkPropertiesLoaded();
  }

  // Synchronized so concurrent polls load properties at most once. The flag is set only after the
  // load returns, so a load that throws is retried on the next poll. doPrivileged lets the load
  // run with this code's permissions whatever the caller.
  public final synchronized void doCheckPropertiesLoaded()
  {
    if (!platformServicePropertiesLoaded)
    {
      AccessController.doPrivileged((PrivilegedAction<Void>) () ->
      {
        loadPlatformServiceProperties();
        return null;

      });
      platformServicePropertiesLoaded = true;
    }
  }

  public void doSavePlatformServiceProperties()
          throws Exception
  {
    try
    {
      AccessController.doPrivileged(
              new DoSavePlatformServicesPropertiesPrivilegedAction());
    }
    catch (PrivilegedActionException e)
    {
      // Unwraps the exception so callers see the original cause, not PrivilegedActionException.
      throw e.getException();
    }
  }

  private class DoSavePlatformServicesPropertiesPrivilegedAction
          implements PrivilegedExceptionAction<Void>
  {
    public Void run()
            throws Exception
    {
      // A service that is not running never writes platform.bog.
      if (!isRunning()) return null;

      BPlatformServiceContainer container =
              (BPlatformServiceContainer)Sys.getService(BPlatformServiceContainer.TYPE);
      // All services save the whole container, so locking on it keeps two saves from writing the
      // same working file at once.
      synchronized (container)
      {
        File working = new File(Sys.getNiagaraHome(),
                                "defaults" + File.separator + "platform.bog.working");
        File out = new File(Sys.getNiagaraHome(),
                                "defaults" + File.separator + "platform.bog");
        // Encoding to the working file first means a failed encode leaves platform.bog untouched.
        // The old file is moved to a backup before the rename replaces it.
        try (ValueDocEncoder encoder = new ValueDocEncoder(working))
        {
          encoder.encodeDocument(container);
        }
        BajaFileUtil.renameToBackup(out, 1);
        if (!working.renameTo(out))
          throw new BajaRuntimeException("platform.bog rename failed");
      }
      return null;
    }
  }

  /**
   * Started flag
   */
  @Override
  public void serviceStarted() throws Exception
  {
    // isProxy is cleared on start and never set back on stop.
    isProxy = false;
    isServiceStarted = true;
  }

  /**
   * Stopped flag
   */
  @Override
  public void serviceStopped() throws Exception
  {
    isServiceStarted = false;
  }

  /**
   * Has this service been started?
   *
   * @return boolean
   */
  public boolean isServiceStarted()
  {
    return isServiceStarted;
  }

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BPlatformServiceContainer;
  }

  @Override
  public void subscribed()
  {
    // The first poll or timer start happens before the superclass is told of the subscription.
    if (startPollTimerOnSubscribe())
      startPollTimer();
    else
      poll();

    super.subscribed();
  }

  public void unsubscribed()
  {
    if (startPollTimerOnSubscribe())
      stopPollTimer();
  }

  protected void startPollTimer()
  {
    poll();
    // The ticket check stops repeated subscribes from scheduling a second timer. The initial poll
    // above runs every time.
    if (pollTicket == null && getPollFrequency().getMillis() > 0 && isRunning())
    {
      pollTicket = Clock.schedulePeriodically(this,
                                              getPollFrequency(),
                                              poll, null);
    }
  }

  protected void stopPollTimer()
  {
    if (pollTicket != null)
    {
      pollTicket.cancel();
      // Cleared so a later startPollTimer can schedule again.
      pollTicket = null;
    }
  }

  /**
   * Return the platform service description if it has been set,
   * otherwise the default nav description.
   *
   * @param cx the context
   */
  public final String getNavDescription(Context cx)
  {
    // "unknown" is the property default, so it means no description has been set.
    if (getPlatformServiceDescription().equals("unknown"))
    {
      return super.getNavDescription(cx);
    }
    else
    {
      return getPlatformServiceDescription();
    }
  }

  public boolean hasNavChildren()
  {
    return false;
  }

  protected boolean platformServicePropertiesLoaded = false;
  protected boolean isProxy = true;
  protected boolean isServiceStarted = false;
  protected Clock.Ticket pollTicket         = null;

  // Writes to "<fileName>.working", syncs it to disk, then does an atomic move. Readers see either
  // the old file or the complete new one. Missing parent directories are created. Checked
  // exceptions from inside reach the caller wrapped in PrivilegedActionException.
  public static void powerSafeSave(byte[] buf, String fileName)
          throws Exception
  {
    File working = new File(fileName + ".working");
    File out     = new File(fileName);

    AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () ->
    {
      if (!out.getParentFile().exists())
      {
        if (!out.getParentFile().mkdirs())
        {
          throw new Exception("Failed to create file at " + fileName + " could not create parent");
        }
      }
      try (FileOutputStream fOut = new FileOutputStream(working))
      {
        fOut.write(buf);
        fOut.getFD().sync();
      }
      Files.move(working.toPath(), out.toPath(), StandardCopyOption.ATOMIC_MOVE);
      return null;
    });

  }
}
