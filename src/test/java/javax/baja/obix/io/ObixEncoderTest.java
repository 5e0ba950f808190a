package javax.baja.obix.io;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.control.BNumericWritable;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

import com.tridium.obix.util.BadUriErr;

/**
 * The oBIX encoder on a station object (the servlet's read, behind its licence check): a point is
 * written as its oBIX document with its href, its out value and its status; an error becomes the
 * oBIX error object of its kind.
 */
class ObixEncoderTest
{
  @Test
  void encodesAPointWithItsValue() throws Exception
  {
    BNumericWritable pt = new BNumericWritable();
    Sys.getStation().add("ObixPt", pt);
    pt.set("fallback", new javax.baja.status.BStatusNumeric(72.5));

    String xml = encode("http://localhost/obix/config/ObixPt/", enc -> enc.encode(BOrd.make("station:|slot:/ObixPt").resolve()));
    assertTrue(xml.contains("href='http://localhost/obix/config/ObixPt/'"), xml);
    assertTrue(xml.contains("name='out'"), xml);
    assertTrue(xml.contains("val='72.5'"), xml);
    assertTrue(xml.contains("xmlns='http://obix.org/ns/schema/1.0'"), xml);
  }

  @Test
  void encodesErrorsAsTheirOBixKind() throws Exception
  {
    String xml = encode("http://localhost/obix/x/", enc -> enc.encode(new BadUriErr("no such lobby")));
    assertTrue(xml.startsWith("<err"), xml);
    assertTrue(xml.contains("is='obix:BadUriErr'"), xml);
    assertTrue(xml.contains("display='no such lobby'"), xml);
  }

  interface Body { void write(ObixEncoder enc) throws Exception; }

  static String encode(String href, Body body) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ObixEncoder enc = new ObixEncoder("/obix", href, out);
    body.write(enc);
    enc.commit();
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
