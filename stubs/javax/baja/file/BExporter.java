// Stand-in for the framework's files (javax.baja.file.BExporter): writes an object to a file of some
// type (export(op) writes to the op's stream).
package javax.baja.file;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BExporter extends BComponent
{
  /** The type of file written. */
  public abstract TypeInfo getFileType();

  /** The extension of the file written, such as "csv". */
  public abstract String getFileExtension();
  /** The mime type of the exported files, by their extension. */
  public String getFileMimeType()
  {
    String mime = java.net.URLConnection.getFileNameMap().getContentTypeFor("export." + getFileExtension());
    return mime == null ? "application/octet-stream" : mime;
  }

  public abstract void export(ExportOp op) throws Exception;

  public static final Type TYPE = Sys.loadType(BExporter.class);
  public Type getType() { return TYPE; }
}
