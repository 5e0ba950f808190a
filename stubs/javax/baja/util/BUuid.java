// Stand-in for the framework utilities (javax.baja.util): a universally unique id as a simple value.
package javax.baja.util;

import java.util.UUID;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BUuid extends BSimple
{
  public static final BUuid NULL = new BUuid(null);
  public static final BUuid DEFAULT = NULL;

  /** A new random id. */
  public static BUuid make() { return new BUuid(UUID.randomUUID()); }
  public static BUuid make(String s) { return s == null || s.isEmpty() || s.equals("null") ? NULL : new BUuid(UUID.fromString(s.trim())); }

  private BUuid(UUID uuid) { this.uuid = uuid; }

  public boolean isNull() { return uuid == null; }

  /** The 16 bytes of the uuid, most significant first. */
  public byte[] getBytes()
  {
    java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(16);
    if (uuid != null) b.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
    return b.array();
  }

  /** The uuid of 16 bytes as getBytes() gives them; null gives NULL. */
  public static BUuid make(byte[] bytes)
  {
    if (bytes == null) return NULL;
    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(bytes);
    return new BUuid(new UUID(b.getLong(), b.getLong()));
  }

  public String encodeToString() { return uuid == null ? "null" : uuid.toString(); }

  public BObject decodeFromString(String s) throws java.io.IOException
  {
    try { return make(s); }
    catch (IllegalArgumentException e) { throw new java.io.IOException("bad uuid: " + s); }
  }

  public String toString() { return encodeToString(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUuid.class);

  private final UUID uuid;
}
