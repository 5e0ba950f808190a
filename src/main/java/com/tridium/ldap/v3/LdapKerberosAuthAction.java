/*
 * Opens an LDAP directory context that binds with GSSAPI, building the JNDI environment from a
 * BKerberosConfig; as a PrivilegedExceptionAction it can be run under doPrivileged or
 * Subject.doAs.
 */
package com.tridium.ldap.v3;

import java.security.PrivilegedExceptionAction;
import java.util.Hashtable;

import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.util.Lexicon;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

class LdapKerberosAuthAction implements PrivilegedExceptionAction<Object> {
    BKerberosConfig config;

    public LdapKerberosAuthAction(BKerberosConfig config){
        this.config = config;
    }

    @Override
    public Object run() throws Exception {
        Hashtable<String, String> h = new Hashtable<String, String>();
        h.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        h.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
        // Referrals are followed unless the config names another mode further down.
        h.put(Context.REFERRAL, "follow");

        //Check configured connection Url
        String url = config.getConnectionUrl();
        // Only the primary URL is checked for emptiness; the provider URL then uses the full list
        // of configured URLs.
        if (url.isEmpty()) {
            throw new Exception(lex.getText("ldap.error.emptyConnectionUrl"));
        }
        h.put(Context.PROVIDER_URL, config.getAllConnectionUrls());

        //Check if connection pooling should be used
        if (!config.getEnableConnectionPooling()) {
            h.put("com.sun.jndi.ldap.connect.pool", "false");
        }

        //Check ssl socket factory
        if (config.getSSL()) {
            h.put(Context.SECURITY_PROTOCOL, "ssl");
            if (CertManagerFactory.isCertManagerActive()) {
                // The Baja SSL socket factory is used only while the certificate manager is
                // active; otherwise JNDI's default factory applies.
                h.put("java.naming.ldap.factory.socket", "javax.baja.security.crypto.se.BajaSSLSocketFactory");
            }
        }

        //Override the referral mode if one is configured
        String s = config.getReferral();
        if (!s.isEmpty()) h.put(Context.REFERRAL, s);

        //Configured timeout is in seconds, multiply to get ms
        String timeout = String.valueOf(config.getConnectionTimeout() * 1000);
        h.put("com.sun.jndi.ldap.connect.timeout", timeout);

        return new InitialDirContext(h);
    }

    protected static final Lexicon lex = Lexicon.make("ldap");

}
