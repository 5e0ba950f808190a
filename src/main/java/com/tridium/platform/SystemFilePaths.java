package com.tridium.platform;

import com.tridium.platform.daemon.file.BDaemonFileSpace;
import com.tridium.sys.license.Brand;
import com.tridium.sys.license.dom.CertificateDatabase;
import com.tridium.sys.license.dom.LicenseDatabase;

import javax.baja.file.BIFileSpace;
import javax.baja.file.FilePath;
import javax.baja.util.Lexicon;

/**
 * SystemFilePaths defines the system FilePaths used by Platform.
 *
 */
public class SystemFilePaths
{
  private final static FilePath CERTS_PATH_AX         = new FilePath("!certificates");
  private final static FilePath LEXICON_HOME_PATH_AX  = new FilePath("!lexicon");
  private final static FilePath LICENSES_DIR_PATH_AX  = new FilePath("!licenses");
  /**
   * Unlike the other AX paths, this field is not final.
   */
  private static FilePath BRAND_PROPS_PATH_AX         = new FilePath("!lib/brand.properties");

  // Station paths
  private final static FilePath STATIONS_DIR_PATH         = new FilePath("~stations");
  private final static FilePath STATIONS_DIR_PATH_AX      = new FilePath("!stations");
  private final static FilePath PLATFORM_BOG_PATH         = new FilePath("!defaults/platform.bog");
  private final static FilePath PLATFORM_BOG_PATH_AX      = new FilePath("!lib/platform.bog");

  //Platform Paths
  private final static FilePath PLATFORM_AUDIT_DIR_PATH = new FilePath("~audits");
  /**
   * The "!" paths are under the system home, and the "~" paths are under the user home.
   */
  private final static FilePath FIPS_COOKIE_DIR_PATH    = new FilePath("!security/fips/cookies");
  /**
   * Directory holding the software signers.
   */
  private final static FilePath SW_SIGNATURES = new FilePath("!sw/signing/signers");

  /**
   *@return the host path to a PlatformDaemon's BOG file.
   */
  public static FilePath getPlatformBogPath()
  {
    return getPlatformBogPath(true);
  }

  /**
   * This method returns the platform bog path.
   * @param forNiagara4 true for the Niagara 4 path, false for the AX path.
   */
  public static FilePath getPlatformBogPath(boolean forNiagara4)
  {
    // Every platform path lookup works in three ways: by flag, by file space, or with no argument,
    // which defaults to Niagara 4.
    return forNiagara4 ? PLATFORM_BOG_PATH : PLATFORM_BOG_PATH_AX;
  }

  /**
   * This method returns the appropriate platform bog path for the
   * FileSpace provided.
   * @param space FileSpace from which to determine bog path
   * @return Platform bog FilePath
   */
  public static FilePath getPlatformBogPath(BIFileSpace space)
  {
    // Choosing by file space lets one caller talk to both AX and Niagara 4 daemons without knowing
    // the daemon's version itself.
    return BDaemonFileSpace.isAxDaemonFileSpace(space) ? PLATFORM_BOG_PATH_AX
                                                       : PLATFORM_BOG_PATH;
  }

  /**
   * @return the host path to the PlatformDaemon's stations directory.
   */
  public static FilePath getStationsDirPath()
  {
    return getStationsDirPath(true);
  }

  /**
   * This method returns the stations directory path.
   * @param forNiagara4 true for the Niagara 4 path, false for the AX path.
   */
  public static FilePath getStationsDirPath(boolean forNiagara4)
  {
    return forNiagara4 ? STATIONS_DIR_PATH : STATIONS_DIR_PATH_AX;
  }

  /**
   * This method returns the appropriate stations dir path for the
   * FileSpace provided.
   * @param space FileSpace from which to determine stations dir path
   * @return Stations dir path FilePath
   */
  public static FilePath getStationsDirPath(BIFileSpace space)
  {
    return BDaemonFileSpace.isAxDaemonFileSpace(space) ? STATIONS_DIR_PATH_AX
                                                       : STATIONS_DIR_PATH;
  }

