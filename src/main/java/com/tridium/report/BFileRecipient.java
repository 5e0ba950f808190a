package com.tridium.report;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.report.BReport;
import javax.baja.report.BReportRecipient;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The report recipient which writes an attached report into a File Space.
 *
 */
public class BFileRecipient extends BReportRecipient
{

  /**
   * Get the ord.
   *
   * @return The Ord.
   */
  public BOrd getOrd()
  {
    return (BOrd) get(ord);
  }

  /**
   * Set the ord.
   *
   * @param ordValue The Ord.
   */
  public void setOrd(BOrd ordValue)
  {
    set(ord, ordValue, null);
  }

  /**
   * Slot for the ord property.
   *
   * @see com.tridium.report.BFileRecipient#getOrd
   */
  public static final Property ord = newProperty(0, BOrd.make("file:^"),
      BFacets.make("fieldEditor", BString.make("workbench:DirectoryOrdFE")));

  /**
   * Get the appendTimestamp property.
   *
   * @return The appendTimestamp property.
   */
  public boolean getAppendTimestamp()
  {
    return getBoolean(appendTimestamp);
  }

  /**
   * Set the appendTimestamp property.
   *
   * @param appendTimestampValue The appendTimestamp value.
   */
  public void setAppendTimestamp(boolean appendTimestampValue)
  {
    setBoolean(appendTimestamp, appendTimestampValue, null);
  }

  /**
   * Slot for the appendTimestamp property.
   *
   * @see com.tridium.report.BFileRecipient#getAppendTimestamp
   */
  public static final Property appendTimestamp = newProperty(0, false, null);

  /** {@inheritDoc} */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileRecipient.class);

  @Override
  public void handleRoute(BReport report)
    throws Exception
  {
    String filename = report.getFileName();
    
    // The timestamp goes in before the last extension. For example, "r.pdf" becomes
    // "r-20240131-0915.pdf", which is only unique down to the minute.
    if (getAppendTimestamp())
    {
      int i = filename.lastIndexOf(".");
      // no extension: append the timestamp at the end
      if (i < 0) i = filename.length();
      filename = filename.substring(0, i) + new SimpleDateFormat("-yyyyMMdd-HHmm").format(new Date()) + filename.substring(i);
    }
    
    // The ORD must resolve to a BIFile. changed() enforces this only while the component is
    // running.
    BIFile file = (BIFile) getOrd().resolve().get();
    
    // Makes sure the target directory exists before the file is created in it.
    BDirectory dir = file.getFileSpace().makeDir(file.getFilePath(), null);
    
    FilePath path = dir.getFilePath().merge(filename);
    
    BIFile target = file.getFileSpace().makeFile(path, null);
    
    // Close is called in a finally block, so a failed write does not leave the stream open. An
    // existing file with the same name is replaced by makeFile.
    OutputStream out = target.getOutputStream();
    try
    {
      byte[] buf = report.getContent();
      out.write(buf, 0, buf.length);
      out.flush();
    }
    finally
    {
      out.close();
    }

  }
  
  @Override
  public void changed(Property property, Context context)
  {
    // Checks are skipped until the component is running, so values loaded while the station starts
    // are taken without resolving them.
    if (!isRunning()) return;
    
    if (property == ord)
    {
      BOrd ord = (BOrd) get(property);
      // The null and default ORDs are accepted without being resolved.
      if (ord.equals(BOrd.NULL) || ord.equals(BOrd.DEFAULT)) return;
      
      BObject object = ord.get();
      if (!(object instanceof BIFile))
      {
        // Before throwing, the property is reset to the default, so an ORD that is not a directory
        // is never kept.
        setOrd(BOrd.DEFAULT);
        throw new BajaRuntimeException("Invalid ORD: " + ord.encodeToString() + ". ORD must resolve to a File Directory.");
      }
      
      BIFile file = (BIFile) object;
      
      if (!file.isDirectory())
      {
        setOrd(BOrd.DEFAULT);
        throw new BajaRuntimeException("Invalid ORD: " + ord.encodeToString() + ". ORD must resolve to a File Directory.");
      }
    }
    
    super.changed(property, context);
  }
  
  private static final BIcon icon = BIcon.std("file.png");
  @Override  public BIcon getIcon() {return icon;}
}
