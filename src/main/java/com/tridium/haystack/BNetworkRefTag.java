/*
 * Builds a reference tag for devices whose value is the handle ord of the device network that
 * contains them. getTag accepts only BDevice entities, matching the overridden validity default,
 * and leaves the ancestor search to getParentOfType; getDefaultValue supplies BOrd.DEFAULT.
 */
package com.tridium.haystack;

import com.tridium.tagdictionary.condition.BIsTypeCondition;

import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Entity;
import javax.baja.tag.Tag;
import javax.baja.tagdictionary.BTagInfo;

@NiagaraType
@NiagaraProperty(
    name = "validity",
    type = "BTagRuleCondition", defaultValue = "new BIsTypeCondition(BDevice.TYPE)",
    override = true
)
public class BNetworkRefTag extends BTagInfo
{
  public Tag getTag(Entity entity)
  {
    if( entity instanceof BDevice )
    {
      // Starts as BOrd.NULL so that a device outside any network still gets a tag, with a null ord
      // as its value.
      BOrd rtnOrd = BOrd.NULL;
      BDevice point = (BDevice) entity;
      BComponent net = getParentOfType( point, BDeviceNetwork.TYPE );
      if( net != null )
      {
        rtnOrd = net.getHandleOrd();
      }
      return new Tag( getTagId(), rtnOrd );
    }
    return null;
  }

  /**
   * Walks up from the component's parent one level at a time and returns the nearest ancestor
   * whose type is or extends parentType. It returns null once the root is passed with no match,
   * and the component itself is never tested.
   */
  BComponent getParentOfType( BComponent comp, Type parentType )
  {
    // For a device inside a folder inside a network, the folder is tested first and fails, then
    // the network matches and is returned.
    BComplex parent = comp.getParent();
    while( parent != null && !parent.getType().is( parentType ) )
    {
      parent = parent.getParent();
    }
    if( parent != null )
    {
      return parent.asComponent();
    }
    return null;
  }

  @Override
  public BIDataValue getDefaultValue()
  {
    return BOrd.DEFAULT;
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //-------------------------------------------------------------------
  // Property "validity"
  //-------------------------------------------------------------------
  
  /**
   * Slot for the {@code validity} property.
   * @see #getValidity
   * @see #setValidity
   */
  public static final Property validity = newProperty(0, new BIsTypeCondition(BDevice.TYPE), null);
  
  //-------------------------------------------------------------------
  // Type
  //-------------------------------------------------------------------
  
  @Override
  public Type getType() { return TYPE; }
  
  /** The {@code Type} singleton for this class. */
  public static final Type TYPE = Sys.loadType(BNetworkRefTag.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
