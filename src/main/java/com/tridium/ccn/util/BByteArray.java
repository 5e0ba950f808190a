/*
 * Wraps a raw byte array as a component along with a radix and separator setting. It serializes
 * the bytes as a length-prefixed block, so writeExternal and readExternal must be used as a pair.
 */
package com.tridium.ccn.util;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BByteArray extends BComponent
{
  public byte[] value;

  private int radix = 16;
  private char seperator = ':';

  public BByteArray() {}

  public BByteArray(byte[] value)
  {
    this.value = value;
  }

  public BByteArray(int radix,char seperator)
  {
    this.radix = radix;
    this.seperator = seperator;
  }

  public BByteArray(byte[] value,int radix,char seperator)
  {
    this.value = value;
    this.radix = radix;
    this.seperator = seperator;
  }

    public byte[] getByteArray() {
        return value;
    }

    public void setByteArray(byte[] byteArray) {
        this.value = byteArray;
    }

    @Override
    public Object clone()
  {
    BByteArray x = new BByteArray();

    // copyFrom overwrites all three fields of the default instance, so the clone shares the same
    // array object as the source, and a byte changed in one shows in the other.
    x.copyFrom(this);
    return x;
  }

  public void copyFrom(Object x)
  {
    // Any argument that is not a BByteArray makes these casts throw ClassCastException.
    this.value = ((BByteArray)x).value;
    this.radix = ((BByteArray)x).radix;
    this.seperator = ((BByteArray)x).seperator;
  }

    public String getEditorClassName() {
        return "tridium.ui.editors.DsByteArrayEditor";
    }

  // a length of -1 marks a null array
  public void writeExternal(ObjectOutput out) throws IOException
  {
    if (value == null) out.writeInt(-1);
    else
    {
      // For {1,2,3} this writes the int 3 and then three bytes; an empty array writes 0 and reads
      // back as an empty array, not null.
      out.writeInt(value.length);
      out.write(value);
    }
  }

  public void readExternal(ObjectInput in) throws IOException
  {
    int length = in.readInt();

    if (length == -1) value = null;
    else
    {
      this.value = new byte[ length ];
      in.readFully(value);
    }
  }

  public int rrGetObjectCount()
  {
    return 2;
  }

  public static final Type TYPE = Sys.loadType(BByteArray.class);
    public Type getType() { return TYPE; }
}
