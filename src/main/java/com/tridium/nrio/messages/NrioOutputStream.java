/*
 * Byte buffer that adds helpers for writing 16-bit values high byte first (writeInt) or low byte
 * first (writeIntRev), and for writing a long as a chosen number of bytes, most significant first.
 */
package com.tridium.nrio.messages;

import java.io.ByteArrayOutputStream;

public class NrioOutputStream
  extends ByteArrayOutputStream
{
    public NrioOutputStream()
    {
        super();
    }

    public NrioOutputStream( int size)
    {
        super( size);
    }

    public void write( byte i)
    {
        super.write( i);
    }

    public void writeInt( int i)
    {
        // For example, 0x1234 is written as 0x12 and then 0x34.
        write((i >> (8 * (1))) & 0xFF);
        write(i & 0xFF);
    }


    public void writeIntRev( int i)
    {
        write(i & 0xFF);
        write((i >> (8 * (1))) & 0xFF);
    }

    public void writeLong( long value, int size)
    {
        // For example, size 3 with value 0x010203 writes 01, 02, 03.
        for (int shiftBytes = size-1; shiftBytes >= 0; shiftBytes--)
            write( (int)((value >> (8*shiftBytes)) & 0xffL));
    }
  }
