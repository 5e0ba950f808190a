/*
 * Lists the files with a given extension in one directory of a file space, as the items of a list
 * widget, and reads or deletes them through a remote license channel when one is available,
 * falling back to the file space itself. loadValue stores the space that getChannel depends on and
 * rebuilds the list of IFileInfo entries, so it must run before the other methods have anything to
 * work with. While loading, each license file is also parsed and added to the local license
 * database unless the database already has an entry that is not older. reload repeats loadValue
 * with the stored space.
 */
package com.tridium.platform.ui.license;

import com.tridium.fox.sys.file.BFoxFileSpace;
import com.tridium.fox.sys.file.BFoxFileStore;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.fox.BLicenseChannel;
import com.tridium.platform.license.IFileInfo;
import com.tridium.platform.license.LicenseInfo;
import com.tridium.platform.license.PortalLicenseUtil;
import com.tridium.sys.license.dom.LicenseDatabase;
import com.tridium.sys.license.dom.VendorLicense;

import java.io.InputStream;
import java.util.Arrays;

import javax.baja.file.BDirectory;
import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.ui.list.ListModel;
import javax.baja.util.Version;

/**
 * A ListModel for displaying file information in a BList.
 */
public class FileInfoListModel extends ListModel
{
  /**
   * pElementClass becomes the component type of the array built in getInfo(), so it must be
   * IFileInfo or a subtype, otherwise the cast there throws ClassCastException.
   */
  public  FileInfoListModel(FilePath pDirectoryPath, String pExt, Class<?> pElementClass)
  {
    directoryPath=pDirectoryPath;
    ext=pExt;
    elementClass=pElementClass;
  }

  public int getItemCount()                    { return kids.size(); }

  public Object getItem(int index)             { return getFileName(index); }

  public IFileInfo getInfo(int index)          { return (IFileInfo)kids.get(index); }

  public BIFile getFile(int index)             { return getInfo(index).getFile();   }

  public String getFileName(int index)         { return getFile(index).getFileName(); }

  public int getFileSize(int index)            { return (int)getFile(index).getSize(); }

  public synchronized IFileInfo[] getInfo()
  {
    // Creating the array reflectively gives it elementClass as its runtime type, so callers can
    // cast the result to an array of that subtype.
    IFileInfo[] result=(IFileInfo[])java.lang.reflect.Array.newInstance(elementClass,getItemCount());

    for(int i=0; i<getItemCount(); i++)
      result[i] = getInfo(i);

    return result;
  }

  public FilePath getFilePath(int index)
  {
    return directoryPath.merge(getFileName(index));
  }

  public InputStream getFileContentStream(int index)
  {
    // The channel is tried first; any failure there is swallowed and the file's own stream is used
    // instead.
    BLicenseChannel channel = getChannel();

    if (channel!=null)
      try
      {
        return channel.read((BFoxFileStore)getFile(index).getStore());
      }
      catch(Exception e)
      {
      }

    try
    {
      return getFile(index).getInputStream();
    }
    catch(RuntimeException re)
    {
      throw re;
    }
    catch(Exception e)
    {
      // Checked exceptions are wrapped as BajaRuntimeException, while runtime exceptions pass
      // through unchanged.
      throw new BajaRuntimeException(e);
    }
  }