  /**
   * It translates a file path to a Platform dependent absolute path.
   *
   * @param path Absolute path
   * @param stationName Station's name
   * @param forNiagara4
   * @return the passed file path if it is not station home (absolute) or protected station
   * home (absolute). Otherwise the path is placed under the station's directory in the
   * stations directory; for Niagara 4 a station home path is placed under its "shared"
   * subdirectory.
   */
  public static FilePath translateStationPath(FilePath path,
                                              String stationName,
                                              boolean forNiagara4)
  {
    // Only paths rooted at station home or protected station home are rewritten. Any other path is
    // returned unchanged.
    if (path.isStationHomeAbsolute() || path.isProtectedStationHomeAbsolute())
    {
      // For example, a station home path "a/b" for station "S" on Niagara 4 becomes
      // ~stations/S/shared/a/b. On AX it becomes !stations/S/a/b.
      FilePath result = getStationsDirPath(forNiagara4).merge(stationName);

      // for Niagara4, station shared directory lives underneath station
      // home, rather than as a sibling (which is the case for Ax).
      if (path.isStationHomeAbsolute() && forNiagara4)
        result = result.merge("shared");

      // Each segment of the original path is copied in order under the station directory. A depth
      // of 0 yields just the station directory.
      for (int i = 0; i < path.depth(); ++i)
        result = result.merge(path.nameAt(i));
      return result;
    }
    return path;
  }

  /**
   * This method returns the Niagara 4 licenses directory path.
   *
   * @return the Path for licenses
   */
  public static FilePath getLicensesDirPath()
  {
    return getLicensesDirPath(true);
  }

  /**
   * This method returns the licenses directory path.
   * @param forNiagara4 true for the Niagara 4 path, false for the AX path.
   */
  public static FilePath getLicensesDirPath(boolean forNiagara4)
  {
    return forNiagara4 ? LicenseDatabase.LICENSES_DIR_PATH : LICENSES_DIR_PATH_AX;
  }

  public static FilePath getLicensesDirPath(BIFileSpace space)
  {
    return BDaemonFileSpace.isAxDaemonFileSpace(space) ? LICENSES_DIR_PATH_AX
                                                       : LicenseDatabase.LICENSES_DIR_PATH;
  }

  /**
   * This method returns the certificates directory path.
   * @param forNiagara4 true for the Niagara 4 path, false for the AX path.
   */
  public static FilePath getCertificatesDirPath(boolean forNiagara4)
  {
    return forNiagara4 ? CertificateDatabase.CERTS_PATH : CERTS_PATH_AX;
  }

  public static FilePath getCertificatesDirPath(BIFileSpace space)
  {
    return BDaemonFileSpace.isAxDaemonFileSpace(space) ? CERTS_PATH_AX
                                                       : CertificateDatabase.CERTS_PATH;
  }

  public static FilePath getCertificatesDirPath()
  {
    return getCertificatesDirPath(true);
  }

  /**
   * @return the Niagara 4 brand properties path
   */
  public static FilePath getBrandPropsPath()
  {
    return getBrandPropsPath(true);
  }

  /**
   * This method returns the brand properties path.
   * @param isNiagara4 true for the Niagara 4 path, false for the AX path.
   */
  public static FilePath getBrandPropsPath(boolean isNiagara4)
  {
    return isNiagara4 ? Brand.BRAND_PROPS_PATH : BRAND_PROPS_PATH_AX;
  }

  /**
   * This method returns the appropriate brand props path for the
   * FileSpace provided.
   * @param space FileSpace from which to determine brand props path
   * @return Brand props FilePath
   */
  public static FilePath getBrandPropsPath(BIFileSpace space)
  {
    return BDaemonFileSpace.isAxDaemonFileSpace(space) ? BRAND_PROPS_PATH_AX
                                                       : Brand.BRAND_PROPS_PATH;
  }

  /**
   * This method returns the Niagara 4 lexicon home directory path.
   *
   * @return the Path for lexicon files.
   */
  public static FilePath getLexiconHomePath()
  {
    return getLexiconHomePath(true);
  }

  /**
   * This method returns the lexicon directory path.
   * @param forNiagara4 true for the Niagara 4 path, false for the AX path.
   */
  public static FilePath getLexiconHomePath(boolean forNiagara4)
  {
    return forNiagara4 ? Lexicon.LEXICON_HOME_PATH : LEXICON_HOME_PATH_AX;
  }

  public static FilePath getLexiconHomePath(BIFileSpace space)
  {
    return BDaemonFileSpace.isAxDaemonFileSpace(space) ? LEXICON_HOME_PATH_AX
                                                       : Lexicon.LEXICON_HOME_PATH;
  }

  public static FilePath getPlatformAuditDirPath()
  {
    return PLATFORM_AUDIT_DIR_PATH;
  }

  /**
   * The directory path for FIPS cookies.
   * 
   * @return FIPS cookie Directory Path.
   */
  public static FilePath getFipsCookieDirPath()
  {
    return FIPS_COOKIE_DIR_PATH;
  }

  /**
   * Get the software signatures path name.
   * 
   * @return the SW_SIGNATURE path name
   */
  public static FilePath getSwSignatures()
  {
    return SW_SIGNATURES;
  }
}
