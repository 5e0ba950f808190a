package com.tridium.platform.tcpip.link;

import com.tridium.platform.BPlatform;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.GetFileMessage;
import com.tridium.platform.daemon.message.GetLinkCfgMessage;
import com.tridium.platform.tcpip.BTcpIpHostSettings;

import java.io.InputStream;
import java.io.InputStreamReader;

import javax.baja.file.FilePath;
import javax.baja.nre.util.FileUtil;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BVector;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * A helper utility class to handle content transfer to and from link_cfg, and
 * link_cfg servlet details.
 */
public class LinkCfgUtil {
  // component slot names of BLinkCfgHostSettings hostSettings
  /**
   * Component slot name for the Vector of {@link BLinkMode}.
   * 
   * slot: {@link BLinkCfgHostSettings#getLinkModesSupported()}.
   */
  public static final String LINKCFG_SLOT_NAME_MODES_SUPPORTED = "linkModesSupported";
  /**
   * Component slot name for the {@link BTcpIpLinkSettings}.
   * 
   * slot: {@link BLinkCfgHostSettings#getLinkModeSettings()}.
   */
  public static final String LINKCFG_SLOT_NAME_LINK_SETTINGS = "linkModeSettings";
  /**
   * The link config full filename. 
   */
  public static final String LINKCFG_FILE_NAME = "link.cfg";
  /**
   * The link config servlet name for query.
   */
  public static final String LINKCFG_SERVLET_NAME = "linkcfg";
  
/////////////////////////////////////////////////////////////////
// Servlet link.cfg XML query for linkCfgHostSettings
/////////////////////////////////////////////////////////////////
  
  private static final String LINK_SERVLET_LINK_FILE_PATH = "link_file_path";
  /**
   * Element and attribute names used in the servlet's XML reply. The servlet calls the isolated
   * mode "standard".
   */
  private static final String LINK_SERVLET_LINK_MODES_SUPPORTED_ELEM = "linkmodes";
  private static final String LINK_SERVLET_LINK_MODE_SUPPORTED_ELEM = "linkmode";
  private static final String LINK_SERVLET_LINK_MODE_NAME = "name";
  private static final String LINK_SERVLET_LINK_MODE_STANDARD = "standard";
  private static final String LINK_SERVLET_LINK_MODE_DAISYCHAIN = "daisychain";

  /**
   * Load the link configuration from a {@code BLinkCfgHostSettings} file on a target platform daemon.
   */
  public static void loadFromSession(BLinkCfgHostSettings settings, BDaemonSession session) throws Exception {
    // Verify link cfg servlet support
    if(!session.getHostProperties().supportsServlet(LINKCFG_SERVLET_NAME)) { return; }

    // Transfer the fetched linkcfg data to hostSettings
    InputStream xmlStream = session.getInputStream(new GetLinkCfgMessage());
    // Parses the whole reply before copying anything into settings.
    XElem rootElem = XParser.make(xmlStream).parse();
    linkCfgXmlToSettings(settings, rootElem);
  }

  /**
   * Copy the XElem linkcfg root element data to {@code linkCfgHostSettings}.
   * 
   * @param settings the host settings to be transferred to.
   * @param rootElem the XML link config root element data.
   */
  private static void linkCfgXmlToSettings(BLinkCfgHostSettings settings, XElem rootElem) {
    // Copy all servlet link config data to the format supported by hostSettings

    String filePath = rootElem.get(LINK_SERVLET_LINK_FILE_PATH);
    // May be null if the reply has no link_file_path attribute, and both later file operations
    // would then fail.
    settings.setLinkConfPath(filePath);

    // Set the allowed modes
    settings.getLinkModesSupported().removeAll();
    // The supported list is cleared first, so a reply without a linkmodes element leaves it empty
    // rather than stale.
    XElem linkmodesElem = rootElem.elem(LINK_SERVLET_LINK_MODES_SUPPORTED_ELEM);
    if (linkmodesElem != null) {
      XElem[] linkmodeElems = linkmodesElem.elems(LINK_SERVLET_LINK_MODE_SUPPORTED_ELEM);
      for (XElem eachLinkmodeElem : linkmodeElems) {
        // Entries with no name or an unknown name are skipped silently. Duplicate names would add
        // the same slot name twice.
        String name = eachLinkmodeElem.get(LINK_SERVLET_LINK_MODE_NAME, null);
        if (name != null) {
          if (name.equals(LINK_SERVLET_LINK_MODE_DAISYCHAIN)) {
            settings.getLinkModesSupported().add(BLinkMode.daisyChain.getTag(), BLinkMode.daisyChain);
          } else if (name.equals(LINK_SERVLET_LINK_MODE_STANDARD)) {
            settings.getLinkModesSupported().add(BLinkMode.isolated.getTag(), BLinkMode.isolated);
          }
        }
      }
    }
  }

/////////////////////////////////////////////////////////////////
// link.cfg query for linkModes
/////////////////////////////////////////////////////////////////

