/*
 * Keeps one shared instance of each options object per key and persists it as a value document
 * under the user home. load() decodes a stored file or creates a fresh instance from the type,
 * then records the pair in two maps so toKey() can find the key again. save() only queues the
 * object, and this daemon thread wakes every five seconds, drains the queue and writes each queued
 * object through saveSync(); saveAll() writes every loaded object at once. stopRequest() ends the
 * loop by setting a flag and interrupting the sleep.
 */
package com.tridium.workbench.shell;

import com.tridium.sys.Nre;

import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.options.BUserOptions;
import javax.baja.ui.options.OptionsManager;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.BWbShell;

/**
 * Loads options from the user home and saves them in a background thread.
 */
public class WbOptionsManager
  extends Thread
  implements OptionsManager
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  WbOptionsManager(BWbApplication app)
  {
    // The thread is a daemon so a pending flush never keeps the VM alive, and it starts here, so
    // the save loop runs from construction on.
    super(Nre.mainThreadGroup, "Ui:OptionsManager");
    this.setDaemon(true);
    this.app = app;

    start();
  }

////////////////////////////////////////////////////////////////
// OptionsManager
////////////////////////////////////////////////////////////////

  public BOptions[] getLoaded()
  {
    return keyToOptions.values().toArray(new BOptions[keyToOptions.size()]);
  }

  /**
   * Works only for objects that came from load(); any other instance has no entry in optionsToKey
   * and raises IllegalStateException.
   */
  public synchronized String toKey(BOptions options)
  {
    String key = optionsToKey.get(options);
    if (key == null) throw new IllegalStateException("Options not loaded " + options.getType()); 
    return key;
  }

  public BOptions load(TypeInfo typeInfo)
  {
    return load(typeInfo.getTypeSpec().getResolvedType());
  }

  public BOptions load(final Type type)
  {
    return load(type.toString(), type);
  }

  /**
   * Synchronized so two callers asking for the same key get one shared instance. For user options
   * the key must equal type.toString(), so a user options type is stored under exactly one file.
   */
  public synchronized BOptions load(final String key, final Type type)
  {
    if (type.is(BUserOptions.TYPE) && !key.equals(type.toString()))
      throw new IllegalArgumentException("Key must be type.toString() for UserOptions: " + type);

    // A cached entry is returned as it is; the file is read only on the first load of a key.
    BOptions options = keyToOptions.get(key);
    if (options == null)
    {
      try
      {
        options =

          AccessController.doPrivileged(new PrivilegedExceptionAction<BOptions>()
          {
            public BOptions run() throws Exception
            {
              File file = keyToFile(key);
              if (file.exists())
              {
                if (log.isLoggable(Level.FINE))
                  log.fine("Load \"" + key + "\" from " + file.getName());
                ValueDocDecoder decoder = new ValueDocDecoder(file);
                return (BOptions)decoder.decodeDocument();
              }
              return null;
            }
          });
      }
      catch(Exception e) { log.log(Level.SEVERE, "Cannot load options \"" + key + "\": " + e); }
      // Both a missing file (run() returns null) and a failed decode (exception logged, options
      // still null) fall back to a new default instance of the type.
      if (options == null)
      {
        if (log.isLoggable(Level.FINE))
          log.fine("Load \"" + key + "\" new");
        options = (BOptions)type.getInstance();
      }
      keyToOptions.put(key, options);
      optionsToKey.put(options, key);
    }
    try
    {
      // Runs on every call, including cache hits, and a failure here is only logged so the caller
      // still gets the object.
      options.loaded();
    }
    catch (Exception e) { log.log(Level.SEVERE, "Options  \"" + key + "\" partially loaded. loaded() callback failed: " + e); }
    return options;
  }

  public void save(BOptions options)
  {
    saveAsync(options);
  }

  public void saveAll()
  {
    // Unlike save(), writes every loaded object right away on the calling thread, whether changed
    // or not.
    BOptions[] o = getLoaded();
    for(int i=0; i<o.length; ++i)
      saveSync(o[i]);
  }

  /**
   * Queued as the options instance itself, so repeated saves of the same options before the next
   * flush write only once.
   */
  public void saveAsync(BOptions options)
  {
    synchronized(toSave)
    {
      toSave.add(options);
    }
  }

  public void saveSync(BOptions options)
  {
    AccessController.doPrivileged(new SaveSyncPrivilegedAction(options));
  }

  private class SaveSyncPrivilegedAction
    implements PrivilegedAction<Void>
  {
    private SaveSyncPrivilegedAction(BOptions options)
    {
      this.options = options;
    }

    private BOptions options;
    
    public Void run()
    {
      try
      {
        // Fails into the log when the object was not obtained through load(), because toKey
        // throws.
        String key = toKey(options);
        File file = keyToFile(key);
        if (log.isLoggable(Level.FINE))
          log.fine("Save \"" + key + "\" to " + file.getName());
        // try-with-resources closes the encoder and its file even if encoding throws.
        try (ValueDocEncoder encoder = new ValueDocEncoder(file)) { encoder.encodeDocument(options); }
      }
      catch(Exception e) { log.log(Level.SEVERE, "Cannot save options", e); }
      // never return a value
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  public static File keyToFile(String key)
  {
    // Creates the options directory on demand so the first save into a fresh user home does not
    // fail.
    File dir = new File(Sys.getNiagaraUserHome(), "etc" + File.separator + "options");
    if (!dir.exists()) dir.mkdirs();
    // Colons become dashes, so key "workbench:GeneralOptions" maps to the file
    // "workbench-GeneralOptions.options" in that directory.
    key = key.replace(':', '-');
    return new File(dir, key + ".options");
  }

  /**
   * Get all user options types the shell's profile supports,
   * sorted by display name with the general options first.
   */
  public static TypeInfo[] getAllUserOptions(BWbShell shell)
  {
    // all concrete user options types the profile supports
    Array<TypeInfo> types
      = new Array<TypeInfo>(Sys.getRegistry().getConcreteTypes(BUserOptions.TYPE.getTypeInfo()));
    BWbProfile profile = shell.getProfile();
    // Walks backwards so removing an entry does not shift the indices still to be checked.
    for (int i=types.size()-1; i>=0; --i)
      if (!profile.hasUserOptions(types.get(i)))
        types.remove(i);

    types.sort(new Comparator<TypeInfo>(){
      public int compare(TypeInfo x, TypeInfo y)
      {  return x.getDisplayName(null).compareTo(y.getDisplayName(null)); }
    });

    // move general to top if exists
    int general = -1;
    for (int i=0; i<types.size(); ++i)
    {
      if (types.get(i).toString().equals("workbench:GeneralOptions"))
      {
        general = i;
        break;
      }
    }
    // Moving the general options to index 0 keeps the rest in display-name order.
    if (general != -1)
    {
      TypeInfo x = types.remove(general);
      types.add(0, x);
    }

    return types.trim();
  }


////////////////////////////////////////////////////////////////
// Runnable
////////////////////////////////////////////////////////////////

  public void run()
  {
    // Each pass sleeps five seconds first, so a queued save is written up to about five seconds
    // later.
    while(!stopRequested)
    try
    {
      sleep(5000L);
      BOptions[] options;
      synchronized(toSave)
      {
        // An empty queue skips the pass; continue goes back to the stop check.
        if (toSave.size() == 0) continue;
        // The queue is copied and cleared under the lock, and the slow file writes run outside it
        // so saveAsync callers are not blocked meanwhile.
        options = toSave.toArray(new BOptions[toSave.size()]);
        toSave.clear();
      }
      for(int i=0; i<options.length; ++i)
        saveSync(options[i]);
    }
    catch(Throwable e)
    {
      // The interrupt sent by stopRequest surfaces here as an exception; it is printed only if no
      // stop was requested.
      if(!stopRequested)
        e.printStackTrace();
    }
  }
  
  public void stopRequest()
  {
     stopRequested=true; 
     interrupt(); 
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private volatile boolean stopRequested = false;
  
  static final Logger log = Logger.getLogger("sys.options");

  private final BWbApplication app;
  /**
   * This map and the next one are filled together in load() and always hold the same pairs in
   * opposite directions.
   */
  private final HashMap<String, BOptions> keyToOptions = new HashMap<String, BOptions>();
  private final HashMap<BOptions, String> optionsToKey = new HashMap<BOptions, String>();
  /**
   * A set, so an object saved several times between flushes is written once.
   */
  private final HashSet<BOptions> toSave = new HashSet<BOptions>();

}
