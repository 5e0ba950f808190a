/*
 * Exposes a station's host exemption store over the crypto Fox channel. Each remote operation
 * first runs checkChannel, which fails with an IOException if the session has no crypto channel,
 * then passes the call through. The local-state methods keep no data of their own, so
 * getLastModified, isReadOnly and load still perform the channel check but return fixed values or
 * do nothing.
 */
package com.tridium.platcrypto.fox;

import com.tridium.crypto.core.cert.NHostExemption;
import com.tridium.crypto.core.io.CryptoStoreId;
import com.tridium.crypto.core.io.ICoreExemptionStore;

import java.util.Enumeration;

import javax.baja.sys.BComponent;

/**
 * ChannelExemptionStore forwards an ICoreExemptionStore through a Fox channel.
 *
 *
 */
public class ChannelExemptionStore extends ChannelBase implements ICoreExemptionStore
{
  public ChannelExemptionStore(BComponent parent)
  {
    super(parent);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Remote
  ///////////////////////////////////////////////////////////////////////////

  public Enumeration<NHostExemption> exemptions() throws Exception
  {
    checkChannel();
    return channel.exemptionExemptions();
  }

  public void setExemption(NHostExemption exemption) throws Exception
  {
    checkChannel();
    channel.exemptionSetExemption(exemption);
  }

  public void deleteExemption(String host) throws Exception
  {
    checkChannel();
    channel.exemptionDeleteExemption(host);
  }

  public NHostExemption getExemption(String host) throws Exception
  {
    checkChannel();
    return channel.exemptionGetExemption(host);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Local
  ///////////////////////////////////////////////////////////////////////////

  public long getLastModified() throws Exception
  {
    checkChannel();
    //the modification date is not obtained through fox
    return 0L;
  }

  public boolean isReadOnly() throws Exception
  {
    checkChannel();
    //the remote result is ignored; the store is assumed writable
    channel.storeIsReadOnly(CryptoStoreId.USER_EXEMPTION_STORE);
    return false;
  }

  public void load() throws Exception
  {
    // Even though it does no work, load still throws when the crypto channel is missing, so
    // callers see the same failure as on any other call.
    checkChannel();
    //nothing to load locally
  }

  public void save() throws Exception
  {
    checkChannel();
    channel.exemptionSave();
  }
}
