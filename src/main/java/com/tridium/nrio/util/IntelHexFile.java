package com.tridium.nrio.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.logging.Logger;

import javax.baja.file.BIFile;

/**
 * IntelHexFile reads a module firmware image in Intel hex format: ":" records of byte count,
 * 16 bit address, record type, data and checksum. Data records at consecutive addresses are
 * joined into memory blocks.
 */
public class IntelHexFile
{
  /**
   * The hex file, or null when it can not be read.
   */
  public static IntelHexFile make(BIFile file)
  {
    try
    {
      return new IntelHexFile(new String(file.read(), StandardCharsets.US_ASCII));
    }
    catch (IOException e)
    {
      LOG.warning("cannot read " + file.getFileName() + ": " + e);
      return null;
    }
  }

  public IntelHexFile(String text)
  {
    this.text = text;
  }

  /**
   * The memory blocks of the file, in file order; null when a record is bad.
   */
  public Vector<MemoryBlock> readMemoryBlocks()
  {
    Vector<MemoryBlock> blocks = new Vector<>();
    MemoryBlock cur = null;
    int upper = 0;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII)))
    {
      for (String line; (line = in.readLine()) != null; )
      {
        line = line.trim();
        if (line.isEmpty()) continue;
        if (line.charAt(0) != ':' || line.length() < 11) return null;
        byte[] rec = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < rec.length; i++)
        {
          rec[i] = (byte)Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
          sum += rec[i] & 0xff;
        }
        int count = rec[0] & 0xff;
        if ((sum & 0xff) != 0 || rec.length != count + 5) return null;
        int addr = ((rec[1] & 0xff) << 8) | (rec[2] & 0xff);
        int type = rec[3] & 0xff;
        if (type == 1) break;                                  // end of file
        if (type == 4) { upper = (((rec[4] & 0xff) << 8) | (rec[5] & 0xff)) << 16; continue; }
        if (type != 0) continue;                               // other records carry no data
        int full = upper | addr;
        if (cur == null || cur.baseAddress + cur.out.size() != full)
        {
          cur = new MemoryBlock(full);
          blocks.add(cur);
        }
        cur.out.write(rec, 4, count);
      }
    }
    catch (IOException | NumberFormatException e)
    {
      return null;
    }
    return blocks;
  }

  /**
   * MemoryBlock is a run of code bytes from a base address on.
   */
  public static class MemoryBlock
  {
    public MemoryBlock(int baseAddress)
    {
      this.baseAddress = baseAddress;
    }

    public final int baseAddress;
    public final ByteArrayOutputStream out = new ByteArrayOutputStream();
  }

  private final String text;
  private static final Logger LOG = Logger.getLogger("nrio");
}
