/*
 * Holds an ordered, fixed array of BConsoleRecord values as a Baja simple value. The add and
 * remove methods each build a new list and leave the original untouched. An empty array passed to
 * make collapses to the shared NULL instance, which is also DEFAULT. The binary form writes the
 * same text as encodeToString, with one record encoding per line, and decoding splits that text
 * back into records. The hash and the text form are both computed on first use and cached in
 * instance fields.
 */
package com.tridium.alarm.ui.portal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BConsoleRecordList
    extends BSimple
{
  public static BConsoleRecordList make(BConsoleRecord ord)
  {
    return new BConsoleRecordList(new BConsoleRecord[] {ord});
  }

  /**
   * The array is cloned, so later writes by the caller into ords do not reach this list.
   */
  public static BConsoleRecordList make(BConsoleRecord[] ords)
  {
    if (ords.length == 0)
      return NULL;
    else
      return new BConsoleRecordList(ords.clone());
  }

  public static BConsoleRecordList add(BConsoleRecordList orig, BConsoleRecord ord)
  {
    // The new array is one slot longer: the original records are copied in order, and ord goes in
    // the last slot.
    BConsoleRecord[] ords = new BConsoleRecord[orig.ords.length + 1];
    System.arraycopy(orig.ords, 0, ords, 0, orig.ords.length);
    ords[ords.length - 1] = ord;
    return new BConsoleRecordList(ords);
  }

  public static BConsoleRecordList remove(BConsoleRecordList orig, int index)
  {
    // The result is one shorter. Records before index keep their slots and those after it shift
    // down by one, so removing index 1 from [a, b, c] gives [a, c].
    BConsoleRecord[] ords = new BConsoleRecord[orig.ords.length - 1];

    System.arraycopy(orig.ords, 0, ords, 0 , index);
    if (index < orig.ords.length)
      System.arraycopy(orig.ords, index+1, ords, index , orig.ords.length - index - 1);
    return new BConsoleRecordList(ords);
  }




  private BConsoleRecordList(BConsoleRecord[] ords)
  {
    this.ords = ords;
  }

  public BConsoleRecord get(int index)
  {
    return ords[index];
  }

  public int size()
  {
    return ords.length;
  }

  public boolean isNull() {return ords.length == 0;}

  public BConsoleRecord[] toArray()
  {
    return ords.clone();
  }

  // Identity
  /**
   * Return a hash combining the hashes of the records.
   */
  @Override
  public int hashCode()
  {
    // A value of -1 marks a hash not yet computed. XOR ignores order, so [a, b] and [b, a] hash
    // alike even though equals tells them apart.
    if (hashCode == -1)
    {
      int x = 0x0b;  // 11
      for (int i = 0; i < ords.length; ++i)
        x ^= ords[i].hashCode();

      hashCode = x;
    }
    return hashCode;
  }

  /**
   * Return if equals another BConsoleRecordList record by record.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof BConsoleRecordList)
    {
      BConsoleRecord[] a = this.ords;
      BConsoleRecord[] b = ((BConsoleRecordList)obj).ords;

      if (a.length != b.length)
        return false;
      for (int i = 0; i < a.length; ++i)
        if (!a[i].equals(b[i]))
          return false;
      return true;
    }
    return false;
  }

  // Encoding
  @Override
  public void encode(DataOutput out) throws IOException
  {
    // writeUTF throws when the modified UTF-8 form exceeds 65535 bytes, which bounds how much text
    // a list can encode this way.
    out.writeUTF(encodeToString());
  }
  @Override
  public BObject decode(DataInput in) throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  // TextCodec
  @Override
  public String encodeToString() throws IOException
  {
    // Records are joined with '\n' and get no trailing separator, so records encoding to e0 and e1
    // give "e0\ne1".
    if (string == null)
    {
      StringBuffer s = new StringBuffer();
      for(int i=0; i<ords.length; ++i)
      {
        if (i > 0) s.append('\n');
        s.append(ords[i].encodeToString());
      }
      string = s.toString();
    }
    return string;
  }
  @Override
  public BObject decodeFromString(String s) throws IOException
  {
    List<BConsoleRecord> list = new ArrayList<>();
    // StringTokenizer skips empty tokens, so blank lines are dropped and an empty string yields a
    // list of size 0. A record whose own encoding holds '\n' would not survive the round trip.
    StringTokenizer st = new StringTokenizer(s, "\n");
    while(st.hasMoreTokens())
      list.add((BConsoleRecord)new BConsoleRecord().decodeFromString(st.nextToken()));
    // Returns a new instance even when empty rather than the NULL constant; equals still treats it
    // as equal to NULL.
    BConsoleRecord[] ords = list.toArray(new BConsoleRecord[list.size()]);
    return new BConsoleRecordList(ords);
  }


  public static final BConsoleRecordList NULL = 
    new BConsoleRecordList(new BConsoleRecord[0]);

  public static final BConsoleRecordList DEFAULT = NULL;

  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * @return the static {@link Type} instance for this class.
   */
  public static final Type TYPE = Sys.loadType(BConsoleRecordList.class);


  ////////////////////////////////////////////////////////////////
  // Instance Fields
  ////////////////////////////////////////////////////////////////

  private int hashCode = -1;
  private BConsoleRecord[] ords;
  private String string;
  
}
