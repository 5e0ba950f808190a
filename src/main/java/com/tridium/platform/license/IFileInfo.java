/*
 * Common contract for installable license-related files: where they go, their XML content and
 * summary, how to write them out, the file they came from and a readable description.
 */
package com.tridium.platform.license;

import java.io.OutputStream;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.sys.Context;

public abstract interface IFileInfo
{
  public abstract String getInstalledFileName();
  
  /**
   * Delegates with the flag set to true.
   */
  public default FilePath getInstalledFilePath() {
    return getInstalledFilePath(true);
  }
  
  public abstract FilePath getInstalledFilePath(boolean forNiagara4);
  
  public abstract String getXmlContent();
  
  public abstract String getXmlSummary();
  
  public abstract void write(OutputStream out)
    throws Exception;
  
  public abstract void write(OutputStream out, boolean close)
    throws Exception;
  
  public abstract BIFile getFile();
  
  public abstract String toString(Context cx);
}
