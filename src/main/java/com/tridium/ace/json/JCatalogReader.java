package com.tridium.ace.json;

import com.tridium.ace.app.App;
import com.tridium.ace.enums.AceSystemFacets;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.enums.BAceSlotTypeEnum;
import com.tridium.ace.kit.AceCatalog;
import com.tridium.ace.kit.AceSlot;
import com.tridium.ace.kit.AceType;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.kit.CatalogHeader;
import com.tridium.ace.kit.CatalogKit;
import com.tridium.ace.kit.KitRegistry;
import com.tridium.ace.kit.TypeNameException;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.baja.data.BIDataValue;
import javax.baja.query.BNull;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.util.Lexicon;

/**
 * Load catalog file from Json
 *
 */
public class JCatalogReader
{
  /*
  This method is called to deserialize a JSON file to the registry
   */
  public static Catalog load(InputStream is, KitRegistry catalog)
    throws
    IOException
  {

    // Deserialize the JSON stream to a new AceCatalog
    Catalog newCatalog = JCatalogReader.load(is);

    // Now check for duplicate kit names. The first instance is kept.
    for(CatalogKit kit : newCatalog.kits())
    {
      // Kit names are matched against what the registry already holds, so a kit loaded from an
      // earlier stream always wins over one of the same name here.
      if(catalog.get(kit.getName()) == null)
      {
        catalog.add(kit);
      }
      else
      {
        String message = "Duplicate kit name '" + kit.getName() + "' found - kept first instance and discarded others";
        LOG.warning(message);
      }
    }

    // Now copy in the default app into the catalog.
    catalog.addDefaultApp(newCatalog.getDefaultApp());

    // Now copy in the catalog header into the catalog.
    catalog.addCatalogHeader(newCatalog.getCatalogHeader());

    // The registry passed in is returned, not the freshly decoded catalog, so callers keep working
    // against one accumulated registry.
    return catalog;
  }
  
//////////////////////////////////////////////////////////////////////////
// Io (Reads from Json)
//////////////////////////////////////////////////////////////////////////

