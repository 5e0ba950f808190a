/*
 * Lists and looks up cryptographic providers on the remote side of a Fox session by passing each
 * call through the crypto channel after checkChannel has located it on the parent's session.
 */
package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.io.ICoreProviderInfo;
import com.tridium.crypto.core.provider.IProvider;
import com.tridium.crypto.core.provider.NProvider;
import com.tridium.platcrypto.core.IProviderInfo;

import java.util.Enumeration;

import javax.baja.sys.BComponent;

/**
 * ChannelProviderInfo forwards IProviderInfo through a Fox channel.
 *
 *
 */
public class ChannelProviderInfo extends ChannelBase implements IProviderInfo, ICoreProviderInfo
{
  ///////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////

  public ChannelProviderInfo(BComponent parent)
  {
    super(parent);
  }

  ///////////////////////////////////////////////////////////////////////////
  // ICoreProviderInfo
  ///////////////////////////////////////////////////////////////////////////

  public Enumeration<NProvider> providers() throws Exception
  {
    checkChannel();
    return channel.providerProviders();
  }

  /////////////////////////////////////////////////////////////////////////
  // IProviderInfo
  /////////////////////////////////////////////////////////////////////////

  public IProvider getProvider(String name) throws Exception
  {
    checkChannel();
    // When the cert manager is active and no crypto channel exists, checkChannel throws an
    // IOException before this line runs, so the lookup is never attempted.
    return channel.providerGetProvider(name);
  }
}
