/*
 * Models one QNX serial port as a Baja component: it tracks who owns the port through a lock file
 * in /dev/shmem, and it drives the device through native calls keyed by an integer file
 * descriptor. Each constructor sets the OS port name and port index and then calls initOwner,
 * because the lock file path is built from those two values. lock, unlock, checkOwner and
 * initOwner keep the owner property and the locked flag in step with that file. openPort stores
 * the descriptor in fd and closePort clears it to zero. Every line-control method, parameter
 * setter and stream call first checks that fd is positive.
 */
package com.tridium.platSerial.qnx;

import com.tridium.platSerial.BSerialPort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;

import javax.baja.nre.util.TextUtil;
import javax.baja.serial.BBaudRate;
import javax.baja.serial.BSerialBaudRate;
import javax.baja.serial.BSerialDataBits;
import javax.baja.serial.BSerialFlowControlMode;
import javax.baja.serial.BSerialParity;
import javax.baja.serial.BSerialStopBits;
import javax.baja.serial.PortDeniedException;
import javax.baja.serial.PortNotFoundException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSerialPortQnx models the mechanics of the actual serial port
 * on a QNX system. See {@link BSerialPort BSerialPort} for the programming
 * API, and BSerialPortPlatformService for port lookup and resource management.
 */
/*
 The type representing a serial communications port running on a
 QNX system.
 */
public class BSerialPortQnx
        extends BSerialPort
{

    ////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

    /**
     * ModulePosition is solely meaningful for USB expansion
     * devices like add-on serial ports on the Titan.
     * It is not used generally to identify serial ports.
     */

    public static final Property modulePosition = newProperty(3, -1, null);

    /**
     * Defaults to -1 when no module position is given; only the five-argument constructor sets it.
     */
    public int getModulePosition() { return getInt(modulePosition); }

    public void setModulePosition(int v) { setInt(modulePosition, v, null); }

    /**
     * USB vendor string decoded from USB standard bytes
     */

    public static final Property vendor = newProperty(3, "unknown", null);

    /**
     * Defaults to "unknown" unless the USB expansion constructor supplies a vendor string.
     */
    public String getVendor() { return getString(vendor); }

    public void setVendor(String v) { setString(vendor, v, null); }

    /**
     * USB product string decoded from USB standard bytes
     */

    public static final Property product = newProperty(3, "unknown", null);

    /**
     * Defaults to "unknown" unless the USB expansion constructor supplies a product string.
     */
    public String getProduct() { return getString(product); }

    public void setProduct(String v) { setString(product, v, null); }

    ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BSerialPortQnx.class);

    /**
     * Default Constructor
     */
    public BSerialPortQnx() { super(); }

    /**
     * Constructor
     *
     * @param osName    Operation System specific serial port name/file handle
     * @param portIndex Platform name for the serial port
     */
    public BSerialPortQnx(String osName, int portIndex) {
        // The OS name and index must be set before initOwner runs, because getLockFileName builds
        // the lock path from them.
        super();
        setOsPortName(osName);
        setPortIndex(portIndex);
        initOwner();
    }

    /**
     * Constructor for fixed comport on a USB expansion device.
     *
     * @param osName    operating system specific serial port name/file handle
     * @param portIndex platform name for the serial port
     * @param position  position in an internal map table for interior functional modules
     * @param vendorStr generic name for expansion manufacturer
     * @param productStr specific module or description
     */
    public BSerialPortQnx(String osName, int portIndex, int position, String vendorStr, String productStr) {
        // Same order as the two-argument constructor: initOwner comes last so that it reads the
        // lock file for this port's name and index.
        super();
        setOsPortName(osName);
        setPortIndex(portIndex);
        setModulePosition(position);
        setVendor(vendorStr);
        setProduct(productStr);
        initOwner();
    }

    ////////////////////////////////////////////////////////////