  // link.cfg element markers
  private static final String LINKCFG_MARKER_NEWLINE = "\n";
  /**
   * Lines are split on a single space, so a key and value separated by several spaces or a tab
   * will not parse.
   */
  private static final String LINKCFG_MARKER_SPACE = " ";
  private static final String LINKCFG_HEADER_START = "[";
  private static final String LINKCFG_HEADER_END = "]";

  // main block keys
  private static final String LINKCFG_LINK_MODE_KEY = "mode";
  private static final String LINKCFG_LINK_MODE_STANDARD = "standard";
  private static final String LINKCFG_LINK_MODE_DAISYCHAIN = "daisychain";

  // protocol block headers
  private static final String LINKCFG_STP_HEADER = "[stp]";

  // stp block key value pairs
  private static final String LINKCFG_ENABLED_KEY = "enabled";
  private static final String LINKCFG_ENABLED_TRUE = "true";
  private static final String LINKCFG_ENABLED_FALSE = "false";

  /**
   * Each STP key below must match one of the switch cases in linkCfgStpToSettings, or the line is
   * only logged and ignored.
   */
  private static final String LINKCFG_BRIDGE_PRIORITY_KEY = "bridge_priority";

  private static final String LINKCFG_PORT_PRIORITY_1_KEY = "port_priority_1";
  private static final String LINKCFG_PORT_PRIORITY_2_KEY = "port_priority_2";

  private static final String LINKCFG_HELLO_TIME_KEY = "hello_time";
  private static final String LINKCFG_FORWARD_DELAY_TIME_KEY = "forward_delay_time";
  private static final String LINKCFG_MAXIMUM_AGING_TIME_KEY = "maximum_aging_time";

  // support for old intermediate port priority keys
  private static final String LINKCFG_PORT_PRIORITY_1_KEY_LEGACY = "port_priority1";
  private static final String LINKCFG_PORT_PRIORITY_2_KEY_LEGACY = "port_priority2";

  /**
   * True for a daemon older than 4.8, which uses the legacy reverse bridge priority ordinals;
   * false if its version is unavailable.
   */
  private static boolean isLegacyDaemon(BDaemonSession session) {
    try {
      return new Version(session.getHostProperties().getDaemonVersion()).compareTo(new Version("4.8.0.0")) < 0;
    } catch (Exception ignore) {
      return false;
    }
  }

