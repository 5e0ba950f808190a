package com.tridium.workbench.auth;

import com.tridium.workbench.shell.BGeneralOptions;
import com.tridium.workbench.shell.WbMain;

import java.io.File;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;

import javax.baja.security.BICredentials;
import javax.baja.security.PasswordEncodingContext;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * A simple local credentials cache.
 *
 */
public class CredentialsList
{
////////////////////////////////////////////////////////////////////
// Singleton
////////////////////////////////////////////////////////////////////

  public static final CredentialsList INSTANCE;
  /**
   * Both lists are built and loaded in the static block below, INSTANCE from credentials.xml and
   * USERS from users.xml under the credentials home, so a load failure is logged and leaves that
   * list empty instead of failing class init.
   */
  public static final CredentialsList USERS;

////////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////////

  public CredentialsList(File file)
  {
    this.file = file;
  }

  /**
   * The copy takes the other list's map but never sets file, so load or save on it needs file set
   * first.
   */
  public CredentialsList(CredentialsList orig)
  {
    copyFrom(orig);
  }

////////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////////

  /**
   * Lookup a credentials object by realm name.
   */
  public BICredentials lookup(String realm)
  {
    // Kiosk mode and the caching option both hide stored entries from callers; save reads the map
    // directly, and only the caching option stops it from writing.
    if (WbMain.isKiosk()) return null;

    // check options before retrieving
    if (!gopt.getAllowUserCredentialCaching()) return null;
    
    BValue v = map.get(realm);
    if (v == null) return null;
    // A copy is returned so callers can't change the cached value through the result.
    return (BICredentials)v.newCopy();
  }

  /**
   * Get a list of keys (realm names) for
   * stored credentials.
   */
  public String[] keys()
  {
    return map.keySet().toArray(new String[map.size()]);
  }

  /**
   * Put a credentials object with a specific realm name.
   * This overrides any previous credentials with the same
   * realm name.
   */
  public void put(String realm, BICredentials credentials)
  {
    // The credentials are copied on the way in, so later changes by the caller do not reach the
    // cache; a non-BValue argument fails the cast here.
    map.put(realm, (BValue)((BValue)credentials).newCopy());
  }

  /**
   * Remove the credentials for a specific realm.
   */
  public void remove(String realm)
  {
    map.remove(realm);
  }

  /**
   * Clear all credentials.
   */
  public void clear()
  {
    map.clear();
  }

  /**
   * Copy all credentials from another list.
   */
  public void copyFrom(CredentialsList list)
  {
    // The HashMap clone is shallow: the two lists then have separate maps but share the stored
    // value objects.
    map = (HashMap<String,BValue>)list.map.clone();
  }

////////////////////////////////////////////////////////////////////
// Persistence
////////////////////////////////////////////////////////////////////

  /**
   * Force all credentials to be read from disk.
   */
  public void load() throws Exception
  {
    // The map is cleared before the file check, so a missing file leaves the list empty, not
    // stale.
    map.clear();
    if (!file.exists()) return;
    XElem root = XParser.make(file).parse();
    XElem[] entries = root.elems("entry");
    for (int i=0; i<entries.length; i++)
    {
      XElem entry   = entries[i];
      String realm = entry.get("realm");
      // Each entry names its concrete credentials type, which gives the empty instance that
      // decodes the Base64 value below.
      BICredentials c = (BICredentials)BTypeSpec.make(entry.get("type")).getInstance();
      byte[] data = Base64.getDecoder().decode(entry.get("value"));
      c = c.decodeCredentials(data, PasswordEncodingContext.makeKeyring());
      // A bad entry throws and stops the load, keeping the entries already read.
      put(realm, c);
    }
  }

  /**
   * Force all credentials out to disk.
   */
  public void save() throws Exception
  {
    // check options before saving
    if (!gopt.getAllowUserCredentialCaching()) return;
    
    // The file is rewritten as a whole from the map.
    final XWriter out = new XWriter(file);
    try
    {
      out.w("<credentials>\n");
      String[] keys = keys();
      for (int i=0; i<keys.length; ++i)
      {
        String realm = keys[i];
        // Entries are taken from the map itself, so kiosk mode does not hide them here.
        BICredentials c = (BICredentials)map.get(realm);
        out.w(" <entry")
           .attr(" realm", realm)
           .attr(" type", c.asObject().getType().toString())
           .attr(" value", Base64.getEncoder().encodeToString(c.encodeCredentials(PasswordEncodingContext.makeKeyring()))).w("/>\n");
      }
      out.w("</credentials>\n");
    }
    finally
    {
      out.close();
    }
  }

////////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////////

  File file;
  private HashMap<String,BValue> map = new HashMap<>();
  /**
   * The options object is kept once per list, and load reads the file no matter what it says.
   */
  private final BGeneralOptions gopt = BGeneralOptions.make();

////////////////////////////////////////////////////////////////////
// Static Initialization
////////////////////////////////////////////////////////////////////

  static
  {
    INSTANCE = new CredentialsList(new File(Sys.getCredentialsHome(), "credentials.xml"));

    try { INSTANCE.load(); }
    catch(Exception e) { AuthUtil.log.log(Level.SEVERE, "Cannot load credentials list", e); }

    USERS = new CredentialsList(new File(Sys.getCredentialsHome(), "users.xml"));

    try { USERS.load(); }
    catch(Exception e) { AuthUtil.log.log(Level.SEVERE, "Cannot load users list", e); }
  }
}
