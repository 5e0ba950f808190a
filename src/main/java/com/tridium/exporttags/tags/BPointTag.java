/*
 * Mirrors a control point into the target folder as a proxy point whose Niagara proxy extension
 * refers back to the source point by its slot path. doJoin picks the proxy's point type and an
 * empty status value from the source's type, looks for an earlier proxy with the same point id,
 * and resets that proxy's extension. It then copies the source facets, installs a freshly
 * configured extension, updates the display name and registers the proxy as a target. Only control
 * points are legal parents, and the target folder type is the Niagara point folder.
 */
package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;
import com.tridium.nd.point.BNiagaraPointFolder;
import com.tridium.nd.point.BNiagaraProxyExt;
import com.tridium.nv.NiagaraVirtualUtil;

import javax.baja.category.BCategoryMask;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BProxyConversion;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.nd.BINiagaraStation;
import javax.baja.nre.util.IFilter;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Tag used to export control points. 
 */
public final class BPointTag
  extends BNiagaraExportTag
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "stationSlotPath"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>stationSlotPath</code> property.
   */
  public static final Property stationSlotPath = newProperty(0, BOrd.make("slot:points"), makeStationSlotPathFacets());

////////////////////////////////////////////////////////////////
// Property "conversion"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>conversion</code> property.
   * @see #getConversion
   * @see #setConversion
   */
  public static final Property conversion = newProperty(0, BDefaultProxyConversion.DEFAULT, BFacets.make("fieldEditor","driver:ProxyConversionFE"));
  
  /**
   * Get the <code>conversion</code> property.
   * @see #conversion
   */
  public BProxyConversion getConversion() { return (BProxyConversion)get(conversion); }
  
  /**
   * Set the <code>conversion</code> property.
   * @see #conversion
   */
  public void setConversion(BProxyConversion v) { set(conversion, v, null); }

////////////////////////////////////////////////////////////////
// Property "tuningPolicyName"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>tuningPolicyName</code> property.
   * @see #getTuningPolicyName
   * @see #setTuningPolicyName
   */
  public static final Property tuningPolicyName = newProperty(0, "defaultPolicy", null);
  
  /**
   * Get the <code>tuningPolicyName</code> property.
   * @see #tuningPolicyName
   */
  public String getTuningPolicyName() { return getString(tuningPolicyName); }
  
  /**
   * Set the <code>tuningPolicyName</code> property.
   * @see #tuningPolicyName
   */
  public void setTuningPolicyName(String v) { setString(tuningPolicyName, v, null); }

//////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  /**
   * The type
   */
  public static final Type TYPE = Sys.loadType(BPointTag.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  @Override
  public boolean isParentLegal(BComponent parent)
  {
    // doJoin casts the parent straight to BControlPoint, so this check is what keeps that cast
    // valid.
    return parent instanceof BControlPoint;
  }

  @Override
  protected Type getFolderType()
  {
    return BNiagaraPointFolder.TYPE;
  }
  
  @Override
  protected void doJoin(final BINiagaraStation station, BJob job, Subscriber sub, BCategoryMask mask, Context cx) throws Exception
  {
    BControlPoint sourcePoint = (BControlPoint)getParent();
    // The source point and its parent component are both subscribed for the rest of the join; the
    // parent's asComponent call assumes the point is parented.
    sub.subscribe(sourcePoint);
    sub.subscribe(sourcePoint.getParent().asComponent());
    
    final Type pointType;
    final BStatusValue statusValue;
    
    // The checks run in order numeric, boolean, enum; any other control point type, including one
    // matching none of them, falls through to a string proxy. Subtypes match through Type.is, so a
    // numeric point subclass still gets BNumericPoint.
    if (sourcePoint.getType().is(BNumericPoint.TYPE))
    {
      pointType = BNumericPoint.TYPE;
      statusValue = new BStatusNumeric();
    }
    else if (sourcePoint.getType().is(BBooleanPoint.TYPE))
    {
      pointType = BBooleanPoint.TYPE;
      statusValue = new BStatusBoolean();
    }
    else if (sourcePoint.getType().is(BEnumPoint.TYPE))
    {
      pointType = BEnumPoint.TYPE;
      statusValue = new BStatusEnum();
    }
    else 
    {
      pointType = BStringPoint.TYPE;
      statusValue = new BStatusString();
    }
    
    // The source's slot path string is the identity key: the filter matches on it and the new
    // extension stores it, so a later join finds the proxy this join configured.
    final String pointId = sourcePoint.getSlotPathOrd().toString(); 
    // Accepts only control points whose proxy extension is a BNiagaraProxyExt with an equal point
    // id; points with any other extension, or none, are rejected.
    IFilter filter = new IFilter() 
    {
      public boolean accept(Object obj)
      {
        if (obj instanceof BControlPoint)
        {
          BControlPoint pnt = (BControlPoint) obj;
          if (pnt.getProxyExt() instanceof BNiagaraProxyExt)
          {
            BNiagaraProxyExt proxy = (BNiagaraProxyExt)pnt.getProxyExt();
            return proxy.getPointId().equals(pointId);
          }
        }
        return false;
      }
    };
    BControlPoint point = (BControlPoint)NiagaraVirtualUtil.findInstance(getTargetParent(), filter, pointType);
    // start with a null proxy before copying the source facets
    point.setProxyExt(new BNullProxyExt());
    // Facets are written through the caller's context so the change is attributed to this join.
    point.set(BControlPoint.facets, sourcePoint.getFacets(), cx);

    // A new extension is built on every join, so conversion, tuning policy and device facets
    // always reflect the tag's current properties. The read value starts as an empty status value
    // of the matching kind.
    BNiagaraProxyExt proxyExt = new BNiagaraProxyExt();
    proxyExt.setPointId(pointId);
    proxyExt.setDeviceFacets(sourcePoint.getFacets());
    proxyExt.setConversion(getConversion());
    proxyExt.setTuningPolicyName(getTuningPolicyName());
    proxyExt.setReadValue(statusValue);
    point.set(BControlPoint.proxyExt, proxyExt, cx);

    // A null name means the proxy is not parented yet, so a name unique within the target parent
    // is derived from the source point's name.
    String name = point.getName();
    if (name == null)
      name = getUniqueName(getTargetParent(), sourcePoint.getName());

    // The display name is updated from the source before the proxy is added under that name.
    updateTargetDisplayName(getTargetParent(), name, sourcePoint);
    
    addTarget(name, point, cx);
  }
}
