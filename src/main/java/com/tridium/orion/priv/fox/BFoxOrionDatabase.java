/*
 * Acts on the client side for one remote database reached through the orion channel of a fox
 * session. It is built from a space and a FoxDbSpec, which supply its name, id, category mask and
 * permissions. Lookups of modules and types by name walk the loaded slot tree of modules and their
 * types. Lookups by type id, dependent types and name factories go to the channel's circuit
 * handler, and checked failures are wrapped in OrionException. Types and name factories are cached
 * in per-instance maps; a null result is not cached, so it is requested again on the next call.
 */
package com.tridium.orion.priv.fox;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.orion.BNameFactory;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionModule;
import com.tridium.orion.BOrionSpace;
import com.tridium.orion.BOrionType;
import com.tridium.orion.BOrionTypeId;
import com.tridium.orion.BTypeDependency;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;

import java.util.HashMap;

import javax.baja.driver.BDriverContainer;
import javax.baja.nre.util.Array;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;

public class BFoxOrionDatabase
      extends BOrionDatabase
{
   /**
    * The no-argument constructor always throws; a usable instance needs a space and a spec.
    */
   public BFoxOrionDatabase() { throw new UnsupportedOperationException(); }
   public BFoxOrionDatabase(BFoxOrionSpace space, FoxDbSpec dbId)
   {
      this.space = space;
      this.dbId  = dbId;
      setCategoryMask(dbId.getCategoryMask(),null);
   }

   public BOrionSpace getOrionSpace() { return space; }

   public BOrionChannel getChannel() { return space.getChannel(); }

   public String getDatabaseName() { return dbId.getName(); }

   public String getId() { return dbId.getId(); }

   public BOrionType[] getTypes()
   {
      Array<BOrionType> temp = new Array<BOrionType>(BOrionType.class, 64);

      // Slots are loaded before reading properties so the module children are present, and each
      // module loads its own slots before its types are read.
      loadSlots();
      SlotCursor<Property> modules = getProperties();
      while (modules.next(BOrionModule.class))
      {
         BOrionModule module = (BOrionModule) modules.get();
         module.loadSlots();
         SlotCursor<Property> types = module.getProperties();
         while (types.next(BOrionType.class))
            temp.add((BOrionType) types.get());
      }
      // trim gives an array sized to the number of types found.
      return (BOrionType[]) temp.trim();
   }

   public BOrionType getType(BTypeSpec typeSpec)
   {
      loadSlots();
      String moduleName = typeSpec.getModuleName();
      String typeName = typeSpec.getTypeName();
      BOrionModule module = getModule(moduleName);
      // An unknown module name gives null rather than an error.
      if (module == null) return null;
      module.loadSlots();
      return module.getType(typeName);
   }


   public BOrionType getType(OrionType type)
   {
      loadSlots();
      BOrionModule module = getModule(type.getModule().getModuleName());
      if (module == null) return null;
      module.loadSlots();
      return module.getType(type.getTypeName());
   }

   public OrionType getType(BOrionTypeId id)
   {
      // A cached type is returned without a round trip; only the first lookup of an id asks the
      // remote side.
      OrionType type = typeCache.get(id);
      if (type == null)
      {
         try
         {
            type = getChannel().circuitHandler.getType(this, id);
         }
         catch (RuntimeException ex)
         {
            // Unchecked exceptions pass through unchanged; only checked ones are wrapped with the
            // type id.
            throw ex;
         }
         catch (Exception ex)
         {
            throw new OrionException("Cannot load type: " +id, ex);
         }
         if (type != null)
            typeCache.put(id, type);
      }
      return type;
   }

   public BTypeDependency[] getDependentTypes(OrionType toType)
   {
      try
      {
         return getChannel().circuitHandler.getDependentTypes(this, toType);
      }
      catch (RuntimeException ex)
      {
         throw ex;
      }
      catch (Exception ex)
      {
         throw new OrionException("Cannot get dependent types for: " + toType, ex);
      }
   }

   public OrionSession createSession(Context cx) { return new FoxOrionSession(this, cx); }

   public BPermissions getPermissions(Context cx)
   {
      return dbId.getPermissions();
   }

   public BRdbms getRdbms()
   {
      BDriverContainer net1 = (BDriverContainer)space.getFoxSession().getService(BDriverContainer.TYPE);
      net1.lease();
      // Each object is leased before its children are read: the driver container, then its first
      // BRdbmsNetwork child, which must exist, then the rdbms named by this database's id.
      BRdbmsNetwork net2 = net1.getChildren(BRdbmsNetwork.class)[0];
      net2.lease();
      BRdbms rdbms = (BRdbms)net2.get(getId());
      rdbms.lease();
      return rdbms;
   }

   public BNameFactory getNameFactory(OrionType type)
   {
      BNameFactory f = factoryCache.get(type);
      if (f == null)
      {
         // The remote side's reported version chooses the source. A missing version, or one below
         // 3.7, uses BNameFactory.INSTANCE and caches it at once; otherwise the circuit handler
         // supplies the factory.
         Version version = (Version)((BFoxSession)space.getSession()).fw(404, "orion", BNameFactory.TYPE.getRuntimeProfile().name(), null, null);                                           
         if (version == null || version.compareTo(VERSION_37) < 0)
         {
            f = BNameFactory.INSTANCE;
            factoryCache.put(type, f);       
         }
         else
         {
            try
            {
               f = getChannel().circuitHandler.getNameFactory(this, type);
            }
            catch (RuntimeException ex)
            {
               throw ex;
            }
            catch (Exception ex)
            {
               throw new OrionException("Cannot find name factory for : " + type, ex);
            }
            if (f != null)
               factoryCache.put(type, f);  
         }
      }
      return f;
   }
   
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BFoxOrionDatabase.class);

   /**
    * Minimum remote version at which name factories are fetched from the remote side.
    */
   private static final Version VERSION_37 = new Version(new int[]{3,7});
   private BFoxOrionSpace space;
   private FoxDbSpec dbId;

   private HashMap<BOrionTypeId, OrionType> typeCache = new HashMap<BOrionTypeId, OrionType>();
   /**
    * Keyed by OrionType, so lookups depend on that type's equals and hashCode.
    */
   private HashMap<OrionType, BNameFactory> factoryCache = new HashMap<OrionType, BNameFactory>();

}
