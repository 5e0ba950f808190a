/*
 * Drives BACnet MS/TP serial trunks through a native library, on platforms where that library file
 * sits in the bin directory under Sys.getNiagaraHome. Service start loads the library and runs
 * native init, and service stop runs native cleanup. Each startDriver call locks the OS serial
 * port, opens a native driver handle, records which port the handle uses and starts a listener
 * thread. That thread pulls frames with rcvFrame0 and hands them to an MstpListener, and
 * stopDriver reverses those steps. The other public methods make sure the natives are loaded and
 * then pass a handle and value to the matching native call.
 */
package com.tridium.platMstp;

import java.io.File;
import java.security.AccessController;
import java.util.HashMap;
import java.util.logging.Level;

import javax.baja.serial.PortDeniedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BBacnetMstpPlatformServiceNpsdk
    extends BBacnetMstpPlatformService
{
                 @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BBacnetMstpPlatformServiceNpsdk.class);

   //
   //  Platform checks
   //
   
   /**
    * Valid only where the mstpnpsdk native library is installed.
    */
   public boolean isValidPlatform()
   {
          // Only the file's presence is checked, for example home/bin/libmstpnpsdk.so; nothing is
          // loaded here, and loadLibraries later loads the library by name through the JVM library
          // path.
          String mstplibPath = Sys.getNiagaraHome() + File.separator + "bin" + File.separator + "libmstpnpsdk.so";
        // The check runs privileged so that, under a security manager, the file test uses this
        // code's permissions rather than those of its caller.
        return AccessController.doPrivileged(new java.security.PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                return new File(mstplibPath).exists();
            }
        });

   }
     
   //
   //  Service
   //
   
    /**
     * Load the natives.
     */
    protected synchronized boolean loadLibraries()
    {
        // nativesLoaded is static, so once any instance loads the library every later call returns
        // true at once; a failed load leaves it false, so the next call tries again.
        if (nativesLoaded)  
            return true;
        
        return AccessController.doPrivileged(new java.security.PrivilegedAction<Boolean>()
        {
            public Boolean run()
            {
                try
                {
                    log.fine("Loading mstpnpsdk native library");
                    System.loadLibrary("mstpnpsdk");
                    nativesLoaded = true;
                }
                catch (Throwable e)
                {
                    // Any Throwable, including UnsatisfiedLinkError when the library is absent, is
                    // logged and becomes a false return instead of propagating.
                    log.log(Level.SEVERE, "Cannot load mstpnpsdk native library", e);
                }
                
                return nativesLoaded;
            }
        });
    }  
          
    public void serviceStarted()
        throws Exception
    {                
        // Native init must succeed before the base service starts; on failure the exception aborts
        // the start and super.serviceStarted is never reached.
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
        // Native cleanup runs before the base service stops, the reverse of the order in
        // serviceStarted.
        cleanupMstp();
        log.fine("mstp cleanup complete");

        super.serviceStopped(); 
    }                              

    //
    //  The following mstp commands are all via native methods to the mstp driver
    //
    protected boolean initMstp()
    {
        // Short-circuit evaluation means init0 is only called once the library is loaded, because
        // a native method cannot be linked before that.
        return loadLibraries() && init0();
    }
    
    protected void cleanupMstp()
    {
        cleanup0();
    }

    public int startDriver(String trunk, String osSerialPortName, int baudRate, int tsAddr, int maxMaster, 
    		int maxFrames, MstpListener linkListener) 
    {            
        log.fine("Starting mstp driver: " + osSerialPortName + " at " + baudRate + " baud, tsAddr=" + tsAddr 
                        + " maxMaster=" + maxMaster + " maxInfoFrames=" + maxFrames);
        // Every public MSTP method repeats this guard, so a call made before serviceStarted still
        // loads the library on demand or fails with a RuntimeException.
        if (!loadLibraries())
            throw new RuntimeException("Cannot load mstp natives");
        
        if (osSerialPortName == null)
            throw new NullPointerException("Can start MSTP driver on null device");
        
        // lock serial port
        boolean success;
        try
        {
            // The port lock is taken before the native open. success stays false until the handle
            // is registered and its thread started, and that flag tells the finally block whether
            // to release the lock.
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
            // The native open returns -1 on failure; throwing here leaves success false, so the
            // finally block unlocks the port.
            int handle = openDriver0(osSerialPortName, baudRate, tsAddr, maxMaster, maxFrames);
            if (handle == -1)
            {
                log.severe("Could not open mstp on serial port: " + osSerialPortName);
                throw new RuntimeException("Cannot open mstp");
            }
                
            // This mapping lets stopDriver find which port to unlock from the handle alone.
            handleToName.put(handle, osSerialPortName);

            // Start a listener thread for this trunk
            MstpTrunkListener trunkListener = new MstpTrunkListener(handle, linkListener);
            // One thread per open handle, named after it, for example mstp3 for handle 3.
            Thread trunkListenerThread = new Thread(trunkListener, "mstp" + handle);
            trunkListenerThread.start();
            // myThread is set after start so stopDriver can interrupt it; the map entry is what
            // makes the handle known to stopDriver.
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
        // A handle that startDriver never returned has no listener entry and is rejected before
        // any native call.
        if (ls == null)
            throw new RuntimeException("Invalid handle " + handle);
                
        // Stop listener thread
        ls.done = true;
        // done is set before the interrupt and the native close, so the listener loop exits and
        // stays quiet about any exception its blocked receive throws once the driver closes.
        ls.myThread.interrupt();
        // NB: we don't join on listener thread b/c it might be blocked on native method

        // Close the driver
        closeDriver0(handle);
                
        // unlock the serial port
        String osPortName = handleToName.remove(handle);
        // The port name is taken out of the mapping only after the driver is closed; an unlock
        // failure is logged, not thrown, so the stop still completes.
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
            // A single frame object is reused: rcvFrame0 refills it on each pass, and its fields
            // are read out before the next receive overwrites them.
            MstpFrame frame = new MstpFrame();
            
            log.fine("mstp trunk listener starting");
            // done is volatile so the flag set by stopDriver on another thread is seen here; it is
            // checked only between receives, so the loop ends after the current rcvFrame0 returns
            // or throws.
            while(!done)
            {
                // With no linkListener, frames are still received but simply dropped.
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
         * Set by startDriver just after the thread starts, and used only to interrupt it.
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

        // The mask and cast leave the byte value unchanged, for example (byte)0xFF becomes 255 and
        // then -1 again, so the native side gets the same bits.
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

        // Both name and value are required, and a null is rejected before it reaches the native
        // layer.
        if (name == null || value == null)
            throw new RuntimeException("Null mstp parameter");
            
        log.fine("setting mstp parameter " + name + " to " + value);
        setParameter0(handle, name, value);
    }

    //
    //  Native
    //
    
    private native boolean init0();
    private native void cleanup0();
    private native int  openDriver0(String osSerialPortName, int baudRate, int tsAddr, int maxMaster, int maxFrames);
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
     * Static, so the load state is shared by every instance of this class.
     */
    private static boolean nativesLoaded = false;
    
    /**
     * Keyed by native handle; the values are MstpTrunkListener objects, which stopDriver casts
     * back.
     */
    private HashMap<Integer, Runnable> trunkListeners = new HashMap<Integer, Runnable>();
}
