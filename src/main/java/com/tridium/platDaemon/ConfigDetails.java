/*
 * Writes a plain-text configuration report for a remote daemon platform to a PrintWriter. It draws
 * on the platform's parts, its daemon session's host properties and file space, and a list of app
 * surrogates supplied by the caller. printDetails refreshes the host properties first, then prints
 * sections in a fixed order: summary, physical memory, filesystems, modules, other parts, apps,
 * lexicons, licenses and certificates. Every label comes from the static platDaemon lexicon under
 * keys prefixed with PlatformAdministration., either directly or through the private
 * printLex/printlnLex helpers. Summary labels are padded to a 22-character column and table cells
 * to 12- or 14-character columns, so values line up.
 */
package com.tridium.platDaemon;

import com.tridium.file.types.text.BCertificateFile;
import com.tridium.file.types.text.BLicenseFile;
import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BModelPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BVmPart;
import com.tridium.platform.BFilesystemAttributes;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.BCacheAccessPolicy;
import com.tridium.platform.daemon.file.BDaemonDirectoryStore;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.license.CertificateInfo;
import com.tridium.platform.license.LicenseInfo;

import java.io.PrintWriter;

import javax.baja.file.BIFileStore;
import javax.baja.file.FilePath;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.util.Lexicon;

/**
 * Holds only static methods. Its one piece of shared state is the lexicon field, which is set when
 * the class loads and so exists before any method can run.
 */
public class ConfigDetails {

    ///////////////////////////////////////////////////////////////
// Print Config Details
///////////////////////////////////////////////////////////////

    public static void printDetails(BDaemonPlatform platform, BAppSurrogate[] apps, PrintWriter out)
            throws Exception {
        // Delegates with a null task listener, which is then handed to the module list's doInit in
        // the modules section.
        printDetails(platform, apps, out, null);
    }

