package javax.baja.workbench.view;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIWbViewExporter marks an exporter that exports a workbench view (the view is the export
 * operation's object) rather than the component itself.
 */
public interface BIWbViewExporter
  extends BInterface
{
  Type TYPE = Sys.loadType(BIWbViewExporter.class);
}
