/*
 * Parses an XML stream of Orion type definitions and objects back into OrionType and BIOrionObject
 * instances, in the format that OrionOutput writes. Callers pull one object at a time with
 * readObject or readUpdate. Each call first consumes any type or association elements ahead of the
 * obj element through readType, then builds the object one property at a time through
 * readProperty, recursing through readResolved for embedded ref targets. All readers share one XIn
 * cursor that can push back a single node, so each helper starts by calling next() and checking
 * its own start tag, and a caller pushes the current node back before handing off. The most
 * recently read type is cached in lastType for the objects that follow it.
 */
package com.tridium.orion.priv.fox;

import com.tridium.nre.util.LegacyStorageUtil;
import com.tridium.orion.BIOrionObject;
import com.tridium.orion.BOrionDatabase;
import com.tridium.orion.BOrionTypeId;
import com.tridium.orion.BRef;
import com.tridium.orion.OrionException;
import com.tridium.orion.OrionSession;
import com.tridium.orion.OrionType;
import com.tridium.orion.priv.model.DynamicOrionProperty;
import com.tridium.orion.priv.model.DynamicOrionType;
import com.tridium.orion.sql.PropertyValue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.io.BIContextEncodable;
import javax.baja.io.ValueDocDecoder;
import javax.baja.nre.util.Array;
import javax.baja.security.BPassword;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;

public class OrionInput {
  // XParser node types
  private static final int EOF = -1;
  /**
   * Node kinds as returned by XParser.next() and type(); where a reader expects a start or end
   * tag, any other kind is rejected with an exception.
   */
  private static final int START = 1;
  private static final int END = 2;

  // Flags passed to DynamicOrionType
  private static final int ABSTRACT = 1;
  /**
   * Bit flags OR-ed together for the DynamicOrionType constructor; for example a final association
   * yields FINAL | ASSOCIATION = 6.
   */
  private static final int FINAL = 2;
  private static final int ASSOCIATION = 4;

  /**
   * Construct input parser with no OrionDatabase.
   *
   * @param in
   * @throws java.lang.Exception
   */
  public OrionInput(InputStream in, Context cx) throws Exception {
    // Objects read through this instance stay unattached, since readObject only calls
    // setOrionDatabase when db is non-null.
    this((BOrionDatabase) null, in, cx);
  }

  /**
   * Construct input parser with OrionDatabase for the resulting objects.
   *
   * @param in
   * @throws java.lang.Exception
   */
  public OrionInput(BOrionDatabase db, InputStream in, Context cx) throws Exception {
    this.db = db;
    // The parser is wrapped in XIn so helpers can push back the current node; passwordContext is
    // later used to decode context-encodable values and property defaults.
    this.in = new XIn(XParser.make(in));
    this.passwordContext = cx;
  }

  /**
   * Construct input parser with OrionSession for the resulting objects.
   *
   * @param in
   * @throws java.lang.Exception
   */
  public OrionInput(OrionSession session, InputStream in, Context cx) throws Exception {
    // A null session is allowed and behaves like the constructor without a database.
    this((session == null) ? null : session.getOrionDatabase(), in, cx);
    this.passwordContext = cx;
  }

  /**
   * Close this object input
   */
  public void close() {
    try {
      this.in.close();
    } catch (Exception e) {
      // Any close failure is wrapped in the unchecked OrionException, so close() declares no
      // exception.
      throw new OrionException("Cannot close input.", e);
    }
  }

  /**
   * Reads an empty element of the form OrionOutput.writeIntElem writes: for <count
   * size="3"></count>, readIntElem("count", "size") returns 3. The start tag must be the next node
   * and its end tag must follow directly, or OrionException is thrown.
   */
  public int readIntElem(String elemName, String attrName) throws Exception {
    int t = in.next();
    if (t != START) {
      throw new OrionException("Expecting start of " + elemName + ".");
    }
    XElem pElem = in.elem();
    if (!pElem.name().equals(elemName)) {
      throw new OrionException("Expecting start of " + elemName + ".");
    }
    int size = pElem.geti(attrName);
    t = in.next();
    if ((t != END) || (!in.elem().name().equals(elemName))) {
      throw new OrionException("Expecting end of " + elemName + ".");
    }
    return size;
  }

