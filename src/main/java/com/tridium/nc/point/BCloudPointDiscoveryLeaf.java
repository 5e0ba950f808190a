/*
 * Turns one control point into a discovery row and links chosen rows to new or existing points
 * through a BCloudProxyExt. The static make copies the point's slot path, type, out value, status
 * and names into string and type-spec properties. The discovery views take their icon and label
 * from the stored type and display name. When a row is added, getValidDatabaseTypes offers point
 * types matching the kind of out status value, updateTarget attaches a proxy extension addressed
 * by the stored slot path, and isExisting finds points already linked by comparing that same ord.
 */
package com.tridium.nc.point;

import com.tridium.ndriver.discover.BINDiscoveryIcon;
import com.tridium.ndriver.discover.BNPointDiscoveryLeaf;
import com.tridium.ndriver.util.SfUtil;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.Facet;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Discovery leaf describing a control point found in the station.
 */
@NiagaraType
@NiagaraProperty(name = "point", type = "String", defaultValue="", flags = 1, facets = @Facet("SfUtil.incl()"))
@NiagaraProperty(name = "displayName", type = "String", defaultValue="", flags = 5, facets = @Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)"))
@NiagaraProperty(name = "pointName", type = "String", defaultValue="", flags = 5, facets = @Facet("SfUtil.incl(SfUtil.MGR_UNSEEN)"))
@NiagaraProperty(name = "outValue", type = "String", defaultValue="", flags = 1, facets = @Facet("SfUtil.incl()"))
@NiagaraProperty(name = "status", type = "String", defaultValue="", flags = 1, facets = @Facet("SfUtil.incl()"))
@NiagaraProperty(name = "pointType", type = "BTypeSpec", defaultValue="BTypeSpec.DEFAULT", flags = 1, facets = @Facet("SfUtil.incl()"))
public class BCloudPointDiscoveryLeaf 
extends BNPointDiscoveryLeaf
implements BINDiscoveryIcon
{
  /**
   * The stored slot path string is later parsed by BOrd.make in both updateTarget and isExisting,
   * so both always resolve the same ord.
   */
  public String getPoint()                  { return getString(point);            }
  public void   setPoint(String v)         { setString(point, v, null);         }  
  public static final Property point = newProperty(1, "", SfUtil.incl());

  public String getDisplayName()                  { return getString(displayName);            }
  public void   setDisplayName(String v)         { setString(displayName, v, null);         }  
  public static final Property displayName = newProperty(5, "", SfUtil.incl("un"));

  public String getPointName()                  { return getString(pointName);            }
  public void   setPointName(String v)         { setString(pointName, v, null);         }  
  public static final Property pointName = newProperty(5, "", SfUtil.incl("un"));

  public String getOutValue()                  { return getString(outValue);            }
  public void   setOutValue(String v)         { setString(outValue, v, null);         }  
  public static final Property outValue = newProperty(1, "", SfUtil.incl());

  public String getStatus()                  { return getString(status);            }
  public void   setStatus(String v)         { setString(status, v, null);         }  
  public static final Property status = newProperty(1, "", SfUtil.incl());
  
  /**
   * The stored type spec is used to create fresh instances for the icon and for the valid database
   * types, not to reach the original point.
   */
  public BTypeSpec getPointType()                  { return (BTypeSpec)get(pointType);            }
  public void   setPointType(BTypeSpec v)         { set(pointType, v, null);             }  
  public static final Property pointType = newProperty(1, BTypeSpec.DEFAULT, SfUtil.incl());
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCloudPointDiscoveryLeaf.class);

  /**
   * Return the point types that match the out status value type
   * of the discovered point's type.
   */
  public TypeInfo[] getValidDatabaseTypes()
  {
    boolean isWritable = false;
    Array<TypeInfo> pointTypeInfo = new Array<TypeInfo>(TypeInfo.class);
    // A temporary instance of the stored type is built only to inspect the class of its out status
    // value; the cast assumes that type is a control point.
    BControlPoint instance = (BControlPoint)getPointType().getInstance();
    BStatusValue statusValue = instance.getOutStatusValue();
    
    // The checks run one after another; for example, a discovered numeric point has a
    // BStatusNumeric out value, so only the numeric point type is offered.
    if (statusValue instanceof BStatusNumeric)
      pointTypeInfo.add(BNumericPoint.TYPE.getTypeInfo());
    if (statusValue instanceof BStatusBoolean)
      pointTypeInfo.add(BBooleanPoint.TYPE.getTypeInfo());
    if (statusValue instanceof BStatusString)
      pointTypeInfo.add(BStringPoint.TYPE.getTypeInfo());
    if (statusValue instanceof BStatusEnum)
      pointTypeInfo.add(BEnumPoint.TYPE.getTypeInfo());
      
    // The array is trimmed to the entries added and is empty when the status value matches none of
    // the four kinds.
    return pointTypeInfo.trim();
  }
  
  
