package com.tridium.platform.tcpip.dhcpd;

import com.tridium.nre.util.IPAddressUtil;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.GetDhcpdMessage;
import com.tridium.platform.daemon.message.GetFileMessage;
import com.tridium.platform.tcpip.BTcpIpAdapterSettings;
import com.tridium.platform.tcpip.BTcpIpHostSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.FilePath;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * DhcpdUtil holds DHCPD functionality functions
 */
public class DhcpdUtil {
    /*
     * Constants
     */
    /**
     * Dhcpd configuration file path in AP mode
     */
    public static final String DHCPD_FILE_PATH_WIFI = "/opt/niagara/platform/wifi/dhcpd_ti18xx.conf";
    /**
     * When the unit is responding to a device's DHCP request, it will always give a 21600 second lease
     */
    private static final String DHCPD_DEFAULT_LEASE_TIMEVALUE = "21600";
    /**
     * see above note about default lease time
     */
    private static final String DHCPD_MAX_LEASE_TIMEVALUE = "43200";
    /**
     * Dhcpd AP mode adapter OS name
     */
    public static final String DHCPD_ADAPTER_SAP_OSNAME = "tiw_sap0";

    private static final String DHCPD_ADAPTER_PREFIX_ID = "en";
    private static final String DHCPD_ADAPTER_PREFIX_OSNAME = "dm";
    /**
     * Dhcpd slot name
     */
    public static final String DHCPD_SLOT_NAME = "dhcpdAdapterSettings";
    /**
     * Dhcpd servlet name
     */
    public static final String DHCPD_SERVLET_NAME = "dhcpd";
    /**
     * Dhcpd maximum clients for a subnet
     */
    public static final int DHCPD_MAX_CLIENTS = 240;
    /**
     * Dhcpd maximum clients for a subnet in AP mode
     */
    public static final int DHCPD_MAX_CLIENTS_WIFI = 16;

    private static final String DHCPDCONF_COMMENT = "#";
    private static final String DHCPDCONF_MARKER_WIFI = "WIFI";
    private static final String DHCPDCONF_MARKER_SUBNET = " SUBNET";
    private static final String DHCPDCONF_MARKER_SITELOCAL = "site-local-options";
    private static final String DHCPDCONF_MARKER_WARN = " MARKER - DO NOT REMOVE THIS COMMENT";
    private static final String DHCPDCONF_MARKER_NEWLINE = "\n";
    private static final String DHCPDCONF_SUBNET = "subnet";
    private static final String DHCPDCONF_NETMASK = "netmask";
    private static final String DHCPDCONF_DEFAULT_LEASE_TIME = "default-lease-time";
    private static final String DHCPDCONF_MAX_LEASE_TIME = "max-lease-time";
    private static final String DHCPDCONF_RANGE = "range";
    private static final String DHCPDCONF_DEFAULT_SUBNETMASK = "255.255.255.0";
    private static final String DHCPDCONF_DEFAULT_SUBNET = "1.1.1.0";
    private static final String DHCPDCONF_DEFAULT_CLIENT_STARTIP = "1.1.1.10";
    private static final String DHCPDCONF_DEFAULT_SUBNET_WIFI = "192.168.11.0";
    private static final String DHCPDCONF_DEFAULT_CLIENT_STARTIP_WIFI = "192.168.11.10";
    private static final String DHCPDLEASES_LEASE = "lease";
    private static final String DHCPDLEASES_HOSTID = "set hostid";
    private static final String DHCPDLEASES_PLATFORMPORT = "set platform-port";
    private static final String DHCPDLEASES_PLATFORMSPORT = "set platforms-port";
    private static final String DHCPDLEASES_USEPLATFORMS = "set usePlatforms";
    private static final String DHCPDLEASES_FOXPORT = "set fox-port";
    private static final String DHCPDLEASES_FOXSPORT = "set foxs-port";
    private static final String DHCPDLEASES_USEFOXS = "set useFoxs";
    private static final String DHCPDLEASES_STATIONNAME = "set station-name";

    /**
     * Copies settings into the specified BDhcpdHostSettings from dhcpd.conf contents
     *
     * @param   dhcpdHostSettings
     * @param   in inputstream with dhcpd.conf contents from target
     * @throws  Exception
     */
    public static void dhcpdConfToSettings(BDhcpdHostSettings dhcpdHostSettings, InputStream in)
            throws Exception {

        String dhcpdLines[] = FileUtil.readLines(new InputStreamReader(in));
        int i = 0;
        int subNetCount = 0;
        String previousLine = null;
        while (i < dhcpdLines.length) {
            String line = dhcpdLines[i].trim();
            if (line.startsWith(DHCPDCONF_SUBNET) && line.endsWith("{")) {
                // identify Adapter
                String words[] = previousLine.split(" ");
                // The subnet block is identified by the comment line just above it, written as
                // "#DM0 SUBNET MARKER - DO NOT REMOVE THIS COMMENT". The first word minus its "#"
                // gives "DM0", so a subnet line must always follow such a marker line.
                String name = words[0].substring(1);
                String adapterId = null;
                // Marker names are written in upper case, and the prefix tests ignore case. "DM0"
                // maps to id "en0" and "WIFI" maps to the AP adapter name; any other name leaves
                // adapterId null, and that subnet block is then skipped.
                if (isAdapterOsName(name)) {
                    adapterId = adapterOsNameToId(name);
                } else if (isAdapterId(name)) {
                    adapterId = name;
                }
                BDhcpdAdapterSettings dhcpd = getDhcpdData(dhcpdHostSettings, adapterId);
                // The index returned points at the subnet's closing "}". The extra increment here,
                // plus the one below, also steps over the line after it, which the generator
                // always writes empty.
                i = dhcpdConfSubnetToSettings(dhcpd, dhcpdLines,
                        line, i);
                subNetCount++;
                i++;
            }
            i++;
            previousLine = line;
        }
    }

    /**
     * Parses dhcpd.conf file for subnet number and dhcpd settings (lease times, IP ranges)
     * @param dhcpSettings
     * @param subnetLines
     * @param currentLine
     * @param i
     * @return integer index to the last line of subnet settings in the dhcpd.conf file
     */
    public static int dhcpdConfSubnetToSettings(
            BDhcpdAdapterSettings dhcpSettings,
            String[] subnetLines,
            String currentLine, int i) {

        // passed in line looks like:  subnet 1.1.1.0 netmask 255.255.255.0 {
        if (dhcpSettings == null) {
            return i;
        }
        String[] subnetWords = currentLine.split(" ");

        dhcpSettings.setSubnet(subnetWords[1]);
        dhcpSettings.setSubnetMask(subnetWords[3]);

        // This reloads the subnet header line itself. It matches none of the keys below, so the
        // scan of the block effectively starts on the next line. A block with no "}" runs off the
        // array and throws.
        currentLine = subnetLines[i].trim();
        while (!currentLine.startsWith("}")) {
            if (currentLine.startsWith(DHCPDCONF_DEFAULT_LEASE_TIME) &&
                    currentLine.endsWith(";")) {
                // For example, "default-lease-time 21600;" gives "21600". A non-numeric value
                // throws NumberFormatException to the caller.
                String tmpStr = currentLine.substring(0, currentLine.indexOf(";"));
                String intStr = tmpStr.split(" ")[1];
                dhcpSettings.setDefaultLeaseTime(
                        BRelTime.makeSeconds(Integer.parseInt(intStr)));
            } else if (currentLine.startsWith(DHCPDCONF_MAX_LEASE_TIME)) {
                String tmpStr = currentLine.substring(0, currentLine.indexOf(";"));
                String intStr = tmpStr.split(" ")[1];
                dhcpSettings.setMaxLeaseTime(
                        BRelTime.makeSeconds(Integer.parseInt(intStr)));
            } else if (currentLine.startsWith(DHCPDCONF_RANGE) &&
                    currentLine.endsWith(";")) {
                // example: range 1.1.1.114 1.1.1.243;

                String rangeLine = currentLine.substring(0,
                        currentLine.indexOf(";"));

                String words[] = rangeLine.split(" ");
                // A range line whose addresses are not IPv4 is ignored, and the previous range and
                // start address stay in place.
                if ( IPAddressUtil.isIpv4Address(words[1]) &&
                     IPAddressUtil.isIpv4Address(words[2]) ) {
                    int range = getIpRange(words[1], words[2]);
                    dhcpSettings.setRange(range);
                    dhcpSettings.setStartClientAddress(words[1]);
                }
            }
            i++;
            currentLine = subnetLines[i].trim();
        }
        return i;
    }

