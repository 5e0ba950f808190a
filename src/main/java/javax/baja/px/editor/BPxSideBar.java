package javax.baja.px.editor;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.pane.BPane;

/**
 * SideBar represents a visual component side glued to the
 * PxEditor. This might be something like Palette.
 */
public abstract class BPxSideBar
  extends BPane
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $javax.baja.px.editor.BPxSideBar(3730490632)1.0$ @*/

////////////////////////////////////////////////////////////////
// Property "content"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>content</code> property.
   * @see javax.baja.px.editor.BPxSideBar#getContent
   * @see javax.baja.px.editor.BPxSideBar#setContent
   */
  public static final Property content = newProperty(0, new BNullWidget(), null);

  /**
   * Get the <code>content</code> property.
   * @see javax.baja.px.editor.BPxSideBar#content
   */
  public BWidget getContent() { return (BWidget)get(content); }

  /**
   * Set the <code>content</code> property.
   * @see javax.baja.px.editor.BPxSideBar#content
   */
  public void setContent(BWidget v) { set(content, v, null); }

  //*** Generated Code ***

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxSideBar.class);

////////////////////////////////////////////////////////////////
// BAJA AUTO GENERATED: DO NOT EDIT
////////////////////////////////////////////////////////////////
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Constructor.
   */
  public BPxSideBar(BPxEditor editor) { this.editor = editor; }

  /**
   * Get an icon to represent this side bar in option buttons
   * which can be used to toggle the visibility of the side bar.
   */
  public abstract BImage getSideBarIcon();

  /**
   * Get a short text description to represent this side bar in
   * option buttons which can be used to toggle the visibility of
   * the side bar.
   */
  public abstract String getSideBarDescription();

  /**
   * Convenience to create a button for the specified command.
   */
  protected BAbstractButton newButton(Command command)
  {
    BAbstractButton b = BAbstractButton.make(command, false, true);
    b.setFocusTraversable(false);
    b.setStyleId("");
    return b;
  }

  public void computePreferredSize()
  {
    BWidget content = getContent();
    content.computePreferredSize();
    setPreferredSize(content.getPreferredWidth(), content.getPreferredHeight());
  }

  public void doLayout(BWidget[] kids)
  {
    BWidget content = getContent();
    if (content.isNull())
      content.setBounds(0.0, 0.0, 0.0, 0.0);
    else
      content.setBounds(0.0, 0.0, getWidth(), getHeight());
  }

  public void paint(Graphics g)
  {
    super.paint(g);
    g.setBrush(Theme.toolPane().getControlForeground(this));
    g.strokeRect(0.0, 0.0, getWidth() - 1.0, getHeight() - 1.0);
  }

  /**
   * Get the PxEditor for this side bar
   */
  public BPxEditor getPxEditor() { return editor; }

  private BPxEditor editor;
}
