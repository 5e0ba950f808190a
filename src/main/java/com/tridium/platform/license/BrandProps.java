/*
 * Reads a brand properties file from a file space once, at construction, and answers typed lookups
 * against it, returning the caller's default whenever the file was absent or could not be read.
 * The constructor finds and loads the file inside a privileged action. A shared instance over the
 * local file system is built the first time it is asked for.
 */
package com.tridium.platform.license;

import com.tridium.platform.SystemFilePaths;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;

import javax.baja.file.BFileSpace;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.sys.BajaRuntimeException;

public class BrandProps
{
  public String get(String key, String def)
  {
    return props == null ? def : props.getProperty(key, def);
  }
  
  public boolean get(String key, boolean def)
  {
    // Only the exact lowercase string "true" gives true, so a stored "TRUE" or "yes" reads as
    // false.
    return props == null ? def : props.getProperty(key, def ? "true" : "false").equals("true");
  }
  
  public int get(String key, int def)
  {
    // A stored value that is not an integer throws NumberFormatException instead of falling back
    // to def.
    return props == null ? def : Integer.parseInt(props.getProperty(key, Integer.toString(def)));
  }
  
  public String[] getKeys() {
    // With no loaded file there are no keys, so an empty array is returned rather than null.
    if (null == props) return new String[0];
    java.util.Set<String> keys = props.stringPropertyNames();
    return keys.toArray(new String[keys.size()]);
  }
  
  public BrandProps(BFileSpace space) {
    try {
      AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
        try {
          BIFile propsFile = space.findFile(SystemFilePaths.getBrandPropsPath(space));
          if (propsFile != null) {
            try (InputStream in = propsFile.getInputStream()) {
              props = new Properties();
              props.load(in);
            }
          }
        }
        catch (IOException e) {}
        return null;
        
      });
    }
    catch (PrivilegedActionException e)
    {
      throw new BajaRuntimeException("Error loading brand.properties", e); } }
  
  private Properties props;
  private static BrandProps LOCAL_INSTANCE = null;
  
  /**
   * Built over BFileSystem.INSTANCE on the first call and reused by later calls.
   */
  public static BrandProps getLocalInstance() { if (LOCAL_INSTANCE == null)
      LOCAL_INSTANCE = new BrandProps(BFileSystem.INSTANCE);
    return LOCAL_INSTANCE;
  }
}
