/*
 * Builds, once in the constructor, the daemon update request for its SSL/TLS settings: enable
 * flag, SSL-only, port, cipher suite group, extended master secret, an optional algorithm type and
 * the key alias. It keeps the settings object, which callers read back through getSettings.
 */
package com.tridium.platform.daemon.message;

import com.tridium.platform.BPlatformSSLSettings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * UpdateSSLSettingsMessage is a message that causes the
 * Niagara Daemon to update its SSL settings.
 */
public class UpdateSSLSettingsMessage extends XmlResponseMessage
{
  public UpdateSSLSettingsMessage(BPlatformSSLSettings settings, boolean includeAlg)
  {
    this.settings = settings;
    try
    {
      path = new StringBuffer("updatedaemon");
      path.append("?sslEnabled=").append(settings.getSslEnabled());
      path.append("&sslOnly=").append(settings.getSslOnly());
      path.append("&sslPort=").append(settings.getSslPort());
      path.append("&tlsCipherSuiteGroup=").append(settings.getTlsCipherSuiteGroup().getTag());
      path.append("&tlsUseExtendedMasterSecret=").append(settings.getUseExtendedMasterSecret());
      // The algorithm type is included only when includeAlg is set.
      if (includeAlg) { path.append("&sslAlgType=").append(settings.getSslAlgType().getTag()); }
      String alias = settings.getKeyAlias();
      try
      {
        alias = URLEncoder.encode(alias,"UTF-8");
      }
      catch (UnsupportedEncodingException e)
      {
        // If UTF-8 encoding were unavailable, the alias would be sent unencoded with its spaces
        // removed.
        alias = alias.replaceAll(" ", "");
      }
      path.append("&keyAlias=").append(alias);
    }
    catch (RuntimeException re)
    {
      // Runtime exceptions pass through unchanged and checked ones are wrapped, so callers only
      // see unchecked failures.
      throw re;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public String getMessageString() { return path.toString(); }
  public boolean isStateChangeMessage() { return true; }
  public BPlatformSSLSettings getSettings() { return settings; }
  /**
   * Returns connection flag 12, the same value the daemon port update message uses.
   */
  public int getConnectionFlags() { return 12; }
  private StringBuffer path;
  private BPlatformSSLSettings settings;

}
