package com.tridium.report;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.file.BExporter;
import javax.baja.file.BIFile;
import javax.baja.file.ExportOp;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.report.BReport;
import javax.baja.report.BReportService;
import javax.baja.report.BReportSource;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Report source which exports the object at the source ORD
 * with an exporter and returns the result as a report.
 *
 */
public class BExportSource extends BReportSource
{
  
  //region Property "source"

  public static final Property source = newProperty(0, BExportSourceInfo.NULL, null);

  /**
   * Get the export source info: the source ORD, the exporter
   * agent id and the optional exporter.
   */
  public BExportSourceInfo getSource() { return (BExportSourceInfo)get(source); }
  
  /**
   * Set the export source info.
   */
  public void setSource(BExportSourceInfo v) { set(source, v, null); }
  
  //endregion Property "source"
    
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExportSource.class);
  
  //endregion Type
  
  @Override
  public BReport handleGenerate()
    throws Exception
  {  
    // The source ORD is resolved on every generate call, so the report follows the current state
    // of the target.
    BExportSourceInfo sourceInfo = getSource();
    
    BOrd ord = sourceInfo.getSource();
    OrdTarget source = ord.resolve();
    
    if(BReportService.log.isLoggable(Level.FINE))
      BReportService.log.fine("BExportSource generating report: "+source);
    
    BObject obj = source.get();
    
    // if no exporter was provided in the source info then check if the exporter 
    // was explicitly provided by way of the agentId
    String agentId = getSource().getAgentId();
  
    // An exporter stored in the source info wins. The agent id is only looked up when no exporter
    // is stored.
    BExporter exporter = getSource().getExporter();
    // get the exporter provided explicitly first
    if(null == exporter)
    {
      // in case an agentId was provided try to grab the exporter via agentId
      AgentList agents = obj.getAgents().filter(ExportFilter);
      // Takes the first exporter agent of the object whose id matches. If none matches, or the
      // agent id is null, an error naming the agent id is thrown.
      for(int i=0; i<agents.size(); i++)
      {
        if(agentId != null && agentId.equals(agents.get(i).getAgentId()))
        {
          exporter = (BExporter)agents.get(i).getInstance();
          break;
        }
      }
      if(null == exporter)
        throw new IllegalStateException("No exporter found for agent id: " + agentId);
    }
    
    // The report name falls back to "Report" when the object is neither a file nor a nav node. For
    // files it is the file name without its last extension.
    String rname = "Report";
    if(obj instanceof BIFile)
      rname = this.getBaseFileName((BIFile)obj);
    else if(obj instanceof BINavNode)
      rname = ((BINavNode)obj).getNavDisplayName(null);
    
    // The exporter gives the extension, so the name matches the format. For example, "Plant.px"
    // exported by a PDF exporter gives "Plant.pdf".
    String fname = rname + "."+exporter.getFileExtension();
    
    String mime = exporter.getFileMimeType();
    
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    
    if(BReportService.log.isLoggable(Level.FINE))
      BReportService.log.fine("exporting report to PDF for source: "+ source.toString());
    
    // if the export fails, the exception goes to the caller
    exporter.export(ExportOp.make(source, out));
    
    // The whole export is kept in memory and then copied into the report as one byte array.
    return new BReport(rname, fname, mime, out.toByteArray());
  } 
  
  /**
   * Removes only the last extension. For example, "a.b.txt" gives "a.b", and a name with no dot
   * stays as it is.
   */
  private String getBaseFileName(BIFile file)
  {
    String s = file.getFileName();
    int index = s.lastIndexOf(".");
    if(index != -1)
      s = s.substring(0, index);
    return s;
  }

  static AgentFilter ExportFilter = AgentFilter.is(BExporter.TYPE);
}
