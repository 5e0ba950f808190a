package com.tridium.nSnmp.export;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import com.tridium.nSnmp.enums.BSnmpVariableTypeEnum;
import com.tridium.nSnmp.mib.table.PointContainer;
import com.tridium.nSnmp.mib.table.PointEntry;
import com.tridium.nSnmp.mib.table.PointTable;

/**
 * BSnmpExportObject exports a station point (named by its ord) as a row
 * of the input or output table of the export table that holds it: a
 * writable point goes in the input table, so managers may set it.
 */
@NiagaraType
public abstract class BSnmpExportObject
  extends BComponent
  implements PointEntry
{
  /** The ord of the exported point. */
  public static final Property objectOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getObjectOrd() { return (BOrd)get(objectOrd); }
  public void setObjectOrd(BOrd v) { set(objectOrd, v, null); }

  /** The SNMP type the value is served as. */
  public static final Property variableType = newProperty(0, BSnmpVariableTypeEnum.integerType, null);
  public BSnmpVariableTypeEnum getVariableType() { return (BSnmpVariableTypeEnum)get(variableType); }
  public void setVariableType(BSnmpVariableTypeEnum v) { set(variableType, v, null); }

  /** The row index; 0 takes the first free one on start. */
  public static final Property index = newProperty(0, 0, null);
  public int getIndex() { return getInt(index); }
  public void setIndex(int v) { setInt(index, v, null); }

  /** Why the last set failed (empty when it did not). */
  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpExportObject.class);

////////////////////////////////////////////////////////////////
// PointEntry
////////////////////////////////////////////////////////////////

  public String getPointName()
  {
    BObject p = point();
    return p instanceof BComponent ? ((BComponent)p).getName() : getName();
  }

  public boolean isSettablePoint()
  {
    BObject p = point();
    return p instanceof BControlPoint && ((BControlPoint)p).isWritablePoint();
  }

  private BObject point()
  {
    try
    {
      return getObjectOrd().get(this);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /** A set was applied. */
  protected void setOk() { setString(faultCause, "", null); }

  /** A set failed. */
  protected void setFail(String cause) { setString(faultCause, cause == null ? "failed" : cause, null); }

////////////////////////////////////////////////////////////////
// Registration
////////////////////////////////////////////////////////////////

  public void started()
    throws Exception
  {
    super.started();
    register();
  }

  public void stopped()
    throws Exception
  {
    PointContainer pc = container();
    if (pc != null) pc.unregisterIoObject(this);
    super.stopped();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (isRunning() && (p == index || p == objectOrd)) register();
  }

  private void register()
  {
    PointContainer pc = container();
    if (pc == null) return;
    pc.unregisterIoObject(this);
    if (getIndex() <= 0)
    {
      PointTable t = pc.getTable(isSettablePoint());
      setIndex(t.getNextIndex(1));
      return;
    }
    pc.registerIoObject(this);
  }

  private PointContainer container()
  {
    for (BComplex c = getParent(); c != null; c = c.getParent())
      if (c instanceof PointContainer) return (PointContainer)c;
    return null;
  }
}
