// Stand-in for the station's web framework (com.tridium.web): web page templates. A template is a
// Velocity template read from an ord (a module resource); its $names are replaced with the values of a
// map (Velocity 1.7).
package com.tridium.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public final class Template
{
  private Template() {}

  /** The text of the template at the ord. */
  public static String process(BOrd ord) throws IOException
  {
    BIFile file = (BIFile)ord.get();
    try (InputStream in = file.getInputStream())
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** The template text with the map's values put in. */
  public static String process(Map<String, ?> values, String template) throws IOException
  {
    VelocityContext cx = new VelocityContext();
    for (Map.Entry<String, ?> e : values.entrySet()) cx.put(e.getKey(), e.getValue());
    StringWriter out = new StringWriter();
    try
    {
      engine().evaluate(cx, out, "template", template);
    }
    catch (Exception e)
    {
      throw new IOException("cannot process the template", e);
    }
    return out.toString();
  }

  /** The template at the ord with the map's values put in. */
  public static String process(Map<String, ?> values, BOrd ord) throws IOException
  {
    return process(values, process(ord));
  }

  private static synchronized VelocityEngine engine() throws Exception
  {
    if (engine == null)
    {
      VelocityEngine e = new VelocityEngine();
      e.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
      e.init();
      engine = e;
    }
    return engine;
  }

  private static VelocityEngine engine;
}