    /**
     * apps must be non-null because its length is read without a check. Any exception from a
     * remote call propagates out of this method, leaving out with whatever sections were already
     * written.
     */
    public static void printDetails(BDaemonPlatform platform, BAppSurrogate[] apps, PrintWriter out, DaemonSessionTaskListener taskListener)
            throws Exception {
        BDaemonSession session = platform.getDaemonSession();

// update props
        session.updateHostProperties();

// summary
        printlnLex(out, "summaryHeader", new Object[]{session.getRemoteHost().getHostname()}, true);
        // The header is printed with the remote hostname as its argument and underlined with an
        // equal number of dashes. This blank line then separates it from the summary fields.
        out.println();
        // Each summary line pads the label plus ": " to 22 characters, so values start in the same
        // column whenever the labels are shorter than that.
        out.println(TextUtil.pad(lex.getText("PlatformAdministration.daemonVersion") + ": ", 22) +
                platform.getDaemonVersion());
        // The port is shown as disabled only when TLS is supported, settings exist, and SSL is
        // licensed, enabled and SSL-only. Any false condition prints the plain port number. The
        // null check stops the later getters from being called on absent settings.
        boolean daemonTlsOnly = platform.getPlatformSSLSupported() &&
                platform.getPlatformSSLSettings() != null &&
                platform.getPlatformSSLSettings().getSslLicensed() &&
                platform.getPlatformSSLSettings().getSslEnabled() &&
                platform.getPlatformSSLSettings().getSslOnly();
        out.println(TextUtil.pad(lex.getText("PlatformAdministration.daemonPort") + ": ", 22) +
                (daemonTlsOnly ?
                        lex.getText("PlatformAdministration.port.disabled", new Object[]{String.valueOf(platform.getPort())}) :
                        platform.getPort()));
        out.println(TextUtil.pad(lex.getText("PlatformAdministration.hostId") + ": ", 22) +
                platform.getHostId());
        // The NRE line is left out entirely when the platform's NRE part is a null part.
        BNrePart nrePart = platform.getNrePart();
        if (!nrePart.isNull()) {
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.nre") + ": ", 22) +
                    BVersion.formatNameVersion(nrePart.getPartName(), nrePart.getVersion(), null));
        }
        out.println(TextUtil.pad(lex.getText("PlatformAdministration.arch") + ": ", 22) +
                platform.getArchPart().getPartName());
        out.println(TextUtil.pad(lex.getText("PlatformAdministration.numCpus") + ": ", 22) +
                session.getHostProperties().getNumCpus());
        BModelPart modelPart = platform.getModelPart();
        if (!modelPart.isNull()) {
            String modelName = platform.getModelPart().getPartName();
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.model") + ": ", 22) +
                    modelName);
            String productName = platform.getModelPart().getDescription();
            // When the model description is empty or "unknown" in any letter case, a product name
            // is derived from the model name instead. One specific model name maps to a fixed
            // product string, and every other name is reused as is. For example, model "ABC" with
            // description "Unknown" prints ABC as the product.
            if ("".equalsIgnoreCase(productName) || "unknown".equalsIgnoreCase(productName)) {
                switch (modelName) {
                    case "TITAN":
                        productName = "JACE-8000";
                        break;
                    default:
                        productName = modelName;
                        break;
                }
            }
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.product") + ": ", 22) +
                    productName);
        }


        // Hosts that do not report isNiagara4 show their module-content setting through a lexicon
        // key built from its tag. Other hosts list the enabled runtime profile names joined by
        // commas with no spaces.
        if (!session.getHostProperties().isNiagara4()) {
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.moduleContent") + ": ", 22) +
                    lex.getText("ModuleContent." + platform.getModuleContent().getTag()));
        } else {
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.runtimeProfiles") + ": ", 22) +
                    String.join(",", platform.getEnabledRuntimeProfileNames()));
        }

        BOsPart osPart = platform.getOsPart();
        String osText = osPart.getDescription();
        // A null or whitespace-only OS description falls back to the part name, so the line never
        // shows a blank name before the version.
        if (osText == null || osText.trim().length() == 0) {
            osText = osPart.getPartName();
        }
        out.println(TextUtil.pad(lex.getText("PlatformAdministration.os") + ": ", 22) +
                BVersion.formatNameVersion(osText, osPart.getVersion(), null));
        BVmPart vmPart = platform.getVmPart();
        // There are three VM cases. A missing or null part prints the lexicon's none value, and an
        // unspecified VM prints a label from the separate platform lexicon. Otherwise the part's
        // name and version are printed.
        if (vmPart == null || vmPart.isNull()) {
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.vm") + ": ", 22) +
                    lex.getText("PlatformAdministration.noneValue"));
        } else if (vmPart.getUnspecified()) {
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.vm") + ": ", 22) +
                    Lexicon.make("platform").getText("unspecifiedVm.label"));
        } else {
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.vm") + ": ", 22) +
                    BVersion.formatNameVersion(vmPart, null));
        }
        out.println(TextUtil.pad(lex.getText("PlatformAdministration.niagaraStationsEnabled") + ": ", 22) +
                (platform.getNiagaraStationsEnabled() ?
                        lex.getText("PlatformAdministration.niagaraStationsEnabled.enabled") :
                        lex.getText("PlatformAdministration.niagaraStationsEnabled.disabled")));
        // Sedona and R2 lines appear only when the platform supports the feature; a supported but
        // disabled feature still gets a line saying so.
        if (platform.getSedonaSupported()) {
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.sedonaSupport") + ": ", 22) +
                    (platform.getSedonaEnabled() ?
                            lex.getText("PlatformAdministration.sedonaSupport.enabled") :
                            lex.getText("PlatformAdministration.sedonaSupport.disabled")));
        }
        if (platform.getNiagaraR2Supported()) {
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.niagaraR2Support") + ": ", 22) +
                    (platform.getNiagaraR2Enabled() ?
                            lex.getText("PlatformAdministration.niagaraR2Support.enabled") :
                            lex.getText("PlatformAdministration.niagaraR2Support.disabled")));
        }
        // When TLS is supported, one lowercased status line (SSL-only, enabled or disabled) is
        // printed first. Port, key alias and algorithm lines follow even when SSL is disabled.
        // When TLS is unsupported, only a lowercased not-supported line is printed.
        if (platform.getPlatformSSLSupported()) {
            BPlatformSSLSettings settings = platform.getPlatformSSLSettings();
            if (settings.getSslEnabled()) {
                if (settings.getSslOnly()) {
                    out.println(TextUtil.pad(lex.getText("PlatformAdministration.sslSupport") + ": ", 22) +
                            TextUtil.toLowerCase(lex.getText("PlatformAdministration.command.sslSettings.status.sslOnly")));
                } else {
                    out.println(TextUtil.pad(lex.getText("PlatformAdministration.sslSupport") + ": ", 22) +
                            TextUtil.toLowerCase(lex.getText("PlatformAdministration.command.sslSettings.status.sslEnabled")));
                }
            } else {
                out.println(TextUtil.pad(lex.getText("PlatformAdministration.sslSupport") + ": ", 22) +
                        TextUtil.toLowerCase(lex.getText("PlatformAdministration.command.sslSettings.status.sslDisabled")));
            }
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.command.sslSettings.sslPort") + ": ", 22) +
                    settings.getSslPort());
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.command.sslSettings.sslKeyAlias") + ": ", 22) +
                    settings.getKeyAlias());
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.command.sslSettings.sslAlgType") + ": ", 22) +
                    settings.getSslAlgType());
        } else {
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.sslSupport") + ": ", 22) +
                    TextUtil.toLowerCase(lex.getText("PlatformAdministration.sslNotSupported")));
        }

        // The store for path "!" supplies the home directory's local path. The store for "~" below
        // supplies the user home directory, which is shown only on hosts reporting isNiagara4.
        BDaemonDirectoryStore rootStore = BDaemonDirectoryStore.make(
                session.getFileSpace(), new FilePath("!"), false, false, true, null);
        out.println(TextUtil.pad(lex.getText("PlatformAdministration.homeDir") + ": ", 22) +
                rootStore.getLocalPath());
        if (session.getHostProperties().isNiagara4()) {
            BDaemonDirectoryStore userStore = BDaemonDirectoryStore.make(
                    session.getFileSpace(), new FilePath("~"), false, false, true, null);
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.userHomeDir") + ": ", 22) +
                    userStore.getLocalPath());
        }


