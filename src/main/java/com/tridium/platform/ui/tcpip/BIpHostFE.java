package com.tridium.platform.ui.tcpip;

import com.tridium.ui.util.ValidatingTextController;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.event.BFocusEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BMouseWheelEvent;
import javax.baja.ui.text.TextController;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BIpHostFE provides a simple ip address entry field editor.
 * 
 */
@NiagaraType (
  agent=@AgentOn(types={"baja:IpHost"},requiredPermissions="W")
)
@NiagaraActions({
  // used by main widget to forward focus events
  @NiagaraAction(name="propagateFocusEvent", parameterType="BFocusEvent", defaultValue="new BFocusEvent()", flags=Flags.HIDDEN),
  // used by main widget to forward key events
  @NiagaraAction(name="propagateKeyEvent", parameterType="BKeyEvent", defaultValue="new BKeyEvent()", flags=Flags.HIDDEN),
  // used by main widget to forward mouse events
  @NiagaraAction(name="propagateMouseEvent", parameterType="BMouseEvent", defaultValue="new BMouseEvent()", flags=Flags.HIDDEN)
})
public class BIpHostFE
	extends BWbFieldEditor
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  //region Action "propagateFocusEvent"

  /**
   * Slot for the {@code propagateFocusEvent} action.
   * used by main widget to forward focus events
   * @see com.tridium.platform.ui.tcpip.BIpHostFE#propagateFocusEvent(BFocusEvent parameter)
   */
  public static final Action propagateFocusEvent = newAction(Flags.HIDDEN,new BFocusEvent(),null);

  /**
   * Invoke the {@code propagateFocusEvent} action.
   * used by main widget to forward focus events
   * @see com.tridium.platform.ui.tcpip.BIpHostFE#propagateFocusEvent
   */
  public void propagateFocusEvent(BFocusEvent parameter) { invoke(propagateFocusEvent, parameter, null); }

  //endregion Action "propagateFocusEvent"

  //region Action "propagateKeyEvent"

  /**
   * Slot for the {@code propagateKeyEvent} action.
   * used by main widget to forward key events
   * @see com.tridium.platform.ui.tcpip.BIpHostFE#propagateKeyEvent(BKeyEvent parameter)
   */
  public static final Action propagateKeyEvent = newAction(Flags.HIDDEN,new BKeyEvent(),null);

  /**
   * Invoke the {@code propagateKeyEvent} action.
   * used by main widget to forward key events
   * @see com.tridium.platform.ui.tcpip.BIpHostFE#propagateKeyEvent
   */
  public void propagateKeyEvent(BKeyEvent parameter) { invoke(propagateKeyEvent, parameter, null); }

  //endregion Action "propagateKeyEvent"

  //region Action "propagateMouseEvent"

  /**
   * Slot for the {@code propagateMouseEvent} action.
   * used by main widget to forward mouse events
   * @see com.tridium.platform.ui.tcpip.BIpHostFE#propagateMouseEvent(BMouseEvent parameter)
   */
  public static final Action propagateMouseEvent = newAction(Flags.HIDDEN,new BMouseEvent(),null);

  /**
   * Invoke the {@code propagateMouseEvent} action.
   * used by main widget to forward mouse events
   * @see com.tridium.platform.ui.tcpip.BIpHostFE#propagateMouseEvent
   */
  public void propagateMouseEvent(BMouseEvent parameter) { invoke(propagateMouseEvent, parameter, null); }

  //endregion Action "propagateMouseEvent"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpHostFE.class);

  //endregion Type

  //region Constructors

  /**
   * Default constructor (for ipv4).
   */
  public BIpHostFE() 
  {
    this(false); // default to ipv4
  }

  public BIpHostFE(boolean ipv6Field)
  {
    isIpv6 = ipv6Field;
    field = isIpv6 ? new BTextField("", 45) : new BTextField("", 15);
    // The controller checks each keystroke but accepts partial input. doSaveValue applies the full
    // rules.
    field.setController(isIpv6 ? (TextController)new Ipv6Controller() : (TextController)new Controller() );
    linkTo("lk0", field, BTextField.textModified, setModified);
    linkTo("lk1", field, BTextField.actionPerformed, actionPerformed);
    linkTo("lk2", field, BTextField.focusEvent, propagateFocusEvent);
    linkTo("lk3", field, BTextField.keyEvent, propagateKeyEvent);
    linkTo("lk4", field, BTextField.mouseEvent, propagateMouseEvent);
    setContent(field);
  }

  //endregion Constructors

  //region Field editor interface

  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    BString host = (BString)value;
    field.setText(host.toString());
  }

  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    // pull the entered address
    String s = field.getText();
    StringBuilder result = new StringBuilder();
    int w = 0;
    
    // empty, return the default value
    if( s.trim().length() == 0 )
      return BString.DEFAULT;

    // ipv6 address
    if( isIpv6 )
    {
      int colons = 0;
      short width = 0, idx = 0;
      
      // more than one double colon (::) makes the expansion ambiguous
      if( s.indexOf("::") != s.lastIndexOf("::") )
        throw new CannotSaveException("improper IPv6 address format: ambiguous expansion");
        
      for( idx = 0; idx < s.length(); ++idx )
      {
        char c = s.charAt(idx);
        
        // : field terminator
        if( c == ':' )
        {
          // Eight groups need at most seven colons, so an eighth colon fails.
          if( colons >= 7 )
            throw new CannotSaveException("improper IPv6 address format: too many colons");

          // if nonempty field, check and normalize it
          if( width > 0 )
            result.append(Integer.toHexString(Integer.parseInt(s.substring(w, idx), 16)));
          // record, reset and advance
          result.append(':');
          width = 0;
          ++colons;
          continue;
        }
        
        // make sure the character is a valid hex digit
        if( HEX.indexOf(c) == -1 )
          throw new CannotSaveException("improper IPv6 address format: illegal character");
        
        // beginning of a new field
        if( width == 0 ) w = idx;
        // fail if field width is too long
        if( width >= 4 ) throw new CannotSaveException("improper IPv6 address format: exceeded field width");
        
        // advance field width
        ++width;
      }
      
      // if we hit the last field
      if( width > 0 )
        result.append(Integer.toHexString(Integer.parseInt(s.substring(w, s.length()), 16)));

      // we need at least two colons, a collapse (::) unless all seven colons are present,
      // and a trailing colon is only allowed as part of an ending collapse
      if( colons < 2 || (result.indexOf("::") == -1 && colons < 7) || (width == 0 && result.lastIndexOf(":") == result.length() - 1 && result.indexOf("::") != result.length() - 2))
        throw new CannotSaveException("improper IPv6 address format: not enough colons or trailing colon");
    }
    
    // ipv4 address
    else
    {
      int dots = 0, digit = 0, quartetValue = 0;
      for(int i = 0; i < s.length(); ++i )
      {
        char c = s.charAt(i);
        if( c == '.' )
        {
          // if leading dot, double dot, or too many dots, fail
          if( digit == 0 || dots >= 3 ) throw new CannotSaveException("improper IPv4 address format: leading dot, double dot, or too many dots");
          // Integer.parseInt removes leading zeros from the octet just ended.
          result.append(Integer.parseInt(s.substring(w, i)));
          result.append('.');
          // reset
          digit = 0;
          quartetValue = 0;
          ++dots;
        }
        else
        {
          // if the character is not a digit fail
          if( !Character.isDigit(c) ) throw new CannotSaveException("improper IPv4 address format");
          // beginning of a new quartet
          if( digit == 0 ) w = i;

          // if there are already too many digits in a quartet, fail
          if( digit >= 3 ) throw new CannotSaveException("improper IPv4 address format: too many digits");
          ++digit;
          
          // if quartet value is greater than 255 (0xFF), fail
          quartetValue = (quartetValue * 10) + (Integer.valueOf(c + ""));
          if( quartetValue > 255 ) throw new CannotSaveException("improper IPv4 address format: value > 255");
        }
      }

      // handle exception case:
      // 192.168.1. should fail since this is an entered IP address, not constructed by the application
      if( dots != 3 || digit == 0 )
        throw new CannotSaveException("improper IPv4 address format: too few dots or trailing dot");
      
      // append ending quartet
      result.append(Integer.parseInt(s.substring(w, s.length())));
    }

    return BString.make(result.toString());
  }

  public void setEnabled(boolean value)
  {
    // Only editability changes; the field stays visible and selectable.
    field.setEditable(value);
  }
  protected void doSetReadonly(boolean readonly) { setEnabled(!readonly); }

  //endregion Field editor interface

  //region Action handlers

  /**
   * Handler for the {@code propagateFocusEvent} action.
   * used by main widget to forward focus events
   * @see com.tridium.platform.ui.tcpip.BIpHostFE#propagateFocusEvent
   */
  public void doPropagateFocusEvent(BFocusEvent evt)
  { 
    // Events are copied with this editor as the source, so listeners see the field editor rather
    // than the inner text field.
    fireFocusEvent(new BFocusEvent(evt.getId(),this,evt.isTemporary()));
  }

  /**
   * Handler for the {@code propagateKeyEvent} action.
   * used by main widget to forward key events
   * @see com.tridium.platform.ui.tcpip.BIpHostFE#propagateKeyEvent
   */
  public void doPropagateKeyEvent(BKeyEvent evt)
  { 
    fireKeyEvent(new BKeyEvent(evt.getId(), this, evt.getModifiers(), evt.getKeyCode(), evt.getKeyChar())); 
  }

  /**
   * Handler for the {@code propagateMouseEvent} action.
   * used by main widget to forward mouse events
   * @see com.tridium.platform.ui.tcpip.BIpHostFE#propagateMouseEvent
   */
  public void doPropagateMouseEvent(BMouseEvent evt)
  { 
    // Wheel events must be rebuilt as wheel events, or the rotation would be lost.
    if ( evt instanceof BMouseWheelEvent ) 
    {
      fireMouseEvent( new BMouseWheelEvent(evt.getId(), this, evt.getModifiers(), evt.getX(), evt.getY(), 
	                                   evt.getClickCount(), evt.isPopupTrigger(), ( (BMouseWheelEvent) evt).getWheelRotation() ) );
    } 
    else 
    {
      fireMouseEvent( new BMouseEvent(evt.getId(), this, evt.getModifiers(), evt.getX(), evt.getY(), evt.getClickCount(), evt.isPopupTrigger() ) );
    }
  }

  //endregion Action handlers

  //region ValidatingTextController

  // basic ipv4 validation as dotted quartets
  private class Controller extends ValidatingTextController
  {
    protected boolean valid(String address)
    {
      // valid if empty
      if( address.trim().length() == 0 ) return true;
      
      int dots = 0, digit = 0, quartetValue = 0;

      for(int i = 0; i < address.length(); ++i )
      {
        char c = address.charAt(i);
        if( c == '.' )
        {
          // if leading dot, double dot, or too many dots, fail
          if( digit == 0 || dots >= 3 ) return false;

          // reset
          digit = 0;
          quartetValue = 0;
          ++dots;
        }
        else
        {
          // if the character is not a digit fail
          if( !Character.isDigit(c) ) return false;

          // if there are already too many digits in a quartet, fail
          if( digit >= 3 ) return false;
          ++digit;
          
          // if quartet value is greater than 255 (0xFF), fail
          quartetValue = (quartetValue * 10) +
                         (Integer.valueOf(c + ""));
          if( quartetValue > 255 ) return false;
        }
      }
      return true;
    }
  }

  // basic ipv6 validation
  private class Ipv6Controller extends Controller
  {
    protected boolean valid(String address)
    {
      if( address.trim().length() == 0 ) return true;

      int colons = 0;
      short width = 0;

      // more than one collapse (::)
      if( address.indexOf("::") != address.lastIndexOf("::") )
        return false;

      // check all characters for validity
      for(short idx = 0; idx < address.length(); ++idx )
      {
        char c = address.charAt(idx);

        if( c == ':' )
        {
          // too many colons
          if( colons >= 7 ) return false;

          width = 0;
          ++colons;
          continue;
        }
        
        // character is not a hex value
        if( HEX.indexOf(c) == -1 ) return false;
        
        // reached too many characters in a field
        if( width >= 4 ) return false;

        // advance field width
        ++width;
      }

      return true;
    }
  }

  //endregion ValidatingTextController

  //region Fields

  private boolean isIpv6 = false;
  private BTextField field;
  // Upper and lower case hex digits are both accepted; save output is lower case.
  private static final String HEX = "0123456789abcdefABCDEF";
  
  //endregion Fields
}
