/*
 * Collects login input from an HTTP request for a Kerberos authentication scheme, then hands it to
 * Kerberos callbacks as credentials. handleRequest must run first: it stores either a username and
 * password from form parameters or a Negotiate token from the Authorization header, and returns 0.
 * A form post over a non-secure connection returns 3 instead, and a request with neither input
 * gets a 401 Negotiate challenge and returns 1. handle then turns the stored token or password
 * into credentials for each KerberosCallback.
 */
package com.tridium.ldap.v3;

import com.tridium.ldap.BLdapConfig;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.logging.Level;

import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.web.authn.BWebCallbackHandler;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@NiagaraType(agent= @AgentOn(types="ldap:KerberosAuthenticationScheme"))
public class BWebKerberosCallbackHandler extends BWebCallbackHandler {
    @Override
    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BWebKerberosCallbackHandler.class);

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // The flag is set only when handleRequest returned 0, so this rejects a handle call made
        // before any credentials were stored.
        if (!readyForCallback) throw new IllegalStateException("Not ready for callback");

        for (Callback callback : callbacks) {
            if (!(callback instanceof KerberosCallback)) {
                throw new UnsupportedCallbackException(callback, lex.getText("ldap.error.callbackUnsupported", new Object[]{callback.getClass()}));
            }
            KerberosCallback kCallback = (KerberosCallback) callback;
            // A stored token takes precedence over a stored username and password.
            if (token != null) {
                try {
                    // The token is turned into credentials under the callback's Subject through
                    // Subject.doAs, wrapped in doPrivileged. Any failure is logged and rethrown as
                    // a plain IOException.
                    BIUserCredentials cred = (BIUserCredentials) AccessController.doPrivileged(
                            (PrivilegedExceptionAction<Object>) () ->
                                    Subject.doAs(kCallback.getSubject(), new AcquireHttpCredentialsAction(token)));
                    kCallback.setCredentials(cred);
                }
                catch (Exception e) {
                    String msg = lex.getText("ldap.error.couldNotGetCreds");
                    BLdapConfig.logException(msg, e, Level.SEVERE);
                    throw new IOException(msg);
                }
            }
            else if (password != null && username != null) {
                BIUserCredentials cred = new BUsernameAndPassword(username, BPassword.make(password));
                kCallback.setCredentials(cred);
            }
            else {
                throw new IOException("Could not acquire credentials.");
            }
        }
    }

    @Override
    public int handleRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // try to get username and password from the request parameters
        if (req.getParameter(__J_PASSWORD) != null) {
            // A password posted over a non-secure connection is refused before any field is set,
            // so readyForCallback stays false.
            if (!req.isSecure()) return 3;

            username = req.getParameter(__J_USERNAME);
            password = req.getParameter(__J_PASSWORD).toCharArray();
            readyForCallback = true;
            return 0;
        }

        // try to get sso token from the Authorization header
        String header = req.getHeader("Authorization");
        // The prefix match ignores case, so both "negotiate abc" and "Negotiate abc" leave token
        // as "abc".
        if (header != null && header.regionMatches(true, 0, "Negotiate ", 0, ("Negotiate ").length())) {
            // Only a header that starts with "Negotiate " carries a token; any other header
            // falls through to the 401 challenge below.
            token = header.substring(("Negotiate ").length());
            readyForCallback = true;
            return 0;
        }

        // Reached only when there is neither a password parameter nor a Negotiate header. The
        // challenge asks the client to resend with a Negotiate token.
        resp.addHeader("www-authenticate", "Negotiate");
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        return 1;
    }

    public String getUsername() {
        return username;
    }

    private String username = null;
    private char[] password = null;
    /**
     * Set only on the two return-0 paths and never reset in this class.
     */
    private boolean readyForCallback = false;
    private String token = null;

    public static final String __J_USERNAME = "j_username";
    public static final String __J_PASSWORD = "j_password";

    protected static final Lexicon lex = Lexicon.make("ldap");
}
