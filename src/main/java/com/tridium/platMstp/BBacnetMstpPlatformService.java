package com.tridium.platMstp;

import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.platSerial.BSerialPort;
import com.tridium.platSerial.BSerialPortPlatformService;
import com.tridium.platform.BPlatformService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.TextUtil;
import javax.baja.serial.BISerialService;
import javax.baja.serial.PortDeniedException;
import javax.baja.serial.PortNotFoundException;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

 /*-
 class BBacnetMstpPlatformService
    extends BPlatformService
 {
   actions
   {
     testCommDriver(BBacnetMstpLinkParameters linkParameters)
   }
 }
 */

/*
@@<BBEGIN>@@
*/
public abstract class BBacnetMstpPlatformService extends BPlatformService

{
  //region Action "testCommDriver"

  /**
   * Slot for the <code>testCommDriver</code> action.
   * @see com.tridium.platMstp.BBacnetMstpPlatformService#testCommDriver(BBacnetMstpLinkParameters linkParameters)
   */
  public static final Action testCommDriver = newAction(20, new BBacnetMstpLinkParameters(), null);

  /**
   * Invoke the <code>testCommDriver</code> action.
   * @see com.tridium.platMstp.BBacnetMstpPlatformService#testCommDriver
   */
  public void testCommDriver(BBacnetMstpLinkParameters linkParameters) { invoke(testCommDriver, linkParameters, null); }

  //endregion Action "testCommDriver"

  //region Type

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetMstpPlatformService.class);

  //endregion Type

  
/*
@@<EEND>@@
*/

  /**
   * Constructor
   */
  public BBacnetMstpPlatformService()
  {
      // The description text comes from the lexicon key, so it changes with the lexicon and not
      // with this code.
      setPlatformServiceDescription(getLexicon().getText("BacnetMstpPlatformService.description"));
  }
  
  /**
   * Get the license feature required for this platform service
   * to start.
   */
  public String getLicenseFeature() { return "mstp"; }  
  
  /**
   * Get the icon for the platform service.
   */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("navOnly/serialPortService.png");
  
  /**
   * This is our Global/Central Logger object.
   */
  public static Logger log = Logger.getLogger("platmstp");
    
  /**
   * Return the Types of services provided by this Platform Service.
   */
  public Type[] getServiceTypes()
  {
      // Only this service's own type is advertised, so lookups for any other type never resolve to
      // this object.
      return new Type[] { TYPE };
 }
  
  /**
   * Subclasses supply the native setup and teardown behind the abstract MSTP API below.
   */
  protected abstract boolean initMstp();
  protected abstract void cleanupMstp();
  
// MSTP API Calls
////////////////////////////////////////
 
  /**
   * Start an MSTP driver
   */
  public abstract int startDriver(String trunkName, String osPortName, int baudRate, int address,
    int maxMaster, int maxInfoFrames, MstpListener mstpListener);

  /**
   * Stop an MSTP driver using the driver handle
   */
  public abstract void stopDriver(int driverHandle);

  /**
   * Set the baudrate on the MSTP driver specified by the driver handle.
   */
  public abstract void setBaudRate(int driverHandle, int baudRate);

  /**
   * Set the MSTP max master property for driver specified by the driver handle.
   */
  public abstract void setMaxMaster(int driverHandle, int maxMaster);

  /**
   * Set the MSTP max info frames property for the driver specified by the driver handle.
   */
  public abstract void setMaxInfoFrames(int driverHandle, int maxInfoFrames);

  /**
   * Set the MSTP address on the driver specified by the driver handle.
   */
  public abstract void setAddress(int driverHandle, int address);

  /**
   * Send the data specified as a MSTP frame on the correct trunk. The Trunk on
   * which the MSTP driver is running is specified by the driver handle.
   */
  public abstract void sendFrame(int driverHandle, byte dest, byte[] data, boolean dataExpectingReply);
  
  /**
   * Get the MSTP address of the driver specified by the driver handle.
   * 
   * @param driverHandle
   */
  public abstract int getAddress(int driverHandle);

  /**
   * Sets the parameter specified to the MSTP driver specified
   * @param driverHandle
   * @param key
   * @param value
   */
  public abstract void setParameter(int driverHandle, String key, String value);
  
