/*
 * Writes one registry entry per visited type: the type spec as a key, then an object of short keys
 * describing the type's category flags, contract, box type extension, abstract or ord scheme id,
 * interfaces, parent type, icon and JavaScript info. Common types get an empty object unless
 * includeCommonTypes is set. When useCache is on, each node keeps its encoded object together with
 * the language it was built for, and it is rebuilt only when that language changes. The contract
 * encoder is optional; without it only slotless complex types get a "c" entry.
 */
package com.tridium.box.typenode;

import com.tridium.box.json.BlackListedTypes;
import com.tridium.box.json.BoxWriter;
import com.tridium.sys.schema.ComplexType;

import java.util.Optional;

import javax.baja.box.BBoxClientEnv;
import javax.baja.box.BIBoxTypeExt;
import javax.baja.naming.BOrdScheme;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

/**
 * Encodes the registry information of each visited type node.
 */
public final class RegistryEncoderVisitor extends TypeNodeVisitor
{
  public RegistryEncoderVisitor(BoxWriter writer, ContractEncoderVisitor contractEncoder, Context cx, BBoxClientEnv clientEnv, boolean useCache, boolean includeCommonTypes)
  {
    this.writer = writer;
    this.contractEncoder = contractEncoder;
    this.includeCommonTypes = includeCommonTypes;
    // Without a context the language is empty. The presence check in doVisit still forces the
    // first encoding, because a fresh node has no cache.
    this.lang = cx != null ? cx.getLanguage() : "";
    this.cx = cx;
    this.clientEnv = clientEnv;
    this.useCache = useCache;
  }

  @Override
  public boolean doVisit(TypeNode node) throws Exception
  {
    TypeInfo t = node.getTypeInfo();

    String typeSpec = t.toString();

    boolean encodeType = includeCommonTypes || !CommonTypes.isCommonType(typeSpec);

    writer.key(typeSpec);

    if (encodeType)
    {
      if (useCache)
      {
        // The object is re-encoded when there is no cache or the cached language differs. For
        // example, a node cached for "en" and visited for "fr" is rebuilt and its cache replaced.
        if (!node.getCache().isPresent() || !node.getCacheKey().equals(lang))
        {
          // The object is built in a separate writer so it can be stored on the node and written
          // again for later visits in the same language.
          BoxWriter cacheOut = new BoxWriter();
          cacheOut.object();
          encode(node, cacheOut);
          cacheOut.endObject();
          node.setCache(lang, cacheOut);
        }

        writer.value(node.getCache().get());
      }
      else
      {
        writer.object();
        encode(node, writer);
        writer.endObject();
      }
    }
    else
      writer.object().endObject();

    return encodeType;
  }

