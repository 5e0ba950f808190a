/*
 * Provides static RPC endpoints, carried over the BOX transport, that support driver discovery and
 * learn views. The two manager-info methods resolve a type spec to a point device ext or a running
 * network service. They return a map of short keys holding type specs and a subscription depth,
 * plus the discovery leaf type when the component is a discovery host. Every other endpoint
 * unmarshals a new BNDiscoveryLeaf or icon from the incoming JSON map and then queries it, builds
 * a component from it, or checks a managed component's children against it. Most failures are
 * rethrown as BajaRuntimeException, and the calls share only the logger and the key constants.
 */
package com.tridium.ndriver.ux;

import com.tridium.box.json.BsonDecoderPlugin;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.json.JSONObject;
import com.tridium.ndriver.BNDevice;
import com.tridium.ndriver.BNNetwork;
import com.tridium.ndriver.discover.BINDiscoveryHost;
import com.tridium.ndriver.discover.BINDiscoveryIcon;
import com.tridium.ndriver.discover.BNDiscoveryLeaf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.rpc.NiagaraRpc;
import javax.baja.rpc.Transport;
import javax.baja.rpc.TransportType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.ModuleException;
import javax.baja.sys.Property;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeException;

/**
 * BNDriverRpcUtil provide driver RPC helper methods for discovery/learn scenarios
 *
 *
 * <p>NOTE: All received and transmitted objects must be BOX encodable.
 */
