package javax.baja.schedule;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIValidator;

/**
 * A validator held as a property of a schedule: a snapshot is validated by
 * each of them before it is saved into the schedule, and refused when one
 * throws.
 */
public interface BIScheduleValidator
  extends BIValidator
{
  public static final Type TYPE = Sys.loadType(BIScheduleValidator.class);
}
