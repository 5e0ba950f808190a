/*
 * Holds the values that a bind-name BFormat is rendered against. The config's bind format, user
 * base and login attribute are copied in at construction. Callers then set the user name, and
 * optionally a different user base and an entry's attributes. getFormattedBindName then formats
 * the pattern with this object as its subject.
 */
package com.tridium.ldap.v3;

import javax.baja.util.BFormat;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

public class BindNameFormatter {
    /* ------------------------------------------------------------
     * Formatter
     * ------------------------------------------------------------ */

    /**
     * Create a new BindNameFormatter.
     */
    public BindNameFormatter(BLdapV3Config config) {
        format = config.getBindFormat();
        userBase = config.getUserBase();
        userLoginAttr = config.getUserLoginAttr();
        userName = null;
    }

    public String getFormattedBindName() {
        return format.format(this);
    }

    public String getUserBase() {
        return this.userBase;
    }

    public void setUserBase(String userBase) {
        this.userBase = userBase;
    }

    public String getUserLoginAttr() {
        return this.userLoginAttr;
    }

    public void setUserLoginAttr(String userLoginAttr) {
        this.userLoginAttr = userLoginAttr;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAttributes(Attributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns the first value of the named attribute; setAttributes must have been called first,
     * with attributes that contain this name.
     */
    public String get(String name) throws NamingException {
        return this.attributes.get(name).get().toString();
    }

    private BFormat format = BFormat.make("");
    private String userBase = null;
    private String userLoginAttr = null;
    private String userName = null;
    private Attributes attributes = null;
}
