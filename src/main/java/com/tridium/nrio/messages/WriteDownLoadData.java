package com.tridium.nrio.messages;

/**
 *  WriteDownLoadData
 *   one piece of a firmware memory block: the memory address (high byte first), then up to
 *   MAX_MEMORY_DOWN_LOAD_SIZE code bytes from the block's offset, each sent as two hex digits.
 */
public class WriteDownLoadData
  extends NrioMessage
{
  public WriteDownLoadData(int address, byte[] block, int baseAddress, int offset)
  {
    this.address = address;
    this.type = MSG_WR_CODE_DNLD_DATA;
    this.status = MESSAGE_STATUS_OK;
    this.block = block;
    this.baseAddress = baseAddress;
    this.offset = offset;
  }

  public void setOffset(int offset)
  {
    this.offset = offset;
  }

  public int getOffset()
  {
    return offset;
  }

  public byte[] getByteArray()
  {
    int n = Math.min(MAX_MEMORY_DOWN_LOAD_SIZE, block.length - offset);
    NrioOutputStream packet = new NrioOutputStream(2 + n * 2);
    packet.writeInt(baseAddress + offset);
    for (int i = 0; i < n; i++)
    {
      packet.write(HEX[(block[offset + i] >> 4) & 0xf]);
      packet.write(HEX[block[offset + i] & 0xf]);
    }
    data = packet.toByteArray();
    return super.getByteArray();
  }

  private static final byte[] HEX = "0123456789ABCDEF".getBytes();

  private final byte[] block;
  private final int baseAddress;
  private int offset;
}