// physical memory map
        int totalMem = session.getHostProperties().getTotalPhysicalMemory();
        // The memory table is printed only for a positive total. A total of zero or less hides the
        // table, including its header. Both values are formatted with the daemon's KB formatter
        // and right-aligned in 14 columns.
        if (totalMem > 0) {
            int freeMem = session.getHostProperties().getFreePhysicalMemory();
            out.println();
            out.println(TextUtil.pad(lex.getText("PlatformAdministration.physicalMemory"), 14) +
                    TextUtil.pad(lex.getText("PlatformAdministration.freeKb"), 14) +
                    "  " +
                    TextUtil.pad(lex.getText("PlatformAdministration.totalKb"), 14));
            out.println(TextUtil.pad("", 14) +
                    TextUtil.padLeft(DaemonFileUtil.kbFormat.format(freeMem), 14) +
                    "  " +
                    TextUtil.padLeft(DaemonFileUtil.kbFormat.format(totalMem), 14));
        }

// filesystems attrs
        Property[] fsProps = session.getHostProperties().getFilesystemAttributes().getPropertiesArray();
        // The filesystem table, header included, is printed only when host properties list at
        // least one filesystem.
        if (fsProps.length > 0) {
            out.println();
            // Current and maximum file-count columns are added only when the OS name starts with
            // one of two prefixes. On any other OS the label and value strings stay empty, so each
            // row ends after the total column and two spaces.
            boolean tridiumQnx = session.getHostProperties().getOsName().startsWith("qnx-jace") ||
                    session.getHostProperties().getOsName().startsWith("tridium-qnx7");
            String fileCountLabelString = "";
            BFilesystemAttributes attrs = null;
            String currentFileText = "";
            String maxFileText = "";
            String fileCountValueString = "";

            if (tridiumQnx) {
                fileCountLabelString = "  " +
                        TextUtil.pad(lex.getText("PlatformAdministration.currentFileCount"), 12) +
                        "  " +
                        TextUtil.pad(lex.getText("PlatformAdministration.maxFileCount"), 12);
            }

            out.println(TextUtil.pad(lex.getText("PlatformAdministration.filesystem"), 14) +
                    TextUtil.pad(lex.getText("PlatformAdministration.freeKb"), 14) +
                    "  " +
                    TextUtil.pad(lex.getText("PlatformAdministration.totalKb"), 14) +
                    "  " +
                    fileCountLabelString
            );
            // Each row takes its attributes from the filesystem property of the same index.
            // fileCountValueString is cleared per row, so the file-count text is rebuilt for each
            // filesystem rather than carried over.
            for (int i = 0; i < fsProps.length; ++i) {
                attrs = (BFilesystemAttributes) session.getHostProperties().getFilesystemAttributes().get(fsProps[i]);
                fileCountValueString = "";
                if (tridiumQnx) {
                    // A negative count means the value is unavailable, so the lexicon's
                    // unavailable text is printed in place of the number.
                    currentFileText = (attrs.getCurrentFileCount() < 0 ?
                            lex.getText("PlatformAdministration.unavailable") :
                            String.valueOf(attrs.getCurrentFileCount()));
                    maxFileText = (attrs.getMaxFileCount() < 0 ?
                            lex.getText("PlatformAdministration.unavailable") :
                            String.valueOf(attrs.getMaxFileCount()));
                    fileCountValueString = "  " + TextUtil.padLeft(currentFileText, 12) +
                            "  " + TextUtil.padLeft(maxFileText, 12);
                }
                // Two spaces plus a 12-wide padded name give 14 characters, matching the 14-wide
                // header label. Property names are stored slot-escaped and are unescaped here for
                // display.
                out.println("  " + TextUtil.pad(SlotPath.unescape(fsProps[i].getName()), 12) +
                        TextUtil.padLeft(DaemonFileUtil.kbFormat.format(attrs.getFreeSpace()), 14) +
                        "  " +
                        TextUtil.padLeft(DaemonFileUtil.kbFormat.format(attrs.getTotalSpace()), 14) +
                        "  " +
                        fileCountValueString
                );
            }
        }