  /**
   * Read the next object from this input.  Return null when we've read
   * the last object.
   */
  public BIOrionObject readObject() throws Exception {
    return readObject(false);
  }
  
  /**
   * Read the next object from which only contains updated props.
   * 
   * @return the partially fully initialized object
   * @throws Exception 
   */
  public BIOrionObject readUpdate() throws Exception {
    return readObject(true);
  }

  /**
   * Shared body of readObject and readUpdate; the update flag only changes how property values are
   * stored on the new instance. Returns null only when EOF is the first node; an EOF after type
   * definitions fails the start-of-object check instead.
   */
  private BIOrionObject readObject(boolean update) throws Exception {
    int t = in.next();
    if (t == EOF) {
      return null;
    }
    /*
     * Process any type definitions in the stream. Note that it is possible for
     * multiple type definitions to occur back-to-back in the XML stream. Since
     * we cannot know ahead of time how many type definitions we might encounter
     * for the next obj element, we continue processing while the current node
     * is a "type" or "association" tag.
     */
    while ((t == START) && (in.elem().name().equals("type") || in.elem().name().equals("association"))) {
      // must push this back on the stream so readType() can grab it
      in.push();
      readType();
      // advance to the next tag and loop while condition is true
      t = in.next();
    }
    if (t != START) {
      throw new OrionException("Expecting start of object.");
    }
    XElem objElem = in.elem();
    if (!objElem.name().equals("obj")) {
      throw new OrionException("Expecting start of object.");
    }
    // The type attribute holds the encoded BOrionTypeId that OrionOutput writes on each obj
    // element.
    BOrionTypeId typeId = BOrionTypeId.make(objElem.get("type"));

    OrionType type = null;
    // A type definition read just before this object sets lastType, so a definition followed by
    // its objects is matched here; otherwise the types map is consulted.
    if ((lastType != null) && (typeId.equals(lastType.getOrionTypeId()))) {
      type = lastType;
    } else {
      type = types.get(typeId);
    }

    if (type == null) {
      throw new OrionException("Unrecognized type: " + typeId);
    }
    t = in.next();
    // The type is fixed before any property is read, so a nested resolved object that changes
    // lastType does not affect the type used for this object.
    BIOrionObject obj = (BIOrionObject) type.getInstance();
    while (t == (START)) {
      XElem elem = in.elem();
      // Only p children are parsed; the start node is pushed back so readProperty can check it
      // itself.
      if (elem.name().equals("p")) {
        in.push();
        readProperty(type, obj, update);
      }
      t = in.next();
    }
    if ((t != END) || (!in.elem().name().equals("obj"))) {
      throw new OrionException("Expecting end of obj element.");
    }
    if (db != null) {
      obj.setOrionDatabase(db);
    }
    return obj;
  }

  /**
   * Decodes one p element with n and v attributes into the matching property of obj. The
   * property's default value decides how v is decoded: BSimple through its own decodeFromString,
   * context-encodable values with passwordContext, and anything else through ValueDocDecoder. A
   * name the type does not know is logged at FINE and ignored, but its end tag is still required.
   */
  private void readProperty(OrionType type, BIOrionObject obj, boolean update) throws Exception {
    int t = in.next();
    if (t != START) {
      throw new OrionException("Expecting start of property.");
    }
    XElem pElem = in.elem();
    if (!pElem.name().equals("p")) {
      throw new OrionException("Expecting start of property.");
    }
    String name = pElem.get("n");
    Property p = type.getProperty(name);

    if (p != null) {
      BValue value = null;
      if (p.getDefaultValue() instanceof BSimple) {
        BSimple def = (BSimple) p.getDefaultValue();
        if (def instanceof BIContextEncodable) {
          // In legacy mode the value is always built as a BPassword from LegacyStorageUtil.decode,
          // whatever the default's concrete type; this pairs with OrionOutput's legacy branch,
          // which encodes a BPassword with LegacyStorageUtil.encode.
          if (isLegacyConnection()) {
            //Decode the old password and store it as a BPassword.
            BPassword decodePassword = BPassword.make(LegacyStorageUtil.decode(pElem.get("v")));
            value = decodePassword;
          } else {
            value = (BSimple) ((BIContextEncodable) def).decodeFromString(pElem.get("v"), passwordContext);
          }
        } else { // not BIContextEncodable, use plain decode
          value = (BSimple) def.decodeFromString(pElem.get("v"));
        }
        // For refs the v attribute is decoded first; when r is "true" a resolved child holding the
        // full target object follows, and the value becomes a BRef to that object, read in the
        // same update mode.
        if (def.getType() == BRef.TYPE) {
          boolean resolved = pElem.get("r", "false").equals("true");
          if (resolved) {
            BIOrionObject target = readResolved(update);
            value = BRef.make(target);
          }
        }
      } else {
        value = (BValue) ValueDocDecoder.unmarshal(pElem.get("v"));
      }
      // Updates go through set and mark the property modified; full reads use init instead.
      if (update) {
        obj.set(p, value);
        obj.setModified(p, true);
      } else {
        obj.init(p, value);
      }
    } else {
      if (log.isLoggable(Level.FINE)) {
        log.log(Level.FINE, "Property not found for type: " + type.toString() + "." + name);
      }
    }
    t = in.next();
    if ((t != END) || (!in.elem().name().equals("p"))) {
      throw new OrionException("Expecting end of property element.");
    }
  }

