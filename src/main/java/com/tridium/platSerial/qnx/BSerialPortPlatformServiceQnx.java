/*
 * Builds the set of serial ports that a QNX host exposes and registers each one as a child slot of
 * this service. loadPortIdentifiers picks a discovery path from the host model that Nre reports.
 * For "titan" it parses the /tmp/u_map text file and keeps only the USB expansion ports that
 * Hdk8000.validatePort accepts. For "edge10" it checks for the single device /dev/ser1, and for
 * any other model it scans /dev for ser# and sergprs# entries. Each path that reaches the end
 * fills parallel arrays of slot names and BSerialPortQnx objects, which are sorted together with
 * SERIAL_PORT_COMPARATOR and then added, after loadLibraries has first tried to load the native
 * serial library.
 */
package com.tridium.platSerial.qnx;

import com.tridium.hdk8000.Hdk8000;
import com.tridium.nre.platform.OperatingSystemEnum;
import com.tridium.nre.platform.PlatformUtil;
import com.tridium.platSerial.BSerialPortPlatformService;
import com.tridium.sys.Nre;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSerialPortPlatformServiceQnx is the QNX implementation of BSerialPortPlatformService.
 *
 */
/*
 The container for the available serial communication ports
 available on the QNX operating system.
 */
public class BSerialPortPlatformServiceQnx
        extends BSerialPortPlatformService {

    ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnx.class);

////////////////////////////////////////////////////////////////
// Platform native library
////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean loadLibraries()
    {
        // Once a load has succeeded, this flag returns at once. After a failure it stays false, so
        // the next call tries System.loadLibrary again.
        if (nativesLoaded)  return true;
        // The load runs inside doPrivileged so that it is checked against this code's own
        // permissions rather than those of every caller on the stack.
        return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
            public Boolean run() {
                try
                {
                    if(log.isLoggable(Level.FINE))
                        log.fine("Loading serial native library");
                    String serialLibraryName = "serial";
                    // System.loadLibrary maps the base name "serial" to the platform's library
                    // file name and searches java.library.path for it.
                    System.loadLibrary(serialLibraryName);
                    nativesLoaded = true;
                }
                catch(Throwable e)
                {
                    // Catching Throwable rather than Exception is what traps UnsatisfiedLinkError,
                    // which is an Error. The failure is logged and false is returned instead of
                    // being propagated.
                    log.log(Level.SEVERE, "Cannot load serial native library", e);
                }
                return nativesLoaded;
            }
        });
    }

    /**
     * Does this service run on a particular OS?
     *
     * @return true if this service will run on the current OS.
     */
    public boolean isValidPlatform() {
        // Both checks must hold, so a QNX machine for which PlatformUtil.isTridiumPlatform is
        // false is rejected.
        return (PlatformUtil.isTridiumPlatform() && OperatingSystemEnum.isOS(OperatingSystemEnum.qnx));
    }

    //////////////////////////////////////////////////////////////////////////
