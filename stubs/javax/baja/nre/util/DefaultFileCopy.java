// Stand-in for the framework's runtime utilities (javax.baja.nre.util): copies a default file that
// the framework ships (the class path resource defaults/<name>) into <framework home>/defaults.
package javax.baja.nre.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.baja.sys.Sys;

public final class DefaultFileCopy
{
  private DefaultFileCopy() {}

  public static void copyFile(String name)
    throws Exception
  {
    try (InputStream in = DefaultFileCopy.class.getClassLoader().getResourceAsStream("defaults/" + name))
    {
      if (in == null) throw new java.io.FileNotFoundException("no default " + name);
      File target = new File(new File(Sys.getNiagaraHome(), "defaults"), name);
      target.getParentFile().mkdirs();
      Files.copy(in, target.toPath());
    }
  }
}
