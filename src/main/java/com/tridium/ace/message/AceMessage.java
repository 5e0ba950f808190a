/*
 * Base for every Ace protocol message: it writes and reads a three-byte header of version, type
 * and tag, then hands the body to the subclass's toTypedOutputStream or fromTypedInputStream. The
 * type byte holds the message kind in its low six bits, with 0x80 marking a response and 0x40 an
 * error, and the trace and query methods decode the byte with those masks. Requests get their tag
 * from one counter shared by all instances and guarded by a static lock.
 */
package com.tridium.ace.message;

import com.tridium.ace.enums.BAceMessageTypeEnum;
import com.tridium.ndriver.comm.NMessage;
import com.tridium.ndriver.io.TypedInputStream;
import com.tridium.ndriver.io.TypedOutputStream;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class AceMessage
  extends NMessage
  implements AceConst
{
  public AceMessage()
  {
    setRetryCount(0);
  }

  public AceMessage(int typ)
  {
    this();
    type = typ;
  }

  public boolean toOutputStream(OutputStream out)
    throws Exception
  {
    // The cast assumes the stream is a TypedOutputStream; any other stream throws
    // ClassCastException.
    TypedOutputStream to = (TypedOutputStream) out;
    to.writeUnsigned8(version);
    to.writeUnsigned8(type);
    to.writeUnsigned8(tag);
    toTypedOutputStream(to);
    return false;
  }

  protected abstract void toTypedOutputStream(TypedOutputStream out);

  public void fromInputStream(InputStream in)
    throws Exception
  {
    TypedInputStream ti = (TypedInputStream) in;
    version = ti.readUnsigned8();
    type = ti.readUnsigned8();
    tag = new Integer(ti.readUnsigned8());
    fromTypedInputStream(ti);
  }

  protected abstract void fromTypedInputStream(TypedInputStream in);

  public Object getTag()
  {
    return tag;
  }

  // true when either the response bit or the error bit is set
  public boolean isResponse()
  {
    // For example, type 129 (0x81) and an error type 0x42 both count as responses, while 61 does
    // not.
    return (type & 0xC0) > 0;
  }

  public boolean isFragmentable()
  {
    return false;
  }

  public int getResponseTimeOut()
  {
    return 11000;
  }

  @Override
  public String toString()
  {
    return toTraceString();
  }

  public String toTraceString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("v=").append(version);
    sb.append(" type=").append(BAceMessageTypeEnum.make(type & 0x3F));
    if ((type & 0x80) > 0)
    {
      sb.append("{RESP}");
    }
    if ((type & 0x40) > 0)
    {
      sb.append("{ACE_ERROR}");
    }
    sb.append(" tag=").append(getTag());
    sb.append("\n");
    toTraceString(sb);
    return sb.toString();
  }

  protected abstract void toTraceString(StringBuffer sb);

  public int getType()
  {
    return type & 0x3F;
  }

  public boolean isError()
  {
    return (type & 0x40) > 0;
  }

  /**
   * The counter is incremented before use and wraps from 255 to 1, so a tag always fits the single
   * header byte and is never 0; the first tag issued is 2.
   */
  public void setNextTag()
  {
    synchronized (lock)
    {
      ntag++;
      if (ntag > 255)
      {
        ntag = 1;
      }
      tag = new Integer(ntag);
    }
  }

  private static int ntag = 1;

  public static Object lock = new Object();
  /* fields */
  int version = 1;

  int type;

  Integer tag;

  public static final int MAX_ASTRING_LENGTH = 255;

  public static final int MAX_COMP_NAME_LENGTH = 32;

  public static final int MAX_KIT_NAME_LENGTH = 64;

  public static final int MAX_TYPE_NAME_LENGTH = 32;

  public static final int MAX_SLOT_NAME_LENGTH = 32;

  public static final int MAX_PATH_DEPTH = 12;

  public static final int KIT_NAME_SEP_LEN = 2;

  public static final String ACE_PATH_DELIMITER = "/";
}