  /**
   * Reads a resolved element wrapping one embedded object. The nested readObject may consume type
   * definitions first, and in doing so it updates lastType.
   */
  private BIOrionObject readResolved(boolean update) throws Exception {
    int t = in.next();
    if (t != START) {
      throw new OrionException("Expecting start of resolved ref.");
    }
    XElem pElem = in.elem();
    if (!pElem.name().equals("resolved")) {
      throw new OrionException("Expecting start of resolved ref.");
    }
    BIOrionObject resolvedObj = readObject(update);
    t = in.next();
    if ((t != END) || (!in.elem().name().equals("resolved"))) {
      throw new OrionException("Expecting end of resolved ref.");
    }
    return resolvedObj;
  }

  /**
   * Read the next type event from this input.  Return null when we've read all 
   * type events.
   */
  public OrionType readType() throws Exception {
    // Builds an OrionType from one type or association element. Attributes give the id and flags,
    // the superType, property and ref children are read by their own helpers, and the type is
    // returned at the matching end tag. Returns null only if the stream is already at EOF.
    BOrionTypeId typeId;
    BOrionTypeId superType = null;
    Array<Property> props = new Array(Property.class);
    // dupCheck mirrors props by name, so a second property or ref with the same name throws; for
    // example two property elements both named value fail.
    HashMap<String, Property> dupCheck = new HashMap<String, Property>();
    int flags = 0;

    int t = in.next();
    if (t == EOF) {
      return null;
    }
    if (t != START) {
      throw new IllegalStateException("Expecting start of type element.");
    }
    XElem typeElem = in.elem();
    String typeElemName = typeElem.name();
    if (!typeElemName.equals("type") && !typeElemName.equals("association")) {
      throw new IllegalStateException("Expecting start of type element.");
    }

    typeId = BOrionTypeId.make(typeElem.get("id"));
    // A missing abstract or final attribute defaults to "false", leaving that flag clear.
    if (typeElem.get("abstract", "false").equals("true")) {
      flags |= ABSTRACT;
    }
    if (typeElem.get("final", "false").equals("true")) {
      flags |= FINAL;
    }
    do {
      t = in.next();
      switch (t) {
        case START:
          String startName = in.elem().name();
          if (startName.equals("superType")) {
            // At most one superType child is accepted per type.
            if (superType != null) {
              throw new IllegalStateException("superType is already defined: " + superType);
            }
            in.push();
            superType = readSuperType();
          } else if (startName.equals("property")) {
            in.push();
            Property newProp = readPropertyDef(typeId);
            // A null result means the property's type could not be resolved locally, so that
            // property is left out of the type.
            if (newProp != null) {
              if (dupCheck.get(newProp.getName()) != null) {
                throw new IllegalStateException("Duplicate slot (" + newProp.getName() + ") defined for type " + typeId + ".");
              }
              props.add(newProp);
              dupCheck.put(newProp.getName(), newProp);
            }
          } else if (startName.equals("ref")) {
            in.push();
            Property newProp = readRefDef(typeId);
            if (dupCheck.get(newProp.getName()) != null) {
              throw new IllegalStateException("Duplicate slot (" + newProp.getName() + ") defined for type " + typeId + ".");
            }
            props.add(newProp);
            dupCheck.put(newProp.getName(), newProp);
          } else {
            throw new IllegalStateException("Unexpected element: " + startName);
          }
          if (t == EOF) {
            throw new IllegalStateException("Unexpected EOF.");
          }
          break;
        case END:
          String endName = in.elem().name();
          if (!endName.equals(typeElemName)) {
            throw new IllegalStateException("Expecting end of " + typeElemName + " element.");
          }
          OrionType type = null;
          if (typeElemName.equals("type")) {
            // The two constructions differ only by the ASSOCIATION bit, which is added when the
            // element was association rather than type.
            type = new DynamicOrionType(typeId, superType, flags, (Property[]) props.trim());
          } else {
            type = new DynamicOrionType(typeId, superType, flags | ASSOCIATION, (Property[]) props.trim());
          }
          // Replace this type with a local type if there is one
          if (!typeId.isDynamic()) {
            // Non-dynamic ids name a type that Sys may know; if that lookup succeeds its local
            // type, cast to OrionType, replaces the dynamic one, and if it throws the dynamic type
            // is kept.
            Type localType = null;
            try {
              localType = Sys.getType(typeId.getTypeSpec().toString());
            } catch (Exception e) {
              // type not found, keep using the original dynamic object
            }
            if (localType != null) {
              type = (OrionType) localType;
            }
          }
          // Caching the result lets the next readObject match this type without the map lookup.
          lastType = type;
          // We've finished processing this type event, return it
          return type;
        default:
          throw new IllegalStateException("Unexpected node type: " + t);
      }
    } while ((t != END) || (!in.elem().name().equals(typeElemName)));

    return null; // Never reached, we should return from the switch
  }

