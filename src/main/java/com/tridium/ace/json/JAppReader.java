/*
 * Reads an ACE application and its kit catalog from UTF-8 JSON and turns them into an AceApp
 * model. Decoding keeps a fixed order: the version first, then the declared kits, then the
 * component trees, then the links. The declared kit names are collected into a set before any
 * component is read, and each component is checked against that set and against the supplied
 * catalog. Component trees are built by a recursive parse of nested "children" arrays.
 * decodeCatalog picks a catalog from the vendor and product keys that JAppWriter writes.
 */
package com.tridium.ace.json;

import com.tridium.ace.app.AceApp;
import com.tridium.ace.app.AceAppReader;
import com.tridium.ace.app.AceComponent;
import com.tridium.ace.app.AceConfigValue;
import com.tridium.ace.app.AceLink;
import com.tridium.ace.app.App;
import com.tridium.ace.app.AppKit;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.kit.ACE;
import com.tridium.ace.kit.AceSlot;
import com.tridium.ace.kit.AceType;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.kit.CatalogKit;
import com.tridium.ace.sys.AceException;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.status.BStatus;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

public class JAppReader extends AceAppReader
{
  public JAppReader() {}

  public JAppReader(boolean online) { super(online); }

  @Override
  public App decode(InputStream inputStream, Catalog catalog) throws IOException
  {
    // A catalog is required because every component's kit and type are resolved through it;
    // failing here gives a clear error instead of a later null dereference.
    if (catalog == null)
    {
      throw new IOException(lex.getText("ace.getCatalogFailed"));
    }

    JSONTokener tok = new JSONTokener(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
    JSONObject appObj = new JSONObject(tok);
    return decode(appObj, catalog);
  }

  /**
   * Kits must be read before comps, because parseAceComponent rejects any component whose kit name
   * is not in the set built from the "kits" array. The "kits", "comps" and "links" arrays are each
   * optional and simply leave the app empty of that part when absent.
   */
  public App decode(JSONObject appObj, Catalog catalog) throws IOException
  {
    AceApp aceApp = new AceApp();

    // Read in the version of ace
    aceApp.setAceVersion(new Version(appObj.getString("version")));

    // Add used kit names
    Set<String> kitNames = new HashSet<>();
    if (appObj.has("kits"))
    {
      JSONArray kits = appObj.getJSONArray("kits");
      for (int i = 0; i < kits.length(); i++)
      {
        JSONObject kit = kits.getJSONObject(i);

        AppKit jk = new AppKit();
        jk.setName(kit.getString("name"));
        jk.setChecksum(kit.getLong("checksum"));
        aceApp.getKits().add(jk);
        kitNames.add(jk.getName());
      }
    }

    // Add AceComponents to the app.  Each comp tag contains the entire tree of the imported application
    if (appObj.has("comps"))
    {
      JSONArray comps = appObj.getJSONArray("comps");
      for (int i = 0; i < comps.length(); i++)
      {
        JSONObject comp = comps.getJSONObject(i);
        AceComponent jc = parseAceComponent(catalog, comp, kitNames);
        aceApp.addComponent(jc);
      }
    }

    // Add ace links to the app
    if (appObj.has("links"))
    {
      JSONArray links = appObj.getJSONArray("links");
      for (int i = 0; i < links.length(); i++)
      {
        JSONObject link = links.getJSONObject(i);
        // Link endpoints are stored as written, in the "<objectId>.<slotName>" form built by
        // JAppWriter, and are not checked against the parsed components here.
        AceLink jl = new AceLink(link.getString("from"), link.getString("to"));
        aceApp.getLinks().add(jl);
      }
    }

    return aceApp;
  }

  /**
   * When the stream lacks either key the default registry catalog is used. Otherwise the key is
   * built from both names: vendor "v" and product "p" give the registry def "aceCatalog.v.p",
   * whose value is the address passed to ACE.getKitRegistry.
   */
  @Override
  public Catalog decodeCatalog(InputStream inputStream) throws Exception
  {
    JSONTokener tok = new JSONTokener(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
    JSONObject root = new JSONObject(tok);
    String vendor, product;
    try
    {
      vendor = root.getString(VENDOR_NAME);
      product = root.getString(PRODUCT_NAME);
    }
    catch (JSONException e)
    {
      return ACE.getDefaultRegistryCatalog();
    }
    String def = "aceCatalog." + vendor + "." + product;
    String address = Sys.getRegistry().getDef(def);
    // No registry entry for this vendor and product is only logged, and decoding falls back to the
    // default registry catalog.
    if (address == null)
    {
      LOG.info(lex.getText("ace.getCatalogFailed"));
      return ACE.getDefaultRegistryCatalog();
    }
    return ACE.getKitRegistry(address);
  }

  /**
   * Recursive: each entry in "children" is parsed the same way, with the same catalog and kit set,
   * and added to this component in array order.
   */
  private AceComponent parseAceComponent(Catalog catalog, JSONObject compObj, Set<String> kitNames)
  {
    AceComponent jc = new AceComponent();
    jc.setId(compObj.getInt("id"));
    jc.setName(compObj.getString("name"));

    JSONObject aceTypeObject = compObj.getJSONObject("type");

    // Read the component's type and kit name
    jc.setType(aceTypeObject.getString("name"));
    jc.setKitName(aceTypeObject.getString("kitName"));

    // The kit must have been declared in the app's "kits" array as well as present in the catalog;
    // either failure throws an AceException naming the component and kit.
    if (!kitNames.contains(jc.getKitName()))
    {
      throw new AceException(lex.getText("json.componentKitError", new Object[]{jc.getName(), jc.getKitName()}));
    }

    // Verify that the kit exists in the catalog
    CatalogKit kit = catalog.get(jc.getKitName());
    if (kit == null)
    {
      throw new AceException(lex.getText("json.componentRegistryKitError", new Object[]{jc.getName(), jc.getKitName()}));
    }

    // Add settable props from the catalog for this component to the type list
    AceType at = kit.type(jc.getType());
    getTypeListFromFacets(at);

    // Parse the config props
    if (compObj.has("props"))
    {
      JSONArray configs = compObj.getJSONArray("props");
      for (int j = 0; j < configs.length(); j++)
      {
        JSONObject config = configs.getJSONObject(j);
        String configName = config.getString("name");
        AceType aceType = kit.type(jc.getType());
        // Props are skipped without error when the type is unknown, when it has no slot of that
        // name, or when the value cannot be converted, so unknown props never reach the config
        // map.
        if (aceType != null)
        {
          AceSlot configSlot = aceType.getSlot(configName);
          if (configSlot != null)
          {
            BAcePrimitiveTypeEnum pType = configSlot.getPrimType();

            Object configValue = config.get("value");
            // A missing "status" key gives BStatus.nullStatus.
            BStatus st =  config.has("status") ? BStatus.make(config.getInt("status")) : BStatus.nullStatus;

            BValue convertedValue = JCatalogReader.defaultJSONValue(configValue, st, pType);
            if (convertedValue != null)
            {
              AceConfigValue jconf = new AceConfigValue(pType, convertedValue);
              jc.getConfigs().put(configName, jconf);
              addTypeList(convertedValue, configSlot.getFacets().toFacets());
            }
          }
        }
      }
    }

    // Parse the children
    if (compObj.has("children"))
    {
      JSONArray children = compObj.getJSONArray("children");
      for (int j = 0; j < children.length(); j++)
      {
        JSONObject childObj = children.getJSONObject(j);
        AceComponent child = parseAceComponent(catalog, childObj, kitNames);
        jc.getChildren().add(child);
      }
    }

    return jc;
  }

  private static Lexicon lex = Lexicon.make("ace");
  private static final Logger LOG = Logger.getLogger("AceNetwork");
  /**
   * Separator between object id and slot name in link endpoints; JAppWriter uses it to build them.
   */
  public static final String LINK_SLOT_SEP = ".";
  /**
   * These key names must match the ones JAppWriter writes, or decodeCatalog falls back to the
   * default catalog.
   */
  public static final String PRODUCT_NAME = "product";
  public static final String VENDOR_NAME = "vendor";
}
