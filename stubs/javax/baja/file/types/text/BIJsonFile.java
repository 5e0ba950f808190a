// Stand-in for the framework's file types (javax.baja.file.types.text.BIJsonFile): a file whose
// content is JSON text.
package javax.baja.file.types.text;

import javax.baja.file.BIFile;

public interface BIJsonFile
  extends BIFile
{
}