  /**
   * This method is called to deserialize a JSON file to a catalog
   *
   * @param is InputStream
   * @return Catalog
   * @throws IOException
   */
  public static Catalog load(InputStream is)
    throws IOException
  {
    // Create the catalog
    AceCatalog catalog = new AceCatalog();

    // Debugging
    long start = Clock.ticks();

    // Read file as json array
    LOG.fine("loading catalog JSON");
    // The stream is always decoded as UTF-8, whatever the platform default charset is.
    JSONTokener tok = new JSONTokener(new InputStreamReader(is, Charset.forName("UTF-8")));
    JSONObject root = new JSONObject(tok);
    // A missing "kits" array makes the JSON library throw here, before any header check runs.
    JSONArray jKits = root.getJSONArray("kits");
    //<editor-fold desc="Read catalog meta data">
    String schVersion = root.getString("catalogSchemaVersion");
    // An empty schema version is only logged; loading carries on with the empty string.
    if(schVersion.length() < 1)
    {
      LOG.info("There is not catalogSchemaVersion in catalog");
    }

    JSONObject metaData = root.getJSONObject("catalogMetaData");
    // This check guards a null result; an absent key normally makes the JSON library throw before
    // it is reached.
    if(metaData == null)
    {
      throw new IOException("Failed to get catalogMetaData");
    }
    String frameworkVersion = metaData.getString("frameworkVersion");
    if(frameworkVersion.length() < 1)
    {
      LOG.info("There is not frameworkVersion in catalog");
    }
    String platformVersion = metaData.getString("platformVersion");
    if(platformVersion.length() < 1)
    {
      LOG.info("There is not platformVersion in catalog");
    }
    // Unlike the version fields, an empty product or vendor aborts the whole load.
    String product = metaData.getString("product");
    if(product.length() < 1)
    {
      throw new IOException("There is not product in catalog");
    }
    String vendor = metaData.getString("vendor");
    if(vendor.length() < 1)
    {
      throw new IOException("There is not vendor in catalog");
    }

    // The header is built and attached before any kit is read, so it is present even when a later
    // kit fails.
    CatalogHeader header = new CatalogHeader(schVersion, frameworkVersion, platformVersion, product, vendor);
    //</editor-fold>
    //Add the catalog header in
    catalog.addCatalogHeader(header);

    //<editor-fold desc="Read kits">
    LOG.fine("Loading " + jKits.length() + " kits");
    for(int i = 0; i < jKits.length(); i++)
    {
      JSONObject jKit = jKits.getJSONObject(i);

      String kitName = jKit.getString("kitName");

      String kitDisplayName;
      // A kit with no display name falls back to its kit name, so the display name is never
      // absent.
      if(jKit.has("kitDisplayName"))
      {
        kitDisplayName = jKit.getString("kitDisplayName");
      }
      else
      {
        kitDisplayName = kitName;
      }
      long checksum = jKit.getLong("checksum");
      JSONArray jTypes = jKit.getJSONArray("types");
      //</editor-fold>

      LOG.fine("loading kit: " + kitName);
      // The kit is created even when its name is a duplicate; its types are still decoded and
      // added to it, but the kit itself never reaches the catalog.
      CatalogKit kit = new CatalogKit(kitName, kitDisplayName, checksum, catalog);
      if(catalog.get(kitName) == null)
      {
        catalog.add(kit);
      }
      else
      {
        String message = "Duplicate kit name '" + kitName + "' found - kept first instance and discarded others";
        LOG.warning(message);
      }

      //<editor-fold desc="Read types">
      // Read all the types defined in the kit
      LOG.fine("Loading " + jTypes.length() + " types");
      // Type order in the JSON sets typeIdx, and any failing type aborts the whole catalog load
      // rather than skipping that type.
      for(int typeIdx = 0; typeIdx < jTypes.length(); typeIdx++)
      {
        JSONObject jType = jTypes.getJSONObject(typeIdx);
        try
        {
          // Read the type
          AceType aceType = loadType(jType, typeIdx, kit);
          String qname = aceType.getTypeName();

          // If a kit already has this type, throw an exception
          if(kit.type(aceType.getTypeName()) != null)
          {
            // A repeated type name within one kit is an error, unlike a repeated kit name, which
            // is only logged.
            throw new TypeNameException("Duplicate type name: " + qname);
          }
          else
          {
            kit.add(aceType);

            LOG.fine("loaded type: " + aceType.getTypeName());
          }
        }
        catch(Exception e)
        {
          // The failing type's JSON is put in the message to identify it; this also wraps the
          // duplicate-name exception.
          throw new IOException("Failed to load type: " + jType, e);
        }
      }
      //</editor-fold>
      LOG.fine("Loaded KitRegistry in " + (Clock.ticks() - start) + " ms");
    }

    //<editor-fold desc="Read default app">
    // Load a default app as well if it exists
    try
    {
      // An absent "defaultApp" key throws JSONException, which is caught below and treated as "no
      // default app".
      JSONObject defaultApp = root.getJSONObject("defaultApp");
      JAppReader aceAppReader = new JAppReader();
      // The app is decoded against this catalog, so it runs only after every kit and type has been
      // added.
      App app = aceAppReader.decode(defaultApp, catalog);
      catalog.addDefaultApp(app);

    }
    catch(JSONException e)
    {
      if(root.has("defaultApp"))
      {
        LOG.warning("Failed to load default app from catalog: " + e.getMessage());
      }
      else
      {
        LOG.fine("No default app in catalog");
      }
    }
    //</editor-fold>
    
    return catalog;
  }

  /**
   * Load a type from JSON
   *
   * @param jType JSONObject
   * @param typeIdx int
   * @param kit CatalogKit
   * @return AceType
   * @throws TypeNameException
   * @throws IOException
   */
  private static AceType loadType(JSONObject jType, int typeIdx, CatalogKit kit)
    throws
    TypeNameException,
    IOException
  {
    // Every decode failure, including a bad cast or an unknown slot type, reaches the caller as an
    // IOException.
    try
    {
      JComponent aceType = decode(jType);
      aceType.setKit(kit);
      return aceType;
    }
    catch(Exception e)
    {
      throw new IOException("Failed to decode aceType from JSON", e);
    }
  }