// modules
        out.println();
        printlnLex(out, "modules");
        // The module list is initialized, with the task listener receiving its progress, before
        // the cursor is taken. Each child is then cast to BModuleInstallable, so a child of any
        // other type throws ClassCastException.
        platform.getModuleList().doInit(taskListener);
        SlotCursor<Property> c = platform.getModuleList().getModules().getProperties();
        while (c.next()) {
            BModuleInstallable in = (BModuleInstallable) c.get();
            BModulePart mod = in.getModulePart();
            out.println("  " + BVersion.formatNameVersion(mod, null));
        }

// other
        out.println();
        printlnLex(out, "other");
        Property[] otherProps = platform.getOtherParts().getPropertiesArray();
        // An empty other-parts list prints the none value, so the section never appears with only
        // its header.
        if (otherProps.length == 0) {
            out.println("  " + lex.getText("PlatformAdministration.noneValue"));
        } else {
            for (int i = 0; i < otherProps.length; ++i) {
                BGenericPart part = (BGenericPart) platform.getOtherParts().get(otherProps[i]);
                out.println("  " + BVersion.formatNameVersion(part, null));
            }
        }

// apps
        out.println();
        printlnLex(out, "apps");
        // Each app gets one line: its name, auto-start and auto-restart flags, station ports when
        // it is a station, and finally its status. For example, a station with fox 1911 and every
        // other port -1 prints "fox=1911, " between the flags and the status.
        for (int i = 0; i < apps.length; ++i) {
            BAppSurrogate app = apps[i];
            // print rather than println keeps every field on one line until the status is written
            // with println.
            out.print("  " + app.toString(null) + ' ');
            printLex(out, "isAutoStart");
            out.print('=' + String.valueOf(app.getIsAutoStart()) + ", ");
            printLex(out, "isAutoRestart");
            out.print('=' + String.valueOf(app.getIsAutoRestart()) + ", ");
            if (app instanceof BStationSurrogate) {
                BStationSurrogate station = (BStationSurrogate) app;
                // A port of -1 marks a port that is not set, so it is omitted from the line
                // instead of being printed as -1.
                if (station.getFoxPort() != -1) {
                    out.print("fox=" + String.valueOf(station.getFoxPort()) + ", ");
                }
                if (station.getFoxsPort() != -1) {
                    out.print("foxs=" + String.valueOf(station.getFoxsPort()) + ", ");
                }
                if (station.getHttpPort() != -1) {
                    out.print("http=" + String.valueOf(station.getHttpPort()) + ", ");
                }
                if (station.getHttpsPort() != -1) {
                    out.print("https=" + String.valueOf(station.getHttpsPort()) + ", ");
                }
            }
            printLex(out, "appStatus");
            out.println('=' + app.getAppStatus().toString());
        }

