package com.tridium.lonIp.datatypes;

import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.baja.lonworks.LonException;
import javax.baja.lonworks.io.LonInputStream;
import javax.baja.lonworks.io.LonOutputStream;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This datatype represents a Lon-Ip proiprietary ip address.
 * <p>
 * The internal representation of the Ip Address is a four byte array.  The
 * user interface defaults to text format, with the octets seperated by a
 * period character.
 * <p>
 * If an instance of an BIpAddress is created using a byte array with a length other than four,
 * an IllegalArgumentException is thrown.
 * <p>
 * Example:<pre>
 *   BIpAddress.make(new byte[]{ 10, 10, 11, 10 } ) -> "10.10.11.10"
 * </pre>
 *
 */

@SuppressWarnings("serial")
public final class BIpAddress extends BSimple
{

  /**
   * Make a IpAddress from the supplied byte array.
   * @param b the 4 octets of the ip address.
   * @return a new BIpAddress
   * @ if the ip array is not four bytes long.
   */

  public static BIpAddress make(byte[] b)
  {
    // The array is stored as given, not copied, so the caller must not change it after this call.
    return new BIpAddress(b);
  }

  /**
   * Make a BIpAddress from the supplied InetAddress.
   * @param addr An instance of the java InetAddress class.
   * @return a new BIpAddress
   * @ if the ip array is not four bytes long.
   */

  public static BIpAddress make(InetAddress addr)
  {
    // An IPv6 address gives 16 bytes and fails the length check in the constructor.
    return new BIpAddress(addr.getAddress());
  }

  /**
   * constructor for a IP Address.
   * @param b the four octets of the ip address.
   * @ if the byte array is not of length four.
   */
  private BIpAddress(byte[] b)
  {
      // Every other method indexes or writes exactly four octets, so the length is checked once
      // here.
      if (b.length != IP_LENGTH)    // Ip Address shall be defined as a four byte entity
          throw new IllegalArgumentException("Invalid array length in BIpAddress constructor. " + LonByteArrayUtil.toString(b));
      ipAddress = b;
  }

  /**
   * Equality test.  The object tested shall be BIpAddress.  Two
   * IpAddresses are equal if all their octets are identical.
   * @param obj The object to compare.
   * @return true if the two objects are equal.
   */
  public boolean equals(Object obj)
  {
      if (!(obj instanceof BIpAddress))
          return false;
      BIpAddress comp = (BIpAddress) obj;
      // The loop runs over the other object's length; both arrays are always four bytes, so the
      // bounds match.
      for (int i = 0; i < comp.ipAddress.length; i++)
          if (ipAddress[i] != comp.ipAddress[i])
              return false;
      return true;
  }

  /**
   * @param context
   * @return the Ip Address formatted as a string with the separating character as a decimal.
   */
  public String toString(Context context)
  {
    return LonByteArrayUtil.toString(this.ipAddress, 10, '.', 4, 0, false);
  }

  /**
   * Encode the byte array to the data output.
   */
  public void encode(DataOutput out) throws IOException
  {
    // Writes the four raw octets with no length prefix; decode reads back exactly IP_LENGTH bytes.
    out.write(this.ipAddress);
  }

  /**
   * Decode a 4 byte array from the input, and construct a BIpAddress.
   */
  public BObject decode(DataInput in) throws IOException
  {
    byte nId[] = new byte[IP_LENGTH];
    // readFully throws EOFException if fewer than four bytes remain, so no partial address is
    // built.
    in.readFully(nId, 0, IP_LENGTH);
    return new BIpAddress(nId);
  }

  public String encodeToString() throws IOException
  {
    return toString(null);
  }

  public BObject decodeFromString(String s) throws IOException
  {
    // Parses dotted decimal text; a string that does not yield four bytes is rejected by the
    // constructor.
    return new BIpAddress(LonByteArrayUtil.getBytes(s, ".", 4, 10));
  }

  /**
   * Get an InetAddress from this BIpAddress.
   * @return an InetAddress.
   * @  if the InetAddress could not be created.  Should not happen.
   */
  public InetAddress getInetAddress()
  {
    try
    {
      // Dotted decimal text is parsed as a literal address, so no name lookup is done.
      return InetAddress.getByName(toString(null));
    }
    catch (UnknownHostException e)
    {
      throw new BajaRuntimeException("UnknownHostException for ip address " + toString(null));
    }
  }

  private static final byte [] defaultId = new byte[] {0, 0, 0, 0};
  public static final BIpAddress DEFAULT = new BIpAddress(defaultId);
  public static final int IP_LENGTH = 4;
  private byte [] ipAddress;

  public javax.baja.sys.Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIpAddress.class);

  /**
   * Instantiate a BIpAddress from an LonInputStream.  Used by LonWorks subsystem.
   * @param in The LonInputStream.
   * @return a BIpAddress.
   */
  public static BIpAddress fromInputStream(LonInputStream in) throws LonException
  {
      // Reads a fixed four bytes, matching what toOutputStream writes.
      byte[] ipAddress = in.readByteArray(4);
      return new BIpAddress(ipAddress);
  }

  /**
   * Write the BIpAddress to a LonOutputStream.
   * @param out The LonOutputStream
   */
  public void toOutputStream(LonOutputStream out)
  {
      out.writeByteArray(ipAddress);
  }

}
