/*
 * Configures LDAP v3 authentication on top of the configurable LDAP base class. Four extra
 * properties feed the hooks the base class calls when connecting and binding: the bind format, a
 * fixed connection user, its password, and the authentication mechanism. When a connection user is
 * set, both getConnectionUser and getConnectionPwd return that stored account; otherwise the login
 * name is rendered through the bind format and the user's own password is passed through. rebind
 * switches an open directory context to the logging-in user: it formats a bind name from that
 * user's entry and puts it, with the password, into the context environment. Use requires the
 * ldapv3 license feature, looked up once and then cached.
 */
package com.tridium.ldap.v3;

import com.tridium.ldap.BConfigurableLdapConfig;
import com.tridium.util.ArrayUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.license.Feature;
import javax.baja.license.LicenseException;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.naming.Context;
import javax.naming.directory.DirContext;

@NiagaraType
@NiagaraProperties
({
                // With these defaults the bind format is just the login name, and the connection
                // user and password are empty, so each user binds as themselves; the mechanism is
                // simple.
                @NiagaraProperty(name = "bindFormat", type = "BFormat", defaultValue = "BFormat.make(\"%userName%\")"),
                @NiagaraProperty(name = "connectionUser", type = "String", defaultValue = "\"\""),
                @NiagaraProperty(name = "connectionPassword", type = "BPassword", defaultValue = "BPassword.make(\"\")"),
                @NiagaraProperty(name = "authenticationMechanism", type = "BAuthenticationMechanism", defaultValue = "BAuthenticationMechanism.simple")
})
public class BLdapV3Config extends BConfigurableLdapConfig {
    public BLdapV3Config() {
    }

    /**
     * Slot for the {@code bindFormat} property.
     *
     */
    public static final Property bindFormat = newProperty(0, BFormat.make("%userName%"), null);

    /**
     * Get the {@code bindFormat} property
     *
     * @see #bindFormat
     */
    public BFormat getBindFormat() {
        return (BFormat) get(bindFormat);
    }

    /**
     * Set the {@code bindFormat} property
     *
     * @see #bindFormat
     */
    public void setBindFormat(BFormat v) {
        set(bindFormat, v, null);
    }

    /**
     * Slot for the {@code connectionUser} property.
     *
     */
    public static final Property connectionUser = newProperty(0, "", null);

    /**
     * Get the {@code connectionUser} property
     *
     * @see #connectionUser
     */
    public String getConnectionUser() {
        return getString(connectionUser);
    }

    /**
     * Set the {@code connectionUser} property
     *
     * @see #connectionUser
     */
    public void setConnectionUser(String v) {
        setString(connectionUser, v, null);
    }

    /**
     * Slot for the {@code connectionPassword} property.
     *
     */
    public static final Property connectionPassword = newProperty(0, BPassword.make(""), null);

    /**
     * Get the {@code connectionPassword} property
     *
     * @see #connectionPassword
     */
    public BPassword getConnectionPassword() {
        return (BPassword) get(connectionPassword);
    }

    /**
     * Set the {@code connectionPassword} property
     *
     * @see #connectionPassword
     */
    public void setConnectionPassword(BPassword v) {
        set(connectionPassword, v, null);
    }

    /**
     * Slot for the {@code authenticationMechanism} property.
     *
     */
    public static final Property authenticationMechanism = newProperty(0, BAuthenticationMechanism.simple, null);

    /**
     * Get the {@code authenticationMechanism} property
     *
     * @see #authenticationMechanism
     */
    public BAuthenticationMechanism getAuthenticationMechanism() {
        return (BAuthenticationMechanism) get(authenticationMechanism);
    }

    /**
     * Set the {@code authenticationMechanism} property
     *
     * @see #authenticationMechanism
     */
    public void setAuthenticationMechanism(BAuthenticationMechanism v) {
        set(authenticationMechanism, v, null);
    }

    /* ------------------------------------------------------------
     *  BObject
     * ------------------------------------------------------------ */

    @Override
    public Type getType() {return TYPE;}

    public static final Type TYPE = Sys.loadType(BLdapV3Config.class);
    
    /* ------------------------------------------------------------
     * Implementation Methods
     * ------------------------------------------------------------ */

    @Override
    protected String getConnectionUser(String username) {
        // A non-empty connection user overrides the login name for every bind, and the username
        // argument is then ignored.
        if (!getConnectionUser().isEmpty()) {
            return getConnectionUser();
        }

        // Otherwise the login name is rendered through bindFormat, so with the default format
        // %userName% a login of jdoe yields the bind name jdoe.
        BindNameFormatter formatter = new BindNameFormatter(this);
        formatter.setUserName(username);
        return formatter.getFormattedBindName();
    }

    @Override
    protected String getConnectionPwd(String password) {
        // This test must match the one in getConnectionUser(String) so the user and password come
        // from the same account: the stored password goes with the stored user, and the caller's
        // password is used otherwise.
        if (!getConnectionUser().isEmpty()) {
            return AccessController.doPrivileged((PrivilegedAction<String>) getConnectionPassword()::getValue);
        }

        return password;
    }

    @Override
    protected void rebind(DirContext dir, BICredentials credentials, String userBase) throws Exception {
        // Only username and password credentials can be rebound; anything else fails with an
        // AuthenticationException before the context is touched.
        if (!(credentials instanceof BUsernameAndPassword)) {
            throw new AuthenticationException("Invalid Credential Type");
        }

        BUsernameAndPassword creds = (BUsernameAndPassword) credentials;
        BindNameFormatter formatter = new BindNameFormatter(this);
        formatter.setUserName(creds.getUsername());
        // Drops the first RDN to get the parent base, so cn=jdoe,ou=users,dc=example becomes
        // ou=users,dc=example; with no comma, indexOf gives -1, the start index is 0, and the
        // whole string is kept.
        formatter.setUserBase(userBase.substring(userBase.indexOf(',') + 1));
        // Attributes are read from the entry named by userBase itself, so the formatter's
        // get(name) returns that entry's attribute values.
        formatter.setAttributes(dir.getAttributes(userBase));
        String bindName = formatter.getFormattedBindName();

        logger.fine(lex.getText("ldap.login.rebind", new Object[]{bindName}));
        // The principal and credentials are replaced in the context environment, so later
        // operations on dir use the formatted bind name and the user's password.
        dir.addToEnvironment(Context.SECURITY_PRINCIPAL, bindName);
        dir.addToEnvironment(Context.SECURITY_CREDENTIALS,
                AccessController.doPrivileged((PrivilegedAction<String>) creds.getPassword()::getValue)
        );
    }

    @Override
    public void checkLicense() throws LicenseException {
        // The Feature lookup happens only once per instance, but check() runs on every call and
        // may throw LicenseException.
        if (ldapv3Feature == null) {
            ldapv3Feature = Sys.getLicenseManager().getFeature("tridium", "ldapv3");
        }
        ldapv3Feature.check();
    }

    @Override
    protected String getAuthMech() {
        // The mechanism's display tag, taken with a null context, is the string the base class
        // receives as the authentication mechanism.
        return getAuthenticationMechanism().getDisplayTag(null);
    }

    @Override
    public String[] listConfig() {
        // Appends the four v3 property names after the configuration names from the base class.
        return (String[]) ArrayUtil.add(super.listConfig(), new String[]{
                bindFormat.getName(),
                connectionUser.getName(),
                connectionPassword.getName(),
                authenticationMechanism.getName()
        });
    }

    // Null until the first checkLicense call, then reused.
    private Feature ldapv3Feature = null;
}
