/*
 * Migrates LDAP user configuration in two passes. convertXElem renames the LDAP user service and
 * prototype folder to their baja types, delegating the service body to BUserConfigConverter. It
 * also rebuilds each LDAP extension element into an authentication scheme element whose "config"
 * child carries the old properties. convertComplex then takes decoded schemes still sitting under
 * a user service and moves them into the authentication scheme folder, creating an
 * AuthenticationService when needed. It also rewires each flagged LDAP user to a scheme, clears
 * that flag and replaces the user's authenticator. newTypeSpec applies the same service rename at
 * the type-spec level.
 */
package com.tridium.migrator.ldap;

import com.tridium.authn.BAuthenticationSchemeFolder;
import com.tridium.authn.BAuthenticationService;
import com.tridium.ldap.BLdapAuthenticationScheme;
import com.tridium.ldap.v3.BKerberosAuthenticationScheme;
import com.tridium.migrator.baja.BClientPasswordConverter;
import com.tridium.migrator.baja.BUserConfigConverter;
import com.tridium.util.ComponentTreeCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.authn.BAuthenticationScheme;
import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BAbstractAuthenticator;
import javax.baja.security.BBlankAuthenticator;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPasswordCache;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BServiceContainer;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 *
 * Converts LdapUserService to baja:UserService, using BUserConfigConverter
 * as a starting point for conversion.
 *
 * Also migrates LDAP-based authentication schemes.
 *
 */
@NiagaraType
public class BLdapUserServiceConverter extends BObject
  implements BIBogElementConverter
{
@Override public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BLdapUserServiceConverter.class);

/**
 * The two scheme types have no case in convertXElem and pass through it unchanged; they are listed
 * for convertComplex to act on.
 */
private static final List<String> convertTypes;
static
{
  convertTypes = new ArrayList<>();

  // For all converts, we add the type of the component being converted
  convertTypes.add("ldap:LdapUserService");
  convertTypes.add("ldap:PrototypeFolder");

  convertTypes.add("ldap:ActiveDirectoryExt");
  convertTypes.add("ldap:LdapV2");
  convertTypes.add("ldap:LdapV3Ext");

  convertTypes.add("ldap:LdapAuthenticationScheme");
  convertTypes.add("ldap:KerberosAuthenticationScheme");
}

private static final Logger log = Logger.getLogger("migration.ldap");

@Override
public List<String> getConvertTypes()
{
  return convertTypes;
}

/**
 * Converts the LDAP user service and prototype folder to their b:UserService
 * counterparts, and the LDAP extensions to authentication schemes.
 */
@Override
public XElem convertXElem(XElem x, String typeName, Version sourceVersion) throws Exception
{
  if (log.isLoggable(Level.FINE))
  {
    log.fine("BLdapUserServiceConverter.convertXElem(): x=" + x + "; typeName=" + typeName);
  }
  // Any listed type without a case here, such as the two scheme types, is returned unchanged.
  switch (typeName)
  {
    case "ldap:LdapUserService":
      log.info("Converting ldap:LdapUserService to b:UserService");
      // The name and type are set before delegating, so BUserConfigConverter receives an element
      // that already reads as b:UserService.
      x.setAttr("n", "UserService");
      x.setAttr("t", "b:UserService");
      x = new BUserConfigConverter().convertXElem(x, "baja:UserService", sourceVersion);
      break;

    case "ldap:PrototypeFolder":
      log.info("Converting ldap:PrototypeFolder to b:UserPrototypes");
      x.setAttr("n", "userPrototypes");
      x.setAttr("t", "b:UserPrototypes");
      break;

    case "ldap:ActiveDirectoryExt":
    case "ldap:LdapV2":
    case "ldap:LdapV3Ext":
      x = setupLdapScheme(x, typeName);
      break;
  }
  if (log.isLoggable(Level.FINE))
  {
    log.fine("BLdapUserServiceConverter.convertXElem() FINISH: returning x: " + x);
  }
  return x;
}


/**
 * Moves an LDAP authentication scheme found under the user service into the
 * AuthenticationSchemeFolder, creating an AuthenticationService if none exists,
 * and points the LDAP users at that scheme.
 *
 */
