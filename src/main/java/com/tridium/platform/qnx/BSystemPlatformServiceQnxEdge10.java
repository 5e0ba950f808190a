/*
 * Writes the Fox service's public ports and enabled flags to a properties file under the protected
 * station home, and rewrites that file only when the settings differ from what was last written.
 * At station start the existing file is read to seed the last-written copy, and an export is tried
 * at once. After that, a save listener registered at start repeats the export on every station
 * save, and it is removed when the service stops. The last-written copy is a static field, so all
 * instances of this class share it.
 */
package com.tridium.platform.qnx;

import com.tridium.fox.sys.BFoxService;
import com.tridium.platform.BPlatform;
import com.tridium.sys.station.Station;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Properties;
import java.util.logging.Level;

import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSystemPlatformServiceQnxEdge10 extends BSystemPlatformServiceQnx for
 * an Edge 10 device running QNX; it exports the Fox configuration on save.
 */
public class BSystemPlatformServiceQnxEdge10
  extends BSystemPlatformServiceQnx
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "minFreeHeap"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code minFreeHeap} property.
   */
  public static final Property minFreeHeap = newProperty(Flags.READONLY, 8, null);
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformServiceQnxEdge10.class);
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  public final void stationStarted()
  {
    // The listener is registered before the try block, so station saves still trigger exports if
    // the startup read or export below fails.
    Station.addSaveListener(saveListener);
    // Starting from an empty map means that when no file exists yet, the first export always
    // differs and writes the file.
    lastSavedFoxProperties = new Properties();

    try
    {
      super.stationStarted();
      File propsFile = new File(FOX_PROPERTIES_PATH);
      // Loading the existing file lets the export below skip the write when the values on disk
      // already match the current Fox settings.
      if(propsFile.exists())
      {
        lastSavedFoxProperties = readPropertiesFile(propsFile);
      }
      
      exportFoxProperties();
    }
    catch(Exception e)
    {
      // A failure in the superclass start, the file read or the service lookup is logged here and
      // start carries on; the export then waits for the next station save.
      BPlatform.log.log(Level.SEVERE, "Unexpected failure to save file at " + FOX_PROPERTIES_PATH);      
    }
  }

  @Override
  public final void serviceStopped()
    throws Exception
  {
    super.serviceStopped();
    Station.removeSaveListener(saveListener);
  }
  
  /**
   * Export current Fox configuration if the Fox service's settings have changed since the last save
   */
  private void exportFoxProperties()
  {
    BFoxService service = (BFoxService)Sys.getService(BFoxService.TYPE);
    
    String foxPort = String.valueOf(service.getFoxPort().getPublicServerPort());
    String foxsPort = String.valueOf(service.getFoxsPort().getPublicServerPort());
    
    Properties props = new Properties();
    props.setProperty("foxPort", foxPort);
    props.setProperty("foxEnabled", String.valueOf(service.getFoxEnabled()));
    props.setProperty("foxsPort", foxsPort);
    props.setProperty("foxsEnabled", String.valueOf(service.getFoxsEnabled()));
    props.setProperty("foxsOnly", String.valueOf(service.getFoxsOnly()));
    
    // Properties compares entry by entry, and loaded values are strings just like these, so a file
    // holding the same five values causes no write; for example, changing only foxsOnly from false
    // to true makes the maps differ and the file is rewritten.
    if (!props.equals(lastSavedFoxProperties))
    {
      try
      {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream())
        {
          props.store( out, "Do not modify the contents of this file");
          out.flush();
          powerSafeSave(out.toByteArray(), FOX_PROPERTIES_PATH);
          // The copy is replaced only after the write returns, so a failed write keeps the old
          // values and the next save tries again.
          lastSavedFoxProperties = props;
        }
      }
      catch(Exception e)
      {        
        BPlatform.log.log(Level.SEVERE, "Failure to export data to file: " + FOX_PROPERTIES_PATH, e);
      }
    }
  }

  /**
   * The read runs as a privileged action; AccessController wraps an I/O failure in a
   * PrivilegedActionException before it reaches the caller.
   */
  private static Properties readPropertiesFile(final File propsFile) throws Exception
  {
    final Properties props = new Properties();
    AccessController.doPrivileged(
      new PrivilegedExceptionAction<Void>()
      {
        @Override
        public Void run() throws Exception
        {
          try(FileInputStream inStream = new FileInputStream(propsFile))
          {
            props.load( inStream );
          }
          return null;
        }
      });
    return props;
  }


  /////////////////////////////////////////////////////////////
  // Internals
  /////////////////////////////////////////////////////////////


  private static final String FOX_PROPERTIES_PATH = Sys.getProtectedStationHome() + File.separator + "export" + File.separator + "foxConfig.properties";

  private static Properties lastSavedFoxProperties = null;

  private final QnxEdge10ServiceSaveListener saveListener = new QnxEdge10ServiceSaveListener();

  private final class QnxEdge10ServiceSaveListener
  implements Station.SaveListener
  {
    /**
     * Each station save runs the export again, which writes only if the Fox settings have changed.
     */
    public void stationSave() throws Exception
    {
      exportFoxProperties();
    }

    public void stationSaveOk() throws Exception {}
    
    public void stationSaveFail(String cause) throws Exception {}

    @Override
    public final String toString()
    {
      return "SystemPlatformServiceSaveListener " + BSystemPlatformServiceQnxEdge10.this.getNavOrd();
    }
  }
  
  private static final String FOX_EXPORT_FILENAME = "foxConfig.properties";
}
