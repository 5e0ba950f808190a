package com.tridium.platform.daemon.message;

/**
 * GetModuleListMessage is a daemon message to retrieve
 * information about the installed modules.
 */
public class GetModuleListMessage extends XmlResponseMessage
{
  ////////////////////////////////////////////////////////////////
  //  Constructors
  ////////////////////////////////////////////////////////////////

  /**
   * Construct that sets sendCrc and full to false.
   */
  public GetModuleListMessage()
  {
    // Asks for neither CRCs nor the full listing.
    this(false, false);
  }

  /**
   * Construct that sets depsOnly to false.
   */
  public GetModuleListMessage(boolean sendCrc, boolean full)
  {
    // Same as the three-flag form with depsOnly false.
    this(sendCrc, full, false);
  }

  /**
   * Construct without a module name or signers filter.
   */
  public GetModuleListMessage(boolean sendCrc, boolean full, boolean depsOnly)
  {
    // A null module name and null signers leave those filters out of the request.
    this(sendCrc, full, depsOnly, null, null);
  }

  /**
   * Specify sendCrc, full, and depsOnly booleans, and a module name and signers filter string.
   */
  public GetModuleListMessage(boolean sendCrc, boolean full, boolean depsOnly, String moduleName, String signers)
  {
    this.sendCrc = sendCrc;
    this.full = full;
    this.depsOnly = depsOnly;
    this.moduleName = moduleName;
    this.signers = signers;
  }

  ////////////////////////////////////////////////////////////////
  //  DaemonMessage
  ////////////////////////////////////////////////////////////////

  public String getMessageString()
  {
    // sendCrc and full are always sent; the other parameters appear only when set.
    StringBuilder messageString = new StringBuilder();

    messageString.append("moduleInfo?sendCrc=").append(sendCrc).append("&full=").append(full);

    // A false depsOnly is omitted rather than sent as false.
    if (depsOnly)
    {
      messageString.append("&depsOnly=").append(depsOnly);
    }

    // A null or empty module name leaves the list unfiltered by name.
    if((moduleName != null) && (moduleName.length() > 0))
    {
      // The module name is appended as given, without URL encoding.
      messageString.append("&moduleName=").append(moduleName);
    }

    if ((signers != null) && !signers.isEmpty())
    {
      // The signers value is appended as given, without URL encoding.
      messageString.append("&signers=").append(signers);
    }

    return messageString.toString();
  }

  ////////////////////////////////////////////////////////////////
  //  Attributes
  ////////////////////////////////////////////////////////////////

  private boolean sendCrc, full, depsOnly;
  private String moduleName;
  private String signers;
}
