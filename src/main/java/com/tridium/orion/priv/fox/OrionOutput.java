/*
 * Serializes Orion types and objects to XML through an XWriter, producing the stream that
 * OrionInput parses. writeObject and writeUpdate emit a type element whenever the object's type
 * differs from the last one written, then an obj element with one p child per property.
 * writeObject also embeds the target of each resolved ref, recursively, inside a resolved element.
 * Values are encoded by kind: BSimple through encodeToString, context-encodable values with
 * passwordContext or, in legacy mode, the legacy password encoding, and other values through
 * ValueDocEncoder.
 */
package com.tridium.orion.priv.fox;

import com.tridium.nre.util.LegacyStorageUtil;
import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionTypeId;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionType;
import com.tridium.orion.sql.PropertyValue;

import java.io.IOException;
import java.io.OutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

import javax.baja.io.BIContextEncodable;
import javax.baja.io.ValueDocEncoder;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.xml.XWriter;

public class OrionOutput {
  /**
   * Construct ObjectOutput wrapped around given output stream.  We also 
   * initialize the passwordContext.
   *
   * @param out
   * @throws java.io.IOException
   */
  public OrionOutput(OutputStream out, Context cx) throws IOException {
    // passwordContext is used when encoding context-encodable values and property defaults.
    this.out = new XWriter(out);
    this.passwordContext = cx;
  }

  /**
   * Flush this object output to underlying output stream.
   */
  public void flush() throws IOException {
    out.flush();
  }

  /**
   * Close this object output stream.
   */
  public void close() {
    out.close();
  }

  /**
   * Convenience to write integer XML element. Does not flush output.
   * 
   * @param elemName
   * @param value
   * @throws Exception 
   */
  public void writeIntElem(String elemName, String attrName, int value) throws Exception {
    // Emits an empty element such as <count size="3"></count>, the form OrionInput.readIntElem
    // expects, with start and end tags adjacent.
    out.w("<").w(elemName).w(" ").attr(attrName, String.valueOf(value)).w("></").w(elemName).w(">").nl();
  }

  /**
   * Write object, including the targets of resolved BRefs.
   * 
   * @param obj
   * @throws Exception 
   */
  public void writeObject(BIOrionObject obj) throws Exception {
    if (obj == null) {
      return;
    }
    OrionType type = obj.getOrionType();
    // Types are compared by reference; a nested writeObject for a resolved ref changes lastType,
    // so the outer type is written again before the next object of that type.
    if (type != lastType) {
      // Temporary type ids are not recorded in the types map, though their definition is still
      // written.
      if (!type.getOrionTypeId().isTemporary() && types.get(type.getOrionTypeId()) == null) {
        types.put(type.getOrionTypeId(), type);
      }
      lastType = type;
      writeType(type);
    }

    out.w("<obj ").attr("type", type.getOrionTypeId().encodeToString()).w(">").nl();

    Property[] props = type.getProperties();
    for (int i = 0; i < props.length; i++) {
      // Refs carry r and v attributes; a resolved ref becomes an open p element holding a resolved
      // element with the target written by a recursive writeObject, which OrionInput.readResolved
      // reads back.
      if (props[i].getType() == BRef.TYPE) {
        BRef ref = (BRef) obj.get(props[i]);
        out.indent(2).w("<p ");
        out.attr("n", props[i].getName()).w(" ");
        boolean resolved = ref.isResolved();
        out.attr("r", (resolved ? "true" : "false")).w(" ");
        out.attr("v", ref.encodeToString());
        if (!resolved) {
          out.w("/>").nl();
        } else {
          out.w(">").nl();
          out.indent(4).w("<resolved>").nl();
          writeObject(ref.getTarget());
          out.indent(4).w("</resolved>").nl();
          out.indent(2).w("</p>").nl();
        }
      } else { // !BRef
        out.indent(2).w("<p ");
        out.attr("n", props[i].getName()).w(" ");
        BValue pval = obj.get(props[i]);
        if (pval instanceof BSimple) {
          if (pval instanceof BIContextEncodable) {
            // Legacy mode casts the value to BPassword: its plain text is read inside doPrivileged
            // and re-encoded with LegacyStorageUtil.encode, the form OrionInput decodes with
            // LegacyStorageUtil.decode.
            if (isLegacyConnection()) {
              //Convert the password to the legacy password by encoding its plain value.
              BPassword password = (BPassword) pval;
              String legacyValue = AccessController.doPrivileged(
                      (PrivilegedAction<String>) password::getValue);
              String legacyPassword = LegacyStorageUtil.encode(legacyValue, 0);
              out.attr("v", legacyPassword);
            } else {
              out.attr("v", ((BIContextEncodable) pval).encodeToString(passwordContext));
            }
          } else {
            out.attr("v", ((BSimple) pval).encodeToString());
          }
        } else {
          // Non-simple values are marshalled as a value document string into the v attribute.
          out.attr("v", ValueDocEncoder.marshal(pval));
        }
        out.w("/>").nl();
      } // !BRef
    } // for
    out.w("</obj>").nl();
  }

