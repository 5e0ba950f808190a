package com.tridium.platform.ui.ntp;

import com.tridium.platform.ntp.BNtpServer;
import com.tridium.platform.ui.util.BCoordinatedGridPane;
import com.tridium.ui.util.LabelUtil;

import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BMouseWheelEvent;
import javax.baja.util.LexiconText;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BNtpServer field editor
 */
public class BNtpServerFE extends BWbFieldEditor
{
  //region Action "propagateFocusEvent"

  /**
   * Slot for the {@code propagateFocusEvent} action.
   * 
   * @see #propagateFocusEvent(BFocusEvent arg)
   */
  public static final Action propagateFocusEvent = newAction(Flags.HIDDEN, new BFocusEvent(),  null);

  /**
   * Invoke the {@code propagateFocusEvent} action.
   * 
   * @see #propagateFocusEvent
   */
  public void propagateFocusEvent(BFocusEvent arg) { invoke(propagateFocusEvent, arg,  null); }

  //endregion Action "propagateFocusEvent"
  //region Action "propagateKeyEvent"

  /**
   * Slot for the {@code propagateKeyEvent} action.
   * 
   * @see #propagateKeyEvent(BKeyEvent arg)
   */
  public static final Action propagateKeyEvent = newAction(Flags.HIDDEN, new BKeyEvent(),  null);

  /**
   * Invoke the {@code propagateKeyEvent} action.
   * 
   * @see #propagateKeyEvent
   */
  public void propagateKeyEvent(BKeyEvent arg) { invoke(propagateKeyEvent, arg,  null); }

  //endregion Action "propagateKeyEvent"
  //region Action "propagateMouseEvent"

  /**
   * Slot for the {@code propagateMouseEvent} action.
   * 
   * @see #propagateMouseEvent(BMouseEvent arg)
   */
  public static final Action propagateMouseEvent = newAction(Flags.HIDDEN, new BMouseEvent(),  null);

  /**
   * Invoke the {@code propagateMouseEvent} action.
   * 
   * @see #propagateMouseEvent
   */
  public void propagateMouseEvent(BMouseEvent arg) { invoke(propagateMouseEvent, arg,  null); }

  //endregion Action "propagateMouseEvent"
  //region Type

  /**
   * @return the <code>Type</code> for this object.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Static type object corresponding to this class.
   * @return the <code>Type</code> corresponding to this class.
   */
  public static final Type TYPE = Sys.loadType(BNtpServerFE.class);
  
//endregion Type

  //----------------------------------------------------------------------
  // Construction
  //----------------------------------------------------------------------

  public BNtpServerFE()
  {
    // The alignment matches the header built in makeHeader, so the columns line up once the header
    // becomes the master.
    grid.setHalign(BHalign.left);    
    grid.setColumnAlign(BHalign.center);

    // An empty text field 32 columns wide; doLoadValue fills in the real address.
    grid.add(null, addressFe = new BTextField("", 32));
    
    // Typing marks the editor modified, and pressing Enter in the text field is forwarded as this
    // editor's actionPerformed.
    linkTo(addressFe, BTextField.textModified, setModified);
    linkTo(addressFe, BTextField.actionPerformed, actionPerformed);
    
    // ensure that focus, key, and mouse events bubble up to the container view that
    // contains us
    linkTo(addressFe, BTextField.focusEvent, propagateFocusEvent);
    linkTo(addressFe, BTextField.keyEvent, propagateKeyEvent);
    linkTo(addressFe, BTextField.mouseEvent, propagateMouseEvent);

    setContent(grid);
  }

  /**
   * A blank or all-whitespace address is rejected. The trim applies only to this check;
   * doSaveValue stores the text exactly as typed.
   */
  public void doValidate(Context cx) throws Exception
  {
    if (addressFe.getText().trim().length() == 0)
      throw new LocalizableRuntimeException("platform", "NtpServerFE.nullAddress");
  }
  
