package com.tridium.platform.daemon.message;

import com.tridium.net.HttpUtil;
import com.tridium.nre.util.LegacyStorageUtil;

import javax.baja.sys.BajaRuntimeException;

/**
 * Set authentication type and credentials on FileDomainController.
 *
 */
public class FileDomainAuthMessage
  extends XmlResponseMessage
{
  /**
   * Parameterized constructor
   */
  public FileDomainAuthMessage(String adminUser, char[] adminPassword, String authType)
  {
    // buf already ends in "authtype=", so the encoded type goes straight after it. Each value is
    // URL-encoded so an '&' or '=' in it cannot split the query.
    buf.append(HttpUtil.encodeUrl(authType));
    buf.append("&user=");
    buf.append(HttpUtil.encodeUrl(adminUser));

    buf.append("&password=");
    try
    {
      // The password passes through LegacyStorageUtil.encode first, then is URL-encoded like the
      // other values.
      buf.append(HttpUtil.encodeUrl(LegacyStorageUtil.encode(new String(adminPassword), 0)));
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unchanged. Checked ones from encoding are wrapped, so the
      // constructor declares none.
      throw e;
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * @return the needed message string for outgoing messages.
   */
  @Override
  public String getMessageString()
  {
    return buf.toString();
  }

  @Override
  public int getConnectionFlags()
  {
    return 16;
  }

  /**
   * Some messages may change the state of the station
   * (for example, applying a backup).
   * For such messages, do not reattempt on communication timeout.
   *
   */
  @Override
  public boolean isStateChangeMessage()
  {
    return true;
  }

  private StringBuffer buf = new StringBuffer("auth?update=true&authtype=");
}