// Overridables
//////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     */
    public int getSlotFlags() { return 0; }

    /**
     * {@inheritDoc}
     */
    protected String[] loadPortIdentifiers()
    {
        // slotNames is assigned on every branch that reaches the sort. The titan branch can
        // instead return null when u_map cannot be opened or its format does not match.
        String[] slotNames;
        // The result is not checked, so enumeration goes on even if the library failed to load. No
        // native method of BSerialPortQnx is called while ports are being built.
        loadLibraries();
        // An empty typed array that later serves as the template for toArray.
        BSerialPortQnx[] ports = new BSerialPortQnx[0];
        if (log.isLoggable(Level.FINE))
            log.fine("Loading comm port identifiers...");

        if (Nre.getHostModel().equalsIgnoreCase("titan"))
        {
            // If a u_map_error file is present, its first line is logged as the reason the port
            // map could not be built. It is opened with reportError false, so its absence prints
            // nothing.
            BufferedReader br = accessFile("/tmp/u_map_error", false);
            if (br != null)
            {
                try
                {
                    String err = br.readLine();
                    log.severe("***** Unable to initialise serial platform: *****\n\t" + err );
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    try
                    {
                        br.close();
                    }
                    catch(Exception e) {}
                }
            }

            // Unlike the error file, a missing u_map is reported with a stack trace and ends
            // enumeration with null, so no ports are added.
            br = accessFile("/tmp/u_map", true);

            if (br == null)
                return null;

            ArrayList<String> slotNamesAR = new ArrayList<String>();
            ArrayList<BSerialPortQnx> portAR = new ArrayList<BSerialPortQnx>();

            Hdk8000 whitelist = new Hdk8000(); // pulling table from known devices array
            String line;
            int ndx;
            try
            {
                while ((line = br.readLine()) != null)
                {
                    // Only lines that start with "COM" are port entries; every other line is
                    // skipped.
                    if (!line.startsWith("COM"))
                        continue;
                    // Take the line "COM3 <fields> (Acme (EU)) (Box)". vendorParenStart is the
                    // index of the space before "(Acme", and extractFromParens returns "Acme
                    // (EU)". vendorStrEnd is that string's index plus its length plus 2, which
                    // steps over the closing parenthesis and the separating space to land on
                    // "(Box".
                    int vendorParenStart = line.indexOf(" (");
                    String vendorStr = extractFromParens(vendorParenStart, line);
                    int vendorStrEnd = line.indexOf(vendorStr) + vendorStr.length() + 2;
                    String productStr = extractFromParens(vendorStrEnd, line);
                    // The head of the line before the parenthesized strings is split into
                    // whitespace-separated tokens.
                    String infoLine = line.substring(0, vendorParenStart - 1); // disregard the parenthesized vendor and product strings
                    StringTokenizer st = new StringTokenizer(infoLine);
                    // sanity check (maybe the format changed?)
                    if (st.countTokens() != NUM_U_MAP_SPACE_DELIMITED_FIELDS)
                    {
                        // A token count other than ten aborts the whole enumeration with null
                        // rather than skipping the line, so ports already collected are not added
                        // either.
                        log.severe("Unexpected u_map format, cannot enumerate serial ports");
                        return null;
                    }
                    // The token order is fixed: name, device path, port, unit, module position,
                    // vendor id, product id, interface, endpoint, transfer type.
                    String name = st.nextToken();
                    String osName = st.nextToken();
                    st.nextToken();
                    st.nextToken(); // disregard port and unit
                    // position must be a decimal integer. Anything else throws
                    // NumberFormatException out of this method; the finally block still closes the
                    // reader.
                    int position = Integer.parseInt(st.nextToken());
                    String vendorId = st.nextToken();
                    String productId = st.nextToken();
                    st.nextToken();
                    st.nextToken();
                    st.nextToken(); // disregard iface, endpoint, transfer type

                    // determine if this is a known device and expose accordingly.
                    log.fine("Validating " + vendorId + ":" + productId + ":" + vendorStr + ":" + productStr);
                    // A port whose ids and strings validatePort rejects is logged as a warning and
                    // left out of both lists.
                    if (!whitelist.validatePort(vendorId, productId, vendorStr, productStr))
                    {
                        log.warning("Non approved USB expansion device, ven=" + vendorStr + " prod=" + productStr);
                        continue;
                    }
                    else
                    {
                        log.fine("Validated " + vendorId + ":" + productId + ":" + vendorStr + ":" + productStr);
                    }

                    // The slot is named from the number parsed after "COM" rather than copied from
                    // the line, so "COM03" becomes index 3 and slot "COM3".
                    ndx = Integer.parseInt(name.substring(SERIAL_PORT_PREFIX.length()));
                    portAR.add(new BSerialPortQnx(osName, ndx, position, vendorStr, productStr));
                    slotNamesAR.add(SERIAL_PORT_PREFIX + ndx);
                }
            }
            catch (IOException ioe)
            {
                // A read error stops the loop but keeps the ports parsed so far; the finally block
                // closes the reader either way.
                ioe.printStackTrace();
            }
            finally
            {
                try
                {
                    br.close();
                }
                catch (Exception e) {}
            }
            ports = portAR.toArray(ports);
            slotNames = slotNamesAR.toArray(new String[0]);

        }
        else if (Nre.getHostModel().equalsIgnoreCase("edge10"))
        {
            // Only the presence of the device node is checked, so this branch yields at most one
            // port, COM1 on /dev/ser1.
            boolean serial_port_exists = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
            {
                public Boolean run()
                {
                    File file = new File("/dev/ser1");
                    return file.exists();
                }
            });

            if (serial_port_exists)
            {
                ports = new BSerialPortQnx[1];
                ports[0] = new BSerialPortQnx("/dev/ser1", 1);
                slotNames = new String[1];
                slotNames[0] = SERIAL_PORT_PREFIX + 1;
            }
            else
            {
                ports = new BSerialPortQnx[0];
                slotNames = new String[0];
            }
        }
        else
        {
            // Two passes run over the /dev listing. The first counts matching entries to size the
            // arrays and the second fills them, so both passes must use the same filter.
            File devDir = new File("/dev");
            String[] files = AccessController.doPrivileged((PrivilegedAction<String[]>) devDir::list);
            String serPrefix = "ser";

            int i;
            int count = 0;
            for (i = 0; i < files.length; i++)
            {
                // "serconsole" also starts with "ser", so it is excluded by name.
                if (files[i].startsWith(serPrefix) && !files[i].equals("serconsole"))
                {
                    //  files[i] is a string of the form "ser#" where # is the port index
                    count++;
                }
            }

            if (log.isLoggable(Level.FINE))
                log.fine("Found " + count + " serial ports");

            ports = new BSerialPortQnx[count];
            slotNames = new String[count];

            count = 0;
            for (i = 0; i < files.length; i++)
            {
                if (files[i].startsWith(serPrefix) && !files[i].equals("serconsole"))
                {
                    // sergprs entries also match the "ser" prefix, so they are tested first.
                    // substring(7) drops the seven letters of "sergprs", so "sergprs2" gives index
                    // 2 and slot "COMGPRS2".
                    if (files[i].startsWith("sergprs"))
                    {
                        int index = Integer.parseInt(files[i].substring(7));
                        ports[count] = new BSerialPortQnx("/dev/" + files[i], index);
                        slotNames[count] = "COMGPRS" + index;
                        count++;
                    }
                    else
                    {
                        // A plain entry such as "ser1" becomes slot "COM1". A suffix that is not a
                        // decimal integer throws NumberFormatException out of this method.
                        int index = Integer.parseInt(files[i].substring(serPrefix.length()));
                        ports[count] = new BSerialPortQnx("/dev/" + files[i], index);
                        slotNames[count] = SERIAL_PORT_PREFIX + index;
                        if (log.isLoggable(Level.FINE))
                            log.fine("Created " + slotNames[count]);
                        count++;
                    }
                } // if
            } // for
        } // else

        // sort the arrays
        SortUtil.sort(slotNames, ports, SERIAL_PORT_COMPARATOR);

        // add the ports to the service
        for (int i = 0; i < slotNames.length; i++)
            add(SlotPath.escape(slotNames[i]), ports[i], 3);

        // The returned names are the unescaped ones, while each slot was added under
        // SlotPath.escape of its name.
        return slotNames;
    }

    /**
     * Extract everything within the parentheses of the serial port description
     * @param startNdx the index of the start of the string
     * @param line the line
     * @return the extracted string
     */
    private String extractFromParens(int startNdx, String line)
    {
        // The iterator begins at startNdx, so only parentheses at or after that index count.
        StringCharacterIterator characterIterator = new StringCharacterIterator(line, startNdx, line.length(), startNdx);
        char c = characterIterator.first();
        // leftParenCount tracks nesting depth, so inner pairs such as "(EU)" stay part of the text
        // and only the outermost pair is dropped.
        int leftParenCount = 0;
        boolean reading = false;
        StringBuilder sb = new StringBuilder();
        while (c !=  CharacterIterator.DONE)
        {
            if (c == '(')
            {
                leftParenCount++;
                // The opening parenthesis of the outer pair is skipped rather than appended.
                if (leftParenCount == 1)
                {
                    reading = true;
                    c = characterIterator.next();
                    continue;
                }
            }
            else if (c == ')')
            {
                if (leftParenCount > 0)
                {
                    leftParenCount--;
                    // Returning to depth zero ends the text at the first balanced pair; a later
                    // pair needs another call with a later start index.
                    if (leftParenCount == 0)
                    {
                        break;
                    }
                }
            }
            if (reading)
            {
                sb.append(c);
            }
            c = characterIterator.next();
        }
        // If no "(" follows startNdx the result is empty. If the outer pair is never closed, the
        // text runs to the end of the line.
        return sb.toString();
    }

    private BufferedReader accessFile(String fileName, boolean reportError)
    {
        BufferedReader br = null;
        try
        {
            // The FileReader is built inside doPrivileged. A missing or unreadable file surfaces
            // as PrivilegedActionException rather than as the underlying IOException.
            br = AccessController.doPrivileged(new PrivilegedExceptionAction<BufferedReader>()
            {
                @Override
                public BufferedReader run()throws Exception
                {
                    return new BufferedReader(new FileReader(fileName));
                }
            });
        }
        catch (PrivilegedActionException e)
        {
            if (reportError)
            {
                e.printStackTrace();
            }
        }
        // null means the file could not be opened, and callers test for it.
        return br;
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
    private boolean nativesLoaded = false;
    /**
     * The prefix is shared by slot names, u_map port names and the comparator.
     */
    public static final String SERIAL_PORT_PREFIX = "COM";
    /**
     * The number of whitespace tokens expected before the parenthesized strings on each u_map COM
     * line; any other count aborts parsing.
     */
    public static final int NUM_U_MAP_SPACE_DELIMITED_FIELDS = 10;
    public static final int NUM_U_MAP_PAREN_DELIMITED_FIELDS = 2;

    /**
     * Orders "COM" names by their numeric suffix, so COM9 sorts before COM10, which a plain string
     * compare would reverse.
     */
    protected final Comparator<String> SERIAL_PORT_COMPARATOR =
        new Comparator<String>()
        {
            public int compare(String port1Name, String port2Name)
            {
                if (port1Name.indexOf(SERIAL_PORT_PREFIX) == 0 && port2Name.indexOf(SERIAL_PORT_PREFIX) == 0)
                {
                    int port1Id;
                    int port2Id;
                    try
                    {
                        // If either suffix is not a number, the names fall back to string order.
                        // For "COMGPRS1" against "COM2", that puts "COM2" first because '2' sorts
                        // before 'G'.
                        port1Id = Integer.parseInt(port1Name.substring(SERIAL_PORT_PREFIX.length()));
                        port2Id = Integer.parseInt(port2Name.substring(SERIAL_PORT_PREFIX.length()));
                    }
                    catch (NumberFormatException e)
                    {
                        // non-numeric suffix such as "COMGPRS#"
                        return port1Name.compareTo(port2Name);
                    }
                    if (port1Id < port2Id)
                    {
                        return -1;
                    }
                    else if (port1Id == port2Id)
                    {
                        return 0;
                    }
                    else
                    {
                        return 1;
                    }
                }
                else
                {
                    // Names without the COM prefix compare as plain strings.
                    return port1Name.compareTo(port2Name);
                }
            }
        };

}