  /**
   * The name is derived from the text currently in the field, which may differ from the saved
   * address.
   */
  public String getServerPropertyName(Context cx) throws Exception
  {
    return ((BNtpServer)getCurrentValue()).getPropertyName(addressFe.getText());
  }
  
  public BWidget makeHeader()
  {
    // A single column, matching the one-column grid so that setMaster can coordinate the widths.
    BCoordinatedGridPane header = new BCoordinatedGridPane(1);    
    header.setHalign(BHalign.left);    
    header.setColumnAlign(BHalign.center);

    header.add(null, LabelUtil.makeLabel(LexiconText.make("platform", "NtpPlatformService.address.label"), true));
    return header;
  }
  
  public void useHeader(BWidget header)
  {
    // A null header is ignored. Any other header must be the BCoordinatedGridPane from makeHeader,
    // or the cast fails.
    if (header != null)
      grid.setMaster((BCoordinatedGridPane)header);
  }

  /**
   * The propagateFocusEvent action is invoked when our address BTextField receives a Focus
   * event. The event is re-fired with this editor as its source so that the container
   * holding us sees it.
   *
   * @param evt - The BFocusEvent that happened on our address textfield 
   */
  public void doPropagateFocusEvent(BFocusEvent evt) 
  { 
    fireFocusEvent(new BFocusEvent(evt.getId(), this, evt.isTemporary())); 
  }

  /**
   * The propagateKeyEvent action is invoked when our address BTextField receives a key
   * event. The event is re-fired with this editor as its source so that the container
   * holding us sees it.
   *
   * @param evt - The BKeyEvent that happened on our address textfield 
   */
  public void doPropagateKeyEvent(BKeyEvent evt) 
  { 
    fireKeyEvent(new BKeyEvent(evt.getId(), this, evt.getModifiers(), evt.getKeyCode(), evt.getKeyChar())); 
  }

  /**
   * The propagateMouseEvent action is invoked when our address BTextField receives a mouse
   * event. The event is re-fired with this editor as its source so that the container
   * holding us sees it.
   *
   * @param evt - The BMouseEvent that happened on our address textfield 
   */
  public void doPropagateMouseEvent(BMouseEvent evt)
  {
    // The wheel subclass is checked first so the wheel rotation survives re-firing; the plain
    // BMouseEvent copy would drop it.
    if (evt instanceof BMouseWheelEvent)
      fireMouseEvent(new BMouseWheelEvent(evt.getId(), this, evt.getModifiers(), evt.getX(), evt.getY(), evt.getClickCount(), evt.isPopupTrigger(), 
        ((BMouseWheelEvent)evt).getWheelRotation()));
    else 
      fireMouseEvent(new BMouseEvent(evt.getId(), this, evt.getModifiers(), evt.getX(), evt.getY(), evt.getClickCount(), evt.isPopupTrigger())); 
  }

  /**
   * @inheritDoc
   */
  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    BNtpServer server = (BNtpServer)value;

    // Slot flags are consulted only until setReadonly has been called once. After that, an
    // explicit readonly setting from the container is not overridden on later loads.
    if (!readonlyInitialized)
    {
      // determine our current readonly settings
      BComplex parent = server.getParent();
      // A server with no parent stays editable unless setReadonly is called.
      if (parent != null)
        setReadonly((parent.loadSlots().getFlags(server.getPropertyInParent()) & Flags.READONLY) > 0);
    }
    
    addressFe.setText(server.getAddress());
  }

  /**
   * @inheritDoc
   */
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BNtpServer server = (BNtpServer)value;
    
    server.setAddress(addressFe.getText());
    
    // The same instance is returned, modified in place.
    return server;
  }

  protected void doSetReadonly(boolean readonly)
  {
    // This is set on every call, including the one made from doLoadValue, so the parent's flags
    // are read at most once.
    readonlyInitialized = true;
    
    addressFe.setEditable(!readonly);
  }

  boolean readonlyInitialized = false;
  protected BCoordinatedGridPane grid = new BCoordinatedGridPane(1);
  protected BTextField addressFe;
}
