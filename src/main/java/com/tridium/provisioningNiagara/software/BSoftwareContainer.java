package com.tridium.provisioningNiagara.software;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;
import com.tridium.provisioningNiagara.BProvisioningNiagaraNetworkExt;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Cursor;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSoftwareContainer is a container for BInstallableSummary objects,
 * each of which is a container for installables of various types.
 * This container also listens to the LocalInstallableRegistry, so that
 * the contained objects can be updated as installables are
 * registered.
 *
 */
@NiagaraType
@NiagaraSlots(properties = @NiagaraProperty(name = "loaded", defaultValue = "false", type = "boolean", flags = 7))
public class BSoftwareContainer
  extends BComponent
  implements LocalInstallableRegistry.RegistryListener
{
///////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////

  /*-
  class BSoftwareContainer
  {
    properties
    {
      loaded : boolean
        default {[ false ]}
    }
  }
  -*/

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "loaded"

  /**
   * Slot for the {@code loaded} property.
   * @see #getLoaded
   * @see #setLoaded
   */
  public static final Property loaded = newProperty(7, false, null);

  /**
   * Get the {@code loaded} property.
   * @see #loaded
   */
  public boolean getLoaded() { return getBoolean(loaded); }

  /**
   * Set the {@code loaded} property.
   * @see #loaded
   */
  public void setLoaded(boolean v) { setBoolean(loaded, v, null); }

  //endregion Property "loaded"

  // endregion Properties

  // region Type

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSoftwareContainer.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

///////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public BSoftwareContainer()
  {
  }

///////////////////////////////////////////////////////////
// RegistryListener Methods
///////////////////////////////////////////////////////////

  /**
   * Any installables added to the registry are tracked in the
   * container under a description summary object.
   */
  public synchronized void installableRegistered(BInstallable inst)
  {
    // Registration failures are logged and not thrown, so one bad installable does not stop the
    // import loop or the registry's listener calls.
    try
    {
      // Get the summary matching the name of the installable that is registered.
      BInstallableSummary summary = getInstallableSummary(inst.getInstallableName());

      // If the summary is null, we create a new component to represent the installable itself.
      if (summary == null)
      {
        // Create the summary representing the installable that was registered,
        // under the escaped installable name.
        add(SlotPath.escape(inst.getInstallableName()), new BInstallableSummary(inst), 3);
      }
      else
      {
        // We only need to register this particular property if it is unknown to us.
        summary.addInstallable(inst);
      }
    }
    catch (RuntimeException re)
    {
      Logger.getLogger("provisioningNiagara").log(Level.SEVERE, "Installable registration failed for " + inst.getLocalInstallableFile(), re);
    }
  }

///////////////////////////////////////////////////////////
// Public Methods
///////////////////////////////////////////////////////////

  /**
   * Get the parent ext.
   */
  public BProvisioningNiagaraNetworkExt getNetworkExt()
  {
    // This cast relies on isParentLegal limiting the parent to the network ext.
    return (BProvisioningNiagaraNetworkExt) getParent();
  }

  /**
   * Get the installable summary with the specified name.
   */
  public BInstallableSummary getInstallableSummary(String installableName)
  {
    // Returns null when no installable with this name has been registered.
    return (BInstallableSummary) get(SlotPath.escape(installableName));
  }

  /**
   * Get the installable spec with the specified name and version.
   */
  public BInstallableSpec getInstallableSpec(String installableName, BVersion version)
  {
    BInstallableSummary summary = getInstallableSummary(installableName);
    return ((summary == null) ? null : summary.getInstallableSpec(version));
  }

  /**
   * Return a BInstallable object.  If the specified file is a local
   * file, we wrap it in a BInstallable and return it.  If not, we have
   * to ask for it over the provisioning channel of this session.
   */
  public BInstallable getInstallable(BIFile file)
    throws Exception
  {
    if (file == null) { return null; }

    // Am I already local...
    if (file.getStore() instanceof BLocalFileStore)
    {
      // A local file can be wrapped directly, with no channel call.
      return BInstallable.make(file);
    }
    // If I'm remote and my parent is on the same session as me.
    else if (file.getFileSpace().getSession().equals(getSession()))
    {
      // Then I can ask the parent to go get it for me.
      BFoxSession session = (BFoxSession) getSession();
      // This assumes the session is a Fox session with a niagaraProv channel. A file on the same
      // session is fetched over that channel by its path.
      BNiagaraProvisioningChannel channel = (BNiagaraProvisioningChannel)
        session.getConnection().getChannels().get(
          "niagaraProv",
          BNiagaraProvisioningChannel.TYPE);

      return channel.getInstallableByPath(file.getFilePath());
    }
    else
    {
      // The file cannot be reached from here.
      return null;
    }
  }

///////////////////////////////////////////////////////////
// BComponent Methods
///////////////////////////////////////////////////////////

  /**
   * These objects are only allowed under the ProvisioningNiagaraNetworkExt.
   */
  public boolean isParentLegal(BComponent parent)
  {
    return parent.getType().is(BProvisioningNiagaraNetworkExt.TYPE);
  }

  public boolean isChildLegal(BComponent child)
  {
    return child.getType().is(BInstallableSummary.TYPE);
  }

  /**
   * Starts an initialization thread to add elements to the container.
   * This is so we don't block startup.
   */
  public void serviceStarted()
  {
    // The import runs on its own thread so that a registry scan does not hold up service startup.
    new Import().start();
  }

  /**
   * Stops listening to the registry. Listening starts again when the service is started.
   */
  public void serviceStopped()
  {
    LocalInstallableRegistry.getInstance().removeListener(this);
  }

  /**
   * Returns the nav children sorted by nav name.
   */
  @Override
  public BINavNode[] getNavChildren()
  {
    // Sorting by nav name gives an alphabetical listing of the installable names.
    List<BINavNode> result = Arrays.asList(super.getNavChildren());
    result.sort(Comparator.comparing(BINavNode::getNavName));
    return result.toArray(new BINavNode[result.size()]);
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

///////////////////////////////////////////////////////////
// Implementation
///////////////////////////////////////////////////////////

  /**
   * Importer adds all of the pre-existing elements to the container.
   */
  private class Import extends Thread
  {
    @Override
    public void run()
    {
      try
      {
        // Clearing first means a restart rebuilds the children from the registry instead of adding
        // to stale ones.
        removeAll();
        try (IterableCursor<BInstallable> installables = LocalInstallableRegistry.getInstance().getInstallables(false, null))
        {
          while (installables.next())
            installableRegistered(installables.get());

          // The listener is added only after the scan, and only if the scan succeeded. An
          // installable registered while the scan runs may therefore be missed.
          setLoaded(true);
          LocalInstallableRegistry.getInstance().addListener(BSoftwareContainer.this);
        }
      }
      catch (Exception e)
      {
        Logger.getLogger("provisioningNiagara").log(Level.SEVERE, "Software registry scan failed", e);
      }
    }
  }

  /**
   * Returns whether the installable is a standalone clean distribution.
   */
  public static boolean isCleanDistFile(BInstallable installable)
  {
    // Only distributions qualify
    if (!(installable instanceof BDistribution))
      return false;

    // Only standalone installables qualify
    if (!installable.getIsStandalone())
      return false;

    String distName = installable.getInstallableName();
    // Names ending in "clean" or "clean.dist" qualify. A null name never qualifies.
    if ((distName != null) && (distName.endsWith("clean") || distName.endsWith("clean.dist")))
      return true;

    return false;
  }

  /**
   * Clean dist directory name.
   */
  public static final String DIST_DIR = "!cleanDist";

  /**
   * Icon.
   */
  private static final BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");
}
