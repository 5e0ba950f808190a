package com.tridium.platform.daemon.message;

/**
 * Daemon message class that retrieves an appropriate response message when
 * info on the nreCfg is requested.
 *
 */
public class GetNreMemoryMessage
  extends XmlResponseMessage
{
  ////////////////////////////////////////////////////////////////
  //  Constructor / Instance info
  ////////////////////////////////////////////////////////////////

  private GetNreMemoryMessage(){}

  /**
   * Request for the nreCfg information.
   */
  public String getMessageString()
  {
    return "nreconfig";
  }

  /**
   * Returns the single instance created at class load.
   */
  public static GetNreMemoryMessage getInstance()
  {
    return instance;
  }

  private static GetNreMemoryMessage instance = new GetNreMemoryMessage();

}
