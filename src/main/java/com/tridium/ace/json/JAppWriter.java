/*
 * Writes a BAceApp component tree to UTF-8 JSON in the layout that JAppReader decodes. encode
 * writes the version and one entry per kit used anywhere in the tree, then the component tree
 * starting at the root. It then writes the links and the catalog's product and vendor names.
 * writeAceComponent recurses through child components and, as it goes, adds each ACE link it finds
 * to the instance field links. encode resets that field before the tree is written and emits it
 * afterwards, so an instance must not run two encodes at once.
 */
package com.tridium.ace.json;

import com.tridium.ace.app.AceAppWriter;
import com.tridium.ace.app.AceLink;
import com.tridium.ace.component.AceUtil;
import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.component.BAceLink;
import com.tridium.ace.component.BAceTextBlock;
import com.tridium.ace.datatypes.BAcePrimitive;
import com.tridium.ace.datatypes.InvalidTypeException;
import com.tridium.ace.enums.BAcePrimitiveTypeEnum;
import com.tridium.ace.kit.ACE;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.kit.CatalogHeader;
import com.tridium.ace.sys.AceException;
import com.tridium.ace.sys.BAceApp;
import com.tridium.json.JSONWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import javax.baja.status.BIStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.util.BWsAnnotation;
import javax.baja.util.Lexicon;

public class JAppWriter extends AceAppWriter
{
  @Override
  public void encode(OutputStream outputStream, BAceApp rootComp, Catalog catalog) throws IOException
  {
    OutputStreamWriter sw = new OutputStreamWriter(outputStream, Charset.forName("UTF-8"));

    JSONWriter jw = new JSONWriter(sw);
    jw.object();
    jw.key("version").value(ACE.VERSION);

    jw.key("kits").array();

    Set<String> kitNames = new HashSet<>();
    // Collecting names into a set gives one kit entry per kit however many components use it; the
    // output order follows set iteration, not the tree.
    rootComp.forEachAceComponent((component) -> kitNames.add(component.getAceKitName()));

    for (String kitName : kitNames)
    {
      jw.object();
      jw.key("name").value(kitName);
      jw.key("checksum").value(catalog.get(kitName).getChecksum());
      jw.endObject();
    }

    jw.endArray();

    // Reset before writing the tree, so links from an earlier encode on this instance are not
    // carried over; writeAceComponent needs this set to be non-null.
    links = new HashSet<>();
    jw.key("comps").array();
    writeAceComponent(jw, rootComp);
    jw.endArray();
    jw.key("links").array();
    for (AceLink link : links)
    {
      jw.object();
      jw.key("from").value(link.getFrom());
      jw.key("to").value(link.getTo());
      jw.endObject();
    }
    jw.endArray();

    // The product and vendor written here are what JAppReader.decodeCatalog uses to find the
    // registry catalog; without a header only a warning is logged, and reading falls back to the
    // default catalog.
    CatalogHeader header = catalog.getCatalogHeader();
    if (header != null)
    {
      jw.key(PRODUCT_NAME).value(header.product);
      jw.key(VENDOR_NAME).value(header.vendor);
    }
    else
    {
      log.warning(lex.getText("ace.noCatalogHeader"));
    }
    jw.endObject();

    // Closing the writer flushes the buffered JSON and, as OutputStreamWriter does, also closes
    // the caller's stream.
    sw.close();
  }