  /**
   * Load the link configuration from a {@code BLinkCfgHostSettings} file on a target platform daemon.
   *
   * @throws NullPointerException if the given {@code path} does not exist or the file
   *                              cannot be retrieved from the target daemon.
   */
  public static void loadLinkCfgFile(BLinkCfgHostSettings linkHostSettings, BDaemonSession session) throws Exception {
    // If the path was never loaded, a FilePath is built from an empty string.
    String filePath = linkHostSettings.getLinkConfPath();

    FilePath confFilePath = new FilePath(filePath);
    // The session returns null instead of throwing when it cannot fetch the file, which is why the
    // null check follows.
    InputStream confFileStream = session.getInputStream(new GetFileMessage(confFilePath, session.getFileSpace()));

    if (confFileStream != null) {
      linkCfgToSettings(linkHostSettings, confFileStream);
      // Daemon with version less than 4.8 stores the legacy reverse ordinals, skip if unavailable
      BTcpIpLinkSettings loadedSettings = linkHostSettings.getLinkModeSettings();
      if (loadedSettings instanceof BDaisyChainSettings && isLegacyDaemon(session)) {
        BDaisyChainSettings loadedDaisyChain = (BDaisyChainSettings) loadedSettings;
        loadedDaisyChain.setBridgePriority(BBridgePriority.make(
          BBridgePriority.getCorrectedOrdinal(loadedDaisyChain.getBridgePriority().getOrdinal())));
      }
    } else {
      throw new NullPointerException("Missing link configuration file at specified path '" + filePath + "'");
    }
  }

  /**
   * Copy the link configuration input stream data from {@code in} to the
   * {@link BLinkCfgHostSettings}'s {@code linkModeSettings}.
   * <p>
   * This allows the link.cfg file data to be viewed and updated via the {@link BLinkCfgHostSettings}.
   *
   * @param in the link config file byte stream contents.
   */
  public static void linkCfgToSettings(BLinkCfgHostSettings settings, InputStream in) throws Exception {
    // Read all lines of the input stream
    String[] allLines = FileUtil.readLines(new InputStreamReader(in));
    // Index shared with linkCfgStpToSettings, which returns where it stopped so the outer loop
    // resumes there.
    int i = 0;

    // Initialize a placeholder as a dummy object until a standard/daisychain marker is reached
    BTcpIpLinkSettings currentLinkSettings = new BDaisyChainSettings();
    while (i < allLines.length) {
      String line = allLines[i].trim();
      // The read line could just be whitespace or a comment, increment to next line now.
      i++;

      // Also matches any longer key that starts with "mode".
      if (line.startsWith(LINKCFG_LINK_MODE_KEY)) {
        // initialize the settings object based on the mode present

        // the left hand value of the line is the key value, the right hand value is the tag of the new mode
        String[] words = line.split(LINKCFG_MARKER_SPACE);

        // The line needs a value after the key, or words[1] throws. An unknown value keeps the
        // previous settings object.
        if (words[1].equals(LINKCFG_LINK_MODE_DAISYCHAIN)) {
          currentLinkSettings = new BDaisyChainSettings();
          ((BDaisyChainSettings) currentLinkSettings).setIsDaisyChainEnabled(true);
        } else if (words[1].equals(LINKCFG_LINK_MODE_STANDARD)) {
          currentLinkSettings = new BIsolatedLinkSettings();
          ((BIsolatedLinkSettings) currentLinkSettings).setIsIsolatedEnabled(true);
        }
      } else if (line.startsWith(LINKCFG_STP_HEADER)) {
        // STP blocks are applied only while the current mode is daisy chain; for isolated the
        // block's lines are read and ignored one by one.
        if (currentLinkSettings instanceof BDaisyChainSettings) {
          // stp lines follow this, call scoped stp method at the point after the header was read.
          // advance marker to the line that was just read
          i = linkCfgStpToSettings((BDaisyChainSettings) currentLinkSettings, allLines, i);
        }
      }
    }

    // assign the new mode and settings to the current settings
    settings.setLinkModeSettings(currentLinkSettings);

  }

