package com.tridium.platform.daemon;

import javax.baja.net.Http;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * DaemonResponseException indicate that a daemon
 * operation failed due to some non-zero response code
 *
 */
public class DaemonResponseException
  extends LocalizableRuntimeException
{
  /**
   * Create given code and http uri.
   */
  public DaemonResponseException(int responseCode, String address, String method, String uri)
  {
    // The reason phrase for the code, address, method and URI fill the lexicon message.
    super("platform", "DaemonSession.exception.badConnectResponse", 
      new Object[] { Http.getReasonPhrase(responseCode), address, method, uri });

    this.responseCode = responseCode;
  }

  /**
   * Create given code and daemon error string.
   */
  public DaemonResponseException(int responseCode, String address, String daemonMessage)
  {
    super("platform", "DaemonSession.exception.serverProvided", new Object[] { address, daemonMessage });

    this.responseCode = responseCode;
  }

  /**
   * The raw HTTP response code is kept so callers can branch on it.
   */
  public int responseCode;
}