////////////////////////////////////////////////////////////////
// Default target update
////////////////////////////////////////////////////////////////
  
  /**
   * Make the target update to match this item.
   */
  public void updateTarget(BComponent target)
  {
    // The target must be a control point; any other component fails this cast.
    BControlPoint cp = (BControlPoint)target;
    BCloudProxyExt pext = new BCloudProxyExt() ;
    BOrd bOrd = BOrd.make(getPoint());
 
    pext.setOrdPath(bOrd);
    // The proxy extension takes the target's current facets as its device facets.
    pext.setDeviceFacets(cp.getFacets());
    // Setting the proxy extension replaces whatever extension the point had before.
    cp.setProxyExt(pext);
  }

  /**
   * Is the target item for this leaf a existing component.
   */
  public boolean isExisting(BComponent target)
  {
    // Components that are not control points, and points whose proxy extension is of another kind,
    // never count as existing.
    if(!(target instanceof BControlPoint))
    {
      return false;
    }
    BControlPoint cp = (BControlPoint)target;
    if(!(cp.getProxyExt() instanceof BCloudProxyExt))
    {
      return false;
    }
    
    BCloudProxyExt pext = (BCloudProxyExt)cp.getProxyExt();
    // Ords built from the same slot path string are equal, so a point already linked to this path
    // is reported as existing.
    if(pext.getOrdPath().equals(BOrd.make(getPoint())))
    {
      return true;
    }
    else
    {
      return false;
    }
        
  }
  
  /**
   * Leaves the component unchanged; the proxy link is set in updateTarget.
   */
  public void defaultTargetUpdate(BComponent comp)   {  }
////////////////////////////////////////////////////////////////
// BINDiscoveryIcon
////////////////////////////////////////////////////////////////
  
  /**
   * Get the discovery icon for the given item in discovery views.
   */
  public BIcon getDiscoveryIcon()
  {
    // The icon comes from a new instance of the stored type, so every row of one point type shows
    // the same icon.
    return getPointType().getInstance().getIcon();
  }  

  /**
   * Get the name to display for this item in discovery views
   */
  public String getDiscoveryName()
  {
    // This is the display name captured when the leaf was made.
    return getDisplayName();
  }
  
  /**
   * Builds a snapshot: later changes to the point's value, status or name do not reach this leaf.
   */
  public static BCloudPointDiscoveryLeaf make(BControlPoint point)
  {
    BCloudPointDiscoveryLeaf discoveryPoint = new BCloudPointDiscoveryLeaf();
    discoveryPoint.setPoint(point.getSlotPath().toString());
    discoveryPoint.setPointType(point.getType().getTypeSpec());
    // The out value and its status are kept only as text for display and are never parsed back.
    discoveryPoint.setOutValue(point.getStatusValue().getValueValue().toString());
    discoveryPoint.setStatus(point.getStatusValue().getStatusValue().getStatus().toString());
    discoveryPoint.setPointName(point.getName());
    // The display name is read with a null context.
    discoveryPoint.setDisplayName(point.getDisplayName(null));
    
    return discoveryPoint;
  }
}