@NiagaraSingleton
@NiagaraType
@SuppressWarnings("squid:S1610") // classes extending BSingleton need to be concrete
public class BNDriverRpcUtil
    extends BSingleton
{
  /**
   * Private so that INSTANCE stays the only instance of this singleton.
   */
  private BNDriverRpcUtil() {}

  /**
   * Return {@link #TYPE}.
   */
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final BNDriverRpcUtil INSTANCE = new BNDriverRpcUtil();

  public static final Type TYPE = Sys.loadType(BNDriverRpcUtil.class);

  /**
   * Return a map of point manager information for the provided point device ext type.
   */
  @NiagaraRpc(permissions = "unrestricted", transports = { @Transport (type = TransportType.box) } )
  public static Map<String, Object> fetchPointManagerInfo(String pointDeviceExtTypeSpec, Context cx)
  {
    // The level check avoids building the log string when FINE logging is off.
    if (LOG.isLoggable(Level.FINE))
    {
      LOG.fine("fetchPointManagerInfo, for: " + pointDeviceExtTypeSpec);
    }
    final BObject pointDeviceExtObj;
    try
    {
      // An unknown module or type makes Sys.getType throw ModuleException or TypeException, which
      // the catch below wraps in BajaRuntimeException.
      final Type pointDeviceExtType = Sys.getType(pointDeviceExtTypeSpec);
      // The type is checked before getInstance, so a spec that does not name a point device ext is
      // rejected without creating an object.
      if (!pointDeviceExtType.is(BPointDeviceExt.TYPE))
      {
        throw new BajaRuntimeException("Not a PointDeviceExt: " + pointDeviceExtType.getTypeSpec());
      }
      pointDeviceExtObj = pointDeviceExtType.getInstance();
    }
    catch (ModuleException | TypeException e)
    {
      throw new BajaRuntimeException(e);
    }

    // The created instance is checked as well before the cast below, so a mismatch gives a
    // readable message instead of a ClassCastException.
    if (!(pointDeviceExtObj instanceof BPointDeviceExt))
    {
      throw new BajaRuntimeException("Not a PointDeviceExt: " + pointDeviceExtObj.getType().getTypeSpec());
    }

    final BPointDeviceExt pointDeviceExt = (BPointDeviceExt)pointDeviceExtObj;

    final BObject nDeviceObj;
    try
    {
      // A default instance of the ext's device type is created only to read its point manager
      // subscribe depth; the shown code attaches it to nothing.
      nDeviceObj = pointDeviceExt.getDeviceType().getInstance();
    }
    catch (ModuleException | TypeException e)
    {
      throw new BajaRuntimeException(e);
    }

    if (!(nDeviceObj instanceof BNDevice))
    {
      throw new BajaRuntimeException("Not an NDevice: " + nDeviceObj.getType().getTypeSpec());
    }

    final BNDevice nDevice = (BNDevice)nDeviceObj;

    // build the map of return values
    final Map<String, Object> result = new HashMap<>();
    // With a discovery host ext, the map ends up holding the keys dv, pf, pe and sd, plus dl when
    // a discovery leaf type is set.
    result.put(KEY_DEVICE,pointDeviceExt.getDeviceType().getTypeSpec().toString());
    result.put(KEY_POINT_FOLDER,pointDeviceExt.getPointFolderType().getTypeSpec().toString());
    result.put(KEY_PROXY_EXT,pointDeviceExt.getProxyExtType().getTypeSpec().toString());
    result.put(KEY_SUBSCRIPTION_DEPTH,nDevice.getPointManagerSubscribeDepth());

    // check for discovery leaf
    addDiscovery(pointDeviceExt,result);

    return result;
  }

  /**
   * Return a map of device manager information for the provided network.
   */
  @NiagaraRpc(permissions = "unrestricted", transports = { @Transport (type = TransportType.box) } )
  public static Map<String, Object> fetchDeviceManagerInfo(String networkTypeSpec, Context cx)
  {
    if(LOG.isLoggable(Level.FINE))
    {
      LOG.fine("fetchDeviceManagerInfo, for " + networkTypeSpec);
    }
    final BComponent service;
    try
    {
      // The network is looked up as a running service of that type, so the type must be installed
      // as a service in the station; otherwise ServiceNotFoundException is wrapped below.
      final Type networkType = Sys.getType(networkTypeSpec);
      service = Sys.getService(networkType);
    }
    catch (ModuleException | TypeException | ServiceNotFoundException e)
    {
      throw new BajaRuntimeException(e);
    }

    // A service whose type is not an NNetwork is rejected here, because the cast below needs an
    // NNetwork.
    if (!(service instanceof BNNetwork))
    {
      throw new BajaRuntimeException("Not an NNetwork: " + service.getType().getTypeSpec());
    }

    final BNNetwork network = (BNNetwork)service;

    // build the map of return values
    final Map<String, Object> result = new HashMap<>();
    // Unlike the point manager map, this map has a device folder (df) entry and no point folder or
    // proxy ext entries.
    result.put(KEY_DEVICE,network.getDeviceType().getTypeSpec().toString());
    result.put(KEY_DEVICE_FOLDER,network.getDeviceFolderType().getTypeSpec().toString());
    result.put(KEY_SUBSCRIPTION_DEPTH,network.getDeviceManagerSubscribeDepth());

    // check for discovery leaf
    addDiscovery(network,result);

    return result;
  }

  /**
   * Return a list of valid database types in the given discovery object
   */
  @NiagaraRpc(permissions = "unrestricted", transports = { @Transport (type = TransportType.box) } )
  public static List<String> getValidDatabaseTypes(Map<String, Object> discoveryObjJson, Context cx)
  {
    if (LOG.isLoggable(Level.FINE))
    {
      LOG.fine("getValidDatabaseTypes, for " + discoveryObjJson);
    }

    // deep copy & convert JSONObject into BNDiscoveryLeaf
    List<String> validTypesList = new ArrayList<>();

    try
    {
      // The JSON map is decoded into a new leaf object, so nothing the caller holds is changed. If
      // the decoded value is not a leaf, the cast throws and the catch wraps the error.
      final BNDiscoveryLeaf discoveryObj = (BNDiscoveryLeaf) BsonDecoderPlugin.unmarshal(new JSONObject(discoveryObjJson));

      final TypeInfo[] types = discoveryObj.getValidDatabaseTypes();
      // Specs are added in the order the leaf returns its valid database types, so the first entry
      // matches the default used by getDefaultDiscoveryInstance.
      for (TypeInfo t: types)
      {
        validTypesList.add(t.getTypeSpec().toString());
      }

      return validTypesList;
    }
    catch (Exception ex)
    {
      // Any failure, decode errors and ClassCastException included, reaches the caller as
      // BajaRuntimeException.
      throw new BajaRuntimeException(ex);
    }
  }

  /**
   * Get the component name as defined by the DiscoveryLeaf.
   */
  @NiagaraRpc(permissions = "unrestricted", transports = { @Transport (type = TransportType.box) } )
  public static String getDiscoveryName(Map<String, Object> discoveryObjJson, Context cx)
  {
    if (LOG.isLoggable(Level.FINE))
    {
      LOG.fine("getDiscoveryName, for " + discoveryObjJson);
    }

    // deep copy & convert JSONObject into BNDiscoveryLeaf
    try
    {
      final BNDiscoveryLeaf discoveryObj =
          (BNDiscoveryLeaf) BsonDecoderPlugin.unmarshal(new JSONObject(discoveryObjJson));
      return discoveryObj.getDiscoveryName();
    }
    catch (Exception ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }

  /**
   * Return default discovery instance encoded with marshal
   */
  @NiagaraRpc(permissions = "unrestricted", transports = { @Transport (type = TransportType.box) } )
  public static String getDefaultDiscoveryInstance(Map<String, Object> discoveryObjJson, String proxyExtTypeSpec, Context cx)
  {
    if (LOG.isLoggable(Level.FINE))
    {
      LOG.fine("getDefaultDiscoveryInstance, for " + discoveryObjJson + " / " + proxyExtTypeSpec);
    }

    // deep copy & convert JSONObject into BNDiscoveryLeaf
    try
    {
      final BNDiscoveryLeaf discoveryObj = (BNDiscoveryLeaf) BsonDecoderPlugin.unmarshal(new JSONObject(discoveryObjJson));

      // The first valid database type is taken as the default. An empty array throws
      // ArrayIndexOutOfBoundsException, which the catch wraps.
      final TypeInfo defaultTypeInfo = discoveryObj.getValidDatabaseTypes()[0];

      // The new component is returned as a BOX-marshalled string, not as an object.
      return BsonEncoderPlugin.marshal(makeDiscoveryComponent(defaultTypeInfo, discoveryObj, proxyExtTypeSpec));
    }
    catch (Exception ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }

  /**
   * Return discovery instance of the specified type encoded with marshal
   */
  @NiagaraRpc(permissions = "unrestricted", transports = { @Transport (type = TransportType.box) } )
  public static String getDiscoveryInstance(Map<String, Object> discoveryObjJson, String typeSpec, String proxyExtTypeSpec, Context cx)
  {
    if (LOG.isLoggable(Level.FINE))
    {
      LOG.fine("getDiscoveryInstance, for " + typeSpec + " / " + discoveryObjJson + " / " + proxyExtTypeSpec);
    }

    // deep copy & convert JSONObject into BNDiscoveryLeaf
    try
    {
      final BNDiscoveryLeaf discoveryObj = (BNDiscoveryLeaf) BsonDecoderPlugin.unmarshal(new JSONObject(discoveryObjJson));
      // The typeSpec is resolved through the registry first, so a spec that is not installed fails
      // here before the validity check.
      final TypeInfo typeInfo = Sys.getType(typeSpec).getTypeInfo();
      // Validity means an exact type spec match against the leaf's list, so a subtype of a listed
      // type is rejected.
      if (!isValidDatabaseType(discoveryObj, typeInfo))
      {
        throw new BajaRuntimeException("Not a valid database type: " + typeInfo.getTypeSpec());
      }

      return BsonEncoderPlugin.marshal(makeDiscoveryComponent(typeInfo, discoveryObj, proxyExtTypeSpec));
    }
    catch (Exception ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }

  /**
   * Return true if the given managed component already has a child component that
   * matches the discovered item.  Each child component is checked against the list of
   * valid database types of the discovery leaf, and then against the leaf's isExisting().
   */
  @NiagaraRpc(permissions = "unrestricted", transports = { @Transport (type = TransportType.box) } )
  public static boolean getExisting(Map<String, Object> discoveryObjJson, String managedComponentOrd, Context cx)
  {
    if (LOG.isLoggable(Level.FINE))
    {
      LOG.fine("getExisting, for " + managedComponentOrd + " / " + discoveryObjJson);
    }

    // deep copy & convert JSONObject into BNDiscoveryLeaf
    try
    {
      // The decoded value is tested rather than cast at once, so a non-leaf payload returns false
      // instead of throwing.
      final BValue discovery = BsonDecoderPlugin.unmarshal(new JSONObject(discoveryObjJson));
      if (!(discovery instanceof BNDiscoveryLeaf))
      {
        return false;
      }
      final BNDiscoveryLeaf discoveryObj = (BNDiscoveryLeaf) discovery;

      final TypeInfo[] validDatabaseTypes = discoveryObj.getValidDatabaseTypes();
      // The ORD is resolved with a null base and the caller's context. A target that is not a
      // component fails the cast and is wrapped below.
      BComponent managedComponent = (BComponent)BOrd.make(managedComponentOrd).get(null, cx);

      final SlotCursor<Property> cur = managedComponent.getProperties();
      // nextComponent advances only over properties whose values are components, so plain value
      // slots are skipped.
      while(cur.nextComponent())
      {
        BComponent possibleDbItem = (BComponent)cur.get();
        for(TypeInfo databaseType : validDatabaseTypes)
        {
          // The type test runs first, so isExisting is called only on children of a listed type.
          // For example, with valid types A and B and a child of type B that isExisting accepts,
          // the method returns true at once without checking later children.
          if (possibleDbItem.getType().getTypeInfo().is(databaseType) && discoveryObj.isExisting(possibleDbItem))
          {
            return true;
          }
        }
      }
      return false;
    }
    catch (Exception ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }

  /**
   * Return discovery leaf icon encoded with marshal
   */
  @NiagaraRpc(permissions = "unrestricted", transports = { @Transport (type = TransportType.box) } )
  public static String getDiscoveryIcon(Map<String, Object> discoveryObjJson, Context cx)
  {
    if (LOG.isLoggable(Level.FINE))
    {
      LOG.fine("getDiscoveryIcon, for " + discoveryObjJson);
    }
    // deep copy & convert JSONObject into BINDiscoveryIcon

    try
    {
      final BValue discovery = BsonDecoderPlugin.unmarshal(new JSONObject(discoveryObjJson));
      // A payload that does not carry an icon gives the default icon instead of an error.
      if (!(discovery instanceof BINDiscoveryIcon))
      {
        return BsonEncoderPlugin.marshal(BIcon.DEFAULT);
      }
      final BINDiscoveryIcon discoveryObj = (BINDiscoveryIcon) discovery;

      // A null icon from the leaf also gives the default icon, so callers always receive a
      // marshalled icon on success.
      if (null == discoveryObj.getDiscoveryIcon())
      {
        return BsonEncoderPlugin.marshal(BIcon.DEFAULT);
      }
      // return icon encoded with marshal()
      return BsonEncoderPlugin.marshal(discoveryObj.getDiscoveryIcon());
    }
    catch (Exception ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Helpers
  //////////////////////////////////////////////////////////////////////////

  private static BComponent makeDiscoveryComponent(TypeInfo typeInfo, BNDiscoveryLeaf discoveryObj, String proxyExtTypeSpec)
  {
    // A fresh instance of the chosen database type becomes the target that the leaf fills in.
    BComponent targetComponent = (BComponent)typeInfo.getInstance();
    // An empty spec means no proxy ext is set. A non-empty spec requires the target to be a
    // control point, otherwise the cast below throws.
    if (!proxyExtTypeSpec.isEmpty())
    {
      final Type proxyExtType = Sys.getType(proxyExtTypeSpec);
      if (!proxyExtType.is(BProxyExt.TYPE))
      {
        throw new BajaRuntimeException("Not a ProxyExt: " + proxyExtType.getTypeSpec());
      }
      // The ext type was checked against BProxyExt above, so this cast holds for any spec that
      // passes.
      final BProxyExt pe = (BProxyExt)proxyExtType.getInstance();
      ((BControlPoint) targetComponent).setProxyExt(pe);
    }

    // go ahead and update the target so as to have any
    // information copied from discovery
    discoveryObj.updateTarget(targetComponent);
    // Both leaf hooks run on the new component, updateTarget first and then defaultTargetUpdate,
    // before it is marshalled by the caller.
    discoveryObj.defaultTargetUpdate(targetComponent);
    return targetComponent;
  }

  /**
   * Compares type spec values with equals, so matching is exact and ignores inheritance.
   */
  private static boolean isValidDatabaseType(BNDiscoveryLeaf discoveryObj, TypeInfo typeInfo)
  {
    for (TypeInfo t : discoveryObj.getValidDatabaseTypes())
    {
      if (t.getTypeSpec().equals(typeInfo.getTypeSpec()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the dl key only when the component is a discovery host whose preferences name a leaf
   * type; otherwise the map is left unchanged.
   */
  private static void addDiscovery(BComponent component, Map<String, Object> result)
  {
    if (component instanceof BINDiscoveryHost)
    {
      if (LOG.isLoggable(Level.FINE))
      {
        LOG.fine(component.getType().getTypeSpec() + " implements BINDiscoveryHost");
      }
      final Type discoveryLeafType = ((BINDiscoveryHost)component).getDiscoveryPreferences().getDiscoveryLeafType();
      if (null != discoveryLeafType)
      {
        result.put (KEY_DISCOVERY_LEAF,discoveryLeafType.getTypeSpec().toString());
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////

  private static final Logger LOG = Logger.getLogger(BNDriverRpcUtil.class.getName());

  /**
   * These short codes are the keys of the maps returned by fetchPointManagerInfo and
   * fetchDeviceManagerInfo, so renaming one changes what callers must read.
   */
  private static final String KEY_DEVICE = "dv";
  private static final String KEY_DEVICE_FOLDER = "df";
  private static final String KEY_POINT_FOLDER = "pf";
  private static final String KEY_PROXY_EXT = "pe";
  private static final String KEY_DISCOVERY_LEAF = "dl";
  private static final String KEY_SUBSCRIPTION_DEPTH = "sd";
}
