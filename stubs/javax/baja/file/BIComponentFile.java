// Stand-in for the framework's files (javax.baja.file.BIComponentFile): a file that holds components,
// which can be read out of it (for a copy or a drag) without opening it.
package javax.baja.file;

import javax.baja.space.Mark;

public interface BIComponentFile
  extends BIFile
{
  /** The top components in the file, with their names. */
  Mark readComponents() throws Exception;
}
