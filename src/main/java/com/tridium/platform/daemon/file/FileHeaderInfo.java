package com.tridium.platform.daemon.file;

import javax.baja.sys.BAbsTime;

/**
 * Header information for a file or directory at
 * the daemon layer.
 */
public class FileHeaderInfo
{
  /**
   * Constructor for file or directory.
   */
  public FileHeaderInfo(String contentType, long contentLength, BAbsTime lastModified)
  {
    // A crc of -1 means no crc is known.
    this(contentType, contentLength, lastModified, -1);
  }

  /**
   * Constructor with crc provided.
   */
  public FileHeaderInfo(String contentType, long contentLength, BAbsTime lastModified, long crc)
  {
    setContentType(contentType);
    setContentLength(contentLength);
    setLastModified(lastModified);
    setCrc(crc);
  }

  public FileHeaderInfo()
  {
  }

  public void setContentType(String value) { contentType = value; }
  public void setContentLength(long value) { contentLength = value; }
  public void setLastModified(BAbsTime value) { lastModified = value; }
  public void setCrc(long value) { crc = value; }

  public String getContentType() { return contentType; }

  /**
   * Return if the content type is a directory.
   */
  public boolean isDirectory()
  {
    // A null content type throws here; only the no-argument constructor leaves it null.
    return contentType.equalsIgnoreCase("application/x-baja-directory");
  }

  public long getContentLength() { return contentLength; }
  public BAbsTime getLastModified() { return lastModified; }
  public long getCrc() { return crc; }

  private String contentType = null;
  /**
   * A length of -1 and a crc of -1 mean not set.
   */
  private long contentLength = -1;
  private BAbsTime lastModified = BAbsTime.NULL;
  private long crc = -1;
}
