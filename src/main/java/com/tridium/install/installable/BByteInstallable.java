package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.nio.charset.StandardCharsets;

import javax.baja.file.FilePath;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BByteInstallable is used to represent an installable file
 * that is going to be moved to the platform via a ByteArrayFileTransferElement
 */
public class BByteInstallable extends BInstallable
{

  //region Property "destinationDirPathBody"

  public static final Property destinationDirPathBody = newProperty(0, "!", null);

  /**
   * Get the {@code destinationDirPathBody} property.
   * @see #destinationDirPathBody
   */
  public String getDestinationDirPathBody() { return getString(destinationDirPathBody); }

  /**
   * Set the {@code destinationDirPathBody} property.
   * @see #destinationDirPathBody
   */
  public void setDestinationDirPathBody(String v) { setString(destinationDirPathBody,v,null); }

  //endregion Property "destinationDirPathBody"

  //region Property "contents"

  public static final Property contents = newProperty(0, "", null);

  /**
   * Get the {@code contents} property.
   * @see #contents
   */
  public String getContents() { return getString(contents); }

  /**
   * Set the {@code contents} property.
   * @see #contents
   */
  public void setContents(String v) { setString(contents,v,null); }

  //endregion Property "contents"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BByteInstallable.class);

  //endregion Type

  /**
   * Empty Constructor, for decoding
   */
  public BByteInstallable()
  {
  }

  /**
   * More Standard Consructor/creator.
   * @param  destPath    FilePath
   * @param  pContents   Byte Array of Data
   */
  public BByteInstallable(FilePath destPath, byte[] pContents)
  {
    // Despite the property name, this holds the full destination file path. getTransferElements
    // writes to it directly, not to a directory plus a name.
    setDestinationDirPathBody(destPath.getBody());
    // The bytes are held one char each (ISO-8859-1). getTransferElements re-encodes them with the
    // same charset, so these calls must change together or the file contents will differ.
    setContents(new String(pContents, StandardCharsets.ISO_8859_1));
    setInstallableName(destPath.getBody());
  }

  /**
   * Another Consructor
   * @param  destPath    FilePath
   * @param  pContents   String data to serialize to file
   */
  public BByteInstallable(FilePath destPath, String pContents)
  {
    setDestinationDirPathBody(destPath.getBody());
    setContents(new String(pContents.getBytes(), StandardCharsets.ISO_8859_1));
    setInstallableName(destPath.getBody());
  }

  /**
   * nothing happens here, no external handles or anything
   */
  public void close()
  {
  }
///////////////////////////////////////////////////////////////
// BInstallable
///////////////////////////////////////////////////////////////
  /**
   * The contents go across as a single ByteArrayFileTransferElement
   * written to the destination path.
   */
  public FileTransferMessageElement[] getTransferElements(BDaemonPlatform target,
                                                          StoreCache cache,
                                                          ICancelHint cancelHint,
                                                          DaemonSessionTaskListener taskListener)
  {
    // The whole file goes over as one element, addressed by the stored path exactly as given.
    return new FileTransferMessageElement[] {
       new ByteArrayFileTransferElement(
           new FilePath(getDestinationDirPathBody()),
           getContents().getBytes(StandardCharsets.ISO_8859_1),
           target.getDaemonSession().getFileSpace()),
    };
  }

  /**
   * nothing unusual, always zero
   */
  public long getProcessingFlags(BDaemonPlatform targetPlatform, DaemonSessionTaskListener taskListener)
  {
    return 0;
  }

  /**
   * The base class comparison is not consulted. Two instances match only when both destination
   * path and contents are equal strings.
   */
  public boolean equivalent(Object obj)
  {
    if (obj instanceof BByteInstallable)
    {
      BByteInstallable inst = (BByteInstallable)obj;
      return inst.getDestinationDirPathBody().equals(getDestinationDirPathBody())
          && inst.getContents().equals(getContents());
    }

    return false;
  }

  /**
   * Everything needed for transfer is held in properties, so a decoded instance can already
   * produce elements and serves as its own local instance.
   */
  public BInstallable makeLocalInstance()
  {
    return this;
  }

}
