// Stand-in for the framework's file types (javax.baja.file.types.text.BPxFile): a px graphics file
// (plain XML that javax.baja.ui.px.PxDecoder reads).
package javax.baja.file.types.text;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFileStore;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPxFile
  extends BDataFile
{
  public BPxFile() {}
  public BPxFile(BIFileStore store) { super(store); }

  public String getMimeType() { return "text/xml"; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxFile.class);
}
