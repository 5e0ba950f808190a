package javax.baja.report;

import java.util.logging.Level;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BReportSource is the base class of components that generate reports. The generate action
 * builds the report with handleGenerate and fires it on the reportGenerated topic, which is
 * linked to the route action of report recipients.
 */
public abstract class BReportSource
  extends BComponent
{
  /** Generate the report and fire it to the linked recipients. */
  public static final Action generate = newAction(0, null);
  public void generate() { invoke(generate, null, null); }

  /** Fired with each generated report. */
  public static final Topic reportGenerated = newTopic(0);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReportSource.class);

  /**
   * Build the report.
   */
  public abstract BReport handleGenerate()
    throws Exception;

  public final void doGenerate()
  {
    BReport report;
    try
    {
      report = handleGenerate();
    }
    catch (Exception e)
    {
      BReportService.log.log(Level.SEVERE, "Generate failed", e);
      throw new BajaRuntimeException(e);
    }
    fire(reportGenerated, report, null);
  }
}
