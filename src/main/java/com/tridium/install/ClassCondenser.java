/*
 * Copies a Java class file from one stream to another byte for byte, except that LineNumberTable
 * attributes inside Code attributes are dropped and each shrunken Code attribute gets a corrected
 * length. The public condense entry points walk the class file in the order the format defines:
 * header, constant pool, class info, fields, methods, then class attributes. The echo helpers read
 * a value, write it straight back and return it, so counts drive the loops. Names of UTF-8
 * constants are kept in cpUtf while the pool is read, and attribute names are later looked up
 * there, so one instance is not meant for parallel calls.
 */
package com.tridium.install;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ClassCondenser removes line number tables from class files.
 */
public class ClassCondenser
{
  ////////////////////////////////////////////////////////////////////
  // Public
  ////////////////////////////////////////////////////////////////////

  /**
   * Condenses a class file and closes both streams.
   */
  public void condense(InputStream inputStream, OutputStream outputStream)
    throws IOException
  {
    // Closing is the default, so this form always closes both caller streams.
    condense(inputStream, outputStream, true);
  }

  /**
   * With closeStreams false, both caller streams stay open, and on success the output has been
   * flushed through the buffer.
   */
  public void condense(InputStream inputStream, OutputStream outputStream, boolean closeStreams)
    throws IOException
  {
    // Both sides are buffered, so the flush at the end of the try block is what pushes the last
    // bytes to outputStream.
    DataInputStream in  = new DataInputStream(new BufferedInputStream(inputStream));
    DataOutputStream out  = new DataOutputStream(new BufferedOutputStream(outputStream));

    // Setup a filtering stream that echoes data from the input stream to the output stream.
    // Stop every now and then to do some processing.

    // HEADER
    // ------

    try
    {
    // magic number
    if (echoInt(in, out) != MAGIC) throw new IOException("Invalid magic");

    // version info
    echoUnsignedShort(in, out); // minor version
    // Both version numbers are copied as they are, with no check of which versions are supported.
    echoUnsignedShort(in, out); // major version

    // HEADER: cp_info
    // ---------------

    cpUtf = new String[echoUnsignedShort(in, out)];
    // Pool indices start at 1, and the count read from the file is one more than the number of
    // usable slots, so slot 0 of cpUtf stays empty.
    for (int i=1; i<cpUtf.length; ++i)
    {
      // Long and Double entries take two slots, so the next index is skipped; with a count of 5
      // and a Long at index 1, the loop reads entries 1, 3 and 4.
      boolean doubleWidth = echoCpInfo(in, out, i);
      if (doubleWidth) ++i;
      // Deal with long, double, etc.
    }

    // HEADER: flags, classes, and interfaces
    // --------------------------------------

    echoUnsignedShort(in, out); // access modifiers
    echoUnsignedShort(in, out); // this_class
    echoUnsignedShort(in, out); // super_class

    // interfaces
    echoFully(in, out, echoUnsignedShort(in, out) * 2);

    // BODY: fields
    // ------------

    int n = echoUnsignedShort(in, out); // fields count
    // Fields and methods hold their own attribute lists, which pass through echoAttrib, so Code
    // attributes inside methods are where the stripping takes effect.
    for (int i=0; i<n; ++i) echoField(in, out);

    // BODY: methods
    // -------------

    n = echoUnsignedShort(in, out); // methods count
    for (int i=0; i<n; ++i) echoMethod(in, out);

    // BODY: attributes
    // ----------------

    n = echoUnsignedShort(in, out); // attributes count
    // The class's own attributes are copied too; only attributes named Code are changed.
    for (int i=0; i<n; ++i) echoAttrib(in, out);

    // PADDING
    // -------

    // Arbitrary bytes at the end of the class file are left unread

    out.flush();
    }
    finally
    {
    // The wrappers are closed before the streams they wrap, so buffered output is flushed first.
    if (closeStreams)
    {
      out.close();
      outputStream.close();

      in.close();
      inputStream.close();
    }
    }
  }

  ////////////////////////////////////////////////////////////////////
  // Private
  ////////////////////////////////////////////////////////////////////

