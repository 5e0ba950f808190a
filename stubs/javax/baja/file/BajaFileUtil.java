// Stand-in for the framework's files (javax.baja.file): file helpers.
package javax.baja.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class BajaFileUtil
{
  private BajaFileUtil() {}

  /** The whole file as UTF-8 text. */
  public static String readString(BIFile file) throws IOException
  {
    try (InputStream in = file.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }
}
