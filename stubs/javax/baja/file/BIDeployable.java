// Stand-in for the framework's deployable contract (javax.baja.file.BIDeployable): a file that is named
// by its deploy name when pasted.
package javax.baja.file;

import javax.baja.sys.BIObject;

public interface BIDeployable extends BIObject
{
  String getDeployName();
  /** The file's name. */
  String getFileName();
}
