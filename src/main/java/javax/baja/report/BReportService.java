package javax.baja.report;

import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's report service: the home of report sources and recipients, and the "report"
 * log they write to.
 */
public class BReportService
  extends BComponent
  implements javax.baja.util.BIRestrictedComponent
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReportService.class);

  public static final Logger log = Logger.getLogger("report");
}
