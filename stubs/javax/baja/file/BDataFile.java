// Stand-in for the framework's files (javax.baja.file): a file of data whose bytes are in a file
// store.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDataFile
  extends BAbstractFile
{
  public BDataFile() {}
  public BDataFile(BIFileStore store) { super(store); }

  public String getMimeType() { return "application/octet-stream"; }

  public BIcon getIcon() { return BIcon.std("file.png"); }


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataFile.class);
}