// Port Lock API Calls
////////////////////////////////////////
  
  /**
   * Lock the serial ports via a lock file for the driver.
   * 
   * @param osPortName
   */
  synchronized void lockSerial(String osPortName) throws PortDeniedException
  {
      // Synchronized with unlockSerial, so on one instance the owner check and the file write
      // cannot interleave. The log line comes before the null check, so a null name is logged as
      // "null" and then rejected.
      if (log.isLoggable(Level.FINE))
          log.fine("Attempting to lock " + osPortName + " for owner BacnetMstp");              
      // Try to create the lock
      
      if (osPortName == null)
          throw new NullPointerException("Can not lock null device");
      
      // Get the name of the lock file based on the OS device name
      String lockFileName = getLockFileName(osPortName);
      if (lockFileName == null)
      {
          log.severe("Can not lock " + osPortName + ", can not map os name to lock file");
          // This returns without a lock file and without throwing, so the caller continues as if
          // the port were locked.
          return;
      }
      
      // See if the file exists and read the owner if it does
      String currentOwner = getLockFileOwner(lockFileName);
      // Only "none" counts as free, and getLockFileOwner returns it only for a missing or
      // unreadable file. An empty file trims to "" and is refused. A file holding
      // "station:BacnetMstp" is also refused, so locking twice fails.
      if (!"none".equalsIgnoreCase(currentOwner))
      {
          log.severe("Unable to create lock for " + osPortName + " for owner BacnetMstp, already owned by " + currentOwner);
          throw new PortDeniedException("Unable to create lock for " + osPortName + " for owner BacnetMstp, already owned by " + currentOwner);
      }
      
      try
      {
          FileOutputStream fos = null;
          
          try
          {
              // The privileged block lets the file open use this code's permissions rather than
              // the caller's. Unwrapping at 384 lets the outer catch log the real IOException
              // text.
              fos = AccessController.doPrivileged((PrivilegedExceptionAction<FileOutputStream>)() -> new FileOutputStream(lockFileName));
          }
          catch(PrivilegedActionException pae)
          {
              throw pae.getException();
          }
          
          // Write the owner to the file
          fos.write((STATION_PREFIX + "BacnetMstp").getBytes());

          fos.close();
      }
      catch(Exception e)
      {
          // Every open or write failure becomes a PortDeniedException, and the serial service
          // owner is not updated.
          log.severe("Unable to create lock for " + osPortName + " for owner BacnetMstp : " + e);
          throw new PortDeniedException("Unable to create lock for " + osPortName + " for owner BacnetMstp : " + e);
      }
      
      // Update the status in the serial port platform service
      setOwner(osPortName, "BacnetMstp");     
      
      if (log.isLoggable(Level.FINE))
          log.fine(osPortName + " locked for owner BacnetMstp");
  }
  
  /**
   * Unlock the serial port via a lock file for the driver.
   * 
   * @param osPortName
   */
  synchronized void unlockSerial(String osPortName) throws PortDeniedException
  {
      if (log.isLoggable(Level.FINE))
          log.fine("Attempting to unlock " + osPortName + " as owner BacnetMstp");              
      
      if (osPortName == null)
          throw new NullPointerException("Can not unlock null device");
      
      // Get the name of the lock file based on the OS device name
      String lockFileName = getLockFileName(osPortName);
      if (lockFileName == null)
      {
          log.severe("Can not unlock " + osPortName + ", can not map lock file");
          return;
      }
      
      // See if the file exists and read the owner if it does
      String currentOwner = getLockFileOwner(lockFileName);
      // Only a lock whose content equals "station:BacnetMstp", ignoring case, may be removed. A
      // missing file reads as "none", so unlocking a port that is not locked throws.
      if (!currentOwner.equalsIgnoreCase( STATION_PREFIX + "BacnetMstp"))
      {
          throw new PortDeniedException("Unable to unlock " + osPortName 
              + ", BacnetMstp does not have the port lock, owned by " + currentOwner);          
      }
      
      // Try to delete the file
      File file = new File(lockFileName);
      // If the delete fails, the exception is thrown before setOwner, so the serial service keeps
      // showing BacnetMstp.
      boolean result = AccessController.doPrivileged((PrivilegedAction<Boolean>)file::delete);
      if (!result)
      {
          throw new PortDeniedException("Unable to unlock " + osPortName + ", failed to delete " + lockFileName);
      }
            
      // Update the status in the serial port platform service
      setOwner(osPortName, "none");  
      
      if (log.isLoggable(Level.FINE))
          log.fine("Successfully released BacnetMstp lock on " + osPortName);
  }
  
  /**
   * Read the owner out of the lock file
   *
   * @param lockFileName The name of the lock file to read the current owner.
   * @return Returns the current owner of the lock file as a string.  If no
   *         locked returns "none".
   */
  private String getLockFileOwner(String lockFileName)
  {
      // The result is "none" when the file is missing or any read fails. A warning is logged only
      // for failures other than FileNotFoundException.
      FileInputStream fis = null;
      
      try
      {
          try
          {
              fis = AccessController.doPrivileged((PrivilegedExceptionAction<FileInputStream>)() -> new FileInputStream(lockFileName));
          }
          catch(PrivilegedActionException pae)
          {
              throw pae.getException();
          }
          
          // Read the file contents
          StringBuilder buf = new StringBuilder();
          int c = fis.read();
          while (c != -1)
          {
              // Each byte becomes one char, so only single-byte content such as the ASCII owner
              // string round-trips exactly.
              buf.append((char)c);
              c = fis.read();
          }

          fis.close();
          
          // Get the current owner out of the file
          String owner = buf.toString().trim();
          
          // Strip line breaks
          owner = TextUtil.replace(owner, "\n", "");
          // Line breaks inside the text are removed after trimming, for example
          // "station:Bacnet\r\nMstp\n" becomes "station:BacnetMstp".
          owner = TextUtil.replace(owner, "\r", "");          
          
          return owner;
      }
      catch (FileNotFoundException fnf)
      {
          // Do nothing
      }
      catch (Exception e)
      {
          log.log(Level.WARNING, "Problem reading lock file " + lockFileName + " for BacnetMstp defaulting to no ownership", e);
      }
      finally
      {
          try
          {
              // On success the stream was already closed above. Closing a closed FileInputStream
              // again has no effect.
              if (fis != null)
                  fis.close();
          }
          catch (Exception e)
          {
              // Do nothing
          }
      }
      
      return "none";
  }
  
  /**
   * Update the serial port platform service's state to specified owner string.
   * @param osPortName  This is not a trunk name or the user friendly name.  This
   *                    is the os port name such as COM01
   * @param owner
   */
  private void setOwner(String osPortName, String owner)
  {
      // If the serial service is missing, the owner shown there is left unchanged and only a log
      // line records it.
      if (getSerialService() == null)
      {
          log.severe("Could not locate serial port platform service, can not lock serial port for BacnetMstp");      
          return;
      }
      
      String[] portNames = serialPortPlatformService.getPortNames();
      
      for (String portName : portNames)
      {
          BSerialPort serialPort = (BSerialPort)serialPortPlatformService.get(portName);
          
          // The OS name is matched ignoring case, and only the first matching port is updated.
          if (serialPort.getOsPortName().equalsIgnoreCase(osPortName))
          {
              serialPort.setOwner(owner);
              return;
          }
      }        
  }
  
  
  /**
   * Map the os port name to the name of its lock file.
   *
   * @param osPortName
   * @return the lock file name, or null if it can not be mapped
   */
  private String getLockFileName(String osPortName)
  {
      // Unlike setOwner, the loop does not stop, so when several ports share an OS name the last
      // one's index is used.
      if (getSerialService() == null)
      {
          log.severe("Could not locate serial port platform service, can not lock serial port for BacnetMstp");      
          return null;
      }
         
      int index = -1;
      String[] portNames = serialPortPlatformService.getPortNames();
      
      for (String portName : portNames)
      {
          BSerialPort serialPort = (BSerialPort)serialPortPlatformService.get(portName); 
          if (serialPort.getOsPortName().equalsIgnoreCase(osPortName))
              index = serialPort.getPortIndex();
      }
      
      if (index == -1)
      {
          log.severe("Could not locate serial port index in serial port platform service serial platform service, can not lock serial port for BacnetMstp");
          return null;
      }
      
      // With index 2 this gives "/dev/shmem/ser2.owner" on a Tridium QNX platform. A name
      // containing "gprs" (case-sensitive) gives "/dev/shmem/sergprs2.owner". Elsewhere it gives
      // "<temp>/niagara-ser2.owner".
      if ((PlatformUtil.isTridiumPlatform()) && (OperatingSystemEnum.isOS(OperatingSystemEnum.qnx)))
      {
          if (osPortName.contains("gprs"))
              return "/dev/shmem" + File.separatorChar + "sergprs" + index + ".owner";
          
          return "/dev/shmem" + File.separatorChar + "ser" + index + ".owner";
      }
      
      return _TEMP_DIRECTORY + File.separatorChar + "niagara-ser" + index + ".owner";
  }
  
  
  /**
   * Look up the serial port platform service on first use.
   *
   * @return the serial port platform service, or null if not found
   */
  private static BSerialPortPlatformService getSerialService()
  {
      // The service found is cached in a static field shared by all instances. A failed lookup
      // leaves the field null, so the next call tries again.
      if (serialPortPlatformService == null)
      {
          try
          {
              serialPortPlatformService =
                  (BSerialPortPlatformService) Sys.getService(BSerialPortPlatformService.TYPE);
          }
          catch (Exception e)
          {
              // Do nothing
          }
      }
      return serialPortPlatformService;
  }
  
  /**
   * The temp directory is resolved once at class load, under this code's own permissions.
   */
  private static String _TEMP_DIRECTORY = AccessController.doPrivileged((PrivilegedAction<String>) () -> PlatformUtil.getPlatformProvider().getTempDirPath());
  /**
   * Lock files written by this class hold this prefix followed by the owner name, which is what
   * unlockSerial compares against.
   */
  private static String STATION_PREFIX = "station:";
  private static BSerialPortPlatformService serialPortPlatformService = null;
  
  // Map between handle to names
  HashMap<Integer, String> handleToName = new HashMap<Integer, String>();
  
  /////////////////////////////////////////////////////
  // Test Functions
  /////////////////////////////////////////////////////
  
  /**
   * Prefix of MSTP trunk names
   */
  public static final String MSTP_TRUNK_PREFIX = "/dev/mstp";
    
  /**
   * Call doTestCommDriverEntry() but create the process in a seperate
   * thread.
   *  
   * @param linkParameters MSTP Parameters like serial port, baud, etc
   */
  public void doTestCommDriver(final BBacnetMstpLinkParameters linkParameters)
  {
      // Create a new thread and run the code there.
      Thread th = new Thread("TestCommDriver")
      {
          @Override
          public void run()
          {
              // Running on a separate thread lets the action return at once. Results appear only
              // in the log.
              doTestCommDriverEntry(linkParameters);
          }          
      };
      
      th.start();      
  }
  
  /**
   * Test the MSTP driver API on the serial port given by the link
   * parameters, then send WHOIS frames to the destination address.
   */
  public void doTestCommDriverEntry(BBacnetMstpLinkParameters linkParameters)
  {
      log.info("[TestCommDriver] Start");
            
      BComponent serialPortComponent = null;
      BISerialService serialService = null;
        
      // First load up the serial service
      try
      {
          serialService = (BISerialService)Sys.getService(BISerialService.TYPE);
          // The port slots are read right after this call, so they need to be loaded first.
          serialService.checkPropertiesLoaded();
      }
      catch (Exception e)
      {           
          log.log(Level.SEVERE, "[TestCommDriver] ERROR: Failed to load serial port service, can not test MSTP", e);
          return;
      }      
     
      String serialPortName = linkParameters.getSerialPort();
      boolean lockSucceeded = false;
      
      String osName = "none";
      
      try
      {     
          // Resolve the serial port name
          serialPortComponent = (BComponent)((BComponent)serialService).get(serialPortName);
          // An unknown port name yields null here and is reported as PortNotFoundException.
          if (serialPortComponent == null)
              throw new PortNotFoundException(serialPortName);
          
          Property p = serialPortComponent.getProperty("owner");
          String owner = serialPortComponent.getString(p);
          
          // Lock the port temporarily for use here
          if (owner == null)
          {
              // This claim uses only the port's owner property and never creates a lock file. A
              // null owner, "" or "none" counts as free.
              serialPortComponent.setString(p, "BacnetMstpTest");
          }
          else if ((owner.length() == 0) || (owner.equals("none")))
          {
              serialPortComponent.setString(p, "BacnetMstpTest");
          }
          else
          {
              throw new PortDeniedException(serialPortName + " is already owned by " + owner);
          }
          
          // Flag the lock succeeded
          lockSucceeded = true;
                      
          // Resolve to OS name
          Property osPortNameProp = serialPortComponent.getProperty("osPortName");
          // A blank OS name is rejected because every driver call below needs it.
          osName = serialPortComponent.getString(osPortNameProp);          
          if ((osName == null) || (osName.trim().length() == 0))
          {
              throw new PortDeniedException(serialPortName + " has invalid os name " + osName);              
          }          
      }
      catch (Exception e)
      {
          // Unlock the port
          try
          {
              // The owner is reset only if this run set it, so a denial does not clear another
              // owner's claim.
              if (lockSucceeded)
              {
                  Property p = serialPortComponent.getProperty("owner");
                  serialPortComponent.setString(p, "none");
              }
          }
          catch (Exception ignore) { }
          
          log.log(Level.SEVERE, "[TestCommDriver] ERROR: Failed to resolve serial port " + serialPortName + " to OS name, can not test MSTP", e);
          return;
      }
      
      // Now test all the exception cases up front
      try
      {
          try
          {
              // Each invalid-argument probe is wrapped on its own and catches Throwable, so an
              // exception or error from one probe does not skip the rest. Outcomes are not
              // checked.
              log.info("[TestCommDriver] Trying startDriver(null, " + osName + ", 1, 1, 1, 1, null);");
              startDriver(null, osName, 1, 1, 1, 1, null);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying startDriver(\"\", null, 1, 1, 1, 1, null);");
              startDriver("", null, 1, 1, 1, 1, null);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying startDriver(\"\", " + osName + ", -1, 1, 1, 1, null);");
              startDriver("", osName, -1, 1, 1, 1, null);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying startDriver(\"\", " + osName + ", 1, -1, 1, 1, null);");
              startDriver("", osName, 1, -1, 1, 1, null);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying startDriver(\"\", " + osName + ", 1, 1, -1, 1, null);");
              startDriver("", osName, 1, 1, -1, 1, null);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying startDriver(\"\", " + osName + ", 1, 1, 1, -1, null);");
              startDriver("", osName, 1, 1, 1, -1, null);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying startDriver(\"\", " + osName + ", 1, 1, 1, -1, null);");
              startDriver("", osName, 1, 1, 1, -1, null);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying stopDriver(-1);");
              stopDriver(-1);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying setBaudRate(-1, 57600);");
              setBaudRate(-1,57600);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying setBaudRate(1, -1);");
              setBaudRate(1,-1);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying setMaxMaster(-1, 127);");
              setMaxMaster(-1, 127);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying setMaxMaster(1, -1);");
              setMaxMaster(1, -1);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying setMaxInfoFrames(-1, 20);");
              setMaxInfoFrames(-1, 20);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying setMaxInfoFrames(1, -1);");
              setMaxInfoFrames(1, -1);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying setAddress(-1, 1);");
              setAddress(-1, 1);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying setAddress(1, -1);");
              setAddress(1, -1);
          }
          catch (Throwable t)
          {
              // Do nothing
          }         
          
          try
          {
              log.info("[TestCommDriver] Trying sendFrame(-1, (byte)0, new byte [] { 0x00 }, false);");
              sendFrame(-1, (byte)0, new byte [] { 0x00 }, false);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying sendFrame(1, (byte)1, null, false);");
              sendFrame(1, (byte)1, null, false);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying setParameter(-1, 'foo', 'foo');");
              setParameter(-1, "foo", "foo");
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying setParameter(1, null, 'foo');");
              setParameter(1, null, "foo");
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying setParameter(1, 'foo', null);");
              setParameter(1, "foo", null);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          try
          {
              log.info("[TestCommDriver] Trying getAddress(-1);");
              getAddress(-1);
          }
          catch (Throwable t)
          {
              // Do nothing
          }
          
          // This line is reached whenever no probe hangs, whatever the probes returned.
          log.info("[TestCommDriver] Link checks passed");
      
          // Start the MSTP driver
          int handle;
          try
          {
              // Start the driver for further testing
              log.info("[TestCommDriver] Starting the MSTP driver on [ trunk = /dev/mstp1 | device = " + osName + " | baud = 19200 | address = 1 | max master = 127 | max info frames = 20 ]");
              // The trunk name is fixed, and the baud rate is passed as the enum ordinal.
              handle = startDriver("/dev/mstp1", osName, linkParameters.getBaudRate().getOrdinal(), linkParameters.getAddress(),
                    linkParameters.getMaxMaster(), linkParameters.getMaxInfoFrames(), new MstpTrunkTestListener());
          }
          catch (Exception e2)
          {
              log.log(Level.SEVERE, "[TestCommDriver] ERROR: Failed to open the MSTP port, can not test MSTP", e2);
              // Returning here still runs the finally block, which resets the port owner.
              return;
          }
          
          log.info("[TestCommDriver] Opened the MSTP driver, handle = " + handle);
      
          try
          {
              // Now transmit a WHOIS across the driver trunk
              setBaudRate(handle, linkParameters.getBaudRate().getOrdinal());
              // These calls, together with setBaudRate above, re-send the values already given to
              // startDriver. That exercises each setter on a live handle.
              setAddress(handle, linkParameters.getAddress());
              setMaxMaster(handle, linkParameters.getMaxMaster());
              setMaxInfoFrames(handle, linkParameters.getMaxInfoFrames());
              
              // BACnet WHOIS frame
              byte [] whois = new byte [] { (byte)0x01, (byte)0x20, (byte)0xFF, (byte)0xFF, (byte)0x00, (byte)0xFF, (byte)0x10, (byte)0x08 };
              
              int destination = linkParameters.getDestinationAddress();
              // Each send is followed by a one-second wait, so the loop takes at least about ten
              // seconds.
              int messagesToSend = 10;
              
              // The counters are static, so this reset clears them for every instance. Two runs at
              // once would share the counts.
              numMessagesSent = 0;
              numMessagesReceived = 0;
              
              while (numMessagesSent < messagesToSend)
              {
                  // For example, a destination of 200 is logged as 200 but sent as the byte -56.
                  log.info("[TestCommDriver] Sending WHOIS to " + (destination & 0xFF) + ", message count = " + numMessagesSent);
                
                  // Send a copy of the frame
                  byte [] tx = new byte [whois.length];
                  // A fresh copy per send means a driver that keeps or changes the array cannot
                  // alter later frames.
                  System.arraycopy(whois, 0, tx, 0, whois.length);
                  sendFrame(handle, (byte)(destination & 0xFF), tx, false);  
                  
                  // Wait 1 second to see if we get a reply
                  try { Thread.sleep(1000); } catch (InterruptedException ie) { }
                  
                  // An interrupted sleep is ignored, so interrupting the thread does not shorten
                  // the run.
                  numMessagesSent++;
              }
              
              log.info("[TestCommDriver] Number of message sent = " + numMessagesSent);
              log.info("[TestCommDriver] Number of messages received = " + numMessagesReceived);
              
              if (numMessagesSent != numMessagesReceived)
              {
              }
          }
          catch (Exception e1)
          {
              log.log(Level.SEVERE, "[TestCommDriver] Failed to transmit message: ", e1);
          }
          
          // Stop the driver
          try
          {
              log.info("[TestCommDriver] Stopping the MSTP driver on [ trunk = /dev/mstp1 | device = " + osName + " ]");
              stopDriver(handle);              
          }
          catch (Exception e3)
          {
              log.log(Level.SEVERE, "[TestCommDriver] ERROR: Failed to open the MSTP port, can not test MSTP", e3);
              return;
          }
          
          log.info("[TestCommDriver] Driver closed");
      }
      finally
      {
          // Since the lock succeeded always try to remove it
          try
          {
              // This runs on every exit after the claim, including the early returns, and resets
              // the owner to "none".
              if (lockSucceeded)
              {                  
                  Property p = serialPortComponent.getProperty("owner");
                  serialPortComponent.setString(p, "none");
              }
          }
          catch (Exception ignore) { }   
          
          log.info("[TestCommDriver] End");
      }      
  }
 
  /**
   * Handler for receiving frames being sent towards this guy
   */
  class MstpTrunkTestListener implements MstpListener
  {
      @Override
      public void receiveFrame(byte srcAddress, byte[] data, boolean dataExpectingReply)
      {
          // Null or empty frames are not counted as replies.
          if ((data != null) && (data.length > 0))
          {
              // srcAddress is a signed byte, so station 200 is logged as -56.
              log.info("[TestCommDriver] Received MSTP Frame: SRC " + srcAddress + " DATA " + TextUtil.bytesToHexString(data) + " DER " + dataExpectingReply);
              numMessagesReceived++;
          }
      }      
  }
  
  private static int numMessagesSent = 0;
  private static volatile int numMessagesReceived = 0;  
}
