/*
 * Offers the aliases of one of the crypto manager's stores in a drop-down and saves the
 * drop-down's text as a string. Only aliases whose certificate suits the given key purpose are
 * kept. The store is chosen by KeyStoreType when the value is loaded, and an optional preset text
 * is added as the first item. Load failures are only logged, so the list may end up empty or
 * partly filled. setSelectedAlias can preselect an entry once the list is loaded.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreTrustStore;

import java.io.IOException;
import java.security.KeyStoreException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BCertificateSelectFE - Field editor for local cert alias list
 *
 */

public class BCertificateSelectFE
      extends BWbFieldEditor
{
   //region Type
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BCertificateSelectFE.class);
   //endregion

   public BCertificateSelectFE(ICoreCryptoManager manager, KeyStoreType type, KeyPurpose keyPurpose, BString text)
   {
      // Linking valueModified to setModified marks the editor as changed when the drop-down's
      // value changes.
      setContent(field);
      linkTo("lk0", field, BTextDropDown.valueModified, setModified);
      linkTo("lk1", field, BTextDropDown.actionPerformed, actionPerformed);
      cryptoManager = manager;
      this.type = type;
      this.keyPurpose = keyPurpose;
      fieldText = text;
   }

   public BCertificateSelectFE(ICoreCryptoManager manager, KeyStoreType type, KeyPurpose keyPurpose)
   {
      // A null purpose puts every alias in the list.
      this(manager, type, keyPurpose, null);
   }

   public BCertificateSelectFE(ICoreCryptoManager manager, KeyStoreType type)
   {
      this(manager, type, null, null);
   }

   @Override
   public void doLoadValue(BObject v, Context cx)
   {
      if( fieldText != null )
      {
         try
         {
            // Added before the aliases so that the preset text is the first entry.
            field.addItem(fieldText.encodeToString());
         }
         catch (IOException e)
         {
            if( LOG.isLoggable(Level.SEVERE) )
            {
               LOG.severe("Unable to load field text - "+e.getCause());
            }
         }
      }

      try
      {
         ICoreTrustStore keyStore = getKeyStore(cryptoManager, type);
         // A type with no matching store yields null; throwing here sends that case to the same
         // log path as other load errors.
         if (keyStore == null)
         {
            throw new KeyStoreException("Unable to access keystore");
         }
         populateAliasList(keyStore);
      }
      catch( Exception e )
      {
         if( LOG.isLoggable(Level.SEVERE) )
         {
            LOG.severe("Unable to load certificate aliases - "+e.getCause());
         }
      }
   }

   private void populateAliasList(ICoreTrustStore keyStore)
      throws Exception
   {
      Enumeration<String> aliases = keyStore.aliases();
      while( aliases.hasMoreElements() )
      {
         String alias = aliases.nextElement();
         // An exception from one alias check ends the loop, and the aliases already added stay in
         // the list.
         addAliasToArray(alias, keyStore);
      }
   }

   private void addAliasToArray(String alias, ICoreTrustStore keyStore)
      throws Exception
   {
      // Each purpose has its own check; for example, with CLIENT_CERT an alias is added only when
      // the certificate it names passes isClientCert.
      if( keyPurpose == KeyPurpose.CA_CERT )
      {
         if( CertUtils.isValidCACert(alias, keyStore) )
         {
            field.addItem(alias);
         }
      }
      else if( keyPurpose == KeyPurpose.CODE_SIGNING_CERT)
      {
         if( CertUtils.isValidSigningCert(alias, keyStore.getKeyStore()) )
         {
            field.addItem(alias);
         }
      }
      else if( keyPurpose == KeyPurpose.SERVER_CERT )
      {
         // This check is made against the manager's own key store, not the store passed in.
         if( CertUtils.isValidServerCert(alias, cryptoManager.getKeyStore()) )
         {
            field.addItem(alias);
         }
      }
      else if( keyPurpose == KeyPurpose.CLIENT_CERT )
      {
         if( CertUtils.isClientCert(keyStore.getCertificate(alias)) )
         {
            field.addItem(alias);
         }
      }
      else
      {
         field.addItem(alias);
      }
   }

   public ICoreTrustStore getKeyStore(ICoreCryptoManager manager, KeyStoreType type)
      throws Exception
   {
      // Maps each type to one of the manager's stores; ALLOWED_HOSTS uses the user untrusted
      // store.
      switch( type )
      {
         case USER_KEYSTORE:
            return manager.getKeyStore();
         case SYSTEM_TRUST_STORE:
            return manager.getSystemTrustStore();
         case USER_TRUST_STORE:
            return manager.getUserTrustStore();
         case ALLOWED_HOSTS:
            return manager.getUserUntrustedStore();
         default:
            return null;
      }
   }

   public String getText()
   {
      return field.getText();
   }

   public int getItemCount()
   {
      return field.getList().getItemCount();
   }

   @Override
   protected BObject doSaveValue(BObject v, Context cx)
   {
      // Saves the drop-down's current text, which may be the preset text or an alias.
      return BString.make(getText());
   }

   public void setSelectedAlias(String alias)
   {
      // indexOfItem returns -1 for an alias that is not in the list, and the call then changes
      // nothing.
      int index = field.getList().indexOfItem(alias);
      if( index != -1 )
      {
         field.getList().setSelectedIndex(index);
         field.setText(alias);
      }
   }

   public enum KeyStoreType
   {
      USER_KEYSTORE, SYSTEM_TRUST_STORE, USER_TRUST_STORE, ALLOWED_HOSTS
   }

   private static final Logger LOG = Logger.getLogger("platCrypto");

   private final BTextDropDown field = new BTextDropDown(false);
   private final ICoreCryptoManager cryptoManager;
   private final KeyStoreType type;
   private final KeyPurpose keyPurpose;
   /**
    * Optional preset entry; when it is null, nothing is added ahead of the aliases.
    */
   private final BString fieldText;
}
