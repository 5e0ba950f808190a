/*
 * Drives BACnet MS/TP serial trunks on QNX through a native library plus a separate mstp daemon
 * process. On service start the library is loaded and, unless the daemon's device node already
 * exists, the daemon is launched. Its trunk count and usage timeout come from an options file and
 * are capped by the license. Service stop destroys the daemon only if this instance launched it.
 * startDriver locks the serial port, opens a native handle for a named trunk and starts a listener
 * thread that feeds received frames to an MstpListener; stopDriver undoes those steps, and the
 * other public methods check the natives and forward to native calls by handle.
 */
package com.tridium.platMstp;

import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.platform.PlatformUtil;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.logging.Level;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseDatabaseException;
import javax.baja.nre.util.FileUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.serial.PortDeniedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetMstpPlatformServiceQnx
    extends BBacnetMstpPlatformService
{
                 @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BBacnetMstpPlatformServiceQnx.class);
   
   //
   //  Platform checks
   //
      
   /**
    * Valid only on Tridium QNX platforms.
    */
   public boolean isValidPlatform()
   {
      // Both must hold: the platform check and a QNX operating system.
      return (PlatformUtil.isTridiumPlatform()) && 
             (OperatingSystemEnum.isOS(OperatingSystemEnum.qnx));
   }
   
   //
   //  Service
   //
   
    /**
     * Load the natives.
     */
    protected synchronized boolean loadLibraries()
    {
        // Once the static flag is set, every later call skips loading; a failure leaves it false,
        // so a later call retries.
        if (nativesLoaded)  
            return true;
        
        return AccessController.doPrivileged(new java.security.PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    log.fine("Loading platmstp native library");
                    System.loadLibrary("platmstp");
                    nativesLoaded = true;
                }
                catch (Throwable e)
                {
                    // Failures, including UnsatisfiedLinkError, are logged and reported as a false
                    // return.
                    log.log(Level.SEVERE, "Cannot load platmstp native library", e);
                }
                
                return nativesLoaded;
            }
        });
    }  
          
    public void serviceStarted()
        throws Exception
    {                
        // initMstp here either returns true or throws, so a failed start normally surfaces through
        // its exception rather than through this check.
        if (!initMstp())
            throw new RuntimeException("failed to initialize mstp platform driver");
        log.fine("mstp initialization complete");
        super.serviceStarted();
    }
    
    /**
     * Cleanup.
     */
    public void serviceStopped()
        throws Exception
    {
        // The daemon is stopped before the base service stops.
        cleanupMstp();
        log.fine("mstp cleanup complete");

        super.serviceStopped(); 
    }                              

    //
    //  The following mstp commands are all via native methods to the mstp driver
    //
    protected boolean initMstp()
    {
        // A missing library aborts the start with an exception before any daemon work is done.
        if (!loadLibraries())
            throw new RuntimeException("Cannot load mstp natives");

        try
        {
            // The file checks, the file read and the process launch run privileged under this
            // code's permissions. A checked exception thrown from run arrives wrapped in
            // PrivilegedActionException and is rethrown below inside a RuntimeException.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>()
            {
                public Object run() throws Exception
                {                    
                    // determine if this is a 2nd instance of this service from a different station                    
                    File f = new File("/dev/mstp1");
                    // If /dev/mstp1 exists, the daemon is taken to be running already, for example
                    // started by another station's instance of this service. No second daemon is
                    // launched, and mstpd stays null.
                    if (f.exists())
                    {
                        log.info("MSTP daemon already running");
                    }                    
                    else
                    {    
                        // start the mstp daemon, passing -n <maxTrunks> -u <usageTimeout> 
                        // from the startup argument in the cookies file
                        int numTrunks = 6;
                        // The defaults are 6 trunks and a usage timeout of 20; extraOpts collects
                        // any other options to pass on to the daemon.
                        int usageTimeout = 20;                        
                        String extraOpts = "";
                        
                        // read mstp.opt file for driver startup parameters
                        String optString = "-n " + numTrunks + " -u " + usageTimeout;
                        try
                        {
                            // The file's contents replace the default string wholesale; if the
                            // file cannot be read, the default string is parsed instead, which
                            // yields the same values.
                            optString = FileUtil.readString(new File("/var/cookies/mstp.opt"));
                        }
                        catch (IOException ioe)
                        {
                            // keep the default options
                        }
                        // Splitting on '-' turns '-n 4 -u 30 -x' into '', 'n 4 ', 'u 30 ' and 'x',
                        // giving numTrunks 4, usageTimeout 30 and extraOpts ' -x'.
                        String[] opts = optString.split("-");
                        for (int i=0; i < opts.length; i++)
                        {
                            String arg = opts[i].trim();
                            if (arg.length() == 0)
                                continue; // first opt will be blank ignore
                            
                            // Each piece is matched on its first letter: n sets the trunk count
                            // and u the usage timeout. Pieces starting with ? or t are dropped,
                            // and anything else is passed on as ' -' plus the piece.
                            if (arg.startsWith("n"))
                            {
                                try
                                {
                                    // A missing or non-numeric value, for example 'n' or 'n x',
                                    // throws NumberFormatException, so numTrunks keeps its current
                                    // value.
                                    numTrunks = Integer.parseInt(arg.substring(1).trim());
                                }
                                catch (NumberFormatException nfe) {} // use default
                                catch (IndexOutOfBoundsException bounds) {} // use default
                            }
                            else if (arg.startsWith("u"))
                            {
                                try
                                {
                                    // The usage timeout falls back the same way.
                                    usageTimeout = Integer.parseInt(arg.substring(1).trim());
                                }
                                catch (NumberFormatException nfe) {} // use default
                                catch (IndexOutOfBoundsException bounds) {} // use default
                            }
                            else if (arg.startsWith("?") || arg.startsWith("t"))   
                            {
                                //unsupported options, just use defaults
                            }
                            else
                                extraOpts += " -" + arg;
                        }  

                        // check license just to make sure
                        try
                        {
                            // The licensed trunk count stays 6 when port.limit is absent or
                            // 'none'.
                            int numTrunksLicensed = 6;                               
                            // getLicenseFeature supplies the feature name. A
                            // FeatureNotLicensedException or LicenseDatabaseException is caught
                            // below and skips the launch, so initMstp still returns true with no
                            // daemon running.
                            Feature feat = Sys.getLicenseManager().checkFeature("tridium", getLicenseFeature());                          
                            
                            // determine number of supported ports
                            String portLimit = feat.get("port.limit");
                            // Lower-casing lets 'None' and 'NONE' match as well.
                            if (portLimit != null && !TextUtil.toLowerCase(portLimit).equals("none"))
                                numTrunksLicensed = Integer.parseInt(portLimit);
                            // The licensed value is capped at 6 and can only lower numTrunks. For
                            // example, -n 6 with port.limit 2 gives 2 trunks, while -n 4 with
                            // port.limit 10 keeps 4.
                            if (numTrunksLicensed > 6)
                                numTrunksLicensed = 6;
                            if (numTrunksLicensed < numTrunks)
                                numTrunks = numTrunksLicensed;                            
                            
                            // start the mstp daemon
                            mstpd = Runtime.getRuntime().exec("/proc/boot/mstp -n " + numTrunks + " -u " + usageTimeout + extraOpts);
                        }
                        catch (FeatureNotLicensedException e)
                        {
                        }
                        catch (LicenseDatabaseException ldbe)
                        {
                        }
                    }
                    return null;
                }
            });
            return true;
        }
        catch (PrivilegedActionException pae)
        {
            throw new RuntimeException(pae.getException());
        } 
    }
    
    protected void cleanupMstp()
    {
        // mstpd is non-null only when this instance launched the daemon; clearing it makes a
        // second cleanup call do nothing.
        if (mstpd != null)
        {
            mstpd.destroy();
            mstpd = null;
        }
    }

    public int startDriver(String trunk, String osSerialPortName, int baudRate, int tsAddr, int maxMaster, 
    		int maxFrames, MstpListener linkListener) 
    {            
        log.fine("Starting mstp driver: " + osSerialPortName + " at " + baudRate + " baud, tsAddr=" + tsAddr 
                        + " maxMaster=" + maxMaster + " maxInfoFrames=" + maxFrames);
        // Every public method repeats this guard, so a call made before serviceStarted still loads
        // the library or fails with a RuntimeException.
        if (!loadLibraries())
            throw new RuntimeException("Cannot load mstp natives");
        
        if (osSerialPortName == null)
            throw new NullPointerException("Can start MSTP driver on null device");
        
        // lock serial port
        boolean success;
        try
        {
            // The lock is taken before the native open. success stays false until the handle is
            // registered and its listener started, and the finally block unlocks the port on
            // anything short of that.
            lockSerial(osSerialPortName);
            success = false;
        }
        catch(PortDeniedException pde)
        {
            log.severe("Could not open mstp on serial port " + osSerialPortName + ", failed to obtain lock");
            throw new RuntimeException("Cannot open mstp");
        }

        try
        {
            // The trunk name is passed to the native open along with the port settings. A return
            // of -1 means failure, which throws so the finally block releases the lock.
            int handle = openDriver0(trunk, osSerialPortName, baudRate, tsAddr, maxMaster, maxFrames);
            if (handle == -1)
            {
                log.severe("Could not open mstp on serial port: " + osSerialPortName);
                throw new RuntimeException("Cannot open mstp");
            }
                
            // Lets stopDriver find the port to unlock from the handle alone.
            handleToName.put(handle, osSerialPortName);

            // Start a listener thread for this trunk
            MstpTrunkListener trunkListener = new MstpTrunkListener(handle, linkListener);
            // The thread is named after the handle, for example mstp2 for handle 2.
            Thread trunkListenerThread = new Thread(trunkListener, "mstp" + handle);
            trunkListenerThread.start();
            // myThread is assigned after start so stopDriver can interrupt the thread; registering
            // the listener in trunkListeners is what makes the handle stoppable.
            trunkListener.myThread = trunkListenerThread;
            trunkListeners.put(handle, trunkListener);

            success = true;
            return handle;
        }
        finally
        {
            // unlock serial port if unsuccessful in opening mstp
            if (!success)
            {
	            try
	            {
	            	log.fine("Failed to open MSTP, unlocking serial device " + osSerialPortName);
	                unlockSerial(osSerialPortName);
	            }
	            catch (PortDeniedException pde)
	            {
	                log.log(Level.WARNING, "Failed to unlock mstp serial device " + osSerialPortName, pde);            	
	            }
            }
        }
    }
            
    public void stopDriver(int handle)
    {            
        log.fine("stopping mstp driver");
        if (!loadLibraries())
            throw new RuntimeException("Cannot load mstp natives");

        // Look up the listener for this trunk
        MstpTrunkListener ls = (MstpTrunkListener)trunkListeners.get(handle);
        // Handles that startDriver never returned have no entry and are rejected before any native
        // call.
        if (ls == null)
            throw new RuntimeException("Invalid handle " + handle);
                
        // Stop listener thread
        ls.done = true;
        // done is set before the interrupt and the close, so the listener loop ends and does not
        // print the exception its receive may throw when the handle closes.
        ls.myThread.interrupt();
        // NB: we don't join on listener thread b/c it might be blocked on native method

        // Close the driver
        closeDriver0(handle);
                
        // unlock the serial port
        String osPortName = handleToName.remove(handle);
        // An unlock failure is logged but not thrown, so the stop still finishes.
        try
        {
            unlockSerial(osPortName);
        }
        catch (PortDeniedException pde)
        {
            log.log(Level.SEVERE, "Failed to unlock mstp serial device " + osPortName, pde);
        }

        log.fine("mstp driver stopped");
    }

    /**
     * MSTP trunk input reader.
     */
    class MstpTrunkListener implements Runnable
    {            
        public MstpTrunkListener(int handle, MstpListener linkListener)
        {
            this.handle = handle;
            this.linkListener = linkListener;
        }
        
        public void run()
        {
            // One frame object is refilled by each rcvFrame0 call and read out before the next
            // call.
            MstpFrame frame = new MstpFrame();
            
            log.fine("mstp trunk listener starting");
            // The volatile done flag is checked only between receives, so after stopDriver the
            // loop ends once the current receive returns or throws.
            while(!done)
            {
                // Without a linkListener, frames are still received but are discarded.
                try 
                {     
                    // receive an MSTP frame
                    rcvFrame0(handle, frame);

                    // notify LinkListener of this frame
                    if (linkListener != null)
                        linkListener.receiveFrame(frame.getSrcAddr(), frame.getData(), frame.getDataExpectingReply());
                }
                catch(Exception e)
                { 
                    if (!done)
                        e.printStackTrace(); // ignore exceptions once stopped, e.g. while blocked in rcvFrame0
                }
            }
            log.fine("mstp trunk listener done");
        }
           
        int handle;
        volatile boolean done = false;
        MstpListener linkListener;
        /**
         * Set by startDriver once the thread has started, and used only to interrupt it.
         */
        Thread myThread;        
    }
    
    
    //
    //  MSTP methods
    //

    public void sendFrame(int handle, byte destAddr, byte[] packet, boolean dataExpectingReply)
    {
        if (!loadLibraries())
            throw new RuntimeException("Cannot load mstp natives");

        // Packets longer than the extended NPDU frame size are rejected before the native send; a
        // null packet fails here with NullPointerException.
        if (packet.length > MstpFrame.MAX_MSTP_NPDU_EXT_FRAME_SIZE)
            throw new IllegalArgumentException("Invalid frame length " + packet.length);
        
        // The mask and cast leave the byte value as it is, for example (byte)0xFF goes to 255 and
        // back to -1.
        sendFrame0(handle, (byte)(destAddr & 0x000000ff), packet, dataExpectingReply);
    }

    public void setBaudRate(int handle, int baudRate)
    {
        if (!loadLibraries())
            throw new RuntimeException("Cannot load mstp natives");

        log.fine("setting baud rate to " + baudRate);
        setBaudRate0(handle, baudRate);
    }

    public void setMaxMaster(int handle, int maxMaster)
    {
        if (!loadLibraries())
            throw new RuntimeException("Cannot load mstp natives");

        log.fine("setting max master to " + maxMaster);
        setMaxMaster0(handle, maxMaster);
    }

    public void setMaxInfoFrames(int handle, int maxInfoFrames)
    {
        if (!loadLibraries())
            throw new RuntimeException("Cannot load mstp natives");

        log.fine("setting max info frames to " + maxInfoFrames);
        setMaxInfoFrames0(handle, maxInfoFrames);
    }

    public void setAddress(int handle, int macAddress)
    {
        if (!loadLibraries())
            throw new RuntimeException("Cannot load mstp natives");

        log.fine("setting this station address to " + macAddress);
        setAddress0(handle, macAddress);
    }

    /** 
     * Return the current TS address of this node. 
     */
    public int getAddress(int handle)
    {
        if (!loadLibraries())
            throw new RuntimeException("Cannot load mstp natives");

        int addr = getAddress0(handle);
        log.fine("getAddress0 returned " + addr);
        return addr;
    }

    /** 
     * Set optional MSTP parameter. 
     */
    public void setParameter(int handle, String name, String value)
    {
        if (!loadLibraries())
            throw new RuntimeException("Cannot load mstp natives");

        // A null name or value is rejected before the native call.
        if (name == null || value == null)
            throw new RuntimeException("Null mstp parameter");
            
        log.fine("setting mstp parameter " + name + " to " + value);
        setParameter0(handle, name, value);
    }

    //
    //  Native
    //
    
    private native int  openDriver0(String trunk, String osSerialPortName, int baudRate, int tsAddr, int maxMaster, int maxFrames);
    private native void closeDriver0(int handle);

    private native void rcvFrame0(int handle, MstpFrame frame);
    private native void sendFrame0(int handle, byte destAddr, byte[] packet, boolean dataExpectingReply);
    private native void setBaudRate0(int handle, int baudRate);
    private native void setMaxMaster0(int handle, int maxMaster);
    private native void setMaxInfoFrames0(int handle, int maxInfoFrames);
    private native void setAddress0(int handle, int macAddress);
    private native int getAddress0(int handle);
    private native void setParameter0(int handle, String name, String value);
    
    /**
     * Static, so the load state is shared by all instances of this class.
     */
    private static boolean nativesLoaded = false;
    
    /**
     * Keyed by native handle; the values are MstpTrunkListener objects, which stopDriver casts
     * back.
     */
    private HashMap<Integer, Runnable> trunkListeners = new HashMap<Integer, Runnable>();
    /**
     * The daemon process launched by initMstp, or null when no daemon was started by this
     * instance.
     */
    private Process mstpd;    

}