// Basic Operations
////////////////////////////////////////////////////////////

    /**
     * Returns the name of the lock file for the port
     *
     * @return the path of the lock file, named after the device ("ser#" or "sergprs#")
     */
    private String getLockFileName()
    {
        // For example, port index 2 gives "/dev/shmem/sergprs2.owner" when the OS name contains
        // "gprs", and "/dev/shmem/ser2.owner" otherwise.
        if (getOsPortName().contains("gprs"))
            return _TEMP_DIRECTORY + File.separatorChar + "sergprs" + getPortIndex() + ".owner";
        return _TEMP_DIRECTORY + File.separatorChar + "ser" + getPortIndex() + ".owner";
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void lock(String owner)
        throws PortNotFoundException, PortDeniedException
    {
        // Refreshes owner and locked from the lock file first, so a lock held elsewhere (for
        // example by another station) shows up as a non-"none" owner and is refused below.
        checkOwner();

        if (log.isLoggable(Level.FINE))
           log.fine("Attempting to lock " + getName() + " for owner " + owner);

        // if the port is not owned, then try to create the lock file for the owner

        if ("none".equalsIgnoreCase(getOwner()))
        {
            // Owner and locked are set before the file exists; the catch block restores "none" and
            // false if creating or writing the file fails.
            setOwner(owner);
            locked = true;
            FileOutputStream fos = null;
            try
            {
                try
                {
                    // The file is opened inside doPrivileged so that the calling code's own
                    // permissions are not checked for the file access.
                    fos = AccessController.doPrivileged(new PrivilegedExceptionAction<FileOutputStream>()
                    {
                        public FileOutputStream run()throws Exception
                        {
                            return new FileOutputStream(getLockFileName());
                        }
                    });
                }
                catch (PrivilegedActionException e)
                {
                    // Unwraps the real cause, such as a FileNotFoundException, so that the outer
                    // catch reports it in the PortDeniedException message.
                    throw e.getException();
                }
                // The file content is the "station:" prefix plus the owner name, encoded with the
                // platform default charset. initOwner later treats that prefix as a lock left
                // behind by a station.
                fos.write((STATION_PREFIX + owner).getBytes());
            }
            catch(Exception e)
            {
                // Any failure is turned into a PortDeniedException after the in-memory state has
                // been rolled back.
                setOwner("none");
                locked = false;
                throw new PortDeniedException("Unable to create lock for " + getName() + " for owner " + owner + ": " + e);
            }
            finally
            {
                // Close errors are swallowed so that they cannot hide the result or the exception
                // from the try block.
                try
                {
                    if( fos != null )
                        fos.close();
                }
                catch(Exception e) {}
            }
        }
        else
        {
            // Reached when checkOwner found a readable lock file, whatever its content.
            throw new PortDeniedException("Unable to create lock for " + getName() + " for owner " + owner + ", already owned by " + getOwner());
        }
        if(log.isLoggable(Level.FINE))
           log.fine(getName() + " locked for owner " + owner);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void unlock()
        throws PortDeniedException
    {
        // Unlock relies only on the in-memory locked flag, not on who the current owner is.
        if(log.isLoggable(Level.FINE))
            log.fine("Attempting to unlock " + getName() + " as " + getOwner());

        // check to make sure we hold the lock
        if (! locked)
        {
           throw new PortDeniedException("Unable to unlock " + getName() + ", " + getOwner() + " does not have the port lock");
        }

        // delete the lock file
        File file = new File(getLockFileName());
        // Deletion runs privileged, like the lock file creation in lock.
        boolean result = AccessController.doPrivileged((PrivilegedAction<Boolean>) file::delete);
        // If the file cannot be deleted, the owner and locked state stay unchanged and the caller
        // gets a PortDeniedException.
        if (!result)
        {
            throw new PortDeniedException("Unable to unlock " + getName() + ", failed to delete " + getLockFileName());
        }

        setOwner("none");
        locked = false;
        if(log.isLoggable(Level.FINE))
           log.fine(getName() + " unlocked");
    }

    /**
     * Attempts to read the name of the owner of the serial port lock file.
     *
     * @param lockFileName the lock file to read
     * @return the owner
     * @exception Exception if unable to read the lock file or another error occurs
     */
    public synchronized String getLockFileOwner(String lockFileName)
        throws Exception
    {
        // Opening a missing file throws FileNotFoundException. The privileged wrapper unwraps it,
        // so initOwner and checkOwner can treat that case as "never used".
        FileInputStream fis = null;
        try
        {
            try
            {
                fis = AccessController.doPrivileged(new PrivilegedExceptionAction<FileInputStream>()
                {
                    public FileInputStream run()throws Exception
                    {
                        return new FileInputStream(lockFileName);
                    }
                });
            }
            catch (PrivilegedActionException e)
            {
                throw e.getException();
            }
            StringBuilder buf = new StringBuilder();
            // Each byte is cast straight to a char, so the owner name is read as single-byte
            // characters.
            for (int c = fis.read(); c != -1; c = fis.read())
                buf.append((char)c);

            // Trimming removes outer whitespace. The replacements then strip any CR or LF left
            // inside, so "station:a\r\n" becomes "station:a".
            String owner = buf.toString().trim();
            owner = TextUtil.replace(owner, "\n", "");
            owner = TextUtil.replace(owner, "\r", "");
            return owner;
        }
        finally
        {
            try
            {
                if( fis != null )
                    fis.close();
            }
            catch( Exception e )
            {
            }
        }
    }

    /**
     * Validates the startup condition and ownership. A lock file left
     * behind by a station is cleaned up.
     */
    public synchronized void initOwner()
    {
        // Runs once per constructor to reconcile the component with any lock file that already
        // exists for this port.
        try
        {
            String owner = getLockFileOwner(getLockFileName());
            // A "station:" owner means the file was written by lock and is left over from an
            // earlier run, so the file is removed and the port starts unowned.
            if (owner.startsWith(STATION_PREFIX))
            {
                if(log.isLoggable(Level.FINE))
                   log.fine("Cleaning up old lock file " + getLockFileName() + ", old owner: " + owner);
                // delete the file
                AccessController.doPrivileged((PrivilegedAction<Boolean>) () -> new File(getLockFileName()).delete());

                // The result of the delete call is ignored; the port is marked unowned even if the
                // file remains.
                setOwner("none");
                locked = false;
            }
            else
            {
                if(log.isLoggable(Level.FINE))
                   log.fine("Can not initialize owner of " + getOsPortName() + ", port already owned by " + owner + ", lock file " + getLockFileName() );
                // Any other content is kept as the owner name exactly as read, without the prefix
                // stripping that checkOwner applies.
                setOwner(owner);
                locked = true;
            }
        }
        catch(FileNotFoundException e)
        {
            // this is ok, the port has not been used yet
            locked = false;
            // A missing lock file is the normal state for a port that has never been locked.
            setOwner("none");
        }
        catch(Exception e)
        {
            // Read errors other than a missing file are logged, and the port falls back to
            // unowned.
            log.log(Level.SEVERE, "Problem reading lock file for " + getOsPortName(), e);
            locked = false;
            setOwner("none");
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void checkOwner()
    {

        // Unlike initOwner, this never deletes the file: any readable lock file marks the port as
        // locked.
        try
        {
            String owner = getLockFileOwner(getLockFileName());
            // Strips the prefix so that getOwner reports the bare name; "station:myStation"
            // becomes "myStation".
            if (owner.startsWith(STATION_PREFIX))
            {
                owner = owner.substring(STATION_PREFIX.length());
            }

            locked = true;
            setOwner(owner);
        }
        catch(FileNotFoundException e)
        {
            // this is ok, the port has not been used yet
            locked = false;
            setOwner("none");
        }
        catch(Exception e)
        {
            // Any read error other than a missing file is logged, and the port then defaults to
            // unowned, as the message says.
            log.log(Level.SEVERE, "Problem reading lock file "+ getLockFileName() + " for " + getName() + " defaulting to no ownership", e);
            locked = false;
            setOwner("none");
        }
    }

    // Implementations can override these to acquire/release special resources
    protected void openPort()
    {
        // Called by the base class framework; the result is kept only in fd, which every other
        // method checks.
        if (log.isLoggable(Level.FINE))
            log.fine("Opening " + getOsPortName() + "...");
        fd = open0(getOsPortName());
        // A descriptor of zero or less counts as failure. It is still stored in fd, so later calls
        // see the port as not open.
        if(fd <= 0)
        {
            log.severe("Failed to open " + getOsPortName());
        }
        else if (log.isLoggable(Level.FINE))
        {
            log.fine("Port " + getOsPortName() + " is open, file descriptor is " + fd);
        }
    }

    protected void closePort()
    {
        if (log.isLoggable(Level.FINE))
            log.fine("Closing " + getOsPortName() + ", file descriptor is " + fd + "...");
        // Closes only a positive descriptor and then resets fd to 0, so a second closePort just
        // logs and does nothing.
        if(fd > 0)
        {
            close0(fd);
            fd = 0;
            if (log.isLoggable(Level.FINE))
                log.fine("Port " + getOsPortName() + " is closed");
        }
        else
        {
            if (log.isLoggable(Level.FINE))
                log.fine("Can not close port " + getOsPortName() + " invalid file descriptor");
        }
    }

//////////////////////////////////////////////////////////////////////////
// BSerialPort
//////////////////////////////////////////////////////////////////////////
    /**
     * {@inheritDoc}
     */
    public InputStream getInputStream()
        throws IOException
    {
        // Streams can only be created while the port is open. Each stream still re-checks fd on
        // every call through openFd.
        if (fd <= 0)
            throw new IOException("Can not obtain input stream, invalid file descriptor " + fd);
        return new SerialInputStream();
    }

    public OutputStream getOutputStream()
        throws IOException
    {
        if (fd <= 0)
            throw new IOException("Can not obtain output stream, invalid file descriptor " + fd);
        return new SerialOutputStream();
    }

    public void enableReceiveThreshold(int threshold)
        throws UnsupportedOperationException
    {
        // Zero and negative values are rejected, so rcvThreshold is always either -1 (disabled) or
        // at least 1.
        if (threshold <= 0)
            throw new UnsupportedOperationException("Threshold must be >= 1");
        rcvThreshold = threshold;
    }

    public void disableReceiveThreshold()
    {
        // -1 is the disabled marker that isReceiveThresholdEnabled tests with >= 0.
        rcvThreshold = -1;
    }

    public boolean isReceiveThresholdEnabled()
    {
        return rcvThreshold >= 0;
    }

    public int getReceiveThreshold()
    {
        return rcvThreshold;
    }

    /**
     * Any value is accepted. A negative timeout such as -5 makes isReceiveTimeoutEnabled return
     * false, while 0 counts as enabled.
     */
    public void enableReceiveTimeout(int timeout)
        throws UnsupportedOperationException
    {
        rcvTimeout = timeout;
    }

    public void disableReceiveTimeout()
    {
        rcvTimeout = -1;
    }

    public boolean isReceiveTimeoutEnabled()
    {
        return rcvTimeout >= 0;
    }

    public int getReceiveTimeout()
    {
        return rcvTimeout;
    }

    /**
     * Returns the values cached by the last successful setSerialPortParams call, or the 9600, 8
     * data bits, 1 stop bit, no parity defaults.
     */
    public BBaudRate getBaudRate()
    {
        return baudrate;
    }

    public BSerialDataBits getDataBits()
    {
        return databits;
    }

    public BSerialStopBits getStopBits()
    {
        return stopbits;
    }

    public BSerialParity getParity()
    {
        return parity;
    }

    /**
     * Does nothing on a closed port; the duration is passed unchanged to the native call.
     */
    public void sendBreak(int duration)
    {
        if (fd <= 0) return;
        sendBreak0(fd, duration);
    }

    public void setFlowControlMode( BSerialFlowControlMode mode ) throws UnsupportedOperationException
    {
        if( fd <= 0 ) return;
        // The native call gets the mode's bit value. The cached mode changes only when the port is
        // open, so calls on a closed port are silently ignored.
        setFlowControlMode0( fd, mode.getBits() );
        flowControl = mode;
    }

    public BSerialFlowControlMode getFlowControlMode()
    {
        return flowControl;
    }

    public void setSerialPortParams(BBaudRate baudRate, BSerialDataBits dataBits, BSerialStopBits stopBits, BSerialParity parity)
        throws UnsupportedOperationException
    {
        // Returns silently on a closed port and leaves the cached values as they were.
        if (fd <= 0) return;
        // Each enum is passed to the native layer as its ordinal, so the enum order must match
        // what the native code expects.
        setSerialPortParams0(fd, baudRate.getOrdinal(), dataBits.getOrdinal(), stopBits.getOrdinal(), parity.getOrdinal());
        this.baudrate = baudRate;
        this.databits = dataBits;
        this.stopbits = stopBits;
        this.parity = parity;
    }

//////////////////////////////////////////////////////////////////////////
// RS-232
//////////////////////////////////////////////////////////////////////////

    public void setDTR(boolean flag)
    {
        // Output lines are driven only while a descriptor is open. Each status query below returns
        // false on a closed port instead of calling native code.
        if (fd <= 0) return;
        setDTR0(fd, flag);
    }

    public boolean isDTR() {
        return (fd > 0 && isDTR0(fd));
    }

    public void setRTS(boolean flag)
    {
        if (fd <= 0) return;
        setRTS0(fd, flag);
    }

    public boolean isRTS()
    {
        return (fd > 0 && isRTS0(fd));
    }

    public boolean isCTS()
    {
        return (fd > 0 && isCTS0(fd));
    }

    public boolean isDSR()
    {
        return (fd > 0 && isDSR0(fd));
    }

    public boolean isRI()
    {
        return (fd > 0 && isRI0(fd));
    }

    public boolean isCD()
    {
        return (fd > 0 && isCD0(fd));
    }


////////////////////////////////////////////////////////////////
// Streams
////////////////////////////////////////////////////////////////

    private int openFd()
            throws IOException
    {
        // Reads fd once into a local, so the check and the returned descriptor are the same value.
        int d = fd;
        if (d <= 0)
            throw new IOException("Port is not open, invalid file descriptor " + d);
        return d;
    }

    /**
     * Inner class, so it reads the port's current fd, timeout and threshold on every call rather
     * than copying them when the stream is created.
     */
    class SerialInputStream extends InputStream
    {
        /**
         * Local to this stream object; closing it does not close the port or affect other streams.
         */
        boolean closed = false;

        public int available()
                throws IOException
        {
            if (closed)
            {
                throw new IOException("Input stream has been closed.");
            }

            // The descriptor is read again on every call, so a stream obtained before closePort
            // fails with an IOException afterwards.
            int bytes = available0(openFd());
            if (bytes < 0)
            {
                throw new IOException("Unable to read available bytes");
            }
            return bytes;
        }

        public int read()
                throws IOException
        {
            if (closed)
            {
                throw new IOException("Input stream has been closed.");
            }

            // Passes the current receive timeout, -1 when disabled; the result from the native
            // read is returned unchanged.
            return read0(openFd(), rcvTimeout);
        }

        public int read(byte[] bytes)
                throws IOException
        {
            // Delegates so that the closed and bounds checks live in one place.
            return this.read(bytes, 0, bytes.length);
        }

        public int read(byte[] bytes, int offset, int length)
                throws IOException
        {
            if (closed)
            {
                throw new IOException("Input stream has been closed.");
            }

            // For example, offset 4 and length 8 on a 10-byte array gives 12 > 10 and throws
            // before any native call.
            if (length + offset > bytes.length)
                throw new IOException("read length(" + length + ") + offset(" + offset + ") exceeds array length(" + bytes.length + ")");

            // The current timeout and threshold are passed on each call, so changes made after the
            // stream was obtained take effect on the next read.
            return read0(openFd(),rcvTimeout,rcvThreshold,bytes,offset,length);
        }

        public void close()
                throws IOException
        {
            // Only sets the flag; the descriptor stays open until closePort.
            closed = true;
        }
    }

    /**
     * Mirrors SerialInputStream: it checks the closed flag, then resolves the live descriptor
     * through openFd before each native call.
     */
    class SerialOutputStream extends OutputStream {
        boolean closed = false;

        public void write(int b)
                throws IOException {
            if (closed) {
                throw new IOException("Output stream has been closed.");
            }
            // write0 gets the int unchanged; the native side decides which bits are sent.
            write0(openFd(), b);
        }

        public void write(byte[] b)
                throws IOException {
            this.write(b, 0, b.length);
        }

        public void write(byte[] b, int offset, int length)
                throws IOException {
            if (closed) {
                throw new IOException("Output stream has been closed.");
            }

            // Same bounds rule as the input stream: offset plus length must not exceed the array
            // length.
            if (length + offset > b.length) {
                throw new IOException("write length(" + length + ") + offset(" + offset + ") exceeds array length(" + b.length + ")");
            }

            write0(openFd(), b, offset, length);
        }

        public void flush()
                throws IOException {
            if (closed) {
                throw new IOException("Output stream has been closed.");
            }
            // Passes the flush to the native layer for the live descriptor.
            flush0(openFd());
        }

        public void close()
                throws IOException
        {
            // Marks only this stream as closed; the port and its descriptor are untouched.
            closed = true;
        }
    }

////////////////////////////////////////////////////////////////
// JNI Native Methods
////////////////////////////////////////////////////////////////

    // OS stuff
    private native int open0(String portName);
    /**
     * Each native method takes the descriptor returned by open0. The Java callers call them only
     * after checking that fd is positive.
     */
    private native int available0(int fileDescriptor);
    private native void close0(int fileDescriptor);
    private native int read0(int fileDescriptor, int timeout);
    /**
     * The bulk read receives timeout and threshold together with the buffer bounds already checked
     * in SerialInputStream.
     */
    private native int read0(int fileDescriptor, int timeout, int threshold, byte[]b,int offset,int length);
    private native void write0(int fileDescriptor, int b);
    private native void write0(int fileDescriptor, byte[]b,int offset,int length);
    private native void flush0(int fileDescriptor);

    /**
     * The four int arguments are the ordinals of the Baja enum values chosen in
     * setSerialPortParams.
     */
    private native void setSerialPortParams0(int fileDescriptor, int baudRate, int dataBits, int stopBits, int parity);
    private native boolean isCD0(int fileDescriptor);
    private native boolean isCTS0(int fileDescriptor);
    private native boolean isDSR0(int fileDescriptor);
    private native boolean isDTR0(int fileDescriptor);
    private native boolean isRI0(int fileDescriptor);
    private native boolean isRTS0(int fileDescriptor);
    private native void setFlowControlMode0(int fileDescriptor, int mode );
    private native void setRTS0(int fileDescriptor, boolean flag);
    private native void setDTR0(int fileDescriptor, boolean flag);
    private native void sendBreak0(int fileDescriptor, int duration);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    private static String STATION_PREFIX = "station:";
    /**
     * 0 means not open. Only openPort sets it and only closePort resets it.
     */
    private int fd = 0;
    /**
     * These cached values are what the getters return. They change only through a successful
     * setSerialPortParams call on an open port.
     */
    private BBaudRate baudrate =  BSerialBaudRate.baud9600;
    private BSerialDataBits databits =  BSerialDataBits.dataBits8;
    private BSerialStopBits stopbits =  BSerialStopBits.stopBit1;
    private BSerialParity parity =  BSerialParity.none;
    private BSerialFlowControlMode flowControl = BSerialFlowControlMode.none;
    /**
     * -1 means disabled for both the threshold and the timeout, as the isReceive...Enabled methods
     * test.
     */
    private int rcvThreshold = -1;
    private int rcvTimeout = -1;
    /**
     * Every lock file is created in this directory, named by getLockFileName.
     */
    private static String _TEMP_DIRECTORY = "/dev/shmem";
}