  /**
   * Decode a component type from JSON to JComponent
   *
   * @param compObject JSONObject
   * @return JComponent
   */
  public static JComponent decode(JSONObject compObject)
  {
    JSONObject compType = compObject.getJSONObject("type");
    JComponent jcomp = new JComponent();
    jcomp.setAceType(compType.getString("name"));
    // Component facets keep only two kinds: JSON booleans stay boolean, and everything else,
    // numbers included, is stored as its string form.
    if(compObject.has("facets"))
    {
      JSONObject compFacets = compObject.getJSONObject("facets");
      Iterator<String> itr = compFacets.keys();
      while(itr.hasNext())
      {
        String key = itr.next();
        Object o = compFacets.get(key);
        if(o instanceof Boolean)
        {
          jcomp.addFacet(key, BBoolean.make((boolean)o));
        }
        else
        {
          jcomp.addFacet(key, BString.make(o.toString()));
        }
      }
    }
    if(compObject.has("slots"))
    {
      JSONArray props = compObject.getJSONArray("slots");
      for(int i = 0; i < props.length(); i++)
      {
        JSONObject p = props.getJSONObject(i);

        JSlot js = new JSlot();
        js.name = p.getString("name");
        String type = p.getString("slotType");
        js.primType = BAcePrimitiveTypeEnum.fromJsonName(type);
        // The slot id is the slot's position in the JSON array, so reordering slots in the file
        // changes their ids.
        js.id = i;
        if(p.has("length"))
        {
          js.len = p.getInt("length");
        }

        if(p.has("facets"))
        {
          JSONObject facets = p.getJSONObject("facets");
          // An empty facets object leaves the shared AceSystemFacets.DEFAULT in place instead of
          // allocating a new instance.
          if(facets.length() > 0)
          {
            js.slotFacets = new AceSystemFacets();
            Iterator<String> itr = facets.keys();
            while(itr.hasNext())
            {
              String key = itr.next();
              Object o = facets.get(key);
              // Integer is tested before Long and Long before Number, so whole numbers keep their
              // width and only other numbers become doubles.
              if(o instanceof Boolean)
              {
                js.slotFacets.addSystemFacet(key, BBoolean.make((boolean)o));
              }
              else if(o instanceof Integer)
              {
                js.slotFacets.addSystemFacet(key, BInteger.make((int)o));
              }
              else if(o instanceof Long)
              {
                js.slotFacets.addSystemFacet(key, BLong.make((long)o));
              }
              else if(o instanceof Number)
              {
                js.slotFacets.addSystemFacet(key, BDouble.make(((Number)o).doubleValue()));
              }
              else
              {
                js.slotFacets.addSystemFacet(key, BString.make(o.toString()));
              }
            }

            // A config slot drops any output facet on load
            if(js.slotFacets.facets.get(BAceSlotTypeEnum.config) != null)
            {
              js.slotFacets.facets.remove(BAceSlotTypeEnum.output);
            }
          }
        }

        if(p.has("default"))
        {
          js.hasDefault = true;
          Object d = p.get("default");
          // A default that does not match the slot type gives a null default value, while
          // hasDefault is still set true.
          js.defaultValue = defaultJSONValue(d, js.primType);
        }

        jcomp.addSlot(js);
      }
    }

    // Enum links are resolved only after all slots are added, because a slot may point at one
    // declared later.
    linkEnumRange(jcomp);
    return jcomp;
  }

