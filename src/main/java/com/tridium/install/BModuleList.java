package com.tridium.install;

import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BModulePart;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.GetModuleListMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.io.InputStream;
import java.net.ConnectException;

import javax.baja.security.AuthenticationException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.naming.SlotPath;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BModuleList holds the module installables of a platform, loaded on demand: for a daemon
 * platform, from the daemon's module list (a {@code <moduleInfo>} element for each module part,
 * holding the part's manifest as its {@code <module>} element).
 */
public class BModuleList
  extends BComponent
{
  public static final Property modules = newProperty(Flags.READONLY | Flags.TRANSIENT, new BVector(), null);
  public BVector getModules() { return (BVector)get(modules); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModuleList.class);

  /**
   * Load the modules unless they are loaded, reporting to no listener.
   */
  public final void init()
    throws ConnectException, AuthenticationException
  {
    init(null);
  }

  /**
   * Load the modules unless they are loaded.
   */
  public final void init(DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    if (!loaded) doInit(listener);
  }

  /**
   * Load the modules again.
   */
  public synchronized void doInit(DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    getModules().removeAll();
    XElem[] elems = moduleElems != null ? moduleElems : fetchModules(null, listener);
    moduleElems = null;
    for (XElem elem : elems)
    {
      XElem module = elem.elem("module");
      if (module == null) continue;
      BModulePart part = BModulePart.make(module.get("name", null), module);
      if (part != null) add(BModuleInstallable.make(part));
    }
    loaded = true;
  }

  /**
   * Add a module installable (replacing one of the same part).
   */
  protected void add(BModuleInstallable installable)
  {
    String name = SlotPath.escape(installable.getModulePart().getPartName());
    if (getModules().get(name) != null) getModules().remove(name);
    getModules().add(name, installable);
  }

  /**
   * Forget the modules, so they are loaded again when next asked for.
   */
  public synchronized void reset()
  {
    loaded = false;
  }

  /**
   * The daemon's module elements, of the one module if a name is given; none when the list
   * belongs to no daemon platform.
   */
  protected XElem[] fetchModules(String moduleName, DaemonSessionTaskListener listener)
    throws ConnectException, AuthenticationException
  {
    BDaemonSession session = getParent() instanceof BDaemonPlatform ? ((BDaemonPlatform)getParent()).getDaemonSession() : null;
    if (session == null) return new XElem[0];
    try (InputStream in = session.getInputStream(new GetModuleListMessage(false, true, false, moduleName, null)))
    {
      return XParser.make(in).parse().elems("moduleInfo");
    }
    catch (ConnectException | RuntimeException e) { throw e; }
    catch (Exception e) { throw new BajaRuntimeException(e); }
  }

  /**
   * Use the module elements (already fetched) at the next load.
   */
  protected void setModuleElems(XElem[] elems)
  {
    moduleElems = elems;
  }

  /**
   * The module part of the name (or name pattern), or null.
   */
  public BModulePart getPart(String name)
  {
    BModuleInstallable installable = getModuleInstallable(name);
    return installable == null ? null : installable.getModulePart();
  }

  /**
   * The module installable whose part has the name (or matches the name pattern, or whose
   * module has the name), or null.
   */
  public BModuleInstallable getModuleInstallable(String name)
  {
    for (SlotCursor<Property> c = getModules().getProperties(); c.next(BModuleInstallable.class); )
    {
      BModulePart part = ((BModuleInstallable)c.get()).getModulePart();
      if (part.matchesName(name) || name.equals(part.getModuleName())) return (BModuleInstallable)c.get();
    }
    return null;
  }

  private boolean loaded;
  private XElem[] moduleElems;
}