  private void encode(TypeNode node, BoxWriter out) throws Exception
  {
    // A "c" contract entry is possible only for complex or frozen enum types.
    if (node.isComplex() || node.isFrozenEnum())
    {
      if (contractEncoder != null)
      {
        out.key("c");
        contractEncoder.encode(node, out);
      }
      else
      {
        // use c:[] to denote a complex type that has no slots; this is only
        // done if the type resolves, any failure to resolve is silently ignored
        if (node.isComplex())
        {
          try
          {
            ComplexType clxt = (ComplexType)node.getResolvedType();
            // getFrozenSlots also returns inherited slots, so "c":[] appears only when the type
            // has no frozen slots at all.
            if (clxt.getFrozenSlots().length == 0)
              out.key("c").array().endArray();
          }
          catch (Throwable ignore) {}
        }
      }
    }
    boolean isInterface = node.isInterface();

    if (isInterface)
      out.key("i").value(true);

    if(node.isTransient())
      out.key("t").value(true);

    if(node.isValue())
      out.key("isv").value(true);

    if(node.isSimple())
    {
      out.key("iss").value(true);

      //Append the type encoding
      Type type = node.getResolvedType();
      // Only concrete simple types are instantiated. If creating or encoding the default instance
      // throws, both "enc" and "bl" are left out.
      if (!type.isAbstract())
      {
        try
        {
          String enc = type.getInstance().asSimple().encodeToString();
          out.key("enc").value(enc);
          if(BlackListedTypes.isTypeBlackListed(type))
          {
            out.key("bl").value(true);
          }
        }
        catch (Exception ignore){}
      }
    }

    if(node.isSingleton())
      out.key("isg").value(true);

    if(node.isNumber())
      out.key("isn").value(true);

    if(node.isComplex())
      out.key("isx").value(true);

    if(node.isComponent())
      out.key("isc").value(true);

    if(node.isLink())
      out.key("isl").value(true);

    if(node.isAction())
      out.key("isa").value(true);

    if(node.isTopic())
      out.key("ist").value(true);

    if(node.isFrozenEnum())
      out.key("ise").value(true);

    // The extension is looked up per client environment and written as JSON built with this
    // visitor's context.
    Optional<BIBoxTypeExt> typeExt = node.getBoxTypeExt(clientEnv);
    if (typeExt.isPresent())
      out.key("te").value(typeExt.get().encodeToJson(cx));

    // Interfaces never get "a" or "os", and an abstract type writes "a" instead of an ord scheme
    // id.
    if (!isInterface)
    {
      if (node.isAbstract())
        out.key("a").value(true);
      else if (node.isOrdScheme())
      {
        // A concrete ord scheme type's default instance supplies the scheme id.
        BOrdScheme ordScheme = (BOrdScheme)node.getInstance();
        out.key("os").value(ordScheme.getId());
      }
    }

    // baja:Interface itself is left out of the list. A type whose only interface is baja:Interface
    // therefore still writes an empty "it" array.
    TypeInfo[] it = node.getInterfaces();
    if (it != null && it.length > 0)
    {
      out.key("it").array();
      for (TypeInfo info : it)
        if (!info.equals(interfaceType))
          out.value(info);
      out.endArray();
    }

    // The parent type is written only for non-interfaces whose super type exists and is not
    // BObject.
    if (!isInterface && node.superTypeValidAndNotEqualToObject())
      out.key("p").value(node.getSuperType().toString());

    // get (possibly inherited) icon to encode
    final BIcon icon = node.getIcon();
    // The icon is omitted when it is null, BIcon.DEFAULT, or equal to the standard object icon.
    if (icon != null && icon != BIcon.DEFAULT)
    {
      if (!icon.equals(stdObjIcon))
        try
        {
          out.key("ic").value(icon.encodeToString());
        }
        catch (Exception e)
        {
          // An encoding failure is printed to standard output, and the rest of the entry is still
          // written.
          System.out.println("Error encoding icon to BOX...");
          e.printStackTrace();
        }
    }

    // Only concrete JavaScript types are instantiated to read their JS id and, when built JS
    // exists, the ids of its dependencies.
    if (node.isJavaScript() && !node.isAbstract() && !node.isInterface())
    {
      out.key("js").object();
      BIJavaScript js = (BIJavaScript) node.getInstance();
      JsInfo jsInfo = js.getJsInfo(cx);
      out.key("id").value(jsInfo.getJsId());
      if (jsInfo.hasBuiltJs())
      {
        out.key("deps").array();
        for (String id : jsInfo.getBuiltJsIds())
          out.value(id);
        out.endArray();
      }
      out.endObject();
    }
  }

  // Private Fields.................................................

  private static final TypeInfo interfaceType = Sys.getRegistry().getType("baja:Interface");
  /**
   * Icons equal to this standard object icon are not encoded.
   */
  private static final BIcon stdObjIcon = BIcon.std("object.png");

  private BoxWriter writer;
  private ContractEncoderVisitor contractEncoder;
  private String lang;
  private Context cx;
  private BBoxClientEnv clientEnv;
  private boolean useCache;
  private boolean includeCommonTypes;
}