  /*
  Method that generates links for enumOfSlot enums (invoked on read)
   */
  private static void linkEnumRange(JComponent jcomp)
  {
    for(AceSlot js : jcomp.getSlots())
    {
      // An enumList value of the form "::name" names another slot in the same component; that slot
      // is given an enumRange facet listing the slots that point at it.
      if(js.getFacets().facets.containsKey(BAceSlotTypeEnum.enumList)){
        BIDataValue eList = js.getFacets().facets.get(BAceSlotTypeEnum.enumList);
        if(eList == null) continue;
        String enumList = eList.toString(null);
        if(enumList.startsWith("::"))
        {
          String rngPropName = js.getName();
          // Define the range (allow multiples via property value name chaining)
          AceSlot sl = jcomp.getSlot(enumList.substring(2));
          // A reference to an unknown slot is skipped silently.
          if (sl == null)
          {
            continue;
          }
          // Several slots may point at one target; their names are chained with commas, e.g. slots
          // a then b pointing at r give r the range "b,a".
          BIDataValue val =  sl.getFacets().facets.get(BAceSlotTypeEnum.enumRange);
          if(val != null){
            rngPropName += ","+val.toString(null);
          }
          // Add the enumOfSlotFE rangePropName property
          sl.getFacets().addSystemFacet(BAceSlotTypeEnum.enumRange.getTag(), BString.make(rngPropName));
          // Add the enumOfSlotFE field editor type
          sl.getFacets().addSystemFacet(BAceSlotTypeEnum.fieldEditor.getTag(), BString.make("ace:AceEnumRangeFE"));
        }
      }
    }
  }

  /**
   * Method to get default value from JSON
   *
   * @param value json value
   * @param primType BacePrimitive type
   * @return Baja value
   */
  protected static BValue defaultJSONValue(Object value, BAcePrimitiveTypeEnum primType)
  {
    return defaultJSONValue(value, BStatus.nullStatus, primType);
  }
  
  /**
   * Any value that cannot be cast to the type, such as a string for a boolean slot, makes this
   * return null instead of throwing.
   */
  protected static BValue defaultJSONValue(Object value, BStatus status, BAcePrimitiveTypeEnum primType)
  {
    try
    {
    // Cases are the ordinals of BAcePrimitiveTypeEnum
    switch(primType.getOrdinal())
    {
      case 0 : return BNull.DEFAULT;
      case 1 : return BBoolean.make((boolean)value);
      // Ordinals 2 to 4 all give a BInteger, so narrower integer values are not range-checked
      // here.
      case 2 :
      case 3 :
      case 4 : return BInteger.make(((Number)value).intValue());
      case 5 : return BLong.make(((Number)value).longValue());
      case 6 : return BFloat.make(((Number)value).floatValue());
      case 7 : return BDouble.make(((Number)value).doubleValue());
      case 8 : return new BStatusBoolean(((boolean)value), status);
      // The value is passed through longValue, so any fraction is dropped before it reaches the
      // numeric status value.
      case 9 : return new BStatusNumeric(((Number)value).longValue(), status);
      case 10 : return new BStatusNumeric(((Number)value).floatValue(), status);
      case 11 : return new BStatusNumeric(((Number)value).doubleValue(), status);
      case 12 : return BString.make(value.toString());
      case 13 : return  BString.make(value.toString());
      default:
        System.out.println("Invalid primitive type: "+primType);
    }
    }
    catch(Exception e)
    {
      return null;
    }
    return null;
  }

  /**
   * Get a Baja status baed on the string
   *
   * @param s String
   * @return BStatus
   */
  private BStatus toStatus(String s)
  {
    // A null or unknown tag gives nullStatus, and lookup errors are swallowed.
    if(s == null)
    {
      return BStatus.nullStatus;
    }
    else
    {
      try
      {
        BStatus stat = BStatus.make(BStatus.DEFAULT.tagToOrdinal(s));
        if(stat != null)
        {
          return stat;
        }
      }
      catch(Exception e)
      {}
      
      return BStatus.nullStatus;
    }
  }

  /**
   * Translation dictionary
   */
  public static Lexicon lex = Lexicon.make("ace");

  private static final Logger LOG = Logger.getLogger("JCatalogReader");
}