@Override
public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion)
{
  if (log.isLoggable(Level.FINE))
  {
    log.fine("BLdapUserServiceConverter.convertComplex(): root=" + root + "; toConvert=" + toConvert);
  }
  if (!(toConvert instanceof BLdapAuthenticationScheme ||
    toConvert instanceof BKerberosAuthenticationScheme))
  {
    return;
  }
  // Only a scheme still directly under a user service needs moving. One already placed elsewhere
  // is skipped, so a second call on a moved scheme does nothing.
  if (!(toConvert.getParent() instanceof BUserService))
  {
    return;
  }

  BAuthenticationScheme scheme = (BAuthenticationScheme)toConvert.as(BAuthenticationScheme.class);
  BUserService userService = null;
  BAuthenticationSchemeFolder authSchemeFolder = null;
  BAuthenticationService authService = null;
  BServiceContainer serviceContainer = null;

  // One walk from the root collects the services. It stops as soon as both the user service and
  // the scheme folder are found, because the AuthenticationService and container are then not
  // needed.
  ComponentTreeCursor ctc = new ComponentTreeCursor(root, null);
  while (ctc.nextComponent())
  {
    BComponent c = ctc.get().asComponent();
    if (c.getType().is(BUserService.TYPE))
    {
      userService = (BUserService)c.as(BUserService.class);
      if (authSchemeFolder != null)
      {
        break;
      }
    }
    else if (c.getType().is(BAuthenticationSchemeFolder.TYPE))
    {
      authSchemeFolder = (BAuthenticationSchemeFolder)c.as(BAuthenticationSchemeFolder.class);
      if (userService != null)
      {
        break;
      }
    }
    else if (c.getType().is(BAuthenticationService.TYPE))
    {
      authService = (BAuthenticationService)c.as(BAuthenticationService.class);
    }
    else if (c.getType().is(BServiceContainer.TYPE))
    {
      serviceContainer = (BServiceContainer)c.as(BServiceContainer.class);
    }
  }
  if (log.isLoggable(Level.FINE))
  {
    log.fine("Finished finding the services: userService=" + userService + "; authSchemeFolder=" + authSchemeFolder + "; authService=" + authService + "; serviceContainer=" + serviceContainer);
  }
  // Without a folder, the folder of an existing AuthenticationService is used. If there is no such
  // service, a new one is created and added to the service container under its type name.
  if (authSchemeFolder == null)
  {
    if (authService == null)
    {
      authService = new BAuthenticationService();
      serviceContainer.add(authService.getType().getTypeName(), authService);
    }
    authSchemeFolder = authService.getAuthenticationSchemes();
  }

  // Guards against a service whose scheme folder is null.
  if (authSchemeFolder == null)
  {
    throw new IllegalStateException("No Authentication Service found in station!");
  }

  String schemeName = scheme.getName();
  log.info("Moving " + schemeName + " to AuthenticationSchemeFolder");
  // The scheme is detached from the user service first and then added to the folder under the same
  // name.
  scheme.getParent().asComponent().remove(schemeName);
  authSchemeFolder.add(schemeName, scheme);


  // The second walk covers only the user service subtree, where the flagged LDAP users live.
  ctc = new ComponentTreeCursor(userService, null);
  while (ctc.nextComponent())
  {
    BComponent c = ctc.get().asComponent();
    if (c.getType().is(BUser.TYPE))
    {
      BUser user = (BUser)c.as(BUser.class);
      if (isLdapUser(user))
      {
        // set authentication scheme
        String username = user.getUsername();
        String userSchemeName = schemeName;
        // A user's ldapExtension string names the extension it belonged to. setupLdapScheme keeps
        // the extension's "n" as the scheme name, so this string names the right scheme and
        // overrides the moved scheme's name. It is removed once read.
        BValue extensionName = user.get("ldapExtension");
        if (extensionName != null)
        {
          userSchemeName = ((BString)extensionName).getString();
          log.info("Setting user " + username + "'s AuthenticationScheme to " + userSchemeName);
          user.remove("ldapExtension");
        }
        else
        {
          log.info("No configured ldapExtension found on " + username + ". Setting AuthenticationScheme to " + userSchemeName);
        }
        // remove isLDAP flag
        String flags = Flags.encodeToString(user.getParent().getFlags(user.getPropertyInParent()));
        // Strips the '1' character from the encoded flag string, which clears the flag isLdapUser
        // tests, so the user is not treated as LDAP again.
        flags = flags.replace("1", "");
        user.getParent().setFlags(user.getPropertyInParent(), Flags.decodeFromString(flags));
        // finally, set the authentication scheme
        user.setAuthenticationSchemeName(userSchemeName);

        // Migrate the user's authenticator
        BPassword password = (BPassword)user.get("password");
        // The password is taken from the dynamic "password" property if present, and that property
        // is removed. Otherwise it comes from an existing BPasswordAuthenticator.
        if (password == null)
        {
          BAbstractAuthenticator auth = user.getAuthenticator();
          if (auth != null && auth instanceof BPasswordAuthenticator)
          {
            password = ((BPasswordAuthenticator) auth).getPassword();
          }
        }
        else 
        {
          log.info("Removing password from user " + username);
          user.remove("password");
        }
        if (password != null)
        {
          // LDAP scheme users get a password cache seeded with the old password; Kerberos users
          // get a blank authenticator. With no password found, the authenticator is left
          // unchanged.
          if (scheme instanceof BLdapAuthenticationScheme)
          {
            log.info("Adding BPasswordCache to user " + username);
            user.setAuthenticator(new BPasswordCache(password));
          }
          else 
          {
            log.info("Adding BBlankAuthenticator to user " + username);
            user.setAuthenticator(new BBlankAuthenticator());
          }
        }
      }
    }
  }
}

