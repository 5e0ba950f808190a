/*
 * Central certificate service that gives the rest of the program the user, untrusted and system
 * trust stores, the key store, the exemption store, provider info and TLS socket factories, all
 * backed by one core crypto manager picked by session type. A local host session gets the core
 * manager from the security info provider, and a fox session gets a channel-backed manager that
 * works through the "crypto" fox channel the constructor registers. Each store getter wraps the
 * manager's store once and caches it under the object lock, reading the manager field directly, so
 * serviceStarted or getCoreCryptoManager has to set that field first. getCertificateAliases is a
 * box RPC that checks the caller's operator read permission, picks one store and filters its
 * aliases by key purpose.
 */
package com.tridium.platcrypto.core;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;

import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoStoreId;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.fox.sys.BFoxChannelRegistry;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.fox.BCryptoChannel;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.platcrypto.socket.CryptoClientSocketFactory;
import com.tridium.platcrypto.socket.CryptoServerSocketFactory;
import com.tridium.platform.BPlatformService;

import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.security.ClientTlsParameters;
import javax.baja.nre.security.ServerTlsParameters;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.security.BPermissions;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.security.crypto.ITrustStore;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;


/**
 * A service responsible for keeping track of the user truststore, system
 * truststore, and keystore.
 *
 */
@NiagaraType
public final class BCertManagerService
        extends BPlatformService
        implements IExtCryptoManager, ICryptoManagerProvider
{
    @Override
    public Type getType()
    {
        return TYPE;
    }
    
    public BCertManagerService()
            throws Exception
    {
        setPlatformServiceDescription(getLexicon().getText("CertManagerService.description"));

        // The channel is added to the shared prototype registry only when no "crypto" entry
        // exists, so building a second instance keeps the existing channel; serviceStopped removes
        // the entry again.
        BFoxChannelRegistry registry = BFoxChannelRegistry.getPrototype();
        if (registry.get("crypto") == null)
            registry.add("crypto", new BCryptoChannel());
    }

    @Override
    public Type[] getServiceTypes()
    {
        return new Type[] { TYPE };
    }

    @Override
    public boolean isValidPlatform()
    {
        return true;
    }
    
    @Override
    public int getSlotFlags()
    {
        return 1;
    }

    @Override
    public synchronized void serviceStarted()
            throws Exception
    {
        super.serviceStarted();

        // The session type decides where crypto work is done: locally through the core manager, or
        // remotely through the channel manager bound to this service; any other session type
        // aborts startup with an exception.
        BISession session = getSession();
        if (session instanceof BLocalHost)
        {
            // The provider lookup runs inside doPrivileged so it is checked against this code's
            // permissions rather than those of whoever started the service.
            ISecurityInfoProvider provider =
                AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)
                                () -> SecurityInitializer.getInstance().getSecurityInfoProvider());
            cryptoManager = CoreCryptoManager.get(provider);
        }
        else if (session instanceof BFoxSession)
            cryptoManager = new ChannelCryptoManager(this);
        else
            throw new Exception("unrecognized session: " + session.getClass().getName());
    }

    @Override
    public void serviceStopped()
            throws Exception
    {
        super.serviceStopped();

        // Removing the entry on stop lets a later construction of the service register a fresh
        // channel.
        BFoxChannelRegistry registry = BFoxChannelRegistry.getPrototype();
        if (registry.get("crypto") != null)
            registry.remove("crypto");
    }
    
    @Override
    public BIcon getIcon()
    {
        return icon;
    }
    
    @Override
    public boolean hasNavChildren()
    {
        return false;
    }
    
    @Override
    public synchronized ITrustStore getUserTrustStore()
            throws Exception
    {
        // The wrapper is built on first use and then reused; if serviceStarted later assigns a new
        // manager, this cached wrapper still refers to the store of the earlier one. The other
        // store getters below follow the same rule.
        if (userTrustStore == null)
            userTrustStore = new NTrustStore(cryptoManager.getUserTrustStore());

        return userTrustStore;
    }

    @Override
    public synchronized ITrustStore getUserUntrustedStore()
            throws Exception
    {
        if (userUntrustedStore == null)
            userUntrustedStore = new NTrustStore(cryptoManager.getUserUntrustedStore());

        return userUntrustedStore;
    }

    @Override
    public synchronized ITrustStore getSystemTrustStore()
            throws Exception
    {
        if (systemTrustStore == null)
            systemTrustStore = new NTrustStore(cryptoManager.getSystemTrustStore());

        return systemTrustStore;
    }

    @Override
    public synchronized IKeyStore getKeyStore()
            throws Exception
    {
        if (keyStore == null)
            keyStore = new NKeyStore(cryptoManager.getKeyStore());
        
        return keyStore;
    }

    @Override
    public synchronized ICoreExemptionStore getExemptionStore()
            throws Exception
    {
        if (exemptionStore == null)
            exemptionStore = new NExemptionStore(cryptoManager.getExemptionStore());
        
        return exemptionStore;
    }

    @Override
    public synchronized IProviderInfo getProviderInfo()
            throws Exception
    {
        if (providerInfo == null)
            providerInfo = new NProviderInfo(cryptoManager.getProviderInfo());
        
        return providerInfo;
    }

    @Override
    public File getBaseDir()
    {
        // Resolves the user home ord "file:~" to a local directory; any failure, including a bad
        // cast in getFilePath, falls back to the Niagara home directory, so the result is never
        // left null by the catch.
        File dir = null;
        try
        {
            dir = new File(getFilePath(BOrd.make("file:~")));
        }
        catch (Exception ioe)
        {
            dir = Sys.getNiagaraHome();
        }
        return dir;
    }

    @Override
    @Deprecated
    public ServerSocketFactory getServerSocketFactory(BSslTlsEnum type, boolean clientAuth, String serverAlias)
            throws Exception
    {
        // Deprecated adapter: the enum's tag becomes the protocol, and the alias and clientAuth
        // flag are passed through, with null for the remaining parameter.
        ServerTlsParameters tlsParams = new ServerTlsParameters(type.getTag(), serverAlias, null, clientAuth);
        return getServerSocketFactory(tlsParams);
    }

    @Override
    public ServerSocketFactory getServerSocketFactory(ServerTlsParameters tlsParams)
            throws Exception
    {
        // A new factory is built on every call, with the provider fetched under doPrivileged each
        // time; nothing is cached here.
        ISecurityInfoProvider provider =
            AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)
                            () -> SecurityInitializer.getInstance().getSecurityInfoProvider());
        return new CryptoServerSocketFactory(provider, tlsParams);
    }

    @Override
    @Deprecated
    public SocketFactory getClientSocketFactory(BSslTlsEnum type)
            throws Exception
    {
        // Deprecated adapter that wraps the enum tag in client parameters and delegates to the
        // parameter-based overload.
        return getClientSocketFactory(new ClientTlsParameters(type.getTag()));
    }

    @Override
    public SocketFactory getClientSocketFactory(ClientTlsParameters tlsParams)
            throws Exception
    {
        ISecurityInfoProvider provider =
            AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)
                            () -> SecurityInitializer.getInstance().getSecurityInfoProvider());
        return new CryptoClientSocketFactory(provider, tlsParams);
    }
    
    @Override
    public ICryptoManager getCryptoManager()
    {
        // The service itself implements the crypto manager interface, so providers receive this
        // same instance.
        return this;
    }
    
    @Override
    public synchronized ICoreCryptoManager getCoreCryptoManager()
            throws Exception
    {
        // Performs the same session-based choice as serviceStarted, but only when no manager
        // exists yet, so callers that arrive before startup still get a manager; the synchronized
        // method keeps two callers from creating two managers.
        if (cryptoManager == null)
        {
            BISession session = getSession();
            if (session instanceof BLocalHost)
            {
                ISecurityInfoProvider provider =
                    AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)
                                    () -> SecurityInitializer.getInstance().getSecurityInfoProvider());
                cryptoManager = CoreCryptoManager.get(provider);
            }
            else if (session instanceof BFoxSession)
                cryptoManager = new ChannelCryptoManager(this);
            else
                throw new Exception("unrecognized session: " + session.getClass().getName());
        }

        return cryptoManager;
    }
    
    /**
     * Returns the aliases in the given store, optionally filtered by key
     * purpose. Users without operator read permission get an empty list.
     */
    @NiagaraRpc(transports = { @Transport(type = TransportType.box) })
    public List<String> getCertificateAliases(String storeIdName, String purposeIdName, Context cx)
            throws Exception
    {
        // valueOf throws IllegalArgumentException for an unknown store name; a null or empty
        // purpose name leaves purposeId null, which turns off filtering.
        CryptoStoreId storeId = CryptoStoreId.valueOf(storeIdName);
        KeyPurpose purposeId = null;
        if (purposeIdName != null && !purposeIdName.isEmpty())
            purposeId = KeyPurpose.valueOf(purposeIdName);
        
        ArrayList<String> aliases = new ArrayList<String>();

        //
        // Ensure that the requesting user has operator read permissions
        //
        BUser user = BUser.getCurrentAuthenticatedUser();
        // Without an authenticated user the call returns an empty immutable list instead of
        // failing.
        if (user == null)
        {
            logger.fine("no authenticated user, returning empty alias list");
            return Collections.emptyList();
        }
        
        // Permissions are evaluated against this service, so access to every store depends on the
        // user's rights on this one component.
        BPermissions perms = user.getPermissionsFor(this);
        if (!perms.hasOperatorRead())
        {
            logger.fine("user " + user.getUsername() + " does not have operator read permissions, returning empty alias list");
            return Collections.emptyList();
        }

        //
        // get the truststore for the alias lookups
        //
        ITrustStore trustStore = null;
        // Only three store ids are served; the key store is read through its trust store view, and
        // any other id, such as an untrusted store, reaches the default branch and throws.
        switch (storeId)
        {
            case USER_TRUST_STORE:
                trustStore = getUserTrustStore();
                break;
            case SYSTEM_TRUST_STORE:
                trustStore = getSystemTrustStore();
                break;
            case USER_KEY_STORE:
                trustStore = getKeyStore();
                break;
            default:
                throw new IllegalArgumentException("unsupported request for keystore type: " + storeId.getValue());
        }

        //
        // Build a list of aliases that meet the given purpose
        //
        Enumeration<String> aliasesEnum = trustStore.aliases();
        // Every alias is checked separately, so one unreadable certificate does not stop the rest
        // of the enumeration.
        while (aliasesEnum.hasMoreElements())
        {
            String alias = aliasesEnum.nextElement();

            try
            {
                // Aliases with no certificate are skipped silently, while an exception while
                // reading or testing a certificate is logged at INFO and that alias is left out.
                X509Certificate cert = trustStore.getCertificate(alias);

                if (cert != null)
                {
                    // The switch has no default branch, so a purpose other than the four listed
                    // adds no aliases; for example, a store with two CA and one server certificate
                    // asked for CA_CERT returns the two CA aliases.
                    if (purposeId != null)
                    {
                        // filter according to purpose
                        switch (purposeId)
                        {
                            case SERVER_CERT:
                                if (CertUtils.isServerCertificate(cert))
                                    aliases.add(alias);
                                break;
                            case CA_CERT:
                                if (CertUtils.isCACertificate(cert))
                                    aliases.add(alias);
                                break;
                            case CLIENT_CERT:
                                if (CertUtils.isClientCert(cert))
                                    aliases.add(alias);
                                break;
                            case CODE_SIGNING_CERT:
                                if (CertUtils.isCodeSigningCertificate(cert))
                                    aliases.add(alias);
                                break;
                        }
                    }
                    else
                    {
                        // no need to filter
                        aliases.add(alias);
                    }
                }
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, "error evaluating cert " + alias, e);
            }
        }

        // The result is wrapped read-only, so RPC callers cannot change the list.
        return Collections.unmodifiableList(aliases);
    }
    
    /**
     * Convert an BOrd into an absolute path String
     *
     * @param ord the bord
     * @return the path String
     */
    private static String getFilePath(BOrd ord)
            throws IOException
    {
        // For "file:~" the parsed ord ends in a file query; the last query is cast to FilePath,
        // and a non-file ord fails with ClassCastException, which getBaseDir catches.
        OrdQuery[] queries = ord.parse();
        FilePath filePath = (FilePath) queries[queries.length - 1];
        // The Niagara file path is mapped to a local File, and its path string is returned as
        // built, without further normalisation.
        File file = BFileSystem.INSTANCE.pathToLocalFile(filePath);

        return file.getPath();
    }
    
    /**
     * Registered type used by getType and getServiceTypes to identify this service.
     */
    public static final Type TYPE = Sys.loadType(BCertManagerService.class);
    
    private static Logger logger = Logger.getLogger("crypto");
    private static final BIcon icon = BIcon.std("navOnly/certManagerService.png");

    /**
     * Set by serviceStarted or lazily by getCoreCryptoManager; every store getter reads it without
     * checking for null.
     */
    private ICoreCryptoManager cryptoManager = null;
    
    /**
     * Lazily created wrappers around the manager's stores, each guarded by the synchronized getter
     * that fills it.
     */
    private NTrustStore userTrustStore = null;
    private NTrustStore userUntrustedStore = null;
    private NTrustStore systemTrustStore = null;
    private NKeyStore keyStore = null;
    private NExemptionStore exemptionStore = null;
    private IProviderInfo providerInfo = null;
}
