/*
 * Workbench tool that supplies the local host's certificate manager, taken from
 * CertManagerFactory, through the ICryptoManagerProvider interface that views load.
 * getCoreCryptoManager goes through getCryptoManager and casts the result to IExtCryptoManager to
 * reach its core manager.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.platcrypto.core.ICryptoManagerProvider;
import com.tridium.platcrypto.core.IExtCryptoManager;

import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.tool.BWbNavNodeTool;

/**
 * BCertManagerTool is a {@link BWbNavNodeTool} that provides the
 * certificate manager for the local workbench host.
 *
 */
public class BCertManagerTool
   extends BWbNavNodeTool
   implements ICryptoManagerProvider
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BCertManagerTool.class);

////////////////////////////////////////////////////////////////
// Crypto manager
////////////////////////////////////////////////////////////////

  public ICryptoManager getCryptoManager() throws Exception 
  { 
    // Asks the factory on every call; the tool keeps no reference of its own.
    return CertManagerFactory.getInstance(); 
  }

  public ICoreCryptoManager getCoreCryptoManager() throws Exception 
  { 
    // The cast requires the factory's manager to be an IExtCryptoManager; any other type throws
    // ClassCastException.
    IExtCryptoManager mgr = (IExtCryptoManager)getCryptoManager();    
    return mgr.getCoreCryptoManager();
  }
  
  public BIcon getIcon()
  {
    return icon;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("files/certificate.png");
}
