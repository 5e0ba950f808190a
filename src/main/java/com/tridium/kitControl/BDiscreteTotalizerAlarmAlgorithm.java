package com.tridium.kitControl;

import javax.baja.alarm.ext.BOffnormalAlgorithm;
import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BDiscreteTotalizerExt;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDiscreteTotalizerAlarmAlgorithm is the base of the offnormal algorithms that alarm on a total
 * kept by the discrete totalizer extension of the same point: the point is normal while
 * isNormal(totalizer) holds, and a point without a totalizer is always normal.
 *
 */
public abstract class BDiscreteTotalizerAlarmAlgorithm extends BOffnormalAlgorithm
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDiscreteTotalizerAlarmAlgorithm.class);

////////////////////////////////////////////////////////////////
// BOffnormalAlgorithm
////////////////////////////////////////////////////////////////

  @Override
  public boolean isNormal(BStatusValue presentValue)
  {
    BDiscreteTotalizerExt totalExt = getTotalizerExt();
    return totalExt == null || isNormal(totalExt);
  }

  /**
   * The alarm data holds the total ("presentValue") and the limit ("errorLimit") as text.
   */
  @Override
  public BFacets getAlarmData(BStatusValue presentValue)
  {
    BDiscreteTotalizerExt totalExt = getTotalizerExt();
    if (totalExt == null) return super.getAlarmData(presentValue);
    return BFacets.make("presentValue", BString.make(getAlarmPresentValueString(totalExt)),
                        "errorLimit", BString.make(getAlarmErrorLimitString()));
  }

////////////////////////////////////////////////////////////////
// BDiscreteTotalizerAlarmAlgorithm
////////////////////////////////////////////////////////////////

  /** True while the total is within the limit. */
  protected abstract boolean isNormal(BDiscreteTotalizerExt totalExt);

  protected abstract String getAlarmPresentValueString(BDiscreteTotalizerExt totalizerExt);

  protected abstract String getAlarmErrorLimitString();

  /**
   * The discrete totalizer extension of the parent point, or null.
   */
  BDiscreteTotalizerExt getTotalizerExt()
  {
    BControlPoint point = getParentPoint();
    if (point == null) return null;
    BDiscreteTotalizerExt[] exts = point.getChildren(BDiscreteTotalizerExt.class);
    return exts.length == 0 ? null : exts[0];
  }
}