  public void deleteFiles(int[] indices)
  {
    try
    {
      for(int index:indices)
        getChannel().delete((BFoxFileStore)getFile(index).getStore());

      // Sorting the caller's array in place, then removing from the highest index down, keeps the
      // lower indices valid; for {3,1}, index 3 is removed before 1, whereas removing 1 first
      // would shift the old item 3 to 2.
      Arrays.sort(indices);

      for(int i=indices.length-1; i>=0; i--)
        kids.remove(indices[i]);

      updateList();
    }
    catch(RuntimeException re)
    {
      throw re;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void deleteFile(int index)
  {
    try
    {
      getChannel().delete((BFoxFileStore)getFile(index).getStore());
      kids.remove(index);
      updateList();
    }
    catch(RuntimeException re)
    {
      throw re;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public String getFileContents(int index)
  {
    BLicenseChannel channel = getChannel();

    if (channel!=null)
      try
      {
        ByteBuffer buffer = new ByteBuffer();
        buffer.readToEnd(channel.read((BFoxFileStore)getFile(index).getStore()));

        // The bytes are decoded with the platform default charset.
        return new String(buffer.toByteArray());
      }
      catch(Exception e)
      {
      }

    try
    {
      return new String(getFile(index).read());
    }
    catch(RuntimeException re)
    {
      throw re;
    }
    catch(Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  public void reload()
  {
    loadValue(space);
  }

  public synchronized void loadValue(BFileSpace pSpace)
  {
    // The list is cleared first so that a reload replaces the entries rather than appending to
    // them.
    kids.clear();

    // The space must be stored before getChannel is called, because getChannel reads this field.
    space = pSpace;
    BIFile[] dirKids = null;

    BLicenseChannel channel = getChannel();

    if (channel!=null)
      try
      {
        // The channel only lists the certificates or licenses directory; for any other path
        // dirKids stays null and the file space is listed instead.
        if (directoryPath.equals(SystemFilePaths.getCertificatesDirPath(true)))
        {
          dirKids = channel.listcertificates((BFoxFileSpace)space);
        }
        else if (directoryPath.equals(SystemFilePaths.getLicensesDirPath(true)))
        {
          dirKids = channel.listlicenses((BFoxFileSpace)space);
        }
      }
      catch(Exception e)
      {
      }

    if (dirKids==null)
    {
      BDirectory dir = (BDirectory)space.findFile(directoryPath);

      if (dir!=null)
        dirKids = dir.listFiles();
      else
        dirKids = new BIFile[0];
    }

    // dirKids is empty if the directory is not found and no channel listing worked, so the
    // list below stays empty.
    assert dirKids!=null;

    // add each file with the matching extension
    for(BIFile dirKid : dirKids)
    {
      // The match is exact and case-sensitive, and files without an extension are skipped.
      if (dirKid.getExtension()!=null && dirKid.getExtension().equals(ext))
        try
        {
          IFileInfo info = PortalLicenseUtil.makeFileInfo(dirKid);

          kids.add(info);

          if (info instanceof LicenseInfo)
          {
            VendorLicense listLicense=null;

            try
            {
              if (channel!=null)
              {
                InputStream in = channel.read((BFoxFileStore)dirKid.getStore());
                listLicense=VendorLicense.make(dirKid.getFileName(), in);
              }
            }
            catch(Exception ex)
            {
            }

            if (listLicense==null)
              listLicense=VendorLicense.make(dirKid);

            VendorLicense dbLicense = LicenseDatabase.LOCAL_INSTANCE.getLicense(listLicense.getHostId(), listLicense.getVendor(), listLicense.getBrandId());

            // A license is added only if no entry exists for its host, vendor and brand, or if the
            // existing entry was generated earlier; equal values keep the existing entry.
            if (dbLicense==null || dbLicense.getGenerated()<listLicense.getGenerated())
              LicenseDatabase.LOCAL_INSTANCE.add(listLicense);
          }
        }
        catch(Exception e)
        {
          // A failure skips the rest of the work for this file, but kids.add has already run, so
          // the entry can stay in the list even if the database step failed.
          e.printStackTrace();
        }
    }

    updateList();
  }

  public BLicenseChannel getChannel()
  {
    BLicenseChannel channel=null;

    if (space instanceof BFoxFileSpace)
    {
      BFoxFileSpace foxSpace=(BFoxFileSpace)space;

      try
      {
        Version remoteVersion=(Version)foxSpace.getFoxSession().fw(404, "platform", "rt", null, null);

        // The channel is used only when compareTo does not return -1, which means the remote
        // version is 3.7.201 or later.
        if (remoteVersion!=null && remoteVersion.compareTo(new Version("3.7.201"))!=-1)
          channel=(BLicenseChannel)foxSpace.getFoxSession().getConnection().getChannels().get("license", BLicenseChannel.TYPE);
      }
      catch(Exception e)
      {
      }
    }
    // The result is null when the space is not a fox space, the version is too low or missing, or
    // any step throws.
    return channel;
  }

////////////////////////////////////////////////////////////////
/// Data members
////////////////////////////////////////////////////////////////
  private Array<IFileInfo> kids =new Array<IFileInfo>(IFileInfo.class);
  private FilePath directoryPath;
  private String ext;
  /**
   * Set by loadValue and null until it runs, so getChannel returns null before then.
   */
  private BFileSpace space;
  private Class<?> elementClass;
}
