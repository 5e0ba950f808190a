/*
 * Shows a failure inside the shell as a bordered pane. It holds an icon, a title, the ord that
 * failed, a message, a Back button wired to the shell's back command, and a Details toggle that
 * reveals the exception's stack trace. The constructor builds and styles the child widgets.
 * doLayout places them with fixed gaps, and paint draws the background and a bevelled frame. The
 * inner DetailsToggle shows or hides the trace pane and asks for a new layout, so its state and
 * doLayout stay in step.
 */
package com.tridium.workbench.shell;

import com.tridium.ui.theme.Theme;
import com.tridium.util.ThrowableUtil;

import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbShell;

public class BErrorPanel extends BPane
{                   

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BErrorPanel()
  {
    // A shell is required for the Back command, so the no-argument form is rejected.
    throw new IllegalStateException();
  }

  public BErrorPanel(BWbShell shell, String msg, BOrd ord, Throwable ex)
  {
    // The title falls back to the bajaui lexicon entry errorPanel.title.
    this(shell, UiLexicon.bajaui().getText("errorPanel.title"), msg, ord, ex);  
  }

  public BErrorPanel(BWbShell shell, String titleStr, String msg, BOrd o, Throwable ex)
  {
    icon    = new BLabel(BDialog.ERROR_ICON);
    title   = new BLabel(titleStr);
    // A null ord yields an empty label, so the ord row keeps its place in the layout.
    ord     = new BLabel(o != null ? o.toString() : "");
    ord.setStyleClasses("trace");
    message = new BLabel(msg);
    back    = new BButton(shell.getBackCommand());
    // The toggle's command holds this panel, so selecting it can reach the details pane.
    expand  = new BToggleButton(new DetailsToggle(this), true, false);
    details = new BTextEditorPane();
    
    title.setFont(titleFont);
    ord.setFont(ordFont);
    ord.setForeground(Theme.label().getTextBrush(ord));
    message.setFont(messageFont);    
    message.setHalign(BHalign.left);

    // With no exception there is nothing to show, so the toggle is hidden. Otherwise the full
    // stack trace is written into the editor. Either way the pane starts hidden until the toggle
    // is selected.
    if (ex == null)
      expand.setVisible(false);
    else
      details.getEditor().setText(ThrowableUtil.dumpToString(ex));
    details.setVisible(false);
    
    setStyleClasses("errorPanel");
    add("icon",    icon);
    add("title",   title);
    add("ord",     ord);
    add("message", message);
    add("back",    back);
    add("expand",  expand);
    add("details", details);
  }                    

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void doLayout(BWidget[] kids)
  {
    // Preferred sizes are computed before they are read below. The details pane is not measured,
    // because it takes whatever height is left over.
    double w = getWidth();
    double h = getHeight();
    
    icon.computePreferredSize();
    title.computePreferredSize();
    ord.computePreferredSize();
    message.computePreferredSize();
    back.computePreferredSize();
    expand.computePreferredSize();
    
    double iw = icon.getPreferredWidth();
    double ih = icon.getPreferredHeight();
    double tw = title.getPreferredWidth();
    double th = title.getPreferredHeight();
    double ow = ord.getPreferredWidth();
    double oh = ord.getPreferredHeight();
    double mw = message.getPreferredWidth();
    double mh = message.getPreferredHeight();
    double bw = back.getPreferredWidth();
    double bh = back.getPreferredHeight();
    double ew = expand.getPreferredWidth();
    double eh = expand.getPreferredHeight();
    
    double border = 10;
    
    // title, ord, message
    double labelh = th + 4d + oh + 4d + mh;
    double labelx = border + iw + 5d;
    icon.setBounds(border, border+(th+4d+oh-ih)/2d, iw, ih);
    title.setBounds(labelx, border, tw, th);
    ord.setBounds(labelx, border+th+2, ow, oh);
    message.setBounds(labelx, border+th+4d+oh+8d, mw, mh);
    
    // back, details
    double butx = labelx;
    // Continuing the example, the buttons start at y 10+56+14 = 80, level with the label column.
    double buty = border+labelh+14d;
    // Both buttons get the taller of the two heights so they line up.
    double buth = Math.max(bh, eh);
    back.setBounds(butx, buty, bw, buth);
    expand.setBounds(butx+bw+5, buty, ew, buth);
    
    // details
    double detailsy = buty+eh+border;
    // The details pane fills the rest of the height. The value is clamped to 0 when the panel is
    // too short to hold it.
    double detailsh = h-detailsy-border;
    if (detailsh < 0) detailsh = 0;
    details.setBounds(border, detailsy, w-border-border, detailsh);
  }

  /**
   * The background is filled before super.paint draws the children. The frame is stroked
   * afterwards so children cannot cover it, with the shadow on the top and left edges and the
   * highlight on the bottom and right.
   */
  public void paint(Graphics g)
  {
    double w = getWidth();
    double h = getHeight();
    
    // background
    g.setBrush(Theme.pane().getControlBackground(this));
    g.fillRect(0, 0, w, h);
    
    // border
    super.paint(g);
    g.setBrush(Theme.pane().getControlForeground(this));
    g.strokeRect(1, 1, w-3, h-3);
    g.setBrush(Theme.pane().getControlHighlight(this));
    g.strokeLine(w-1, 0, w-1, h);
    g.strokeLine(0, h-1, w-1, h-1);
    g.setBrush(Theme.pane().getControlShadow(this));
    g.strokeLine(0, 0, w-1, 0);
    g.strokeLine(0, 0, 0, h-1);
  }

////////////////////////////////////////////////////////////////
// DetailsToggle
////////////////////////////////////////////////////////////////
  
  class DetailsToggle extends ToggleCommand
  {
    DetailsToggle(BErrorPanel owner)
    {
      super(owner, UiLexicon.bajaui().getText("dialog.details"));
    }
    
    /**
     * Overriding setSelected keeps the pane's visibility equal to the toggle state. relayout makes
     * doLayout run again so the change takes effect.
     */
    public void setSelected(boolean sel)
    {
      super.setSelected(sel);
      BErrorPanel.this.details.setVisible(sel);
      BErrorPanel.this.relayout();
    }
  }

//////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BErrorPanel.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  
  static BFont titleFont   = Theme.widget().getLargeBoldFont();
  /**
   * Fonts are read from the theme once, when the class loads.
   */
  static BFont ordFont     = Theme.widget().getTextFont();
  static BFont messageFont = Theme.widget().getTextFont();

  /**
   * The children are kept in fields so doLayout and the toggle can reach them directly, rather
   * than searching the kids array.
   */
  private BLabel icon;
  private BLabel title;
  private BLabel ord;
  private BLabel message;
  private BButton back;
  private BToggleButton expand;
  private BTextEditorPane details;

}
