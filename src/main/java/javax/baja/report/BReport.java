package javax.baja.report;

import java.util.Base64;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A generated report routed from a report source to report recipients: its name, the file name
 * and mime type it is delivered under, and its content. Encoded as
 * "name|fileName|mimeType|base64 content".
 */
public final class BReport
  extends BSimple
{
  /** The empty report (the route action's default argument). */
  public BReport()
  {
    this("", "", "", new byte[0]);
  }

  public BReport(String name, String fileName, String mimeType, byte[] content)
  {
    this.name = name;
    this.fileName = fileName;
    this.mimeType = mimeType;
    this.content = content;
  }

  public String getName() { return name; }
  public String getFileName() { return fileName; }
  public String getMimeType() { return mimeType; }
  public byte[] getContent() { return content.clone(); }

  @Override
  public String encodeToString()
  {
    return name + '|' + fileName + '|' + mimeType + '|' + Base64.getEncoder().encodeToString(content);
  }

  @Override
  public BObject decodeFromString(String s)
  {
    String[] p = s.split("\\|", -1);
    return new BReport(p[0], p[1], p[2], Base64.getDecoder().decode(p[3]));
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BReport.class);

  private final String name;
  private final String fileName;
  private final String mimeType;
  private final byte[] content;
}
