package com.tridium.smartTableHx.export;

import com.tridium.sys.Nre;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BDataFile;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.FileUtil;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * Holds the contents of an exported file, either in memory or in a
 * temporary file, so it can be served through the exportFile ord scheme.
 */
public class BExportFileWrapper
        extends BStruct
        implements BINavNode
{

  /**
   * Slot for the {@code uuid} property.
   * @see BExportFileWrapper#getUuid
   * @see BExportFileWrapper#setUuid
   */
  public static final Property uuid = newProperty(0, BUuid.DEFAULT, null);

  /**
   * Get the {@code uuid} property.
   * @see BExportFileWrapper#uuid
   */
  public BUuid getUuid() { return (BUuid)get(uuid); }

  /**
   * Set the {@code uuid} property.
   * @see BExportFileWrapper#uuid
   */
  public void setUuid(BUuid v) { set(uuid, v, null); }

  /**
   * Slot for the {@code fileName} property.
   * @see BExportFileWrapper#getFileName
   * @see BExportFileWrapper#setFileName
   */
  public static final Property fileName = newProperty(0, "", null);

  /**
   * Get the {@code fileName} property.
   * @see BExportFileWrapper#fileName
   */
  public String getFileName() { return getString(fileName); }

  /**
   * Set the {@code fileName} property.
   * @see BExportFileWrapper#fileName
   */
  public void setFileName(String v) { setString(fileName, v, null); }

  /**
   * Slot for the {@code contentType} property.
   * @see BExportFileWrapper#getContentType
   * @see BExportFileWrapper#setContentType
   */
  public static final Property contentType = newProperty(0, "", null);

  /**
   * Get the {@code contentType} property.
   * @see BExportFileWrapper#contentType
   */
  public String getContentType() { return getString(contentType); }

  /**
   * Set the {@code contentType} property.
   * @see BExportFileWrapper#contentType
   */
  public void setContentType(String v) { setString(contentType, v, null); }

  /**
   * Slot for the {@code timestamp} property.
   * @see BExportFileWrapper#getTimestamp
   * @see BExportFileWrapper#setTimestamp
   */
  public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, null);

  /**
   * Get the {@code timestamp} property.
   * @see BExportFileWrapper#timestamp
   */
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }

  /**
   * Set the {@code timestamp} property.
   * @see BExportFileWrapper#timestamp
   */
  public void setTimestamp(BAbsTime v) { set(timestamp, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * Struct that holds one export's bytes, in memory or in a temp file, reachable by uuid through
   * the exportFile scheme.
   */
  public static final Type TYPE = Sys.loadType(BExportFileWrapper.class);
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BExportFileWrapper()
  {
    // Every instance gets a new uuid, which is the key in the scheme's map and in the nav ord.
    setUuid(BUuid.make());
  }

  public BExportFileWrapper(String fileName)
  {
    this();
    setFileName(fileName);

    try
    {
      String fileExt = FileUtil.getExtension(fileName);
      TypeInfo info = Sys.getRegistry().getFileTypeForExtension(fileExt);
      BIFile file = (BIFile)info.getTypeSpec().getInstance();
      setContentType(file.getMimeType());
    }
    catch (Exception e)
    {
      setContentType(new BDataFile().getMimeType());
    }
  }

  /**
   * Returns one cached stream: a temp file stream if initTempFile ran, otherwise an in-memory
   * buffer.
   */
  public OutputStream getOutputStream() throws Exception
  {
    if (outputStream != null)
      return outputStream;
    else if (tempFile != null)
    {
      outputStream = new FileOutputStream(tempFile);
      return outputStream;
    }
    else
    {
      outputStream = new ByteArrayOutputStream();
      return outputStream;
    }
  }

  /**
   * Reads until the array is full or the stream ends; the size comes from length,
   * set by closeOutput or by an in-memory getInputStream.
   */
  public byte[] getBytes() throws Exception
  {
    byte[] bytes = new byte[length];
    getInputStream().readNBytes(bytes, 0, bytes.length);
    return bytes;
  }

  public File getFile()
  {
    return tempFile;
  }

  /**
   * Must run before reading so length reflects the written data; for a temp file the file size
   * overrides the buffer size.
   */
  public void closeOutput() throws Exception
  {
    if (outputStream != null)
    {
      outputStream.flush();
      outputStream.close();
      if (outputStream instanceof ByteArrayOutputStream)
        length = ((ByteArrayOutputStream)outputStream).size();
    }
    if (tempFile != null)
      length = (int)tempFile.length();
  }

  /**
   * Deletes the temp file after reading, or asks for deletion at exit if that fails.
   */
  public void closeInput() throws Exception
  {
    if (inputStream != null)
      inputStream.close();
    if (tempFile != null)
    {
      boolean canDelete = tempFile.delete();
      if (!canDelete)
        tempFile.deleteOnExit();
    }
  }

  /**
   * Cached after the first call. In memory, this needs getOutputStream to have run first, or
   * outputStream is null and the cast fails.
   */
  public InputStream getInputStream() throws Exception
  {

    if (inputStream != null)
      return inputStream;
    else if (tempFile != null)
    {
      inputStream = new FileInputStream(tempFile);
      return inputStream;
    }
    else
    {
      byte[] bytes = ((ByteArrayOutputStream)outputStream).toByteArray();
      length = bytes.length;
      inputStream = new ByteArrayInputStream(bytes);
      return inputStream;
    }
  }

  // workstations buffer to a temp file, other hosts keep the data in memory
  public void init() throws Exception
  {
    String hostModel = Nre.getHostModel();
    if (hostModel.equals("Workstation"))
      initTempFile();
    else
      initBuffer();
  }

  public void initBuffer() throws Exception
  {
    if (outputStream == null)
      outputStream = new ByteArrayOutputStream();
  }

  public void initTempFile() throws Exception
  {
    // The uuid is the temp file prefix, so each wrapper's file name is distinct.
    if (tempFile == null)
      tempFile = File.createTempFile("" + getUuid(), ".tempExport");
  }

  private OutputStream outputStream;
  private InputStream inputStream;
  private File tempFile;
  private int length ;

////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  public String getNavName()
  {
    return getFileName();
  }
  @Override
  public String getNavDisplayName(Context cx)
  {
    return getNavName();
  }

  @Override
  public BINavNode getNavParent()
  {
    // The cast fails if the parent is a struct rather than a component.
    BComponent parent = (BComponent)getParent();
    if (parent != null) return parent;
    return null;
  }

  @Override
  public boolean hasNavChildren()
  {
    return false;
  }

  @Override
  public BINavNode getNavChild(String navName)
  {
    return null;
  }

  @Override
  public BINavNode resolveNavChild(String navName)
  {
    throw new UnresolvedException(navName);
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    return new BINavNode[0];
  }

  @Override
  public boolean isNavChild()
  {
    return true;
  }

  @Override
  public String getNavDescription(Context cx)
  {
    return getType().toString();
  }

  @Override
  public BOrd getNavOrd()
  {
    // The ord routes through the exportFile scheme by uuid and opens the default view full screen.
    return BOrd.make("exportFile:/" + getUuid() +"|view:?fullScreen=true;");
  }

  @Override
  public BIcon getNavIcon()
  {
    return getIcon();
  }
}
