/*
 * Discovery entry that stands for one camera event point and carries a default description and an
 * event point id. The framework can create a boolean, string or numeric point from it. The entry's
 * name comes from its description, escaped so it can be used as a slot name. Subclasses override
 * the description and fill in the event configuration of the created point.
 */
package com.tridium.naxisVideo.event;

import com.tridium.ndriver.discover.BNPointDiscoveryLeaf;
import com.tridium.ndriver.util.SfUtil;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAxisVideoEventDiscoveryLeaf is used to create Camera Event points
 *
 */
public class BAxisVideoEventDiscoveryLeaf
  extends BNPointDiscoveryLeaf
{

////////////////////////////////////////////////////////////////
// Property "description"
////////////////////////////////////////////////////////////////

  /**
   * friendly name 
   */
  public static final Property description = newProperty(0, "Motion Detected", SfUtil.incl("ed"));

  /**
   * Friendly name
   */
  public String getDescription() { return getString(description); }
  
 
  /**
   * Changing the description also changes the name returned by getDiscoveryName.
   */
  public void setDescription(String v) { setString(description, v, null); }

////////////////////////////////////////////////////////////////
// Property "pointId"
////////////////////////////////////////////////////////////////

  /**
   * The event point ID
   */
  public static final Property pointId = newProperty(0, new BAxisVideoEventPointId(), SfUtil.incl("ed"));

  /**
   * Get the event point id.
   */
  public BAxisVideoEventPointId getPointId() { return (BAxisVideoEventPointId)get(pointId); }
  
  /**
   * Set the event point id.
   */
  public void setPointId(BAxisVideoEventPointId v) { set(pointId, v, null); }


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Referenced by the discovery preferences as the leaf type for this driver.
   */
  public static final Type TYPE = Sys.loadType(BAxisVideoEventDiscoveryLeaf.class);


  /**
   * Restricts point creation from this leaf to boolean, string and numeric control points.
   */
  public TypeInfo[] getValidDatabaseTypes() { return VALID_DB_TYPES; }
  public static final TypeInfo[] VALID_DB_TYPES = {
      BBooleanPoint.TYPE.getTypeInfo(),
      BStringPoint.TYPE.getTypeInfo(),
      BNumericPoint.TYPE.getTypeInfo()
    };

  /**
   * Calls the overridable getDescription, so a subclass that redeclares the description gets its
   * own text here.
   */
  public String getDiscoveryName()
  {
    // SlotPath.escape turns characters that are not legal in slot names, such as the space in the
    // default description, into an escaped form.
    return SlotPath.escape(getDescription());
  }

}
