// Stand-in for the framework's time zone module (com.tridium.timezone): reads the zones of a time zone
// jar (a zip whose .xml entries hold <zone> elements, see TzXmlDecoder).
package com.tridium.timezone;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.baja.nre.util.Array;
import javax.baja.timezone.BTimeZone;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public final class TzJarUtil
{
  private TzJarUtil() {}

  public static Array<BTimeZone> getTimeZones(InputStream in)
    throws Exception
  {
    Array<BTimeZone> result = new Array<>(BTimeZone.class);
    ZipInputStream zip = new ZipInputStream(in);
    for (ZipEntry e; (e = zip.getNextEntry()) != null; )
    {
      if (!e.getName().endsWith(".xml")) continue;
      byte[] bytes = zip.readAllBytes();
      for (XElem z : XParser.make(new java.io.ByteArrayInputStream(bytes)).parse().elems("zone"))
        result.add(TzXmlDecoder.getTimeZone(z, false));
    }
    return result;
  }
}