  // return the value of i after the loop has finished
  private static int linkCfgStpToSettings(BDaisyChainSettings settings, String[] allLines, int i) {
    // Set when the next "[...]" header is seen. That header is still counted by the i++, so the
    // outer loop never sees it. A following mode line is unaffected, because it does not start
    // with "[".
    boolean endOfProtocolBlock = false;

    if (settings == null) { return i; }

    while (i < allLines.length) {

      if (endOfProtocolBlock) {
        // exit when all block lines are read
        break;
      }

      // process and implement protocol block lines until the next block header is read, or all lines have been read

      String line = allLines[i].trim();
      // A blank line or a comment line yields a one-word array, which falls into the default
      // branch and only logs a warning.
      String[] words = line.split(LINKCFG_MARKER_SPACE);

      if (line.startsWith(LINKCFG_HEADER_START) && line.endsWith(LINKCFG_HEADER_END)) {
        //break out of the loop when the next header is read (increment marker)
        endOfProtocolBlock = true;

      } else {
        switch (words[0].trim()) {
          case LINKCFG_ENABLED_KEY:
            // Boolean.valueOf treats anything but "true" as false.
            settings.setIsStpEnabled(Boolean.valueOf(words[1].toLowerCase()));
            break;
          case LINKCFG_BRIDGE_PRIORITY_KEY:
            // The file value goes straight to BBridgePriority.make; loadLinkCfgFile corrects the
            // legacy ordinal of a daemon older than 4.8.
            settings.setBridgePriority(BBridgePriority.make(Integer.parseInt(words[1])));
            break;
          case LINKCFG_PORT_PRIORITY_1_KEY:
          case LINKCFG_PORT_PRIORITY_1_KEY_LEGACY:
            settings.setPortPriority1(BPortPriority.make(Integer.parseInt(words[1])));
            break;
          case LINKCFG_PORT_PRIORITY_2_KEY:
          case LINKCFG_PORT_PRIORITY_2_KEY_LEGACY:
            settings.setPortPriority2(BPortPriority.make(Integer.parseInt(words[1])));
            break;
          case LINKCFG_HELLO_TIME_KEY:
            // Convert as seconds
            settings.setHelloTime(BRelTime.makeSeconds(Integer.parseInt(words[1])));
            break;
          case LINKCFG_FORWARD_DELAY_TIME_KEY:
            // Convert as seconds
            settings.setForwardDelayTime(BRelTime.makeSeconds(Integer.parseInt(words[1])));
            break;
          case LINKCFG_MAXIMUM_AGING_TIME_KEY:
            // Convert as seconds
            settings.setMaxAgingTime(BRelTime.makeSeconds(Integer.parseInt(words[1])));
            break;
          default:
            // a key value pair is not formatted/supported correctly
            // the file is not structured and could have many human errors,
            // warn if an unrecognized line is present
            BPlatform.log.warning("Unrecognized key value pair '" + line + "' present in platform link configuration file, ignoring");
            break;
        }
      }

      // Also consumes the closing header line, so a header directly after an STP block is skipped
      // by the outer loop.
      i++;
    }

    return i;
  }

  /**
   * Save the link configuration to a {@code BLinkCfgHostSettings} file on a target platform daemon.
   */
  public static void saveToSession(BLinkCfgHostSettings settings, BDaemonSession session) throws Exception {

    // Skip storing to host if the host does not have the required servlet
    if(!session.getHostProperties().supportsServlet(LINKCFG_SERVLET_NAME)) { return; }

    // The target file space comes from the session, and the same one is used for the file element
    // below.
    FileTransferMessage msg = new FileTransferMessage(session.getFileSpace());

    // The content is built before the path is read; getBytes uses the platform default charset.
    String fileContent = settingsToLinkCfgFile(settings, session);
    FilePath hostsPath = new FilePath(settings.getLinkConfPath());

    msg.addElement(new ByteArrayFileTransferElement(hostsPath, fileContent.getBytes(), session.getFileSpace()));

    DaemonFileUtil.transfer(session, msg, null);

  }

