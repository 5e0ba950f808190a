// Stand-in for the framework's utilities (com.tridium.util.ValueByteBuffer): a value (such as a
// component tree) as bytes and back, here through the value document (XML) form.
package com.tridium.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BValue;

public final class ValueByteBuffer
{
  public static byte[] marshal(BValue value) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ValueDocEncoder(out).encodeDocument(value);
    return out.toByteArray();
  }

  public static BValue unmarshal(byte[] bytes) throws IOException
  {
    try { return new ValueDocDecoder(new ByteArrayInputStream(bytes)).decodeDocument(); }
    catch (IOException e) { throw e; }
    catch (Exception e) { throw new IOException(e.toString(), e); }
  }

  private ValueByteBuffer() {}
}