  /** Convert bytes to hex. */
  private static String bytesToHex(byte[] hashInBytes)
  {
    StringBuilder sb = new StringBuilder();
    for (byte b : hashInBytes)
    {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }

  /**
   * The props array always starts with "meta" and "exeParam", written explicitly, and the property
   * loop skips those names so they do not appear twice. After this component's object, its ACE
   * links are added to the shared links set instead of being written inline.
   */
  private void writeAceComponent(JSONWriter jw, BAceComponent component)
  {
    jw.object();
    jw.key("name").value(component.getAceComponentName());
    jw.key("id").value(component.getObjectId());
    jw.key("type");
      jw.object();
        jw.key("name").value(component.getAceTypeName());
        jw.key("kitName").value(component.getAceKitName());
      jw.endObject();
    jw.key("props").array();

    // Encode the workspace annotation into the meta value
    int meta = component.getMeta();
    BValue ws = component.get("wsAnnotation");
    if (ws != null && ws.getType().is(BWsAnnotation.TYPE))
    {
      // Text blocks are re-encoded from a BWsAnnotation made of only the p and q values of the
      // stored annotation.
      if (component instanceof BAceTextBlock)
      {
        BWsAnnotation anno = (BWsAnnotation)ws;
        ws = BWsAnnotation.make(anno.p, anno.q);
      }

      try
      {
        meta = AceUtil.encodeWsAnnotationToMeta(meta, (BWsAnnotation)ws);
      }
      catch(AceException e)
      {
        log.warning(lex.getText("json.appSaveAnnotationError", new Object[] {component.getName(), e.getLocalizedMessage()}));
        // The warning names the component, and rethrowing aborts the whole encode.
        throw e;
      }
    }
    jw.object();
      jw.key("name").value("meta");
      jw.key("value").value(meta);
    jw.endObject();

    jw.object();
      jw.key("name").value("exeParam");
      jw.key("value").value(component.getExeParam().getValue());
    jw.endObject();

    Property[] props = component.getPropertiesArray();
    for (Property p : props)
    {
      if (p.getName().equals("meta") || p.getName().equals("exeParam"))
      {
        continue;
      }
      BFacets facets = p.getFacets();
      // Only properties with a non-negative "pId" facet are candidates; of those, config
      // properties are always written, and input properties only when no link targets them.
      if (facets != null && facets.geti("pId", -1) >= 0)
      {
        BValue val = component.get(p.getName());
        boolean isConfig = facets.getb("config", false);
        boolean isModInput = facets.getb("input", false) && !Flags.isLinkTarget(component, p);
        if (isConfig || isModInput)
        {
          jw.object();
            jw.key("name").value(p.getName());
            jw.key("value");

            BString primType = (BString)facets.get("type");
            BAcePrimitiveTypeEnum primTypeEnum = BAcePrimitiveTypeEnum.fromJsonName(primType.getString());
            BAcePrimitive primitive = BAcePrimitive.make(primTypeEnum, val);

            try
            {
              if (primTypeEnum.isBool())
              {
                jw.value(primitive.getBoolean());
              }
              else if (primTypeEnum.isInt())
              {
                jw.value(primitive.getInt());
              }
              else if (primTypeEnum.isLong())
              {
                jw.value(primitive.getLong());
              }
              else if (primTypeEnum.isFloat())
              {
                // Float types are written as double or float depending on isDouble.
                jw.value(primTypeEnum.isDouble() ? primitive.getDouble() : primitive.getFloat());
              }
              else if (primTypeEnum.isString())
              {
                jw.value(primitive.getString());
              }
              else if (primTypeEnum.isByteArray())
              {
                jw.value(bytesToHex(primitive.getByteArray()));
              }
              else
              {
                jw.value(p.getDefaultValue());
              }

              // Status-bearing types add a "status" key next to "value"; a value that is not a
              // BIStatusValue gets the fixed bits 64.
              if (primTypeEnum.isStatus())
              {
                int status = val instanceof BIStatusValue ? ((BIStatusValue)val).getStatus().getBits() : 64;
                jw.key("status").value(status);
              }
            }
            catch (InvalidTypeException e)
            {
              jw.value(p.getDefaultValue());
            }
          jw.endObject();
        }
      }
    }
    jw.endArray();
    jw.key("children").array();
    for (BComponent child : component.getChildComponents())
    {
      if (child instanceof BAceComponent)
      {
        writeAceComponent(jw, (BAceComponent)child);
      }
    }
    jw.endArray();
    for (BLink cLink : component.getLinks())
    {
      if (cLink.getType().is(BAceLink.TYPE))
      {
        // Inactive links are activated first so that their source and target components can be
        // read for the endpoint ids.
        if (!cLink.isActive())
        {
          cLink.activate();
        }
        BAceComponent source = (BAceComponent) cLink.getSourceComponent();
        BAceComponent target = (BAceComponent) cLink.getTargetComponent();

        // Endpoints are "<objectId>.<slotName>", for example object 5 slot "out" gives "5.out",
        // which is the form JAppReader stores.
        AceLink aceLink = new AceLink(source.getObjectId() + JAppReader.LINK_SLOT_SEP + cLink.getSourceSlotName(),
          target.getObjectId() + JAppReader.LINK_SLOT_SEP + cLink.getTargetSlotName());
        links.add(aceLink);
      }
    }
    jw.endObject();
  }

  /**
   * Filled during writeAceComponent and written once the whole tree is done, so links from every
   * depth end up in the single top-level "links" array.
   */
  Set<AceLink> links;

  public static final Logger log = Logger.getLogger("sys.json");
  public static Lexicon lex = Lexicon.make("ace");

  /**
   * Must match JAppReader's key names for the reader to locate the catalog.
   */
  public static final String PRODUCT_NAME = "product";
  public static final String VENDOR_NAME = "vendor";
}