/**
 * Maps ldap:LdapUserService to baja:UserService; other type specs are returned unchanged.
 */
@Override
public String newTypeSpec(String typeSpecName)
{
  if (typeSpecName.equals("ldap:LdapUserService"))
  {
    return "baja:UserService";
  }
  return typeSpecName;
}

/**
 * The user-defined-1 flag on the user's slot in its parent marks the user as LDAP.
 */
private static boolean isLdapUser(BUser user)
{
  return Flags.isUserDefined1(user.getParent(), user.getPropertyInParent());
}

/**
 * Builds a new "p" element named after the extension. Its type is chosen from typeName and, for
 * LdapV3Ext, from the nested authenticator, and it gets one "config" child. The result replaces x
 * in convertXElem, so x itself is not kept.
 */
private XElem setupLdapScheme(XElem x, String typeName) throws Exception
{
  if (log.isLoggable(Level.FINE))
  {
    log.fine("BLdapUserServiceConverter.setupLdapScheme(): x=" + x + "; typeName=" + typeName);
  }
  XElem[] children = x.elems();
  XElem scheme = new XElem("p");
  XElem config = new XElem("p");
  config.setAttr("n", "config");
  String schemeName = x.get("n");
  switch (typeName)
  {
    // ActiveDirectoryExt and LdapV2 both become an LdapAuthenticationScheme whose LdapTypeConfig
    // holds a typeSpec naming the specific config type.
    case "ldap:ActiveDirectoryExt":
    {
      scheme.setAttr("n", schemeName);
      scheme.setAttr("t", "ldap:LdapAuthenticationScheme");
      XElem typeSpec = new XElem("p");
      typeSpec.setAttr("n", "typeSpec");
      typeSpec.setAttr("t", "b:TypeSpec");
      typeSpec.setAttr("v", "ldap:ActiveDirectoryConfig");
      config.setAttr("t", "ldap:LdapTypeConfig");
      config.addContent(typeSpec);
      break;
    }
    case "ldap:LdapV2":
    {
      // The connection password in x is converted before its children are copied into config
      // below.
      BClientPasswordConverter.findAndConvert(x, "connectionPwd", typeName);
      scheme.setAttr("n", schemeName);
      scheme.setAttr("t", "ldap:LdapAuthenticationScheme");
      XElem typeSpec = new XElem("p");
      typeSpec.setAttr("n", "typeSpec");
      typeSpec.setAttr("t", "b:TypeSpec");
      typeSpec.setAttr("v", "ldap:LdapV2Config");
      config.setAttr("t", "ldap:LdapTypeConfig");
      config.addContent(typeSpec);
      break;
    }
    case "ldap:LdapV3Ext":
    {
      XElem authenticator = null;
      // The first Simple or Kerberos authenticator child is detached from x so it is not copied
      // again as a plain property. If none is found, an empty simple authenticator is used.
      for (XElem temp : children)
      {
        if (temp.get("t", "").equals("ldap:SimpleAuthenticator") || temp.get("t", "").equals("ldap:KerberosAuthenticator"))
        {
          x.removeContent(temp);
          authenticator = temp;
          break;
        }
      }
      if (authenticator == null)
      {
        // in case we didn't find the simple or kerberos authenticator, use a simple authenticator
        authenticator = new XElem("p");
        authenticator.setAttr("t", "ldap:SimpleAuthenticator");
      }
      if (authenticator.get("t", "").equals("ldap:KerberosAuthenticator"))
      {
        BClientPasswordConverter.findAndConvert(authenticator, "stationKerberosPassword", authenticator.get("t"));
        scheme.setAttr("n", schemeName);
        scheme.setAttr("t", "ldap:KerberosAuthenticationScheme");
        config.setAttr("t", "ldap:KerberosConfig");
        for (XElem elem : authenticator.elems())
        {
          if (elem.get("n").equals("keyTabLocation"))
          {
            XElem keytab = new XElem("p");
            keytab.setAttr("n", "keyTabFile");
            keytab.setAttr("t", "ldap:KeytabFile");
            // Convert filepath
            String oldOrd = elem.get("v");
            // Example: "a/b/krb.keytab" gives index 3, substring(4) is "krb.keytab", and the value
            // becomes "file:^^ldap/krb.keytab", the directory BKeytabMigrator copies into. If
            // neither '/' nor ':' is present, the keytab property is dropped.
            int index = oldOrd.lastIndexOf("/");
            if (index < 0)
            {
              index = oldOrd.lastIndexOf(":");
              if (index >= 0)
              {
                index++;
              }
            }
            if (index >= 0)
            {
              String fileName = oldOrd.substring(index+1);
              elem.setAttr("v", "file:^^ldap/" + fileName);
              keytab.addContent(elem.copy());
              config.addContent(keytab);
            }
          }
          else
          {
            config.addContent(elem.copy());
          }
        }
      }
      // This is a separate if rather than an else, so an authenticator already handled as Kerberos
      // does not match. Each simple authenticator property is copied read-only, and untyped ones
      // become b:String.
      if (authenticator.get("t", "").equals("ldap:SimpleAuthenticator"))
      {
        BClientPasswordConverter.findAndConvert(authenticator, "connectionPassword", authenticator.get("t"));
        scheme.setAttr("n", schemeName);
        scheme.setAttr("t", "ldap:LdapAuthenticationScheme");
        XElem typeSpec = new XElem("p");
        typeSpec.setAttr("n", "typeSpec");
        typeSpec.setAttr("t", "b:TypeSpec");
        typeSpec.setAttr("v", "ldap:LdapV3Config");
        config.setAttr("t", "ldap:LdapTypeConfig");
        config.addContent(typeSpec);
        for (XElem elem : authenticator.elems())
        {
          elem = elem.copy();
          // Add the readonly flag
          elem.setAttr("f", "r");
          // Set types, when necessary
          if (elem.get("t", "").equals(""))
          {
            elem.setAttr("t", "b:String");
          }
          config.addContent(elem);
        }
      }
      // children was read before the authenticator was removed, so it is read again to leave the
      // authenticator out of the loop below.
      children = x.elems();
      break;
    }
  }
  // The remaining extension properties are copied into config. Kerberos schemes drop bindFormat
  // and realmDisplayName. enableConnectionPooling and SSL are forced to b:Boolean, other untyped
  // ones become b:String, and LDAP schemes overwrite the flags with "r".
  for (XElem elem : children)
  {
    elem = elem.copy();
    String name = elem.get("n", "");
    // Skip unneeded properties
    if (scheme.get("t").equals("ldap:KerberosAuthenticationScheme") &&
      (name.equals("bindFormat") || name.equals("realmDisplayName")))
    {
      continue;
    }
    // Set type, if needed. Some should be b:Boolean
    if (name.equals("enableConnectionPooling") || name.equals("SSL"))
    {
      elem.setAttr("t", "b:Boolean");
    }
    else if (elem.get("t", "").equals(""))
    {
      elem.setAttr("t", "b:String");
    }
    // Set flag and add to config
    if (scheme.get("t").equals("ldap:LdapAuthenticationScheme"))
    {
      elem.setAttr("f", "r");
    }
    config.addContent(elem);
  }
  log.info("Converting " + typeName + " to " + scheme.get("t"));
  scheme.addContent(config);
  return scheme;
}

}