  /**
   * Reads an empty superType element and returns its id attribute; the end tag must follow the
   * start tag directly.
   */
  private BOrionTypeId readSuperType() throws Exception {
    int t = in.next();
    if (t != START) {
      throw new IllegalStateException("Expecting start of superType element.");
    }
    XElem superTypeElem = in.elem();
    if (!superTypeElem.name().equals("superType")) {
      throw new IllegalStateException("Expecting start of superType element.");
    }
    String typeId = superTypeElem.get("id");
    t = in.next();
    if ((t != END) || (!in.elem().name().equals("superType"))) {
      throw new IllegalStateException("Expecting end of superType element.");
    }
    return BOrionTypeId.make(typeId);
  }

  /**
   * Builds a DynamicOrionProperty from a property element with name, type, def and facets
   * attributes, the form OrionOutput.writeProperty writes.
   */
  private Property readPropertyDef(BOrionTypeId typeId) throws Exception {
    String name;
    Type propType = null;
    BValue def = null;
    BFacets facets = null;
    String refTypeId = null;

    int t = in.next();
    if (t != START) {
      throw new IllegalStateException("Expecting start of property element.");
    }
    XElem propElem = in.elem();
    if (!propElem.name().equals("property")) {
      throw new IllegalStateException("Expecting start of property element.");
    }

    name = propElem.get("name");
    String typeSpec = propElem.get("type");
    try {
      // The type attribute is a BTypeSpec string; if it cannot be resolved the element is skipped
      // and null is returned, provided the property element closes immediately.
      propType = ((BTypeSpec) BTypeSpec.DEFAULT.decodeFromString(typeSpec)).getResolvedType();
    } catch (Exception e) {
      if (log.isLoggable(Level.FINE)) {
        log.log(Level.FINE, "Type '" + typeSpec + "' not found for property: " +
                typeId.toString() + "." + name);
      }
      t = in.next();
      if ((t == END) && (in.elem().name().equals("property"))) {
        return null;
      } else {
        throw new IllegalStateException("Expecting end of property element.");
      }
    }

    // BAbsTime defaults travel as a millisecond count, matching the writer's getMillis encoding;
    // every other type goes through PropertyValue with the password context and legacy flag.
    if (propType == BAbsTime.TYPE) {
      def = BAbsTime.make(Long.parseLong(propElem.get("def")));
    } else {
      def = PropertyValue.decodeValueFromString(propType, propElem.get("def"), passwordContext, isLegacyConnection());
    }

    facets = (BFacets) BFacets.DEFAULT.decodeFromString(propElem.get("facets", ""));
    t = in.next();
    if ((t != END) || (!in.elem().name().equals("property"))) {
      throw new IllegalStateException("Expecting end of property element.");
    }

    return new DynamicOrionProperty(name, propType, def, facets, 0);
  }

