/*
 * Holds one SNMPv3 USM user's settings as component properties: address, user name, security
 * level, authentication and privacy protocols and passphrases, engine ID and context name.
 * BUsmUserTable.checkAdd fills the engine ID before the user is inserted, and isLocalized reports
 * whether that has happened. Setting a non-empty ipAddress registers the user in the table's
 * shared static address map, which getUserforTrap reads. Adding the component copies its slot name
 * into userName.
 */
package com.tridium.nSnmp.version3.securityModel.usmUser;

import com.tridium.nSnmp.version3.securityModel.usm.BUsmSecurityLevel;
import com.tridium.nSnmp.version3.securityModel.usm.authentication.BUsmAuthenticationProtocol;
import com.tridium.nSnmp.version3.securityModel.usm.privacy.UsmPrivacyProtocol;

import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A USM user with its security level, authentication and privacy settings.
 */
  public class BUsmUser extends BComponent 
  {

	public BUsmUser() {}

	public static final Property ipAddress = newProperty(0, "", null);
	public String getIpAddress() { return getString(ipAddress); }
	public void setIpAddress(String v) { setString(ipAddress, v, null); }

	// hidden
	public static final Property userName = newProperty(4, "", null);
	/**
	 * added() overwrites this with the slot name, so a value set before the user is added does not
	 * survive.
	 */
	public String getUserName() { return getString(userName); }
	public void setUserName(String v) { setString(userName, v, null); }

	public static final Property securityLevel = newProperty(0, BUsmSecurityLevel.noAuthNoPriv, null);
	public BUsmSecurityLevel getSecurityLevel() { return (BUsmSecurityLevel)get(securityLevel); }
	public void setSecurityLevel(BUsmSecurityLevel v) { set(securityLevel, v, null); }

	public static final Property authenticationProtocol = newProperty(0, BUsmAuthenticationProtocol.sha, null);
	public BUsmAuthenticationProtocol getAuthenticationProtocol() { return (BUsmAuthenticationProtocol)get(authenticationProtocol); }
	public void setAuthenticationProtocol(BUsmAuthenticationProtocol v) { set(authenticationProtocol, v, null); }

	public static final Property authenticationPassphrase = newProperty(0, BPassword.DEFAULT, null);
	public BPassword getAuthenticationPassphrase() { return (BPassword)get(authenticationPassphrase); }
	public void setAuthenticationPassphrase(BPassword v) { set(authenticationPassphrase, v, null); }

	public static final Property privacyProtocol = newProperty(0, UsmPrivacyProtocol.aes128, null);
	public UsmPrivacyProtocol getPrivacyProtocol() { return (UsmPrivacyProtocol)get(privacyProtocol); }
	public void setPrivacyProtocol(UsmPrivacyProtocol v) { set(privacyProtocol, v, null); }

	public static final Property privacyPassphrase = newProperty(0, BPassword.DEFAULT, null);
	public BPassword getPrivacyPassphrase() { return (BPassword)get(privacyPassphrase); }
	public void setPrivacyPassphrase(BPassword v) { set(privacyPassphrase, v, null); }

	// readonly and hidden
	public static final Property engineID = newProperty(5, "", null);
	/**
	 * BUsmUserTable.checkAdd fills this with the local engine ID as uppercase hex, two digits per
	 * byte, so the 12-byte ID becomes 24 characters.
	 */
	public String getEngineID() { return getString(engineID); }
	public void setEngineID(String v) { setString(engineID, v, null); }

	public static final Property contextName = newProperty(0, "", null);
	public String getContextName() { return getString(contextName); }
	public void setContextName(String v) { setString(contextName, v, null); }

	//region Type
	@Override
	public Type getType() { return TYPE; }

	public static final Type TYPE = Sys.loadType(BUsmUser.class);
	//endregion Type
	public boolean isLocalized() {
		// A user is localized once it holds a non-empty engine ID.
		return getEngineID() != null && !getEngineID().equals("");
	}
	
	@Override
	public void changed(Property p, Context context) {
		// The superclass handling runs first, before the user is registered under its new address.
		super.changed(p, context);
		// This compares Property objects by identity, so only a change to the ipAddress slot
		// triggers registration.
		if (p == ipAddress) {
			String ipAddress = getIpAddress();
			// Null or empty addresses are skipped. Because put replaces any existing entry, a
			// second user given the same address takes over that key.
			if (ipAddress != null && !ipAddress.equals("")) {
				BUsmUserTable.getUsmUserForTrapTable().put(ipAddress, this);
			}
		}
	}
	
	public void added(Property p, Context cx) {
		// The name is copied before super.added runs, so userName already matches the slot name
		// during the rest of the add handling.
		setUserName(getName());
		super.added(p, cx);
	}
		
	public String getUserInfo() {
		// This reads the slot name rather than the userName property; added() keeps the two equal.
		return "BUsmUser[UserName=" + this.getName() + ", AuthProtocol=" + this.getAuthenticationProtocol() + ", PrivacyProtocol=" +
			this.getPrivacyProtocol() + ", LocalizedEngineId=" + getEngineID() + " ]";
	}
  }
