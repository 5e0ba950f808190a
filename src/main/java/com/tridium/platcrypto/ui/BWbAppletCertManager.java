/*
 * Crypto manager for the applet: it supplies client TLS socket factories and a core crypto
 * manager, while the trust-store, key-store, exemption, provider-info, server-socket and
 * base-directory accessors all throw UnsupportedOperationException. It is also a component
 * carrying status, javaxNetDebug and unrestrictedPolicyFiles properties, which the methods here do
 * not read. Instances come from the public constructor or make(), and every socket factory or core
 * manager it hands out is newly built on each call.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.core.IExtCryptoManager;
import com.tridium.platcrypto.core.IProviderInfo;
import com.tridium.platcrypto.core.WbAppletCryptoManager;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.PrivilegedAction;

import javax.baja.log.Log;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.status.BStatus;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;

@NiagaraType
@NiagaraProperties(
{
  @NiagaraProperty(
    name = "status",
    type = "baja:Status",
    defaultValue = "BStatus.stale",
    flags = 3
  ),
  @NiagaraProperty(
      name = "javaxNetDebug",
      type = "baja:Boolean",
      defaultValue = "BBoolean.FALSE"    
  ),
  @NiagaraProperty(
    name = "unrestrictedPolicyFiles",
    type = "baja:Boolean",
    defaultValue = "BBoolean.FALSE",
    flags = 3
  )
}
)
public class BWbAppletCertManager
  extends BComponent
  implements IExtCryptoManager
{
 // Property "status"
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }
  public static final Property status = newProperty(3, BStatus.stale, null);
  
 // Property "javaxNetDebug"
  public boolean getJavaxNetDebug() { return getBoolean(javaxNetDebug); }
  public void setJavaxNetDebug(boolean v) { setBoolean(javaxNetDebug, v, null); }
  public static final Property javaxNetDebug = newProperty(0, BBoolean.FALSE.getBoolean(), null);
 
  // Property "unrestrictedPolicyFiles"
  public boolean getUnrestrictedPolicyFiles() { return getBoolean(unrestrictedPolicyFiles); }
  public void setUnrestrictedPolicyFiles(boolean v) { setBoolean(unrestrictedPolicyFiles, v, null); }
  public static final Property unrestrictedPolicyFiles = newProperty(3, BBoolean.FALSE.getBoolean(), null);
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbAppletCertManager.class);

  /** Constructor for use by the static make() function. */
  public BWbAppletCertManager() throws Exception
  {
  }
  
  /**
   * @return A new BWbAppletCertManager instance.
   * @exception Exception if the instance could not be created for any reason
   */
  public static BWbAppletCertManager make() throws Exception
  {
    // Each call builds a new, independent instance; the constructor does no setup.
    return new BWbAppletCertManager();
  }
  
  // The user, untrusted and system trust stores are all unavailable here, so callers must not rely
  // on this manager for any store.
  public ITrustStore getUserTrustStore()
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }
    
  public ITrustStore getUserUntrustedStore()
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }

  public ITrustStore getSystemTrustStore()
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }
    
  public synchronized IKeyStore getKeyStore()
    throws IOException, GeneralSecurityException
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }
  
  public ICoreExemptionStore getExemptionStore()
    throws IOException
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }
    
  public IProviderInfo getProviderInfo()
    throws IOException
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }

  @Deprecated
  public ServerSocketFactory getServerSocketFactory(BSslTlsEnum type, 
                                                    boolean clientAuth, String serverAlias)
    throws Exception
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }
 
  @Deprecated
  public SocketFactory getClientSocketFactory(BSslTlsEnum type) 
    throws Exception
  {
    // Converts the legacy enum through its tag into ClientTlsParameters and delegates, so both
    // overloads build the same kind of factory.
    return getClientSocketFactory(new ClientTlsParameters(type.getTag()));
  }   
  
  public SocketFactory getClientSocketFactory(final ClientTlsParameters tlsParams) 
    throws Exception
  {
    // Looks up the security info provider inside doPrivileged, so the lookup runs with this
    // class's own permissions rather than being limited by less-privileged callers on the stack.
    ISecurityInfoProvider provider = AccessController.doPrivileged(new PrivilegedAction<ISecurityInfoProvider>()
    {
      public ISecurityInfoProvider run()
      {
        return SecurityInitializer.getInstance().getSecurityInfoProvider();
      }
    });  
    // Pairs the provider with the given TLS parameters in a new factory on every call; nothing is
    // cached.
    return new CryptoWbClientSocketFactory(provider, tlsParams);
  }

  public ICoreCryptoManager getCoreCryptoManager()
  {    
    // Returns a fresh WbAppletCryptoManager each time; no instance is kept on this component.
    return new WbAppletCryptoManager();
  }

  public File getBaseDir()
  {
    throw new UnsupportedOperationException("not supported by the applet");
  }
  
  private static Log log = Log.getLog("crypto"); 
  // Lexicon of the platCrypto module, read below for the icon path.
  private static Lexicon lex = Lexicon.make("platCrypto");
  
  public BIcon getIcon() { return icon; }
  // The icon path comes from the lexicon key, with the lock image path passed as the default
  // value.
  private static final BIcon icon = 
      BIcon.make(lex.get("cert.x16.icon", "module://icons/x16/lock.png"));
}
