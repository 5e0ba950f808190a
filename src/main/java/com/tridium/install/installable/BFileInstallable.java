package com.tridium.install.installable;

import com.tridium.install.BDaemonPlatform;
import com.tridium.platform.daemon.file.BDaemonFileSpace;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.FileFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.message.MkDirFileTransferMessageElement;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.naming.UnresolvedException;
import javax.baja.platform.ICancelHint;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An installable that transfers a file, or the contents of a directory,
 * to the target platform.
 */
public class BFileInstallable extends BInstallable
{

  //region Property "destinationFileName"

  /**
   * The last portion of the destination file path, stored separately so
   * the destination name may differ from the source name.
   */
  public static final Property destinationFileName = newProperty(0, "", null);

  /**
   * Get the {@code destinationFileName} property.
   * @see #destinationFileName
   */
  public String getDestinationFileName() { return getString(destinationFileName); }

  /**
   * Set the {@code destinationFileName} property.
   * @see #destinationFileName
   */
  public void setDestinationFileName(String v) { setString(destinationFileName,v,null); }

  //endregion Property "destinationFileName"

  //region Property "destinationDirPathBody"

  /**
   * Where to put the file on the platform.
   */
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

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileInstallable.class);

  //endregion Type


  /**
   * Nothing to see here
   */
  public BFileInstallable()
  {
  }

  /**
   * Create an installable for a file to be placed in the given directory
   */
  public BFileInstallable(BIFile pFile, FilePath destDirPath)
  {
    // this(pFile) first sets the directory from the file's own location. It is overwritten here
    // with the requested destination.
    this(pFile);
    setDestinationDirPathBody(destDirPath.getBody());
    // The name is the destination directory merged with the source file name, matching where
    // getTransferElements will place it.
    setInstallableName(destDirPath.merge(pFile.getFileName()).getBody());
  }

  public BFileInstallable(BDirectory dir, FilePath destDirPath, boolean isMkDir)
  {
    this(dir);
    setDestinationDirPathBody(destDirPath.getBody());
    setInstallableName(destDirPath.merge(dir.getFileName()).getBody());
    // This is set after this(dir) because that constructor leaves it false. When true, only the
    // directory is created and its contents are not sent.
    this.isMkDir = isMkDir;
  }

  public BFileInstallable(BIFile pFile, String destFileName, FilePath destDirPath)
  {
    this(pFile);
    setDestinationDirPathBody(destDirPath.getBody());
    // This overrides the source name set by this(pFile). An empty value falls back to the source
    // name at transfer time.
    setDestinationFileName(destFileName);
    setInstallableName(destDirPath.merge(destFileName).getBody());
  }

  /**
   * Create an installable based on a file
   */
  public BFileInstallable(BIFile pFile)
  {
    setDestinationFileName(pFile.getFileName());
    setInstallableName(pFile.getFileName());
    setDescription(pFile.getFileName());
    setInstallableFileProperties(pFile);
    // A directory uses its own path as the destination directory, while a file uses its parent.
    if (pFile.isDirectory())
    {
      setDestinationDirPathBody(pFile.getFilePath().getBody());
    }
    else
    {
      setDestinationDirPathBody(pFile.getFilePath().getParent().getBody());
    }
    // The file is held only in memory, so encoded copies lose it and become proxies.
    file = pFile;
    localInstance = true;
  }

  /**
   * nothing here to clean up
   */
  public void close()
  {
  }

