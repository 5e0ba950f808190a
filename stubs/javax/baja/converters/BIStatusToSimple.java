// Stand-in for the framework's value converters (javax.baja.converters.BIStatusToSimple): the base of
// the converters that give a simple value (a colour, a brush, a text) for each status a value may
// have; the values are kept by the concrete converter.
package javax.baja.converters;

import javax.baja.sys.BSimple;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BIStatusToSimple extends BStruct
{
  public abstract BSimple getAlarm();
  public abstract void setAlarm(BSimple v);
  public abstract BSimple getDisabled();
  public abstract void setDisabled(BSimple v);
  public abstract BSimple getFault();
  public abstract void setFault(BSimple v);
  public abstract BSimple getDown();
  public abstract void setDown(BSimple v);
  public abstract BSimple getStale();
  public abstract void setStale(BSimple v);
  public abstract BSimple getOverridden();
  public abstract void setOverridden(BSimple v);
  public abstract BSimple getNullStatus();
  public abstract void setNullStatus(BSimple v);
  public abstract BSimple getUnackedAlarm();
  public abstract void setUnackedAlarm(BSimple v);
  public abstract BSimple getOk();
  public abstract void setOk(BSimple v);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIStatusToSimple.class);
}
