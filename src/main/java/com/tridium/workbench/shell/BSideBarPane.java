package com.tridium.workbench.shell;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BPane;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.sidebar.BWbSideBar;

/**
 * BSideBarPane holds the side bars of the shell; its pickle is the
 * list of the side bars' classes, so the shell shows the same ones
 * when it starts again.
 */
public class BSideBarPane
  extends BPane
{
  /** Show the profile's default side bars. */
  public void initFromProfile(BWbProfile profile)
  {
    BWbSideBar[] bars = profile.getDefaultSideBars();
    if (bars != null) for (BWbSideBar b : bars) add(null, b);
  }

  public BWbSideBar[] getSideBars() { return getChildren(BWbSideBar.class); }

  /** The side bars as a string: their class names separated by ';'. */
  public String pickle()
  {
    StringBuilder s = new StringBuilder();
    for (BWbSideBar b : getSideBars())
    {
      if (s.length() > 0) s.append(';');
      s.append(b.getClass().getName());
    }
    return s.toString();
  }

  /** Show the side bars of a pickle; names of classes that cannot be made are skipped. */
  public void unpickle(String pickle)
  {
    for (BWbSideBar b : getSideBars()) remove(b.getPropertyInParent());
    if (pickle == null || pickle.isEmpty()) return;
    List<BWbSideBar> list = new ArrayList<>();
    for (String cls : pickle.split(";"))
    {
      try { list.add((BWbSideBar)Class.forName(cls).getDeclaredConstructor().newInstance()); }
      catch (Exception e) { e.printStackTrace(); }
    }
    for (BWbSideBar b : list) add(null, b);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSideBarPane.class);
}