  private int echoUnsignedByte(DataInputStream   in, DataOutputStream  out) throws IOException { int    n = in.readUnsignedByte(); out.writeByte(n); return n; }
  /**
   * Returns the value it read, so a caller can use a count it has just copied.
   */
  private int echoUnsignedShort(DataInputStream   in, DataOutputStream  out) throws IOException { int    n = in.readUnsignedShort(); out.writeShort(n); return n; }
  private int echoInt(DataInputStream    in, DataOutputStream  out) throws IOException { int    n = in.readInt(); out.writeInt(n); return n; }
  private byte[] echoFully(DataInputStream    in, DataOutputStream  out, int len) throws IOException { byte[] b = new byte[len]; in.readFully(b, 0, len); out.write(b, 0, len); return b; }
  /**
   * The decoded string is returned so echoCpInfo can store the name for later attribute lookups.
   */
  private String echoUTF(DataInputStream    in, DataOutputStream  out) throws IOException { String str = DataInputStream.readUTF(in); out.writeUTF(str); return str; }

  /**
   * A method is its header followed by attributes; a method's Code attribute is reached through
   * echoAttrib.
   */
  private void echoMethod(DataInputStream in, DataOutputStream out)
    throws IOException
  {
    echoUnsignedShort(in, out); // access modifiers
    echoUnsignedShort(in, out); // name_index
    echoUnsignedShort(in, out); // descriptor_index
    int n = echoUnsignedShort(in, out); // attributes count
    for (int i=0; i<n; ++i) echoAttrib(in, out);
  }

  /**
   * Same layout as a method, so only the attributes can change.
   */
  private void echoField(DataInputStream in, DataOutputStream out)
    throws IOException
  {
    echoUnsignedShort(in, out); // access modifiers
    echoUnsignedShort(in, out); // name_index
    echoUnsignedShort(in, out); // descriptor_index
    int n = echoUnsignedShort(in, out); // attributes count
    for (int i=0; i<n; ++i) echoAttrib(in, out);
  }

  private void echoAttrib(DataInputStream in, DataOutputStream out)
    throws IOException
  {
    // The header is held back rather than echoed, because a Code attribute may be written with a
    // smaller length.
    int idx = in.readUnsignedShort();
    int len = in.readInt();
    // Only Utf8 constants fill cpUtf, so an index that points at any other kind of constant gives
    // null and stops the copy.
    String name = cpUtf[idx];
    if (name == null) throw new IOException("Could not look up attribute.");

    // For any other attribute, the header and body are written back unchanged.
    if (name.equals(CODE_ATTRIB))
      echoCodeAttrib(in, out, idx, len);
    else
    {
      // Echo everything
      out.writeShort(idx);
      out.writeInt(len);
      echoFully(in, out, len);
    }
  }

  private void echoCodeAttrib(DataInputStream in, DataOutputStream out, int idx, int len)
    throws IOException
  {    
    // The whole Code body is read into memory first, because its length header must be written
    // before the body and is known only after the nested attributes have been scanned.
    int maxStack      = in.readUnsignedShort();
    int maxLocals     = in.readUnsignedShort();
    int codeLen       = in.readInt();

    byte[] code       = new byte[codeLen];
    in.readFully(code, 0, codeLen);

    int  exLen      = in.readUnsignedShort();
    // Each exception table entry is four u2 values, so 3 entries take 24 bytes.
    int  exTableLen = exLen * EXCEPTION_TABLE_ENTRY_SIZE;
    byte[] exTable    = new byte[exTableLen];
    in.readFully(exTable, 0, exTableLen);

    // Code has its own nested attribute list, which is where LineNumberTable attributes are found.
    Attrib[] attribs = new Attrib[in.readUnsignedShort()];
    int validAttribs = 0;
    for (int i=0; i<attribs.length; ++i)
    {
      attribs[i] = new Attrib(in, cpUtf);
      // A removed table takes its body plus its 6-byte header out of the Code length; a 10-line
      // table has a body of 2 + 10 * 4 = 42 bytes, so len drops by 48.
      if (attribs[i].name.equals(LINE_NUMBER_TABLE_ATTRIB))
      {
        // Update the length of the code attribute
        len = len - (attribs[i].len+ATTRIB_HEADER_SIZE);
        // Kill the line number attribute
        attribs[i] = null;
      }
      else
      {
        validAttribs++;
      }
    }

    // Write out the transformed code attribute
    out.writeShort(idx);
    // This len has already had every removed table subtracted.
    out.writeInt(len);
    out.writeShort(maxStack);
    out.writeShort(maxLocals);
    out.writeInt(codeLen);
    out.write(code, 0, codeLen);
    out.writeShort(exLen);
    out.write(exTable, 0, exTableLen);

    // Write out the attributes, except the line number tables
    out.writeShort(validAttribs);
    // The attributes that are kept are written in their original order, and the nulls left by
    // removals are skipped.
    for (int i=0; i<attribs.length; ++i)
    {
      if (null != attribs[i])
      {
        out.writeShort(attribs[i].nameIndex);
        out.writeInt(attribs[i].len);
        out.write(attribs[i].info, 0, attribs[i].len);
      }
    }
  }

