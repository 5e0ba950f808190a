package com.tridium.nd.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BFileSpace;
import javax.baja.file.BIFile;
import javax.baja.file.BIFileStore;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Information about a discovered file; reading, writing and
 * changing the file through this object is not supported.
 */
@NiagaraType
@NiagaraSlots(
        properties = {
                @NiagaraProperty(name="path",type="String",defaultValue="",flags=Flags.READONLY),
                @NiagaraProperty(name="isDirectory",type="boolean",defaultValue="false",flags=Flags.READONLY),
                @NiagaraProperty(name="isReadonly",type="boolean",defaultValue="true",flags=Flags.READONLY),
                @NiagaraProperty(name="modified",type="BAbsTime",defaultValue="BAbsTime.NULL",flags=Flags.READONLY),
                @NiagaraProperty(name="size",type="long",defaultValue="0",flags=Flags.READONLY),
                @NiagaraProperty(name="permissions",type="BPermissions",defaultValue="BPermissions.none",flags=Flags.READONLY)
        })
public class BNiagaraDiscoveredFileInfo
        extends BStruct
        implements BIFileStore
{

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "path"

  /**
   * Slot for the {@code path} property.
   * @see #getPath
   * @see #setPath
   */
  public static final Property path = newProperty(Flags.READONLY, "", null);
  
  /**
   * Get the {@code path} property.
   * @see #path
   */
  public String getPath() { return getString(path); }
  
  /**
   * Set the {@code path} property.
   * @see #path
   */
  public void setPath(String v) { setString(path, v, null); }

  //endregion Property "path"

  //region Property "isDirectory"

  /**
   * Slot for the {@code isDirectory} property.
   * @see #getIsDirectory
   * @see #setIsDirectory
   */
  public static final Property isDirectory = newProperty(Flags.READONLY, false, null);

  /**
   * Get the {@code isDirectory} property.
   * @see #isDirectory
   */
  public boolean getIsDirectory() { return getBoolean(isDirectory); }

  /**
   * Set the {@code isDirectory} property.
   * @see #isDirectory
   */
  public void setIsDirectory(boolean v) { setBoolean(isDirectory, v, null); }

  //endregion Property "isDirectory"

  //region Property "isReadonly"
  
  /**
   * Slot for the {@code isReadonly} property.
   * @see #getIsReadonly
   * @see #setIsReadonly
   */
  public static final Property isReadonly = newProperty(Flags.READONLY, true, null);
  
  /**
   * Get the {@code isReadonly} property.
   * @see #isReadonly
   */
  public boolean getIsReadonly() { return getBoolean(isReadonly); }
  
  /**
   * Set the {@code isReadonly} property.
   * @see #isReadonly
   */
  public void setIsReadonly(boolean v) { setBoolean(isReadonly, v, null); }

  //endregion Property "isReadonly"

  //region Property "modified"
  
  /**
   * Slot for the {@code modified} property.
   * @see #getModified
   * @see #setModified
   */
  public static final Property modified = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  
  /**
   * Get the {@code modified} property.
   * @see #modified
   */
  public BAbsTime getModified() { return (BAbsTime)get(modified); }
  
  /**
   * Set the {@code modified} property.
   * @see #modified
   */
  public void setModified(BAbsTime v) { set(modified, v, null); }

  //endregion Property "modified"

  //region Property "size"
  
  /**
   * Slot for the {@code size} property.
   * @see #getSize
   * @see #setSize
   */
  public static final Property size = newProperty(Flags.READONLY, 0L, null);
  
  /**
   * Get the {@code size} property.
   * @see #size
   */
  public long getSize() { return getLong(size); }
  
  /**
   * Set the {@code size} property.
   * @see #size
   */
  public void setSize(long v) { setLong(size, v, null); }

  //endregion Property "size"

  //region Property "permissions"
  
  /**
   * Slot for the {@code permissions} property.
   * @see #getPermissions
   * @see #setPermissions
   */
  public static final Property permissions = newProperty(Flags.READONLY, BPermissions.none, null);
  
  /**
   * Get the {@code permissions} property.
   * @see #permissions
   */
  public BPermissions getPermissions() { return (BPermissions)get(permissions); }
  
  /**
   * Set the {@code permissions} property.
   * @see #permissions
   */
  public void setPermissions(BPermissions v) { set(permissions, v, null); }

  //endregion Property "permissions"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraDiscoveredFileInfo.class);

  //endregion Type

    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    //////////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////////

    public BNiagaraDiscoveredFileInfo() {}

    // Snapshot of a file's metadata taken at discovery. Only the path body string is kept; a null
    // filePath throws here.
    public BNiagaraDiscoveredFileInfo(FilePath filePath, boolean isDirectory, boolean isReadonly, BAbsTime modified, long size, BPermissions permissions)
    {
        this.setPath(filePath.getBody());
        this.setIsDirectory(isDirectory);
        this.setIsReadonly(isReadonly);
        this.setModified(modified);
        this.setSize(size);
        this.setPermissions(permissions);
    }

    //////////////////////////////////////////////////////////////////
    // BIFileStore
    //////////////////////////////////////////////////////////////////

    public BFileSpace getFileSpace()
    {
        // This object holds metadata only. Every method that would reach a file space, content or
        // CRC throws instead of returning a default.
        throw new UnsupportedOperationException();
    }

    public FilePath getFilePath()
    {
        // A new FilePath is built from the stored string on each call, not the instance given to
        // the constructor.
        return new FilePath(getPath());
    }

    public String getFileName()
    {
        // Both name and extension derive from the stored path, e.g. "a/b/chart.json" gives the
        // name "chart.json".
        return getFilePath().getName();
    }

    public String getExtension()
    {
        return BajaFileUtil.getExtension(getFileName());
    }

    // Returns the snapshot value, not the live state of the remote file.
    public boolean isDirectory()
    {
        return getIsDirectory();
    }

    // BAbsTime.NULL when built with the no-arg constructor and never set.
    public BAbsTime getLastModified()
    {
        return getModified();
    }

    // Throws rather than returning false, so callers cannot read a false result as a mere refusal.
    public boolean setLastModified(BAbsTime absTime)
            throws IOException
    {
        throw new UnsupportedOperationException();
    }

    // Defaults to true for an instance never filled in.
    public boolean isReadonly()
    {
        return getIsReadonly();
    }

    // Per-file permission checks are unsupported. getPermissions() with no arguments returns the
    // stored snapshot value.
    public BPermissions getPermissions(BIFile file, Context context)
    {
        throw new UnsupportedOperationException();
    }

    public InputStream getInputStream()
            throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public byte[] read()
            throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public OutputStream getOutputStream()
            throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void write(byte[] content)
            throws IOException
    {
        throw new UnsupportedOperationException();
    }

    // No CRC is available, so checksum comparison cannot be made against this object.
    public long getCrc()
            throws IOException
    {
        throw new UnsupportedOperationException();
    }

    //region Icon
    BIcon icon = null;

    // The icon is computed once and cached in a plain field that is not a property. It is
    // therefore not persisted or copied with the struct's slots.
    @Override
    public BIcon getIcon()
    {
        if(BNiagaraDiscoveredFileInfo.this.icon == null)
        {
            try
            {
                // Directories skip the extension lookup entirely.
                if(isDirectory()) BNiagaraDiscoveredFileInfo.this.icon = BIcon.std("folder.png");
                else
                {
                    // Any Throwable from the registry lookup or from creating the type's instance
                    // falls through to the generic file icon.
                    TypeInfo type = Sys.getRegistry().getFileTypeForExtension(getExtension());
                    BNiagaraDiscoveredFileInfo.this.icon = type.getInstance().getIcon();

                }
            }
            catch(Throwable e)
            {
                // The fallback is cached like any other result, so a failed lookup is not retried.
                BNiagaraDiscoveredFileInfo.this.icon = BIcon.std("file.png");
            }
        }

        // Once set, the icon stays fixed even if path or isDirectory is changed later.
        return BNiagaraDiscoveredFileInfo.this.icon;
    }
    //endregion Icon

}
