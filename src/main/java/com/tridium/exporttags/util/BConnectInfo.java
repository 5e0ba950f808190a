package com.tridium.exporttags.util;

import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.security.BClientCredentials;
import javax.baja.security.BIDeferOwnership;
import javax.baja.security.BIUserCredentials;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 * <p>This property is a container for information necessary to connect to a station.</p>
 */
public final class BConnectInfo
   extends BComponent
   implements BIDeferOwnership
{
   /*-
   class BConnectInfo
   {
     //Property
     stationName   (String)
     //Property
     hostOrd         (Ord)
     //Property
     port              (int)
     //Property
     useFoxs       (boolean)
     //Property
     credentialStore (BClientCredentials)
   }
   -*/
   /*@ $com.tridium.exporttags.util.BConnectInfo(4238099232)1.0$ @*/

   //region Property "stationName"
   
   /**
    * Slot for the <code>stationName</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#getStationName
    * @see com.tridium.exporttags.util.BConnectInfo#setStationName
    */
   public static final Property stationName = newProperty(0, "", null);
   
   /**
    * Get the <code>stationName</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#stationName
    */
   public String getStationName() { return getString(stationName); }   
   
   /**
    * Set the <code>stationName</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#stationName
    */
   public void setStationName(String v) { setString(stationName, v, null); }

       //endregion Property "stationName"
       
   //region Property "hostOrd"
   
   /**
    * Slot for the <code>hostOrd</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#getHostOrd
    * @see com.tridium.exporttags.util.BConnectInfo#setHostOrd
    */
   public static final Property hostOrd = newProperty(0, BOrd.NULL, null);
   
   /**
    * Get the <code>hostOrd</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#hostOrd
    */
   public BOrd getHostOrd() { return (BOrd)get(hostOrd); }   
   
   /**
    * Set the <code>hostOrd</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#hostOrd
    */
   public void setHostOrd(BOrd v) { set(hostOrd, v, null); }

       //endregion Property "hostOrd"
       
   //region Property "port"
   
   /**
    * Slot for the <code>port</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#getPort
    * @see com.tridium.exporttags.util.BConnectInfo#setPort
    */
   public static final Property port = newProperty(0, 1911, null);
   
   /**
    * Get the <code>port</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#port
    */
   public int getPort() { return getInt(port); }   
   
   /**
    * Set the <code>port</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#port
    */
   public void setPort(int v) { setInt(port, v, null); }

       //endregion Property "port"
       
   //region Property "useFoxs"
   
   /**
    * Slot for the <code>useFoxs</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#getUseFoxs
    * @see com.tridium.exporttags.util.BConnectInfo#setUseFoxs
    */
   public static final Property useFoxs = newProperty(0, false, null);
   
   /**
    * Get the <code>useFoxs</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#useFoxs
    */
   public boolean getUseFoxs() { return getBoolean(useFoxs); }   
   
   /**
    * Set the <code>useFoxs</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#useFoxs
    */
   public void setUseFoxs(boolean v) { setBoolean(useFoxs, v, null); }

       //endregion Property "useFoxs"
       
   //region Property "credentialStore"
   
   /**
    * Slot for the <code>credentialStore</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#getCredentialStore
    * @see com.tridium.exporttags.util.BConnectInfo#setCredentialStore
    */
   public static final Property credentialStore = newProperty(0, new BClientCredentials(), null);
   
   /**
    * Get the <code>credentialStore</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#credentialStore
    */
   public BClientCredentials getCredentialStore() { return (BClientCredentials)get(credentialStore); }   
   
   /**
    * Set the <code>credentialStore</code> property.
    * @see com.tridium.exporttags.util.BConnectInfo#credentialStore
    */
   public void setCredentialStore(BClientCredentials v) { set(credentialStore, v, null); }

       //endregion Property "credentialStore"
       
   //region Type
   
   @Override
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BConnectInfo.class);

   //endregion Type

   public BHost getHostFromOrd()
   {
      // The host ord must resolve to a BHost or the cast fails; with the default null ord the
      // resolution itself fails.
      BOrd ord = getHostOrd();
      return (BHost)ord.get();
   }

   /**
    * Stores the credentials inside the contained credential store rather than replacing the store
    * property.
    */
   public void setCredentials(BIUserCredentials credentials)
   {
      BClientCredentials store = getCredentialStore();
      store.setCredentials(credentials);
   }

   public BIUserCredentials getCredentials()
   {
      // Reads the credentials back out of the same contained store that setCredentials writes to.
      return getCredentialStore().getCredentials();
   }
   
}
