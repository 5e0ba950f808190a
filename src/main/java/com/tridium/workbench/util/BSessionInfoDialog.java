package com.tridium.workbench.util;

import com.tridium.util.BSessionInfo;

import javax.baja.gx.BImage;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 * BSessionInfoDialog is the agent which shows the information of a
 * session: one line per property of the session info. Agents for
 * other kinds of session info build their own body (buildBody) from
 * rows of an icon and a text.
 */
public class BSessionInfoDialog
  extends BDialog
{
  public void show(BSessionInfo info)
  {
    this.info = info;
    setTitle(info.getType().getDisplayName(null));
    setContent(buildBody());
    setButtons(OK);
    open();
  }

  /** The dialog's body: one line per property of the session info. */
  protected BWidget buildBody()
  {
    BGridPane grid = new BGridPane(2);
    for (Property p : info.getPropertiesArray())
    {
      grid.add(null, new BLabel(info.getDisplayName(p, null)));
      grid.add(null, new BLabel(info.get(p).toString(null)));
    }
    return grid;
  }

  /** A row of the body: the icon, then the content. */
  protected BWidget buildRow(BImage icon, BWidget content)
  {
    BEdgePane row = new BEdgePane();
    row.setLeft(new BLabel(icon));
    row.setCenter(content);
    return row;
  }

  /** A label of the text, aligned, for the given width. */
  protected BWidget wordWrappedLabel(String text, BHalign halign, int width)
  {
    return new BLabel(text, halign);
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSessionInfoDialog.class);

  /** The session info shown. */
  protected BSessionInfo info;
  /** The icon of the connected-as row. */
  protected static final BIcon userIcon = BIcon.std("user.png");
  protected static final Lexicon lex = Lexicon.make("workbench");
}
