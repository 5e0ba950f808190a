package javax.baja.platform.install;

import javax.baja.util.Version;

/**
 * A part installed on a platform (architecture, OS, runtime, brand, VM,
 * model or module): its name, kind and version.
 */
public interface PlatformPart
{
  String getPartName();

  BPlatformPartType getPartType();

  Version getPartVersion();
}