  /**
   * Output the linkCfgHostSettings object to link.cfg file
   *
   * @param linkCfgSettings the settings to be written.
   */
  private static String settingsToLinkCfgFile(BLinkCfgHostSettings linkCfgSettings, BDaemonSession session) {
    StringBuilder newFileContent = new StringBuilder();

    // write the tag as the name of the supported mode
    BTcpIpLinkSettings settings = linkCfgSettings.getLinkModeSettings();
    // Defaults to daisychain, so a settings type that is neither subclass is still written as
    // daisychain.
    String activeMode = LINKCFG_LINK_MODE_DAISYCHAIN;
    if (settings instanceof BDaisyChainSettings) {
      activeMode = LINKCFG_LINK_MODE_DAISYCHAIN;
    } else if (settings instanceof BIsolatedLinkSettings) {
      activeMode = LINKCFG_LINK_MODE_STANDARD;
    }

    newFileContent.append(LINKCFG_LINK_MODE_KEY).append(LINKCFG_MARKER_SPACE)
      .append(activeMode).append(LINKCFG_MARKER_NEWLINE);

    if(settings instanceof BDaisyChainSettings){
      BDaisyChainSettings daisyChainSettings = (BDaisyChainSettings)settings;
      // Without STP support no [stp] block is written, and only the mode line is saved.
      if (daisyChainSettings.getIsStpSupported()) {
        newFileContent.append(LINKCFG_MARKER_NEWLINE).append(LINKCFG_STP_HEADER).append(LINKCFG_MARKER_NEWLINE);
        newFileContent.append(LINKCFG_ENABLED_KEY).append(LINKCFG_MARKER_SPACE)
                .append(daisyChainSettings.getIsStpEnabled() ? LINKCFG_ENABLED_TRUE : LINKCFG_ENABLED_FALSE).append(LINKCFG_MARKER_NEWLINE);

        // Daemon with version less than 4.8 expects the legacy reverse ordinals, skip if unavailable
        int bridgePriority = daisyChainSettings.getBridgePriority().getOrdinal();
        if (isLegacyDaemon(session)) {
          bridgePriority = BBridgePriority.getLegacyOrdinal(bridgePriority);
        }

        newFileContent.append(LINKCFG_BRIDGE_PRIORITY_KEY).append(LINKCFG_MARKER_SPACE)
                .append(bridgePriority).append(LINKCFG_MARKER_NEWLINE);

        // Port priorities are written as raw ordinals, for example 128, which BPortPriority.make
        // reads back directly.
        newFileContent.append(LINKCFG_PORT_PRIORITY_1_KEY).append(LINKCFG_MARKER_SPACE)
                .append(daisyChainSettings.getPortPriority1().getOrdinal()).append(LINKCFG_MARKER_NEWLINE);
        newFileContent.append(LINKCFG_PORT_PRIORITY_2_KEY).append(LINKCFG_MARKER_SPACE)
                .append(daisyChainSettings.getPortPriority2().getOrdinal()).append(LINKCFG_MARKER_NEWLINE);

        // Times are written in whole seconds, matching BRelTime.makeSeconds on read. Sub-second
        // parts are dropped.
        newFileContent.append(LINKCFG_HELLO_TIME_KEY).append(LINKCFG_MARKER_SPACE)
                .append(daisyChainSettings.getHelloTime().getSeconds()).append(LINKCFG_MARKER_NEWLINE);
        newFileContent.append(LINKCFG_FORWARD_DELAY_TIME_KEY).append(LINKCFG_MARKER_SPACE)
                .append(daisyChainSettings.getForwardDelayTime().getSeconds()).append(LINKCFG_MARKER_NEWLINE);
        newFileContent.append(LINKCFG_MAXIMUM_AGING_TIME_KEY).append(LINKCFG_MARKER_SPACE)
                .append(daisyChainSettings.getMaxAgingTime().getSeconds()).append(LINKCFG_MARKER_NEWLINE);
      }
    }

    return newFileContent.toString();
  }

/////////////////////////////////////////////////////////////////
// copy ops linkCfg -> Host
/////////////////////////////////////////////////////////////////