    /**
     * Calculate range
     * @param startAddress start IP
     * @param endAddress end IP
     * @return int value of range
     */
    public static int getIpRange(String startAddress, String endAddress) {

        int startAddr = (IPAddressUtil.numericStringToByteArray(startAddress)[3] & 0xff);
        int endAddr = (IPAddressUtil.numericStringToByteArray(endAddress)[3] & 0xff);
        return (endAddr - startAddr) + 1;
    }

    /**
     * Calculates next IP address given a string IP address
     * @param ipAddress
     * @return String next IP address
     */
    public static String getNextIpAddress(String ipAddress) {

        return getEndIpAddress(2, ipAddress);
    }

    /**
     * Given a starting address and range - return the end address
     * @param range
     * @param startAddressAsString
     * @return String end IP address in the range
     */
    public static String getEndIpAddress(int range, String startAddressAsString) {

        BString endAddress = null;
        byte[] sA = null;
        int endAddr = 0, dNum = 3;
        int startAddr = 0;

        sA = IPAddressUtil.numericStringToByteArray(startAddressAsString);

        // grab last octet of start address
        startAddr = (sA[dNum] & 0xff);
        // calculate last octet of end address according to range
        endAddr = startAddr + range - 1;
        // An end octet above 255 is clamped to 254, not 255. For example, start .250 with range 16
        // gives 265, which becomes .254. An end of exactly 255 is kept.
        if (endAddr > 255) {
            endAddr = 254;
        }

        // reassemble end Range address string
        endAddress = BString.make(
                (sA[0] & 0xff) + "." +
                        (sA[1] & 0xff) + "." +
                        (sA[2] & 0xff) + "." +
                        (endAddr)
        );

        return endAddress.getString();
    }

    /**
     * Check that range of client box is within bounds
     * @param range int range to check
     * @param min min range
     * @param max max range
     * @return int range within bounds
     */
    public static int fixDhcpdRangeSetting(int range, int min, int max) {

        // The bounds themselves are forced into 1..240 (DHCPD_MAX_CLIENTS) before clamping. If min
        // ends up above max, the max check runs last and wins.
        if (min < 1) {
            min = 1;
        }

        if (max > 240) {
            max = 240;
        }

        if (range < min) {
            range = min;
        }
        if (range > max) {
            range = max;
        }

        return range;
    }

