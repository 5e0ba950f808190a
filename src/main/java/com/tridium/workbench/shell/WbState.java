/*
 * Holds the Workbench frame layout per profile type — window bounds, maximized flag, split
 * position, side bar pickle and three toggles — and moves it between the frame and an XML file in
 * the user home. get() caches one instance per profile type, filling it from the file when one
 * exists and otherwise from the profile's side bar defaults. load(shell) pushes the cached values
 * into the frame; save(shell) reads them back from the frame and rewrites the file. Any field
 * missing from the file keeps its default.
 */
package com.tridium.workbench.shell;

import com.tridium.ui.awt.AwtUiEnv;

import java.awt.Rectangle;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

import javax.baja.gx.BRectGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.sys.BDouble;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbProfile;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * WbState maintains all state of the shell.
 */
public class WbState
{

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public static WbState get(BWbProfile profile)
  {
    Type type = profile.getType();
    WbState state = byProfile.get(type);
    // Only the first request for a profile type touches the disk; later calls reuse the cached
    // state.
    if (state == null)
    {
      state = new WbState(type);
      if (state.file.exists()) state.loadFromFile();
      else                     state.loadFromProfile(profile);
      byProfile.put(type, state);
    }
    return state;
  }

////////////////////////////////////////////////////////////////
// Load/Save
////////////////////////////////////////////////////////////////

  public static void load(BNiagaraWbFrame shell)
  {
    WbState state = get(shell.getProfile());
    state.loadToShell(shell);
  }

