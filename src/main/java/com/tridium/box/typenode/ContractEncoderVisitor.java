/*
 * Writes the contract of each visited type: its type spec as a key, followed by an array. For a
 * complex type the array holds one object per slot that the type itself declares, and for an enum
 * type one object per ordinal. Common types get an empty array instead. The writer must already be
 * inside an open JSON object when doVisit runs, because it starts with a key. The package-private
 * encode method is also called by RegistryEncoderVisitor with its own writer to produce a "c"
 * entry.
 */
package com.tridium.box.typenode;

import com.tridium.box.json.BoxWriter;
import com.tridium.box.json.BsonEncoderPlugin;
import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.EnumType;
import com.tridium.sys.schema.NProperty;
import com.tridium.sys.schema.NSlot;

import java.io.IOException;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;

/**
 * Encodes the contract (declared slots or enum range) of each visited type node.
 */
public final class ContractEncoderVisitor extends TypeNodeVisitor
{
  public ContractEncoderVisitor(BoxWriter writer, Context cx)
  {
    this.writer = writer;
    this.cx = cx;
  }

  /**
   * Returns true only when the full contract was written, and false for common types.
   */
  @Override
  public boolean doVisit(TypeNode node) throws IOException
  {
    String typeSpec = node.toString();
    writer.key(typeSpec);
    boolean encodeValue = !CommonTypes.isCommonType(typeSpec);

    // Common types still get their key, followed by an empty array, so the output keeps one entry
    // per visited spec.
    if (encodeValue)
      encode(node, writer);
    else
      writer.array().endArray();

    return encodeValue;
  }

  /**
   * Encode the ["c"]
   * @param compt
   * @param out - writer
   * @throws IOException
   */
  private void encodeComplex(ComplexType compt, BoxWriter out) throws IOException
  {
    // A null slot array means there is nothing to write.
    NSlot[] slots = compt.getFrozenSlots();
    if (slots == null) return;
    for (Slot s : compt.getFrozenSlots())
    {
      // skip out any inherited slots
      if (!s.getDeclaringType().equals(compt)) continue;

      String slotType;
      // Each slot kind is reduced to a one-letter code: "p" for a property, "a" for an action, "t"
      // for a topic. Any other kind throws and aborts the whole encoding.
      if (s.isProperty()) slotType = "p";
      else if (s.isAction()) slotType = "a";
      else if (s.isTopic()) slotType = "t";
      else
        throw new IllegalStateException();

      out.object();
      out.key("st").value(slotType);
      out.key("n").value(s.getName());
      out.key("dn").value(s.getDefaultDisplayName(cx));

      // Flags are written only when positive, so a slot whose default flags are 0 omits "f".
      int flags = s.getDefaultFlags();
      if (flags > 0)
        out.key("f").value(Flags.encodeToString(flags));

      BFacets facets = s.getFacets();
      if (!facets.isNull())
        out.key("x").value(facets.encodeToString());

      if (s.isProperty())
      {
        out.key("v");
        Property prop = s.asProperty();
        // An NProperty supplies its stored value field directly, and any other property supplies
        // its default value.
        BValue val = ((prop instanceof NProperty ? ((NProperty)prop).value : prop.getDefaultValue()));
        // Component values are encoded with default facets, while other values use the slot's own
        // facets in the encoding context.
        BsonEncoderPlugin.DisplayEncoder encoder = new BsonEncoderPlugin.DisplayEncoder(new BsonEncoderPlugin(out),  new BasicContext(cx, val.isComponent()? BFacets.DEFAULT:facets ));
        encoder.encode(val);
      }
      else
      {
        // Actions and topics write no "v". Their parameter, return or event types go through the
        // same display encoder, which uses the slot facets.
        BsonEncoderPlugin.DisplayEncoder encoder = new BsonEncoderPlugin.DisplayEncoder(new BsonEncoderPlugin(out), new BasicContext(cx, facets));

        if (s.isAction())
        {
          Action action = s.asAction();
          BsonEncoderPlugin.encodeActionBson(encoder, action.getParameterType(), action.getParameterDefault(), action.getReturnType());
        }

        if (s.isTopic())
          BsonEncoderPlugin.encodeTopicBson(encoder, s.asTopic().getEventType());
      }

      out.endObject();
    }
  }

  /**
   * Encode the ["c"]
   * @param enumType
   * @param out - writer
   */
  private void encodeEnum(EnumType enumType, BoxWriter out)
  {
    // For example, ordinals {0, 1} produce two objects of the form
    // {"t":tag,"dt":displayTag,"o":ordinal}. The display tag is resolved with the visitor's
    // context.
    int[] ords = enumType.getOrdinals();
    if (ords == null) return;
    
    for (int ordi : ords)
    {
      out.object().key("t").value(enumType.getTag(ordi));
      out.key("dt").value(enumType.getDisplayTag(ordi, cx));
      out.key("o").value(ordi).endObject();
    }
  }


  /**
   * encodes the ["c"] for the specified typeNode
   * @param node
   * @param out
   * @throws IOException
   */
  void encode(TypeNode node, BoxWriter out) throws IOException
  {
    Type t = node.getResolvedType();

    // The array is always opened and closed, so a type that is neither complex nor enum still gets
    // [].
    out.array();

    if (t instanceof ComplexType)
      encodeComplex((ComplexType)t, out);
    else if (t instanceof EnumType)
      encodeEnum((EnumType)t, out);

    out.endArray();
  }

  private BoxWriter writer;
  private Context cx;
}
