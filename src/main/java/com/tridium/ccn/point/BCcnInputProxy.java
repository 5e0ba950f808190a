package com.tridium.ccn.point;

import com.tridium.ccn.components.BCcnPointEntry;
import com.tridium.ccn.util.CcnRspPicPocUtil;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * CCN input proxy point extension: the table that holds the point reads its block and hands the
 * point's field text to setValue, which the parent control point then shows.
 */
public class BCcnInputProxy extends BCcnProxyExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCcnInputProxy.class);

  public BCcnInputProxy() { }

  public BCcnInputProxy(BCcnPointEntry entry)
  {
    super(entry);
  }

  /**
   * Takes the field text read from the table: it becomes the field value and, typed after the
   * parent point, its read value (a discrete or numeric text reads true when not zero).
   */
  public void setValue(String value)
  {
    if (value == null) return;
    setFieldValue(value);
    BControlPoint point = getParentPoint();
    if (point == null) return;
    String text = value.trim();
    BStatusValue read;
    try
    {
      if (point instanceof BNumericPoint)
        read = new BStatusNumeric(Double.parseDouble(text));
      else if (point instanceof BBooleanPoint)
        read = new BStatusBoolean(isTrue(text));
      else if (point instanceof BEnumPoint)
        read = new BStatusEnum(BDynamicEnum.make((int)Double.parseDouble(text)));
      else if (point instanceof BStringPoint)
        read = new BStatusString(value);
      else
        return;
    }
    catch (NumberFormatException e)
    {
      readFail("not a number: " + value);
      return;
    }
    if (fault) read.setStatus(BStatus.fault);
    else if (overridden) read.setStatus(BStatus.overridden);
    readOk(read);
  }

  private static boolean isTrue(String text)
  {
    if (text.isEmpty()) return false;
    if (text.matches("[01]+")) return text.indexOf('1') >= 0;
    try { return Double.parseDouble(text) != 0; }
    catch (NumberFormatException e) { return Boolean.parseBoolean(text); }
  }

  /** The controller holds a force on the point; the next values read show as overridden. */
  public void setOverridden(boolean overridden) { this.overridden = overridden; }

  public boolean isOverridden() { return overridden; }

  /** The point has no entry in the controller's table; it shows as faulted. */
  public void setFault(boolean fault)
  {
    this.fault = fault;
    if (fault) readFail("no matching point in the controller's table");
  }

  /** Sets the parent point's facets from the point's configuration: the texts of a discrete point. */
  public void updateControlPointFacets()
  {
    BControlPoint point = getParentPoint();
    if (point == null) return;
    String active = CcnRspPicPocUtil.getActiveText(getDiscreteTextOffset());
    String inactive = CcnRspPicPocUtil.getInActiveText(getDiscreteTextOffset());
    if (!active.equalsIgnoreCase("$20") && !inactive.equalsIgnoreCase("$20"))
      point.setFacets(BFacets.makeBoolean(active, inactive));
  }

  private volatile boolean overridden;
  private volatile boolean fault;
}
