package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.file.BDaemonFileSpace;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.baja.file.FilePath;

/**
 * FileTransferMessageElement which puts content held in memory (a byte array) to a file.
 */
public class ByteArrayFileTransferElement
  extends FileTransferMessageElement
{
  /**
   * Parameterized constructor
   */
  public ByteArrayFileTransferElement(final FilePath pPath, final byte[] pBytes, final BDaemonFileSpace space)
  {
    super(pPath, space);
    bytes = pBytes;
  }

  @Override
  public InputStream getStream()
  {
    // a new stream each time, so the content can be sent again
    return new ByteArrayInputStream(bytes);
  }

  @Override
  public long getSize()
  {
    return bytes.length;
  }

  private final byte[] bytes;
}