  /**
   * Copies one pool entry and returns true only for the 8-byte Long and Double constants, which
   * take two slots.
   */
  private boolean echoCpInfo(DataInputStream in, DataOutputStream out, int index)
    throws IOException
  {
    int tag = echoUnsignedByte(in, out);

    switch (tag)
    {
      case CONSTANT_Utf8:        cpUtf[index] = echoUTF(in, out); return false;
      case CONSTANT_Class:       echoFully(in, out, 2); return false; // name_index
      case CONSTANT_String:      echoFully(in, out, 2); return false; // string_index
      case CONSTANT_MethodType:  echoFully(in, out, 2); return false; // descriptor_index
      case CONSTANT_Fieldref:
      case CONSTANT_Methodref:
      case CONSTANT_InterfaceMethodref:
                                 echoFully(in, out, 4); return false; // class_index, name_and_type_index
      case CONSTANT_NameAndType: echoFully(in, out, 4); return false; // name_index, descriptor_index
      case CONSTANT_Integer:
      case CONSTANT_Float:
      case CONSTANT_InvokeDynamic:
                                 echoFully(in, out, 4); return false;
      case CONSTANT_Long:
      case CONSTANT_Double:      echoFully(in, out, 8); return true;
      case CONSTANT_MethodHandle:echoFully(in, out, 3); return false; // reference_kind, reference_index
      // The size of an unknown tag cannot be told, so the copy cannot go on past it.
      default:                   throw new IOException("Invalid cp tag 0x" + Integer.toHexString(tag));
    }
  }

  ////////////////////////////////////////////////////////////////////
  // Constants, Enums, and Types
  ////////////////////////////////////////////////////////////////////
  private static final int MAGIC                     = 0xcafebabe;

  /**
   * Tag values defined by the class file format.
   */
  private static final int CONSTANT_Utf8             = 1;
  private static final int CONSTANT_Integer          = 3;
  private static final int CONSTANT_Float            = 4;
  private static final int CONSTANT_Long             = 5;
  private static final int CONSTANT_Double           = 6;
  private static final int CONSTANT_Class            = 7;
  private static final int CONSTANT_String           = 8;
  private static final int CONSTANT_Fieldref         = 9;
  private static final int CONSTANT_Methodref        = 10;
  private static final int CONSTANT_InterfaceMethodref = 11;
  private static final int CONSTANT_NameAndType      = 12;
  private static final int CONSTANT_MethodHandle     = 15;
  private static final int CONSTANT_MethodType       = 16;
  private static final int CONSTANT_InvokeDynamic    = 18;

  private static final String CODE_ATTRIB            = "Code";
  private static final String LINE_NUMBER_TABLE_ATTRIB = "LineNumberTable";

  private static final int EXCEPTION_TABLE_ENTRY_SIZE = 8;
  /**
   * The u2 name index and the u4 length are not counted in the attribute's own length.
   */
  private static final int ATTRIB_HEADER_SIZE         = 6; // u2 + u4

  ////////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////////

  private String[] cpUtf;
}