    /**
     * Brings one adapter's subnet settings in line with the adapter's current IP and netmask.
     * Returns true only when the subnet, mask, empty start address or range changed. The start
     * address rewrite below is applied but never sets the flag. Blank IP or mask, or any null
     * reached along the way, returns false and leaves the settings as they are.
     */
    protected static boolean fixDhcpdSettings(BDhcpdAdapterSettings dhcpdSettings,
                                              String adapterIP,
                                              String adapterNetmask) {
        try {
            if (adapterIP.trim().length() == 0 || adapterNetmask.trim().length() == 0) {
                return false;
            }

            boolean needToUpdateDhcpdConf = false;
            String net = IPAddressUtil.getIPv4NetworkPrefix(adapterIP, adapterNetmask);
            if (IPAddressUtil.compare(net, dhcpdSettings.getSubnet()) != 0) {
                dhcpdSettings.setSubnet(net);
                needToUpdateDhcpdConf = true;
            }
            if (IPAddressUtil.compare(adapterNetmask, dhcpdSettings.getSubnetMask()) != 0) {
                dhcpdSettings.setSubnetMask(adapterNetmask);
                needToUpdateDhcpdConf = true;
            }
            if (dhcpdSettings.getStartClientAddress().trim().isEmpty()) {
                // An empty start address defaults to the address right after the adapter's own IP.
                dhcpdSettings.setStartClientAddress(getNextIpAddress(adapterIP));
                needToUpdateDhcpdConf = true;
            }
            byte[] startAddress = IPAddressUtil.numericStringToByteArray(
                    dhcpdSettings.getStartClientAddress());
            int range = dhcpdSettings.getRange();
            // The range is pulled into 1..240, for example 0 -> 1 and 300 -> 240.
            int fixRange = fixDhcpdRangeSetting(range, 1, 240);
            if (range != fixRange) {
                dhcpdSettings.setRange(fixRange);
                needToUpdateDhcpdConf = true;
            }
            byte[] mask = IPAddressUtil.numericStringToByteArray(dhcpdSettings.getSubnetMask());
            byte[] netBytes = IPAddressUtil.numericStringToByteArray(net);
            StringBuilder startAsString = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                int startQuartet = (startAddress[i] & (~mask[i]) | netBytes[i]) & 0xff;
                startAsString.append(startQuartet);
                if (i != 3) {
                    startAsString.append('.');
                }
            }
            dhcpdSettings.setStartClientAddress(startAsString.toString());
            return needToUpdateDhcpdConf;
        }catch (NullPointerException e) {
            return false;
        }
    }


    /**
     * Returns dhcpd.conf file format from BDhcpdHostSettings for subnetting on one or more adapters
     * @param dhcpdHostSettings
     * @param session
     * @return String dhcpd.conf contents
     * @throws Exception
     */
    public static String settingsToDhcpdConf(BDhcpdHostSettings dhcpdHostSettings, BDaemonSession session)
            throws Exception {
        // create dhcpd.conf content
        StringBuilder dhcpdContents = new StringBuilder();
        // The order is fixed: preamble, global options, one block per subnet, then the site-local
        // section. The subnet blocks must stay above the site marker, because everything below
        // that marker is copied back verbatim on the next save.
        settingsToDhcpdConfPreamble(dhcpdContents);
        settingsToDhcpdConfGlobalOptions(dhcpdContents);
        settingsToDhcpdConfHelper(dhcpdHostSettings, dhcpdContents);
        // read in existing site custom options from dhcpd.conf
        String dhcpdConfPath = dhcpdHostSettings.getDhcpdConfPath();
        FilePath optionsFile = new FilePath(dhcpdConfPath);
        // The current dhcpd.conf is read from the target before the new content is returned, so
        // the site options survive the rewrite. A missing file stops the save with an exception.
        InputStream optionsStream = session.getInputStream(new GetFileMessage(optionsFile, session.getFileSpace()));
        if (optionsStream != null) {
            // add everything starting from "site local options" to the dhcpd.conf contents
            try {
                settingsToDhcpdConfAppendSiteOptions(dhcpdHostSettings, dhcpdContents, optionsStream);
            } finally {
                optionsStream.close();
            }
        } else {
            throw new NullPointerException("Missing file : "+ dhcpdConfPath);
        }
        return dhcpdContents.toString();
    }

    /**
     * Copies the site-local section of the existing dhcpd.conf into the new content. If the file
     * has no marker line, nothing after the separating newline is added.
     */
    private static void settingsToDhcpdConfAppendSiteOptions(BDhcpdHostSettings dhcpdHostSettings,
                                                             StringBuilder dhcpdContents, InputStream in)
            throws IOException {
        dhcpdContents.append(DHCPDCONF_MARKER_NEWLINE);
        try {
            String[] allLines = FileUtil.readLines(new InputStreamReader(in));
            Boolean appendLines = false;
            for (int i=0; i < allLines.length; i++) {
                // The marker must start at column 0 with no space after "#". Lines before it are
                // dropped. The marker is rewritten with the warning text and every later line is
                // kept as is.
                if (allLines[i].startsWith(DHCPDCONF_COMMENT+DHCPDCONF_MARKER_SITELOCAL)) {
                    appendLines = true;
                    dhcpdContents.append(DHCPDCONF_COMMENT)
                            .append(DHCPDCONF_MARKER_SITELOCAL)
                            .append(DHCPDCONF_MARKER_WARN)
                            .append(DHCPDCONF_MARKER_NEWLINE);
                } else if (appendLines){
                    dhcpdContents.append(allLines[i]).append(DHCPDCONF_MARKER_NEWLINE);
                }
            }
        } catch (IOException e) {
            // A read error is printed and stops the save, so the site options are not dropped.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Writes a marker comment and a subnet block for each adapter entry. The marker's name is what
     * dhcpdConfToSettings reads back to match the block to its adapter.
     */
    private static void settingsToDhcpdConfHelper(BDhcpdHostSettings dhcpdHostSettings,
                                                  StringBuilder dhcpdContents) {

        SlotCursor<Property> c = dhcpdHostSettings.getDhcpdSubnets().loadSlots().getProperties();
        while (c.next()) {
            BDhcpdAdapterSettings dhcpd = (BDhcpdAdapterSettings) c.get();
            String name = settingsToDhcpdConfAdapterMarkerName(dhcpd);
            dhcpdContents.append(DHCPDCONF_COMMENT).append(name)
                    .append(DHCPDCONF_MARKER_SUBNET)
                    .append(DHCPDCONF_MARKER_WARN).append(DHCPDCONF_MARKER_NEWLINE);
            settingsToDhcpdConfSubnet(dhcpdContents, dhcpd);
        }
    }

    /**
     * Marker name for an entry: "en0" becomes "DM0" and the AP adapter becomes "WIFI".
     */
    private static String settingsToDhcpdConfAdapterMarkerName(BDhcpdAdapterSettings dhcpd){
        if (dhcpd == null) {
            return null;
        }
        String name = adapterIdToOsName(dhcpd.getName());
        if (name.equals(DHCPD_ADAPTER_SAP_OSNAME)) {
            name = DHCPDCONF_MARKER_WIFI;
        }
        return name.toUpperCase();
    }

    private static void settingsToDhcpdConfPreamble(StringBuilder dhcpdContents) {
        dhcpdContents.append(DHCPDCONF_COMMENT).append(" Niagara DHCPD Configuration File").append(DHCPDCONF_MARKER_NEWLINE);
        dhcpdContents.append(DHCPDCONF_COMMENT)
                .append(" Use the DHCPD editor under the respective Ethernet Adapter to modify this file")
                .append(DHCPDCONF_MARKER_NEWLINE);
        // The creation timestamp differs on every save, so two saves of the same settings never
        // produce identical files.
        dhcpdContents.append(DHCPDCONF_COMMENT).append(" Created ").append(BAbsTime.now())
                .append(DHCPDCONF_MARKER_NEWLINE);
        dhcpdContents.append("").append(DHCPDCONF_MARKER_NEWLINE);
    }

    private static void settingsToDhcpdConfGlobalOptions(StringBuilder dhcpdContents) {

        dhcpdContents.append("# DHCP server should send DHCPNAK messages to mis-configured clients")
                .append(DHCPDCONF_MARKER_NEWLINE)
                .append("authoritative;")
                .append(DHCPDCONF_MARKER_NEWLINE)
                .append(DHCPDCONF_MARKER_NEWLINE);

        dhcpdContents.append("# DHCP server should not handle dynamic DNS change after start")
                .append(DHCPDCONF_MARKER_NEWLINE)
                .append("ddns-update-style none;")
                .append(DHCPDCONF_MARKER_NEWLINE)
                .append(DHCPDCONF_MARKER_NEWLINE);

        // see above note about DHCPD_DEFAULT_LEASE_TIMEVALUE
        dhcpdContents.append(DHCPDCONF_DEFAULT_LEASE_TIME).append(" ")
                .append(DHCPD_DEFAULT_LEASE_TIMEVALUE).append(";")
                .append(DHCPDCONF_MARKER_NEWLINE);
        dhcpdContents.append(DHCPDCONF_MAX_LEASE_TIME).append(" ")
                .append(DHCPD_MAX_LEASE_TIMEVALUE).append(";")
                .append(DHCPDCONF_MARKER_NEWLINE);

        dhcpdContents.append(DHCPDCONF_MARKER_NEWLINE);
    }

    /**
     * Writes one subnet block. The range line is rebuilt from start address plus count, so a count
     * that runs past .255 is written with an end address of .254.
     */
    private static boolean settingsToDhcpdConfSubnet(StringBuilder dhcpdContents, BDhcpdAdapterSettings dhcpSettings) {

        if (dhcpSettings == null) {
            return false;
        }

        String startClientAddress = dhcpSettings.getStartClientAddress();
        String endClientAddress = getEndIpAddress(dhcpSettings.getRange(), startClientAddress);

        // build subnet line
        // subnet <subnet> netmask <netmask> {

        dhcpdContents.append(DHCPDCONF_SUBNET).append(" ")
                .append(dhcpSettings.getSubnet()).append(" ")
                .append(DHCPDCONF_NETMASK).append(" ")
                .append(dhcpSettings.getSubnetMask()).append(" ")
                .append("{").append(DHCPDCONF_MARKER_NEWLINE);

        // add-on line like this
        // default-lease-time 21600;
        dhcpdContents.append("  "+DHCPDCONF_DEFAULT_LEASE_TIME)
                .append(" ")
                .append(dhcpSettings.getDefaultLeaseTime().getSeconds())
                .append(";")
                .append(DHCPDCONF_MARKER_NEWLINE);

        // add-on line like this
        // max-lease-time 43200;
        dhcpdContents.append("  "+DHCPDCONF_MAX_LEASE_TIME)
                .append(" ")
                .append(dhcpSettings.getMaxLeaseTime().getSeconds())
                .append(";")
                .append(DHCPDCONF_MARKER_NEWLINE);

        // add-on line like this
        // range <start address> <end address>;
        dhcpdContents.append("  "+DHCPDCONF_RANGE)
                .append(" ")
                .append(startClientAddress)
                .append(" ")
                .append(endClientAddress)
                .append(";")
                .append(DHCPDCONF_MARKER_NEWLINE);

        // finish out range directive
        dhcpdContents.append("}")
                .append(DHCPDCONF_MARKER_NEWLINE);
        // This blank line after "}" is the line the parser steps over after each block.
        dhcpdContents.append(DHCPDCONF_MARKER_NEWLINE);
        return true;
    }

    /** Returns true if this platform supports DHCPD */
    public static boolean supportsDhcpd(BDaemonSession session) {
        return session.getHostProperties().supportsServlet(DHCPD_SERVLET_NAME);
    }

    /**
     * Loads BDhcpdHostSettings from a station session.
     * @param dhcpdHostSettings
     * @param session
     * @throws Exception
     */
    public static void loadFromSession(BDhcpdHostSettings dhcpdHostSettings, BDaemonSession session)
            throws Exception {
        // Unlike loadFromSessionWifi, this refuses platforms without the dhcpd servlet.
        if (!supportsDhcpd(session)) {
            throw new DhcpdUnsupportedException("DHCPD is unsupported by this platform");
        }

        InputStream dhcpdXmlStream = session.getInputStream(new GetDhcpdMessage());
        XElem dhcpdRootElem = XParser.make(dhcpdXmlStream).parse();
        // copy XML data into dhcpdHostSettings
        dhcpdXmlToSettings(dhcpdHostSettings, dhcpdRootElem);
    }

    /**
     * Returns a collection of DhcpdLeaseElements obtained from the specified session's dhcpd.leases
     * file. If onlyNiagaraDevices is set to true, only Niagara devices are returned as elements of
     * type DhcpdLeaseElement in the collection.
     *
     * @param session A valid, open BDaemonSession
     * @param onlyNiagaraDevices Set to true if you want only Niagara device information in DhcpdLeaseElements;
     *        otherwise set to false
     * @return a collection of DhcpdLeaseElements from an open session using a valid dhcpd leases file if available
     * @throws Exception
     */
    public static List<DhcpdLeaseSettings> getDhcpdLeases(BDaemonSession session, boolean onlyNiagaraDevices)
            throws Exception {

        BDhcpdHostSettings dhcpdHostSettings = new BDhcpdHostSettings();
        // The XML load must come first: it supplies the conf and lease paths that the next two
        // steps read.
        loadFromSession(dhcpdHostSettings, session);

        // load config info from darius
        loadDhcpdConfFile(dhcpdHostSettings, session);

        // load leases into an array of lines
        String[] allLines = loadDhcpdLeaseFile(dhcpdHostSettings);
        if (allLines == null) {
            return new ArrayList<DhcpdLeaseSettings>();
        }

        return parseDhcpdLeases(dhcpdHostSettings, allLines, onlyNiagaraDevices);
    }

    /**
     * Parses the lines of a dhcpd.leases file into lease settings, one per lease IP.
     *
     * @param dhcpdHostSettings
     * @param allLines
     * @param onlyNiagaraDevices
     * @return list of parsed leases
     */
    public static List<DhcpdLeaseSettings> parseDhcpdLeases(BDhcpdHostSettings dhcpdHostSettings,
                                                            String[] allLines,
                                                            boolean onlyNiagaraDevices) {
        // Entries are keyed by lease IP, so a later block for the same IP replaces an earlier one.
        // The returned list follows HashMap order, not file order.
        Map<String, DhcpdLeaseSettings> leaseMap = new HashMap<String, DhcpdLeaseSettings>();
        int i=0;
        while (i<allLines.length) {
            String line = allLines[i].trim();
            i++;
            DhcpdLeaseSettings leaseElement = null;
            if (line.startsWith(DHCPDLEASES_LEASE) && line.endsWith("{")) {
                String words[] = line.split(" ");
                String leaseIp = words[1];
                leaseElement = new DhcpdLeaseSettings();
                leaseElement.setIgnoreLease(false);
                leaseElement.setIp(leaseIp);
                // check if lease IP matches a dhcpd subnet
                // if yes, the lease subnet is subnet+netmask of dhcpd subnet
                setDhcpdSubnetOfIp(leaseElement, dhcpdHostSettings);

                // Returns the index just past the lease's closing "}".
                i = dhcpdLeaseToSettings(leaseElement, allLines, i);
                boolean ignoreLeaseFlag = leaseElement.getIgnoreLease();
                if (leaseElement != null && !ignoreLeaseFlag) {
                    String hostid = leaseElement.getHostid();
                    if (onlyNiagaraDevices) {
                        // With onlyNiagaraDevices, a lease is kept only if it carries a non-blank
                        // hostid.
                        if (hostid != null && hostid.trim().length() > 0) {
                            leaseMap.put(leaseIp, leaseElement);
                        }
                    } else {
                        leaseMap.put(leaseIp, leaseElement);
                    }
                }
                leaseElement = null;
            }
        }

        Collection<DhcpdLeaseSettings> leases = leaseMap.values();
        return new ArrayList<DhcpdLeaseSettings>(leases);
    }

    /**
     * Check if lease IP matches a dhcpd subnet
     * If yes, set lease element Subnet as subnet + netmask of dhcpd subnet
     *
     * @param leaseElement
     * @param dhcpdHostSettings
     */
    private static void setDhcpdSubnetOfIp(DhcpdLeaseSettings leaseElement, BDhcpdHostSettings dhcpdHostSettings) {

        // Every subnet is tested. If more than one matches, the last one in slot order sets the
        // lease subnet. If none match, the subnet is left unset.
        SlotCursor<Property> c = dhcpdHostSettings.getDhcpdSubnets().loadSlots().getProperties();

        while (c.next()) {
            BDhcpdAdapterSettings dhcpdSetting = (BDhcpdAdapterSettings) c.get();
            String net = IPAddressUtil.getIPv4NetworkPrefix(leaseElement.getIp(), dhcpdSetting.getSubnetMask());
            if (IPAddressUtil.compare(net, dhcpdSetting.getSubnet()) == 0) {
                leaseElement.setSubnet(net);
            }
        }
    }

    /**
     * Parses one lease block into leaseElement, starting at line i, which is just after the "lease
     * ... {" line. Returns the index just past the "}". A block with no "}" runs off the array and
     * throws, since that read is outside the try.
     */
    private static int dhcpdLeaseToSettings(DhcpdLeaseSettings leaseElement, String[] allLines, int i) {
        boolean endOfLeaseBlock = false;
        boolean ignoreLease = false;

        /* example dhcpd.leases block : ignore blank lines
        lease <ip address> {
            starts <weekday> <date> <time>;
            ends <weekday> <date> <time>;
            hardware ethernet <mac address>;
            set hostid = "<host id>";
            set useFoxs = "true";
            set foxs-port = "7011";
            set fox-port = "1912";
            set platform-port = "3001";
            set platforms-port = "3011";
            set station-name = "<station name>";
            set usePlatforms = "true";
            uid "<client uid>";
            }
        */
        while (! endOfLeaseBlock) {
            String line = allLines[i].trim();
            i++;
            String words[] = line.split(" ");
            try {
                if (line.startsWith("}")) {
                    endOfLeaseBlock = true;
                } else if (line.startsWith("hardware ethernet")) {
                    // For example, "hardware ethernet 00:11:22:33:44:55;" gives words[2] with its
                    // ";" removed.
                    String macId = words[2].substring(0, words[2].indexOf(";"));
                    leaseElement.setMacId(macId);
                } else if (line.startsWith(DHCPDLEASES_HOSTID)) {
                    // "set hostid = "abc";" splits into set / hostid / = / "abc";, and the text
                    // between the first character and the last quote is abc. A quoted value
                    // containing a space is cut at the space, so no closing quote is found, the
                    // substring throws, and the lease is ignored.
                    String hostid = words[3].substring(1, words[3].lastIndexOf("\""));
                    leaseElement.setHostid(hostid);
                } else if (line.startsWith(DHCPDLEASES_PLATFORMPORT)) {
                    String platformPort = words[3].substring(1, words[3].lastIndexOf("\""));
                    leaseElement.setPlatformPort(Integer.parseInt(platformPort));
                } else if (line.startsWith(DHCPDLEASES_PLATFORMSPORT)) {
                    String platformsPort = words[3].substring(1, words[3].lastIndexOf("\""));
                    leaseElement.setPlatformsPort(Integer.parseInt(platformsPort));
                } else if (line.startsWith(DHCPDLEASES_USEPLATFORMS)) {
                    if ("true".equals(words[3].substring(1, words[3].lastIndexOf("\"")))) {
                        leaseElement.setUsePlatforms(true);
                    } else if ("false".equals(words[3].substring(1, words[3].lastIndexOf("\"")))) {
                        leaseElement.setUsePlatforms(false);
                    } else {
                        // A flag other than "true" or "false" marks the whole lease as ignored,
                        // not just that field.
                        ignoreLease = true;
                    }
                } else if (line.startsWith(DHCPDLEASES_FOXPORT)) {
                    String foxPort = words[3].substring(1, words[3].lastIndexOf("\""));
                    leaseElement.setFoxPort(Integer.parseInt(foxPort));
                } else if (line.startsWith(DHCPDLEASES_FOXSPORT)) {
                    String foxsPort = words[3].substring(1, words[3].lastIndexOf("\""));
                    leaseElement.setFoxsPort(Integer.parseInt(foxsPort));
                } else if (line.startsWith(DHCPDLEASES_USEFOXS)) {
                    if ("true".equals(words[3].substring(1, words[3].lastIndexOf("\"")))) {
                        leaseElement.setUseFoxs(true);
                    } else if("false".equals(words[3].substring(1, words[3].lastIndexOf("\"")))) {
                        leaseElement.setUseFoxs(false);
                    } else {
                        ignoreLease = true;
                    }
                } else if (line.startsWith(DHCPDLEASES_STATIONNAME)) {
                    String stationName = words[3].substring(1, words[3].lastIndexOf("\""));
                    leaseElement.setStationName(stationName);
                }
            } catch (Exception e) {
                // Any parse failure, such as a bad port number, marks the lease ignored. Parsing
                // continues so the index still reaches the block's "}".
                ignoreLease = true;
                log.log(Level.FINE, "Bad dhcpd lease data: ", e);
            }
            // log the reason why this lease was ignored
            if (ignoreLease) {
                leaseElement.setIgnoreLease(true);
                // The local flag is reset so that each bad line is logged once. The element keeps
                // its ignore flag. The logged line is the index after the bad line, which is its
                // 1-based line number.
                ignoreLease = false;
                if (log.isLoggable(Level.WARNING)) {
                    log.warning("Bad dhcpd lease data from IP: " + leaseElement.getIp() + " mac: "
                            + leaseElement.getMacId() + " line: " + i);
                }
            }
        }
        return i;
    }

    /**
     * Load Darius dhcpd leases text file into an array of lines
     *
     * @param dhcpdHostSettings
     * @return array of lines, or null if the file could not be read
     */
    public static String[] loadDhcpdLeaseFile (BDhcpdHostSettings dhcpdHostSettings) {

        // Returns null when the lease file does not exist.
        String[] fileContent = null;
        final String filePath = dhcpdHostSettings.getDhcpdLeasePath();

        // The lease file is read from the local file system under this class's own permissions
        // rather than those of its callers.
        fileContent = AccessController.doPrivileged(
                (PrivilegedAction<String[]>) () -> {
                    return getDhcpdLeaseFile(filePath);
                }
        );
        return fileContent;
    }

    /**
     * Synchronized, so concurrent callers read the lease file one at a time.
     */
    private static synchronized String[] getDhcpdLeaseFile(String filePath) {
        // use a regular file reader class to read lease database
        File inFile = new File(filePath);
        String[] fileContent = null;
        try {
            fileContent = FileUtil.readLines(inFile);
        } catch (FileNotFoundException e) {
            // no lease file, return null
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileContent;
    }

    /**
     * Load Darius dhcpd.conf file into BDhcpdHostSettings.
     * @param dhcpdHostSettings
     * @param session
     * @throws Exception
     */
    public static void loadDhcpdConfFile(BDhcpdHostSettings dhcpdHostSettings, BDaemonSession session)
            throws Exception {
        // read in dhcpd.conf file content from daemonsession
        String dhcpdConfPath = dhcpdHostSettings.getDhcpdConfPath();
        FilePath dhcpdConfFile = new FilePath(dhcpdConfPath);
        // The conf file is fetched through the daemon session, while the lease file above is read
        // from a local path.
        InputStream dhcpdConfStream = session.getInputStream(new GetFileMessage(dhcpdConfFile,
                session.getFileSpace()));
        if (dhcpdConfStream != null) {
            try {
                dhcpdConfToSettings(dhcpdHostSettings, dhcpdConfStream);
            } finally {
                dhcpdConfStream.close();
            }
        } else {
            throw new NullPointerException("Missing dhcpd.conf file at: "+dhcpdConfPath);
        }
    }


    /**
     * Checks adapter IPs and fix (i.e. update), if necessary, the
     * corresponding subnet configuration
     * @param dhcpdHostSettings
     * @param hostSettings
     * @param session
     * @throws Exception
     */
    public static void fixDhcpdSettingWithAdapterInfo(BDhcpdHostSettings dhcpdHostSettings,
                                                      BTcpIpHostSettings hostSettings,
                                                      BDaemonSession session)
            throws Exception {
        // Each adapter whose subnet settings change triggers a full save. Several changed adapters
        // mean several transfers.
        SlotCursor<Property> c = hostSettings.getAdapters().loadSlots().getProperties();
        while(c.next()) {
            BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)c.get();
            String propName = SlotPath.escape(adapter.getAdapterId());
            BDhcpdAdapterSettings dhcpdSetting =
                    (BDhcpdAdapterSettings)dhcpdHostSettings.getDhcpdSubnets().get(propName);
            if(dhcpdSetting != null &&
                    fixDhcpdSettings(dhcpdSetting,adapter.getIpAddress(),adapter.getSubnetMask()) ) {
                saveToSession(dhcpdHostSettings,session);
            }
        }
    }
    /**
     * Checks adapter IPs and fix (i.e. update), if necessary, the
     * corresponding subnet configuration
     * @param dhcpdHostSettings
     * @param hostSettings
     */
    public static void fixDhcpdSettings(BDhcpdHostSettings dhcpdHostSettings,
                                        BTcpIpHostSettings hostSettings) {
        // Same adjustment as above, but only in memory. Nothing is sent to the platform.
        SlotCursor<Property> c = hostSettings.getAdapters().loadSlots().getProperties();
        while(c.next()) {
            BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings)c.get();
            String propName = SlotPath.escape(adapter.getAdapterId());
            BDhcpdAdapterSettings dhcpdSetting =
                    (BDhcpdAdapterSettings)dhcpdHostSettings.getDhcpdSubnets().get(propName);
            if(dhcpdSetting != null) {
                fixDhcpdSettings(dhcpdSetting,adapter.getIpAddress(),adapter.getSubnetMask());
            }
        }
    }


    /**
     * Loads temporary BDhcpdHostSettings from a station session for presentation within the station's AP mode section.
     * @param dhcpdHostSettings
     * @param session
     * @throws Exception
     */
    public static void loadFromSessionWifi(
            BDhcpdHostSettings dhcpdHostSettings, BDaemonSession session)
            throws Exception {
        // No support check is made here, unlike loadFromSession.
        InputStream dhcpdXmlStream = session.getInputStream(new GetDhcpdMessage());
        XElem dhcpdRootElem = XParser.make(dhcpdXmlStream).parse();
        // copy XML data into dhcpdHostSettings
        dhcpdXmlToSettings(dhcpdHostSettings, dhcpdRootElem);

        // read in dhcpd.conf file content from daemonsession
        loadDhcpdConfFile(dhcpdHostSettings, session);
    }

    /**
     * Save darius dhcpd.conf and dhcpd adapters list to the platform.
     * @param dhcpdHostSettings
     * @param session
     * @throws Exception
     */
    public static void saveToSession(BDhcpdHostSettings dhcpdHostSettings, BDaemonSession session)
            throws Exception {

        /*
        if DHCPD is not supported by this platform, no file transfer
        should be executed and DHCPD slot settings are ignored
         */
        if (!session.getHostProperties().supportsServlet(DHCPD_SERVLET_NAME)) {
            // Without the dhcpd servlet, the save is a silent no-op.
            return;
        }

        FileTransferMessage msg = new FileTransferMessage(session.getFileSpace());
        // see loadFromSession()
        String dhcpdConf = settingsToDhcpdConf(dhcpdHostSettings, session);
        FilePath hostsPath = new FilePath(dhcpdHostSettings.getDhcpdConfPath());
        msg.addElement(new ByteArrayFileTransferElement(hostsPath, dhcpdConf.getBytes(), session.getFileSpace()));
        // see loadFromSession()
        String adapterList = saveToDhcpdAdaptersList(dhcpdHostSettings);
        hostsPath = new FilePath(dhcpdHostSettings.getDhcpdAdaptersListPath());
        msg.addElement(new ByteArrayFileTransferElement(hostsPath, adapterList.getBytes(), session.getFileSpace()));

        // Both files travel in one transfer message.
        DaemonFileUtil.transfer(session, msg, null);
    }

    /**
     * Write dhcpd adapters list file. Stored in a comma-delimited list.
     * @param dhcpdHostSettings
     * @return comma-delimited adapters list
     */
    private static String saveToDhcpdAdaptersList(BDhcpdHostSettings dhcpdHostSettings) {
        // Lists only enabled adapters, by OS name, for example "dm0,tiw_sap0". With none enabled
        // the list is empty.
        StringBuilder adapterList = new StringBuilder();

        SlotCursor<Property> c = dhcpdHostSettings.getDhcpdSubnets().loadSlots().getProperties();

        while (c.next()) {
            BDhcpdAdapterSettings dhcpd = (BDhcpdAdapterSettings) c.get();
            String osname = adapterIdToOsName(dhcpd.getName());
            if (dhcpd.getIsDhcpdIpv4Enabled()) {
                if (adapterList.length() > 0) {
                    adapterList.append(",");
                }
                adapterList.append(osname);
            }
        }
        return adapterList.toString();
    }

    /**
     * Saves BDhcpdHostSettings to the specified session using the specified BFileTransferMessage
     * without actually executing the transfer. This allows other SVAs to add additional entries to
     * the BFileTransferMessage and then execute the transfer.
     *
     * @param dhcpdHostSettings the settings to save
     * @param session the BDaemonSession to use
     * @param msg the BFileTransferMessage to use
     * @throws Exception error writing settings
     */
    public static void saveToSessionNoTransfer(BDhcpdHostSettings dhcpdHostSettings,
                                               BDaemonSession session,
                                               FileTransferMessage msg)
            throws Exception {
        // Adds only dhcpd.conf to the message. The adapters list file is not included.
        String dhcpdConf = settingsToDhcpdConf(dhcpdHostSettings, session);
        FilePath dhcpdConfFile = new FilePath(dhcpdHostSettings.getDhcpdConfPath());
        msg.addElement(new ByteArrayFileTransferElement(dhcpdConfFile, dhcpdConf.getBytes(), session.getFileSpace()));
    }

    /**
     * Converts darius dhcpd.xml data to appropriate BDhcpdHostSettings data
     * @param dhcpdHostSettings BDhcpdHostSettings object to copy Dhcpd settings into
     * @param dhcpdRootElem XElem object holding darius dhcpd.xml data
     */
    public static void dhcpdXmlToSettings(BDhcpdHostSettings dhcpdHostSettings, XElem dhcpdRootElem) {
        String dhcpdConfLocation = dhcpdRootElem.get("conf_file_path");
        dhcpdHostSettings.setDhcpdConfPath(dhcpdConfLocation);
        String leaseFilePath = dhcpdRootElem.get("lease_file_path");
        dhcpdHostSettings.setDhcpdLeasePath(leaseFilePath);
        String adaptersListPath = dhcpdRootElem.get("adapters_list_file_path");
        dhcpdHostSettings.setDhcpdAdaptersListPath(adaptersListPath);

        XElem adaptersElem = dhcpdRootElem.elem("adapters");
        HashSet<String> keyNames = new HashSet<String>();
        if (adaptersElem == null) {
            // Without an adapters element, every subnet entry is removed.
            dhcpdHostSettings.getDhcpdSubnets().removeAll();
        } else {
            XElem[] adapterElems = adaptersElem.elems("adapter");
            for (XElem adapterElem : adapterElems) {
                String propName = null;
                // The result of this read is not used.
                adapterElem.get("name");
                String adapterId = adapterElem.get("id");
                if (adapterId.trim().length() > 0) {
                    // Slot names are the escaped adapter ids. These are the same keys used by
                    // getDhcpdData and the adapter slot copies.
                    propName = SlotPath.escape(adapterId);
                }

                keyNames.add(propName);
                BDhcpdAdapterSettings dhcpdSetting = (BDhcpdAdapterSettings) dhcpdHostSettings.getDhcpdSubnets().get(propName);
                if (dhcpdSetting == null) {
                    dhcpdSetting = new BDhcpdAdapterSettings();
                    dhcpdHostSettings.getDhcpdSubnets().add(propName, dhcpdSetting);
                }
                // Defaults overwrite the lease times, subnet, mask, start address and range on
                // every load, even for existing entries. Real values come only from a later
                // dhcpd.conf parse.
                fillUpSubnetWithDefaults(dhcpdSetting);
                dhcpdSetting.setIsDhcpdIpv4Supported(adapterElem.getb("supported", false));
                dhcpdSetting.setIsDhcpdIpv4Enabled(adapterElem.getb("enabled", false));
            }

            /*
            Prune the Adapter entries that have been deleted from the Darius list
             */
            Property[] props = dhcpdHostSettings.getDhcpdSubnets().getPropertiesArray();
            // A snapshot of the property array is taken before removing, so removal does not
            // disturb the iteration.
            for (Property eachProp : props) {
                if (!keyNames.contains(eachProp.getName())) {
                    dhcpdHostSettings.getDhcpdSubnets().remove(eachProp.getName());
                }
            }
        }
    }

    /**
     * Resets one entry to defaults. The AP adapter gets the 192.168.11.x defaults and every other
     * adapter gets 1.1.1.x.
     */
    private static void fillUpSubnetWithDefaults(BDhcpdAdapterSettings dhcpdSetting) {
        dhcpdSetting.setDefaultLeaseTime(BRelTime.makeSeconds(Integer.parseInt(DHCPD_DEFAULT_LEASE_TIMEVALUE)));
        dhcpdSetting.setMaxLeaseTime(BRelTime.makeSeconds(Integer.parseInt(DHCPD_MAX_LEASE_TIMEVALUE)));
        // The slot name is compared, so this matches only when the escaped id equals the AP name
        // exactly.
        if (dhcpdSetting.getName().equals(DHCPD_ADAPTER_SAP_OSNAME)) {
            // defaults specific to AP interface
            dhcpdSetting.setSubnetMask(DHCPDCONF_DEFAULT_SUBNETMASK);
            dhcpdSetting.setSubnet(DHCPDCONF_DEFAULT_SUBNET_WIFI);
            dhcpdSetting.setStartClientAddress(DHCPDCONF_DEFAULT_CLIENT_STARTIP_WIFI);
        } else {
            // general defaults
            dhcpdSetting.setSubnetMask(DHCPDCONF_DEFAULT_SUBNETMASK);
            dhcpdSetting.setSubnet(DHCPDCONF_DEFAULT_SUBNET);
            dhcpdSetting.setStartClientAddress(DHCPDCONF_DEFAULT_CLIENT_STARTIP);
        }
        dhcpdSetting.setRange(DHCPD_MAX_CLIENTS_WIFI);

    }


    public static BDhcpdAdapterSettings getDhcpdDataSAP(BDhcpdHostSettings dhcpdHostSettings) {
        return (BDhcpdAdapterSettings)dhcpdHostSettings.getDhcpdSubnets().get(DHCPD_ADAPTER_SAP_OSNAME);
    }

    /**
     * Returns null for a null settings object, a null name, or an adapter with no entry. The name
     * is escaped the same way as when the entry was added.
     */
    public static BDhcpdAdapterSettings getDhcpdData(BDhcpdHostSettings dhcpdHostSettings, String adapterName) {
        if (dhcpdHostSettings == null) {
            return null;
        }
        if (adapterName == null) {
            return null;
        }
        String propName = SlotPath.escape(adapterName);
        return (BDhcpdAdapterSettings)dhcpdHostSettings.getDhcpdSubnets().get(propName);
    }

    /*
    Convenience methods for slot copies used by TcpIpAdapterEditor
     */
    public static void copyDhcpdSlotToAdapters(BDhcpdHostSettings dhcpdHostSettings, BTcpIpHostSettings hostSettings) {
        SlotCursor<Property> c = hostSettings.getAdapters().loadSlots().getProperties();

        while (c.next()) {
            BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings) c.get();
            adapterDhcpdSlotCopy(dhcpdHostSettings, adapter);
        }
    }

    /**
     * The adapter receives a copy, so edits on the adapter do not reach the host settings until
     * copyDhcpdSlotFromAdapters runs.
     */
    private static void adapterDhcpdSlotCopy(BDhcpdHostSettings dhcpdHostSettings, BTcpIpAdapterSettings adapter) {
        String propName = SlotPath.escape(adapter.getAdapterId());
        BDhcpdAdapterSettings dhcpdSettings =
                (BDhcpdAdapterSettings) dhcpdHostSettings.getDhcpdSubnets().get(propName);
        if (dhcpdSettings != null) {
            if (adapter.get(DHCPD_SLOT_NAME) != null) {
                BDhcpdAdapterSettings currentSlot = (BDhcpdAdapterSettings) adapter.get(DHCPD_SLOT_NAME);
                currentSlot.copyFrom(dhcpdSettings);
            } else {
                adapter.add(DHCPD_SLOT_NAME, dhcpdSettings.newCopy(), 3);
            }
        }
    }

    public static void copyDhcpdSlotFromAdapters(
            BDhcpdHostSettings dhcpdHostSettings,
            BTcpIpHostSettings hostSettings) {

        SlotCursor<Property> c = hostSettings.getAdapters().loadSlots().getProperties();
        while (c.next()) {
            BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings) c.get();
            copyFromAdapterToDhcpdHostSettings(dhcpdHostSettings, adapter);
        }
    }

    private static void copyFromAdapterToDhcpdHostSettings(BDhcpdHostSettings dhcpdHostSetting,
                                                           BTcpIpAdapterSettings adapter) {
        // getDhcpdData can return null when the host settings have no entry for this adapter id.
        BDhcpdAdapterSettings adapterDhcpdSetting = (BDhcpdAdapterSettings) adapter.get(DHCPD_SLOT_NAME);
        if (adapterDhcpdSetting != null) {
            BDhcpdAdapterSettings dhcpdHostSettingsInstance = getDhcpdData(dhcpdHostSetting, adapter.getAdapterId());
            dhcpdHostSettingsInstance.copyFrom(adapterDhcpdSetting);
        }
    }

    public static void attachDhcpdSlotToAdapters(BDhcpdHostSettings dhcpdHostSettings, BTcpIpHostSettings hostSettings) {
        SlotCursor<Property> c = hostSettings.getAdapters().loadSlots().getProperties();

        while (c.next()) {
            BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings) c.get();
            adapterDhcpdSlotAdd(dhcpdHostSettings, adapter);
        }
    }

    /**
     * Moves the entry itself: it is removed from the host settings and then attached to the
     * adapter, or copied into an existing slot there. detachDhcpdSlotFromAdapters moves it back.
     */
    private static void adapterDhcpdSlotAdd(BDhcpdHostSettings dhcpdHostSettings, BTcpIpAdapterSettings adapter) {
        String propName = SlotPath.escape(adapter.getAdapterId());
        BDhcpdAdapterSettings dhcpdSettings =
                (BDhcpdAdapterSettings) dhcpdHostSettings.getDhcpdSubnets().get(propName);
        if (dhcpdSettings != null) {
            dhcpdHostSettings.getDhcpdSubnets().remove(dhcpdSettings);
            if (adapter.get(DHCPD_SLOT_NAME) != null) {
                BDhcpdAdapterSettings currentSlot = (BDhcpdAdapterSettings) adapter.get(DHCPD_SLOT_NAME);
                currentSlot.copyFrom(dhcpdSettings);
            } else {
                adapter.add(DHCPD_SLOT_NAME, dhcpdSettings, 3);
            }
        }
    }


    public static void detachDhcpdSlotFromAdapters(BDhcpdHostSettings dhcpdHostSettings, BTcpIpHostSettings hostSettings) {
        SlotCursor<Property> c = hostSettings.getAdapters().loadSlots().getProperties();

        while (c.next()) {
            BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings) c.get();
            adapterDhcpdSlotRemove(dhcpdHostSettings, adapter);
        }
    }

    private static void adapterDhcpdSlotRemove(BDhcpdHostSettings dhcpdHostSetting,
                                               BTcpIpAdapterSettings adapter) {
        // Moves the adapter's slot back under the escaped adapter id. This reverses
        // adapterDhcpdSlotAdd.
        BDhcpdAdapterSettings dhcpdSetting = (BDhcpdAdapterSettings) adapter.get(DHCPD_SLOT_NAME);
        if (dhcpdSetting != null) {
            adapter.remove(dhcpdSetting);
            String propName = SlotPath.escape(adapter.getAdapterId());

            dhcpdHostSetting.getDhcpdSubnets().add(propName, dhcpdSetting);
        }
    }

    public static void setReadOnly(BDhcpdHostSettings dhcpdHostSettings) {
        SlotCursor<Property> c = dhcpdHostSettings.getDhcpdSubnets().loadSlots().getProperties();

        while (c.next()) {
            BDhcpdAdapterSettings dhcpd = (BDhcpdAdapterSettings) c.get();
            dhcpd.setIsReadOnly(true);
        }
    }

    /**
     * Returns the id of the first adapter whose IP and mask give the network subnetWord, or null
     * if none does.
     */
    protected static String getAdapterIdForSubnet(BTcpIpHostSettings hostSettings, String subnetWord) {
        SlotCursor<Property> c = hostSettings.getAdapters().loadSlots().getProperties();

        while (c.next()) {
            BTcpIpAdapterSettings adapter = (BTcpIpAdapterSettings) c.get();
            String subnet = IPAddressUtil.getIPv4NetworkPrefix(adapter.getIpAddress(), adapter.getSubnetMask());
            if (IPAddressUtil.compare(subnet, subnetWord) == 0) {
                return adapter.getAdapterId();
            }
        }
        return null;
    }

    /**
     * Translates an adapter id (en...) to the OS adapter name (dm...);
     * the AP adapter name is kept as is.
     * @param adapterId String
     * @return OS adapter name, or null if the id is not recognized
     *
     */
    public static String adapterIdToOsName(String adapterId) {
        String adapterOsName = null;

        StringBuilder genName = new StringBuilder();
        // For example, "en0" -> "dm0". The prefix test ignores case but the suffix is kept, so
        // "EN0" -> "dm0". Any other id gives null.
        if (adapterId.equals(DHCPD_ADAPTER_SAP_OSNAME)) {
            adapterOsName = DHCPD_ADAPTER_SAP_OSNAME.trim();
        } else if (adapterId.toLowerCase().startsWith(DHCPD_ADAPTER_PREFIX_ID)) {
            genName.append(DHCPD_ADAPTER_PREFIX_OSNAME).
                    append(adapterId.substring(2));
            adapterOsName = genName.toString().trim();
        }
        return adapterOsName;
    }

    /**
     * Translates an OS adapter name (dm...) to the adapter id (en...);
     * the AP adapter name and the WIFI marker map to the AP adapter name.
     * @param adapterOsName String
     * @return adapter id, or null if the name is not recognized
     *
     */
    public static String adapterOsNameToId(String adapterOsName) {
        String adapterId = null;
        StringBuilder genName = new StringBuilder();
        // "WIFI" is accepted because it is the marker name written for the AP adapter. For
        // example, "DM0" -> "en0".
        if (adapterOsName.equals(DHCPD_ADAPTER_SAP_OSNAME) ||
                adapterOsName.equals(DHCPDCONF_MARKER_WIFI)) {
            adapterId = DHCPD_ADAPTER_SAP_OSNAME.trim();
        } else if (adapterOsName.toLowerCase().startsWith(DHCPD_ADAPTER_PREFIX_OSNAME)) {
            genName.append(DHCPD_ADAPTER_PREFIX_ID).
                    append(adapterOsName.substring(2));
            adapterId = genName.toString().trim();
        }
        return adapterId;
    }

    private static boolean isAdapterOsName(String name) {
        // The "dm" test ignores case, but the "WIFI" test is case-sensitive.
        if (name.toLowerCase().startsWith(DHCPD_ADAPTER_PREFIX_OSNAME) ||
           (name.startsWith(DHCPDCONF_MARKER_WIFI)) ) {
            return true;
        }
        return false;
    }

    private static boolean isAdapterId(String name) {
        if (name.toLowerCase().startsWith(DHCPD_ADAPTER_PREFIX_ID)) {
            return true;
        }
        return false;
    }

    /**
     * The adapter must use exactly the subnet mask and network that are configured for its dhcpd
     * subnet. The exception message names which of the two differs.
     */
    public static void checkAdapterIpInDhcpdSubnet(
            BDhcpdAdapterSettings dhcpdSettings, String adapterIp, String adapterNetmask)
            throws Exception {
        if (IPAddressUtil.compare(adapterNetmask, dhcpdSettings.getSubnetMask()) != 0) {
            throw new Exception("TcpIpAdapterEditorDhcpdError.tcpipDhcpdv4InvalidMask");
        }
        String net = IPAddressUtil.getIPv4NetworkPrefix(adapterIp, adapterNetmask);
        if (IPAddressUtil.compare(net, dhcpdSettings.getSubnet()) != 0) {
            throw new Exception("TcpIpAdapterEditorDhcpdError.dhcpdSubnetMismatchWithAdapterIp");
        }
    }

    public static void checkAdapterInDhcpdRange(
            BDhcpdAdapterSettings dhcpdSettings, String adapterIp, String adapterId)
            throws Exception {
        String startDhcpStr = dhcpdSettings.getStartClientAddress();
        int range = dhcpdSettings.getRange();
        String endDhcpStr = getEndIpAddress(range, startDhcpStr);
        if (adapterIp != null) {
            String ipAddressStr = adapterIp.trim();
            // Bounds are inclusive: the adapter IP is rejected when it lies between the start and
            // end client addresses, ends included.
            if ((IPAddressUtil.compare(ipAddressStr, startDhcpStr) != -1) &&
                    (IPAddressUtil.compare(ipAddressStr, endDhcpStr) != 1)) {
                throw new Exception("TcpIpAdapterEditorDhcpdError.adapterInClientRange");
            }
        }
    }

    /**
     * Checks run in this order: mask, range below 1, range above max, and end octet past 255. The
     * subnet and client-range checks on the adapter IP run only when dhcpd is enabled. The first
     * failure throws.
     */
    public static void checkAdapterDhcpdSetting(
            BDhcpdAdapterSettings dhcpdSettings,
            String adapterIpAddress,
            String adapterSubnetMask,
            String adapterId, int max)
            throws Exception {
        String dhcpdMask = dhcpdSettings.getSubnetMask();

        // mask must be valid
        if (!IPAddressUtil.isIpv4SubnetMask(dhcpdMask)) {
            throw new Exception("TcpIpAdapterEditorDhcpdError.invalidMask");
        }

        // range cannot be less than 1
        int r = dhcpdSettings.getRange();
        if (r < 1) {
            throw new Exception("TcpIpAdapterEditorDhcpdError.rangeLessThanOne");
        }

        // range cannot be greater then max
        if (r > max) {
            throw new Exception("TcpIpAdapterEditorDhcpdError.rangeTooBig");
        }

        // start address + range cannot be more than last valid IP
        String startDhcpStr = dhcpdSettings.getStartClientAddress();
        byte[] ipBytes = IPAddressUtil.numericStringToByteArray(startDhcpStr);
        int lastOctet = (ipBytes[3] & 0xff);
        int endLastOctet = lastOctet + r - 1;
        // An end octet of exactly 255 passes here, although getEndIpAddress would write it
        // unchanged.
        if (endLastOctet > 255) {
            throw new Exception("TcpIpAdapterEditorDhcpdError.endAddrTooBig");
        }

        if (dhcpdSettings.getIsDhcpdIpv4Enabled()) {
            checkAdapterIpInDhcpdSubnet(dhcpdSettings, adapterIpAddress, adapterSubnetMask);
            // adapter IP cannot be inside the client range
            checkAdapterInDhcpdRange(dhcpdSettings, adapterIpAddress, adapterId);
        }
    }
    private static Logger log = Logger.getLogger("plat.dhcpd");
}
