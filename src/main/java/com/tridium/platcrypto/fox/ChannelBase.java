package com.tridium.platcrypto.fox;

import com.tridium.fox.sys.BFoxSession;

import java.io.IOException;

import javax.baja.naming.BLocalHost;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.sys.BComponent;

/**
 * ChannelBase is a base class for shared functionality of channel-implemented classes.
 *
 */
public abstract class ChannelBase
{
  public ChannelBase(BComponent parent)
  {
    this.parent = parent;
  }

  /**
   * Looks up the "crypto" channel on the session's connection and caches it in channel. Throws
   * IOException only when the cert manager is active and the channel is absent. When the cert
   * manager is inactive it returns at once and leaves channel as it was.
   */
  protected void checkChannel() throws IOException
  {
    if (!CertManagerFactory.isCertManagerActive())
    {
      return;
    }

    channel = (BCryptoChannel)getFoxSession().getConnection().getChannels().get("crypto", BCryptoChannel.TYPE);
    if (channel == null)
    {
      throw new IOException("crypto fox channel not found");
    }
  }

  /**
   * True only when the cert manager is active, the crypto channel exists, and the session uses
   * foxs or plain fox to a BLocalHost. Also refreshes the cached channel.
   */
  public boolean isSecure()
  {
    boolean rc = false;

    if (!CertManagerFactory.isCertManagerActive())
    {
      return(false);
    }

    channel = (BCryptoChannel)getFoxSession().getConnection().getChannels().get("crypto", BCryptoChannel.TYPE);
    if (channel != null)
    {
      //if the foxSession is using plain fox rather than foxs
      if (!getFoxSession().getUseFoxs())
      {
        //If using LocalHost, assume local loop back and we are secure
        if (getFoxSession().getHost() instanceof BLocalHost)
          rc = true;
      }
      else
        rc = true;
    }

    return rc;
  }

  public BFoxSession getFoxSession()
  {
    return (BFoxSession) parent.getSession();
  }

  ///////////////////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////////////////

  protected BCryptoChannel channel = null;
  private BComponent parent = null;
}