///////////////////////////////////////////////////////////////
// BInstallable
///////////////////////////////////////////////////////////////

  /**
   * Create an array of Message Elements, send the file over
   * destination path + file name
   */
  public FileTransferMessageElement[] getTransferElements(BDaemonPlatform target,
                                                          StoreCache pCache,
                                                          ICancelHint cancelHint,
                                                          DaemonSessionTaskListener taskListener)
  {
    if (!localInstance)
      throw new IllegalStateException("illegal call on proxy instance of BFileInstallable");

    ArrayList<FileTransferMessageElement> resultList = new ArrayList<>();
    String newFileName = getDestinationFileName();

    // An empty destination name means the source file keeps its own name.
    if (newFileName.length() == 0)
      newFileName = file.getFileName();
    // A cancel during recursion throws out of here, and the partly built list is discarded.
    addFiles(resultList, file, newFileName, new FilePath(getDestinationDirPathBody()),
              target.getDaemonSession().getFileSpace(), cancelHint);

      // Converts to an array.
    FileTransferMessageElement[] result = new FileTransferMessageElement[resultList.size()];
    resultList.toArray(result);

    return result;
  }

  /**
   * Return standard (zero) processing flags
   */
  public long getProcessingFlags(BDaemonPlatform targetPlatform, DaemonSessionTaskListener taskListener)
  {
    if (!localInstance)
      throw new IllegalStateException("illegal call on proxy instance of BFileInstallable");

    return 0L;
  }

  /**
   * Resolve the installable file ord into a local instance;
   * returns null if the ord cannot be resolved.
   */
  public BInstallable makeLocalInstance()
  {
    if (localInstance)
      return this;
    try
    {
      // The three-argument constructor keeps the stored destination name and directory. An ord
      // that cannot be resolved returns null, so callers must handle null.
      return new BFileInstallable((BIFile)getInstallableFileOrd().get(),
                                   getDestinationFileName(),
                                   new FilePath(getDestinationDirPathBody()));
    }
    catch (UnresolvedException ue)
    {
      return null;
    }
    catch (RuntimeException re)
    {
      System.out.println("ord: " + getInstallableFileOrd());
      throw re;
    }
  }

  public boolean equivalent(Object obj)
  {
    if (obj instanceof BFileInstallable)
    {
      BFileInstallable inst = (BFileInstallable)obj;
      // The base comparison is combined with both destination fields, so the same source sent to
      // different places is not equivalent.
      return super.equivalent(inst)
          && inst.getDestinationDirPathBody().equals(getDestinationDirPathBody())
          && inst.getDestinationFileName().equals(getDestinationFileName());
    }

    return false;
  }

  /**
   * Recurse down and add file transfer elements for all descendents.
   */
  private void addFiles(List<FileTransferMessageElement> fileList, BIFile toAdd,
                        String name, FilePath trgDirPath, BDaemonFileSpace space,
                        ICancelHint cancelHint)
  {
    if (toAdd instanceof BDirectory)
    {
      // With isMkDir, a single element creates the directory itself and none of its children are
      // sent.
      if (isMkDir)
      {
        fileList.add(new MkDirFileTransferMessageElement(trgDirPath.merge(name), space));
      }
      else
      {
        // Without isMkDir, an empty directory yields no elements at all, so it is not created on
        // the target.
        for (BIFile content : ((BDirectory)toAdd).listFiles())
        {
          // cancelHint may be null. Cancellation is checked before each child, so a large tree can
          // stop partway.
          if ((cancelHint != null) && cancelHint.isCanceled())
            throw new ICancelHint.CanceledException();
          // Only the top-level entry uses the destination name. Children keep their own names
          // under trgDirPath merged with name.
          addFiles(fileList, content, content.getFileName(),
            trgDirPath.merge(name), space, cancelHint);
        }
      }
    }
    else
    {
      fileList.add(new FileFileTransferElement(trgDirPath.merge(name), toAdd, space));
    }
  }

  /**
   * Return an Icon
   */
  public BIcon getIcon()
  {
    try
    {
      // The icon comes from the registered file type for the extension. Any failure, including an
      // unknown extension, falls through to the generic file icon.
      String ext = BajaFileUtil.getExtension(getInstallableFileName());
      if (ext != null && ext.length() > 0)
      {
        TypeInfo type = Sys.getRegistry().getFileTypeForExtension(ext);
        BObject file = type.getInstance();
        return file.getIcon();
      }
    }
    catch (Exception e)
    {
      // fall back to the default file icon
    }
    return icon;
  }

  public String toString(Context cx)
  {
    return getInstallableName();
  }

  /**
   * Store the actual file when creating local instances
   */
  private BIFile file;

  /**
   * Stores whether this is a local instance
   * or just a lightweight "proxy" creation.
   */
  private boolean localInstance = false;

  /**
   * This is not a property, so it is lost on encoding. Instances rebuilt by makeLocalInstance
   * always start with false.
   */
  private boolean isMkDir = false;

  private static final BIcon icon = BIcon.std("file.png");
}
