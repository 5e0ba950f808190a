package com.tridium.install;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Attrib is one attribute of a class file read whole: the constant pool index of its name, its
 * name, its length and its bytes.
 */
class Attrib
{
  Attrib(DataInputStream in, String[] cpUtf)
    throws IOException
  {
    nameIndex = in.readUnsignedShort();
    len = in.readInt();
    name = nameIndex < cpUtf.length ? cpUtf[nameIndex] : null;
    if (name == null) throw new IOException("Could not look up attribute.");
    info = new byte[len];
    in.readFully(info, 0, len);
  }

  final int nameIndex;
  final String name;
  final int len;
  final byte[] info;
}
