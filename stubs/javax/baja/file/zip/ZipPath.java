// Stand-in for the framework's zip file space (javax.baja.file.zip): the path of an entry in a zip.
package javax.baja.file.zip;

import javax.baja.file.FilePath;

public class ZipPath extends FilePath
{
  public ZipPath(String body) { super("zip", body); }
}