  public static void save(BNiagaraWbFrame shell)
  {
    WbState state = get(shell.getProfile());
    state.saveFromShell(shell);
    state.saveToFile();
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public WbState(Type profile)
  {
    this.profile = profile;
    // The file is named from the profile type name, for example "etc/wb-MyProfile.xml" for a type
    // named MyProfile.
    this.file = new File(Sys.getNiagaraUserHome(),
      "etc" + File.separator + "wb-" + profile.getTypeName() + ".xml");
  }

  /////////////////////////////////////////////////////////////////////////
  // WbState
  ////////////////////////////////////////////////////////////////////////

  public void loadFromProfile(BWbProfile profile)
  {
    // Without a side bar the pickle stays "", the same value saveFromShell stores when the pane
    // has no side bar.
    if (profile.hasSideBar())
    {
      BSideBarPane sideBar = new BSideBarPane();
      sideBar.initFromProfile(profile);
      sideBarPickle = sideBar.pickle();
    }
  }

  public void loadToShell(BNiagaraWbFrame shell)
  {
    BWbPane pane = shell.pane;
    WbCommands commands = shell.commands;

    // A normal window gets its saved bounds; a maximized one is maximized and given restore bounds
    // of 75% of the screen, inset by 12.5% on each side.
    if(!maximized)
      shell.frame.setBounds((int)bounds.x, (int)bounds.y, (int)bounds.width, (int)bounds.height);
    else
    {
      ((AwtUiEnv)AwtUiEnv.get()).setMaximized(shell.frame, true);
      IRectGeom bounds = ((AwtUiEnv)AwtUiEnv.get()).getDefaultScreenBounds();
      // On a 1920x1080 screen this gives x 240, y 135, width 1440, height 810.
      shell.frame.setBounds((int)(bounds.width()*0.125), (int)(bounds.height()*0.125), (int)(bounds.width()*0.75), (int)(bounds.height()*0.75));
    }

    pane.setSplitPosition(hsplitPos);

    // The pickle is applied only when the pane actually has a side bar.
    if (pane.sideBar != null)
      pane.sideBar.unpickle(sideBarPickle);

    commands.showSideBar     .setSelected(showSideBar);
    commands.console         .setSelected(showConsole);
    commands.pathBarUsesNavFile.setSelected(pathBarUsesNavFile);
  }

  public void saveFromShell(BNiagaraWbFrame shell)
  {
    Rectangle r = shell.getFrameBounds();
    BWbPane pane = shell.pane;
    WbCommands commands = shell.commands;
    maximized   = ((AwtUiEnv)AwtUiEnv.get()).isMaximized(shell.frame);
    bounds      = BRectGeom.make(r.x, r.y, r.width, r.height);
    hsplitPos   = pane.getSplitPosition();
    sideBarPickle = pane.sideBar == null ? "" : pane.sideBar.pickle();
    showSideBar = commands.showSideBar.isSelected();
    showConsole = commands.console    .isSelected();
    pathBarUsesNavFile = commands.pathBarUsesNavFile.isSelected();
  }

  public void loadFromFile()
  {
    try
    {
      XElem root = XParser.make(file).parse();
      // Each load passes the current field value as the default, so an element missing from the
      // file leaves that field unchanged.
      bounds            = load(root, "bounds",            bounds);
      // The stored text must be exactly "true" for the window to be maximized; anything else means
      // not maximized.
      maximized         = load(root, "maximized",         "false").equals("true");
      hsplitPos         = load(root, "hsplitPos",         hsplitPos);
      sideBarPickle     = load(root, "sideBarPickle",     sideBarPickle);
      showSideBar       = load(root, "showSideBar",       showSideBar);
      showConsole       = load(root, "showConsole",       showConsole);
      pathBarUsesNavFile= load(root, "pathBarUsesNavFile",pathBarUsesNavFile);
    }
    catch(Exception e)
    {
      // A parse failure keeps whatever values were set before, so the defaults stay in effect.
      e.printStackTrace();
    }
  }

  public void saveToFile()
  {
    AccessController.doPrivileged(new SaveToFilePrivilegedAction());
  }
  
  private class SaveToFilePrivilegedAction
    implements PrivilegedAction<Void>
  {
    public Void run()
    {
      try (XWriter out = new XWriter(file))
      {
        // The root element carries a version and the current clock time as a timestamp.
        out.w("<WbState version='1.0' timestamp='").safe(""+Clock.time()).w("'>\n");

        // profile the state belongs to
        save(out, "profile", profile);

        // Save
        save(out, "bounds",           bounds.encodeToString());
        save(out, "maximized",        maximized ? "true" : "false" );
        save(out, "hsplitPos",        BDouble.encode(hsplitPos));
        save(out, "sideBarPickle",    sideBarPickle);
        save(out, "showSideBar",      ""+showSideBar);
        save(out, "showConsole",      ""+showConsole);
        save(out, "pathBarUsesNavFile",""+pathBarUsesNavFile);

        out.w("</WbState>\n");
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      // never return a value
      return null;
    }
  }

  /**
   * Returns the default when the element or its value attribute is absent; the typed overloads
   * below encode their default to a string, pass it through here, and decode the result.
   */
  String        load(XElem root, String name, String def)     { XElem elem = root.elem(name); if (elem == null) return def; return elem.get("value", def); }
  /**
   * Any text other than "true" reads as false.
   */
  boolean           load(XElem root, String name, boolean def)       { return load(root, name, ""+def).equals("true"); }
  double        load(XElem root, String name, double def)     { return BDouble.decode(load(root, name, BDouble.encode(def))); }
  BRectGeom     load(XElem root, String name, BRectGeom def)  { return BRectGeom.make(load(root, name, def.encodeToString())); }

  void save(XWriter out, String name, Object value)
  {
    // The value is escaped through safe() so quotes and markup in a pickle cannot break the
    // attribute.
    out.w("  <").w(name).w(" value='").safe(value.toString()).w("'/>\n");
  }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  static HashMap<Type, WbState> byProfile = new HashMap<Type, WbState>();
  static BRectGeom defBounds = BRectGeom.make(50, 50, 800, 600);
  final Type profile;
  final File file;

  BRectGeom bounds            = defBounds;
  boolean   maximized         = false;
  /**
   * Default split position, used until a file or the shell supplies one.
   */
  double    hsplitPos         = 25;
  String    sideBarPickle     = "";
  boolean   showSideBar       = true;
  boolean   showConsole       = false;
  boolean   pathBarUsesNavFile= true;
}