  /**
   * Creates or updates the link configuration settings slots from the given
   * link configuration settings {@code linkCfgHostSettings} onto the {@code hostSettings}.
   *
   * @param linkCfgHostSettings the link configuration host settings information.
   * @param hostSettings        the host settings to be transferred to.
   */
  public static void copyLinkCfgSlotToHost(BLinkCfgHostSettings linkCfgHostSettings, BTcpIpHostSettings hostSettings) {

    // linkModeSettings
    BTcpIpLinkSettings providedLinkSettings = linkCfgHostSettings.getLinkModeSettings();

    // Attempt to copy the settings into the existing linkModeSettings slot instance
    if (hostSettings.get(LINKCFG_SLOT_NAME_LINK_SETTINGS) != null) {
      // The existing instance is updated in place when the types match, so it keeps its slot. A
      // different type replaces it with a copy.
      BTcpIpLinkSettings currentSettings = (BTcpIpLinkSettings)hostSettings.get(LINKCFG_SLOT_NAME_LINK_SETTINGS);
      if (currentSettings instanceof BDaisyChainSettings && providedLinkSettings instanceof BDaisyChainSettings) {
        BDaisyChainSettings currentDaisyChainSettings = (BDaisyChainSettings)currentSettings;
        BDaisyChainSettings providedDaisyChainSettings = (BDaisyChainSettings)providedLinkSettings;
        currentDaisyChainSettings.copyFrom(providedDaisyChainSettings);
      } else if (currentSettings instanceof BIsolatedLinkSettings && providedLinkSettings instanceof BIsolatedLinkSettings) {
        BIsolatedLinkSettings currentIsolatedSettings = (BIsolatedLinkSettings)currentSettings;
        BIsolatedLinkSettings providedIsolatedSettings = (BIsolatedLinkSettings)providedLinkSettings;
        currentIsolatedSettings.copyFrom(providedIsolatedSettings);
      } else {
        // the types are different, directly set to copy
        hostSettings.set(LINKCFG_SLOT_NAME_LINK_SETTINGS, providedLinkSettings.newCopy());
      }
    } else {
      // The slot does not exist yet, directly add to the host settings
      hostSettings.add(LINKCFG_SLOT_NAME_LINK_SETTINGS, providedLinkSettings.newCopy(), Flags.READONLY | Flags.TRANSIENT);
    }

    // linkModesSupported
    BVector providedLinkModesSupported = linkCfgHostSettings.getLinkModesSupported();
    // Attempt to copy the supported modes to the existing linkModesSupported slot instance
    if (hostSettings.get(LINKCFG_SLOT_NAME_MODES_SUPPORTED) != null) {
      BVector currentSupportedModes = (BVector)hostSettings.get(LINKCFG_SLOT_NAME_MODES_SUPPORTED);
      // Clears the list first so the host reflects exactly the provided modes, and only BLinkMode
      // entries are copied.
      currentSupportedModes.removeAll();
      // Add each provided supported mode to the current supported modes
      SlotCursor<Property> c = providedLinkModesSupported.getProperties();
      while (c.next(BLinkMode.class)) {
        BLinkMode supportedMode = (BLinkMode)c.get();
        currentSupportedModes.add(supportedMode.getTag(), supportedMode);
      }
    } else {
      // The slot does not exist yet, directly add to the host settings
      hostSettings.add(LINKCFG_SLOT_NAME_MODES_SUPPORTED, providedLinkModesSupported.newCopy(), Flags.READONLY | Flags.TRANSIENT);
    }
  }

  /**
   * Ensure the linkCfgHostSettings contains the correct setting based on the hostSetting's data.
   *
   * @param linkCfgHostSettings the hostSettings received from the system.
   * @param hostSettings        the host settings extracted from the system.
   */
  public static void copyLinkCfgSlotFromHost(BLinkCfgHostSettings linkCfgHostSettings, BTcpIpHostSettings hostSettings) {
    // If the host has no link settings slot, the current settings are left unchanged.
    BTcpIpLinkSettings hostLinkSettings = (BTcpIpLinkSettings)hostSettings.get(LINKCFG_SLOT_NAME_LINK_SETTINGS);
    if (hostLinkSettings != null) {
      linkCfgHostSettings.setLinkModeSettings((BTcpIpLinkSettings)hostLinkSettings.newCopy());
    }
  }

  /**
   * Sets the read-only flag on the specified host settings
   *
   * @param settings The {@link BLinkCfgHostSettings} to be read-only. Must not be null.
   */
  public static void setReadOnly(BLinkCfgHostSettings settings) {
    // Affects only the current link settings instance. A later setLinkModeSettings installs a new
    // one with the flag false again.
    settings.getLinkModeSettings().setIsReadOnly(true);
  }
}
