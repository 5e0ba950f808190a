/*
 * Holds descriptive state about one virtual component as a struct: its status, type spec, slot
 * ord, gateway ord and last failure cause. toString turns the type spec into a display name and
 * appends the status text only when the status is down, disabled or fault. formSlotOrd derives a
 * child slot's ord from the stored slot ord, so that ord must be set before it is called.
 */
package com.tridium.nv;

import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

public class BNiagaraVirtualComponentInfo
  extends BStruct
  implements BIStatus
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * The overall status
   */
  public static final Property status = newProperty(257, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus( BStatus v ) { set(status, v, null); }
  
 /**
  * The type spec
  */
  public static final Property typeSpec = newProperty(257, "baja:Component", null);
  public String getTypeSpec() { return getString(typeSpec); }
  public void setTypeSpec( String v ) { setString(typeSpec, v, null); }
  
 /**
  * The slot ord
  */
  public static final Property slotOrd = newProperty(257, BOrd.NULL, null);
  public BOrd getSlotOrd() { return (BOrd)get(slotOrd); }
  public void setSlotOrd( BOrd v ) { set(slotOrd, v, null); }
  
 /**
  * The last failure cause
  */
  public static final Property lastFailureCause = newProperty(257, "", BFacets.make("fieldWidth", 60));
  public String getLastFailureCause() { return getString(lastFailureCause); }
  public void setLastFailureCause( String v ) { setString(lastFailureCause, v, null); }
  
 /**
  * The gateway
  */
  public static final Property gateway = newProperty(257, BOrd.NULL, null);
  public BOrd getGateway() { return (BOrd)get(gateway); }
  public void setGateway( BOrd v ) { set(gateway, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualComponentInfo.class);

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString( Context cx )
  {
    // Falls back twice: the type's display name first, then a friendly form of the spec's type
    // name, and finally the raw spec string if even parsing fails.
    String s = getTypeSpec();
    try { 
      s = Sys.getType(s).getDisplayName(cx); 
    } 
    catch(Exception e)  
    { 
      try 
      { 
        // For "baja:Component", getTypeName gives "Component", which toFriendly then reformats for
        // display.
        BTypeSpec ts = BTypeSpec.make(s);
        s = TextUtil.toFriendly(ts.getTypeName());
      }
      catch (Exception ez) { s = s; } 
    }

    BStatus status = getStatus();
    // Any other status, such as ok or stale, leaves the text as only the type name.
    if (status.isDown() || status.isDisabled() || status.isFault())
    {
      // The lexicon pattern gets two arguments: the resolved name and the status property
      // formatted for this context.
      s = Lexicon.make("niagaraVirtual", cx).getText("niagaraVirtualInfoString", new Object[]{s, propertyValueToString( BNiagaraVirtualComponentInfo.status, cx)});
    }

    return s;
  }

////////////////////////////////////////////////////////////////
// BIcon
////////////////////////////////////////////////////////////////
  
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("glasses.png");

////////////////////////////////////////////////////////////////
// Helper
////////////////////////////////////////////////////////////////

  BOrd formSlotOrd( String slotName)
  {
    // Package-private helper that appends slotName to the stored slot ord. With BOrd.NULL left
    // unset, the result depends entirely on addSlotNameToOrd.
    return NiagaraVirtualUtil.addSlotNameToOrd(getSlotOrd(), slotName);
  }


}
