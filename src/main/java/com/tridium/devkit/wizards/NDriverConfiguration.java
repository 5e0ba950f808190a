/*
 * A plain holder for driver wizard settings. It stores the wizard options object, the
 * module-detail strings, and flags for the transports (http, tcp, udp, serial), unsolicited
 * processing, and device and point manager choices. Every getter returns the field exactly as last
 * set, and no setter checks or changes its argument.
 */
package com.tridium.devkit.wizards;

public class NDriverConfiguration
{
  /**
   * Goes through the setters, so opts starts null, every string starts as "", and every flag
   * starts false. A subclass that overrides a setter would have it called during construction.
   */
  public NDriverConfiguration()
  {
    this.setOpts(null);
    this.setBaseDir("");
    this.setBasePackage("");
    this.setPrefSymbol("");
    this.setModuleDescription("");
    this.setAuthor("");
    this.setVendor("");
    this.setModuleDir("");
    this.setModuleName("");
    this.setVendorVersion("");

    this.setHttpSelected(false);
    this.setTcpSelected(false);
    this.setUdpSelected(false);
    this.setSerialSelected(false);
    this.setProcessUnsolicited(false);
    this.setCustomDevMgr(false);
    this.setDeviceManagerDiscovery(false);
    this.setEnablePoints(false);
    this.setCustomPntMgr(false);
    this.setPointManagerDiscovery(false);
  }


  /**
   * Returns null unless setOpts has been given an object.
   */
  public BWizardOptions getOpts()
  {
    return opts;
  }

  public void setOpts(BWizardOptions opts)
  {
    this.opts = opts;
  }

  /**
   * Stored as given. Nothing here checks that it is a valid package name, as
   * DriverWizardModel.validateModuleDetail does.
   */
  public String getBasePackage()
  {
    return basePackage;
  }

  public void setBasePackage(String basePackage)
  {
    this.basePackage = basePackage;
  }

  public String getAuthor()
  {
    return author;
  }

  public void setAuthor(String author)
  {
    this.author = author;
  }

  public String getVendor()
  {
    return vendor;
  }

  public void setVendor(String vendor)
  {
    this.vendor = vendor;
  }

  /**
   * moduleDir and baseDir are separate fields, and setting one leaves the other unchanged.
   */
  public String getModuleDir()
  {
    return moduleDir;
  }

  public void setModuleDir(String moduleDir)
  {
    this.moduleDir = moduleDir;
  }

  public String getModuleName()
  {
    return moduleName;
  }

  public void setModuleName(String moduleName)
  {
    this.moduleName = moduleName;
  }

  public String getVendorVersion()
  {
    return vendorVersion;
  }

  public void setVendorVersion(String vendorVersion)
  {
    this.vendorVersion = vendorVersion;
  }

  public String getBaseDir()
  {
    return baseDir;
  }

  public void setBaseDir(String baseDir)
  {
    this.baseDir = baseDir;
  }

  /**
   * The four transport flags are independent, and nothing here stops several of them from being
   * true at once.
   */
  public boolean isHttpSelected()
  {
    return httpSelected;
  }

  public void setHttpSelected(boolean httpSelected)
  {
    this.httpSelected = httpSelected;
  }

  public boolean isTcpSelected()
  {
    return tcpSelected;
  }

  public void setTcpSelected(boolean tcpSelected)
  {
    this.tcpSelected = tcpSelected;
  }

  public boolean isUdpSelected()
  {
    return udpSelected;
  }

  public void setUdpSelected(boolean udpSelected)
  {
    this.udpSelected = udpSelected;
  }

  public boolean isSerialSelected()
  {
    return serialSelected;
  }

  public void setSerialSelected(boolean serialSelected)
  {
    this.serialSelected = serialSelected;
  }

  public boolean isProcessUnsolicited()
  {
    return processUnsolicited;
  }

  public void setProcessUnsolicited(boolean processUnsolicited)
  {
    this.processUnsolicited = processUnsolicited;
  }

  public boolean isCustomDevMgr()
  {
    return customDevMgr;
  }

  public void setCustomDevMgr(boolean customDevMgr)
  {
    this.customDevMgr = customDevMgr;
  }

  public boolean isDeviceManagerDiscovery()
  {
    return deviceManagerDiscovery;
  }

  public void setDeviceManagerDiscovery(boolean deviceManagerDiscovery)
  {
    this.deviceManagerDiscovery = deviceManagerDiscovery;
  }

  /**
   * enablePoints, customPntMgr and pointManagerDiscovery are set separately; this class enforces
   * no link between them.
   */
  public boolean isEnablePoints()
  {
    return enablePoints;
  }

  public void setEnablePoints(boolean enablePoints)
  {
    this.enablePoints = enablePoints;
  }

  public boolean isCustomPntMgr()
  {
    return customPntMgr;
  }

  public void setCustomPntMgr(boolean customPntMgr)
  {
    this.customPntMgr = customPntMgr;
  }

  public boolean isPointManagerDiscovery()
  {
    return pointManagerDiscovery;
  }

  public void setPointManagerDiscovery(boolean pointManagerDiscovery)
  {
    this.pointManagerDiscovery = pointManagerDiscovery;
  }

  /**
   * No length limit here, unlike the 8-character limit in validateModuleDetail.
   */
  public String getPrefSymbol()
  {
    return prefSymbol;
  }

  public void setPrefSymbol(String prefSymbol)
  {
    this.prefSymbol = prefSymbol;
  }

  public String getModuleDescription()
  {
    return moduleDescription;
  }

  public void setModuleDescription(String moduleDescription)
  {
    this.moduleDescription = moduleDescription;
  }

  private BWizardOptions opts;
  private String prefSymbol;
  private String moduleDescription;
  private String author;
  private String vendor;
  private String moduleDir;
  private String moduleName;
  private String vendorVersion;
  private String baseDir;
  private String basePackage;
  private boolean httpSelected;
  private boolean tcpSelected;
  private boolean udpSelected;
  private boolean serialSelected;
  private boolean processUnsolicited;
  private boolean customDevMgr;
  private boolean deviceManagerDiscovery;
  private boolean enablePoints;
  private boolean customPntMgr;
  private boolean pointManagerDiscovery;

}