// lexicons
        out.println();
        printlnLex(out, "lexicons");
        // Only directory children of the lexicon home are listed, by file name. When the store is
        // null, the header still prints but the section has no body.
        BDaemonDirectoryStore dirStore = BDaemonDirectoryStore.make(
                session.getFileSpace(),
                SystemFilePaths.getLexiconHomePath(session.getFileSpace()),
                true, false, false, null);
        if (dirStore != null) {
            // Children are read with the lazy-fetch cache policy.
            Array<BIFileStore> lexKids = dirStore.getChildren(BCacheAccessPolicy.lazyFetch);
            for (int i = 0; i < lexKids.size(); ++i) {
                if (lexKids.get(i).isDirectory()) {
                    out.println("  " + lexKids.get(i).getFileName());
                }
            }
        }

// licenses
        out.println();
        printlnLex(out, "licenses");
        // dirStore is reused for the licenses directory. Only files whose extension is exactly
        // "license" (case-sensitive) are parsed and summarized, and other files are skipped
        // silently.
        dirStore = BDaemonDirectoryStore.make(
                session.getFileSpace(),
                SystemFilePaths.getLicensesDirPath(session.getFileSpace()),
                true, false, false, null);
        if (dirStore != null) {
            Array<BIFileStore> licKids = dirStore.getChildren(BCacheAccessPolicy.lazyFetch);
            for (int i = 0; i < licKids.size(); ++i) {
                BIFileStore kid = licKids.get(i);
                if ("license".equals(kid.getExtension())) {
                    LicenseInfo info = new LicenseInfo(new BLicenseFile(kid));
                    out.println("  " + info.toString(null));
                }
            } // for licKids
        }

// certificates
        out.println();
        printlnLex(out, "certificates");
        // Certificates follow the licenses pattern: only children with the exact extension
        // "certificate" are parsed and printed.
        dirStore = BDaemonDirectoryStore.make(
                session.getFileSpace(),
                SystemFilePaths.getCertificatesDirPath(session.getFileSpace()),
                true, false, false, null);
        if (dirStore != null) {
            Array<BIFileStore> certKids = dirStore.getChildren(BCacheAccessPolicy.lazyFetch);
            for (int i = 0; i < certKids.size(); ++i) {
                BIFileStore kid = certKids.get(i);
                if ("certificate".equals(kid.getExtension())) {
                    CertificateInfo info = new CertificateInfo(new BCertificateFile(kid));
                    out.println("  " + info.toString(null));
                }
            } // for certKids
        }

    }

    /**
     * Returns as many dashes as the input has characters, so an underline matches the printed
     * header. A null input gives an empty string, and "Modules" gives seven dashes.
     */
    public static String getDashes(String textToUnderline) {
        if (textToUnderline == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < textToUnderline.length(); i++) {
            result.append('-');
        }
        return result.toString();
    }

    private static void printlnLex(PrintWriter out, String lexKeySuffix) {
        printlnLex(out, lexKeySuffix, false);
    }

    /**
     * The underline is computed from the same unargumented lexicon text that printLex just
     * printed, so the lengths agree.
     */
    private static void printlnLex(PrintWriter out, String lexKeySuffix, boolean underline) {
        printLex(out, lexKeySuffix);
        out.println();
        if (underline) {
            out.println(getDashes(lex.getText("PlatformAdministration." + lexKeySuffix)));
        }
    }

    /**
     * Passes an empty argument array, so the lexicon lookup makes no substitutions.
     */
    private static void printLex(PrintWriter out, String lexKeySuffix) {
        printLex(out, lexKeySuffix, new Object[0]);
    }

    /**
     * The underline uses the same arguments as the header, so its length counts the substituted
     * hostname. A header of 20 characters gets 20 dashes.
     */
    private static void printlnLex(PrintWriter out, String lexKeySuffix, Object[] lexArgs, boolean underline) {
        printLex(out, lexKeySuffix, lexArgs);
        out.println();
        if (underline) {
            out.println(getDashes(lex.getText("PlatformAdministration." + lexKeySuffix, lexArgs)));
        }
    }

    /**
     * Prefixes the suffix with PlatformAdministration., so callers pass only the suffix, as in
     * "modules".
     */
    private static void printLex(PrintWriter out, String lexKeySuffix, Object[] lexArgs) {
        out.print(lex.getText("PlatformAdministration." + lexKeySuffix, lexArgs));
    }

    /**
     * The one lexicon that supplies every PlatformAdministration. label in the report.
     */
    private static Lexicon lex =
            Lexicon.make("platDaemon");
}