  /**
   * Builds a BRef property from a ref element: its default value is a BRef to the target type id,
   * and an optional inverse child is merged into the facets under the key inverse.
   */
  private Property readRefDef(BOrionTypeId typeId) throws Exception {
    String name;
    BOrionTypeId targetTypeId = null;
    BFacets facets = null;

    int t = in.next();
    if (t != START) {
      throw new IllegalStateException("Expecting start of ref element.");
    }
    XElem refElem = in.elem();
    if (!refElem.name().equals("ref")) {
      throw new IllegalStateException("Expecting start of ref element.");
    }

    name = refElem.get("name");
    targetTypeId = BOrionTypeId.make(refElem.get("target"));
    facets = (BFacets) BFacets.DEFAULT.decodeFromString(refElem.get("facets", ""));

    // Read the optional inverse flag, if we have one
    t = in.next();
    // The node after the start tag is either an inverse child or already the ref end tag; an
    // inverse element is pushed back for readInverse and the cursor then advanced past it.
    if ((t == START) && (in.elem().name().equals("inverse"))) {
      in.push();
      facets = BFacets.make(facets, readInverse());
      t = in.next();
    }

    // type() re-reads the current node instead of advancing, so the same end check serves both the
    // case with an inverse child and the case without one.
    t = in.type();
    if ((t != END) || (!in.elem().name().equals("ref"))) {
      throw new IllegalStateException("Expecting end of ref element.");
    }

    return new DynamicOrionProperty(name, BRef.TYPE, BRef.make(targetTypeId), facets, 0);
  }

  /**
   * Returns facets holding only the key inverse, set to the element's name attribute, for merging
   * into the ref's facets.
   */
  private BFacets readInverse() throws Exception {
    String name;

    int t = in.next();
    if (t != START) {
      throw new IllegalStateException("Expecting start of inverse element.");
    }
    XElem iElem = in.elem();
    if (!iElem.name().equals("inverse")) {
      throw new IllegalStateException("Expecting start of inverse element.");
    }

    name = iElem.get("name");
    t = in.next();
    if ((t != END) || (!in.elem().name().equals("inverse"))) {
      throw new IllegalStateException("Expecting end of inverse element.");
    }

    return BFacets.make("inverse", name);

  }

  /**
   * One-node look-back over XParser: after push(), the next call to next() returns the current
   * node's type again instead of advancing, so a caller that peeked at a start tag can hand it to
   * a helper that reads it afresh. Only one node can be pushed back; pushing twice before next()
   * has the same effect as once.
   */
  private class XIn {
    public XIn(XParser xparser) {
      this.xparser = xparser;
    }

    public int next() throws Exception {
      if (pushed) {
        pushed = false;
        return xparser.type();
      } else {
        return xparser.next();
      }
    }

    public int type() {
      return xparser.type();
    }

    public XElem elem() {
      return xparser.elem();
    }

    public XText text() {
      return xparser.text();
    }

    public void push() {
      pushed = true;
    }

    public void close() {
      xparser.close();
    }
    private XParser xparser;
    /**
     * Set by push() and cleared by the next call to next().
     */
    private boolean pushed = false;
  }
  private static final Logger log = Logger.getLogger("orion");
  private XIn in;
  private BOrionDatabase db;
  /**
   * Types by id, consulted when an obj element's type is not lastType.
   */
  private HashMap<BOrionTypeId, OrionType> types = new HashMap<BOrionTypeId, OrionType>();
  /**
   * Most recent type returned by readType, which is the local Sys type when one replaced the
   * dynamic definition.
   */
  private OrionType lastType;
  private Context passwordContext = null;
  /**
   * When true, context-encodable property values are read as legacy passwords and property
   * defaults are decoded in legacy mode; it should match the setting used by the writing
   * OrionOutput.
   */
  private boolean isLegacyConnection = false;

  //////////////////////////////////////////////////////////////////////////
  // Getter and Setter
  /////////////////////////////////////////////////////////////////////////
  public void setLegacyConnection(boolean legacyConnection) {
    this.isLegacyConnection = legacyConnection;
  }

  public boolean isLegacyConnection() {
    return this.isLegacyConnection;
  }
}