  /**
   * Write object marked as an update.
   *
   * @param obj
   * @throws Exception
   */
  public void writeUpdate(BIOrionObject obj) throws Exception {
    // Unlike writeObject, every property value must be a BSimple, refs are written only as their
    // encoded string without embedded targets, and temporary ids are recorded in types too. The
    // update attribute marks the element, but the reading side must still call readUpdate to apply
    // the values as modifications.
    if (obj == null) {
      return;
    }
    OrionType type = obj.getOrionType();
    if (type != lastType) {
      if (types.get(type.getOrionTypeId()) == null) {
        types.put(type.getOrionTypeId(), type);
      }
      lastType = type;
      writeType(type);
    }
    out.w("<obj ").attr("type", type.getOrionTypeId().encodeToString()).w(' ').attr("update", "true").w(">").nl();
    /*
     * Send our props
     */
    Property[] props = type.getProperties();
    for (int i = 0; i < props.length; i++) {
      out.indent(2).w("<p ");
      out.attr("n", props[i].getName()).w(" ");
      BSimple simp = (BSimple) obj.get(props[i]);
      // In legacy mode context-encodable values are written with plain encodeToString rather than
      // with passwordContext.
      if (isLegacyConnection()) {
        out.attr("v", ((BSimple) obj.get(props[i])).encodeToString());
      } else {
        if (simp instanceof BIContextEncodable) {
          out.attr("v", ((BIContextEncodable) simp).encodeToString(passwordContext));
        } else {
          out.attr("v", ((BSimple) obj.get(props[i])).encodeToString());
        }
      }
      out.w("/>").nl();
    }
    out.w("</obj>").nl();
  }

  public void writeType(OrionType type) throws Exception {
    writeType(type, 0);
  }

  /**
   * Always writes a type element, never association; indent only sets the layout. Abstract and
   * final become attributes, followed by an optional superType child and one child per property.
   */
  public void writeType(OrionType type, int indent) throws Exception {
    out.indent(indent).w("<type ");
    out.attr("id", type.getOrionTypeId().encodeToString()).w(' ');
    if (type.isAbstract()) {
      out.attr("abstract", "true").w(' ');
    }
    if (type.isFinal()) {
      out.attr("final", "true").w(' ');
    }
    out.w(">").nl();
    BOrionTypeId superId = type.getSuperTypeId();
    if (superId != null) {
      writeSuperType(superId, indent + 2);
    }
    Property[] props = type.getProperties();
    if (props.length != 0) {
      writeProperty(props, indent + 2);
    }
    out.indent(indent).w("</type>").nl();
  }

  private void writeSuperType(BOrionTypeId superId, int indent) throws Exception {
    out.indent(indent).w("<superType ");
    out.attr("id", superId.encodeToString()).w(' ');
    out.w("/>").nl();
  }

  private void writeProperty(Property[] props, int indent) throws Exception {
    for (int i = 0; i < props.length; i++) {
      writeProperty(props[i], indent);
    }
  }

  private void writeProperty(Property prop, int indent) throws Exception {
    if (prop.getType() == BRef.TYPE) {
      out.indent(indent).w("<ref ");
      out.attr("name", prop.getName()).w(' ');
      // The ref's target type comes from its default BRef; the inverse facet is removed from
      // facets and written as its own inverse child, which OrionInput.readRefDef merges back.
      out.attr("target", ((BRef) prop.getDefaultValue()).getTargetOrionTypeId().encodeToString()).w(' ');
      out.attr("facets", BFacets.makeRemove(prop.getFacets(), "inverse").encodeToString()).w(' ');
      out.w(">").nl();
      String inverseName = prop.getFacets().gets("inverse", null);
      if (inverseName != null) {
        out.indent(indent + 2).w("<inverse ").attr("name", inverseName).w("/>").nl();
      }
      out.indent(indent).w("</ref>").nl();
    } else {
      out.indent(indent).w("<property ");
      out.attr("name", prop.getName()).w(' ');
      out.attr("type", prop.getType().getTypeSpec().encodeToString()).w(' ');
      out.attr("facets", prop.getFacets().encodeToString()).w(' ');
      // BAbsTime defaults are written as raw milliseconds to match OrionInput.readPropertyDef;
      // other defaults go through PropertyValue with the password context and legacy flag.
      if (prop.getType() == BAbsTime.TYPE) {
        out.attr("def", Long.toString(((BAbsTime) prop.getDefaultValue()).getMillis()));
      } else {
        out.attr("def", PropertyValue.encodeValueToString(prop.getDefaultValue(), passwordContext, isLegacyConnection())).w(' ');
      }
      out.w("/>").nl();
    }
  }
  /**
   * Types seen by writeObject and writeUpdate, keyed by id.
   */
  private HashMap<BOrionTypeId, OrionType> types = new HashMap<BOrionTypeId, OrionType>();
  /**
   * Type whose definition was written last; an object of any other type triggers a new type
   * element.
   */
  private OrionType lastType = null;
  private XWriter out;
  private Context passwordContext = null;
  /**
   * Selects the legacy password encoding in writeObject and plain encoding in writeUpdate; it
   * should match the reading side's setting.
   */
  private boolean isLegacyConnection = false;

  /////////////////////////////////////////////////////////////////////////
  // Getter and Setter
  ////////////////////////////////////////////////////////////////////////
  public void setLegacyConnection(boolean legacyConnection) {
    this.isLegacyConnection = legacyConnection;
  }

  public boolean isLegacyConnection() {
    return this.isLegacyConnection;
  }
}
