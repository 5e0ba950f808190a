package com.tridium.orion;

import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * A reference to an Orion object of a target type, by the value of that type's single key. A
 * property of this type is a foreign key: its default value names the target type (unbound), its
 * value the referenced row. A ref read together with its target (auto resolve) carries the target.
 * Encoded as "targetTypeId" when unbound, else "targetTypeId|encodedKey".
 */
public final class BRef
  extends BSimple
{
  /** An unbound ref to the type. */
  public static BRef make(BOrionTypeId targetTypeId)
  {
    return new BRef(targetTypeId, null, null);
  }

  /** An unbound ref to the type. */
  public static BRef make(BTypeSpec targetTypeSpec)
  {
    return make(BOrionTypeId.make(targetTypeSpec));
  }

  /** A ref to the row of the type whose key is the id. */
  public static BRef make(BTypeSpec targetTypeSpec, BSimple id)
  {
    return new BRef(BOrionTypeId.make(targetTypeSpec), id, null);
  }

  /** A ref to the object, resolved to it. */
  public static BRef make(BIOrionObject target)
  {
    OrionType type = target.getOrionType();
    return new BRef(type.getOrionTypeId(), (BSimple)target.get(type.getKey()[0]), target);
  }

  private BRef(BOrionTypeId targetTypeId, BSimple id, BIOrionObject target)
  {
    this.targetTypeId = targetTypeId;
    this.id = id;
    this.target = target;
  }

  public BOrionTypeId getTargetOrionTypeId() { return targetTypeId; }

  public BTypeSpec getTargetTypeSpec() { return targetTypeId.getTypeSpec(); }

  /** The key value of the referenced row; null when unbound. */
  public BSimple getId() { return id; }

  /** True when the ref names a row. */
  public boolean isBound() { return id != null; }

  /** True when the referenced object was read with this ref. */
  public boolean isResolved() { return target != null; }

  /** The referenced object read with this ref, or null. */
  public BIOrionObject getTarget() { return target; }

  /** The referenced object: the one read with this ref, else read now in the session; null when unbound or missing. */
  public BIOrionObject getTarget(OrionSession session)
  {
    if (target != null || id == null) return target;
    OrionType type = session.getOrionDatabase().getType(targetTypeId);
    return type == null ? null : session.read(type, id);
  }

  /** Keep the object read for this ref (its key must be this ref's id). */
  public void resolve(BIOrionObject target)
  {
    this.target = target;
  }

  /** The display string of the target, read in the session when needed. */
  public String toDisplayString(OrionSession session)
  {
    BIOrionObject t = getTarget(session);
    if (t != null) return t.toDisplayString(session);
    return id == null ? "null" : id.toString(session);
  }

////////////////////////////////////////////////////////////////
// BSimple
////////////////////////////////////////////////////////////////

  public String encodeToString()
    throws IOException
  {
    String t = targetTypeId.encodeToString();
    return id == null ? t : t + '|' + id.encodeToString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    int bar = s.indexOf('|');
    BOrionTypeId typeId = BOrionTypeId.make(bar < 0 ? s : s.substring(0, bar));
    if (bar < 0) return make(typeId);
    return new BRef(typeId, (BSimple)keyDefault(typeId).decodeFromString(s.substring(bar + 1)), null);
  }

  /** The default value of the single key of the target type, which tells how a key is decoded. */
  private static BSimple keyDefault(BOrionTypeId typeId)
  {
    Type t = typeId.getTypeSpec().getResolvedType();
    Property[] key = ((OrionType)t).getKey();
    if (key.length != 1) throw new OrionException("Ref targets must have exactly one key column: " + typeId);
    return (BSimple)key[0].getDefaultValue();
  }

  public String toString(Context cx)
  {
    return id == null ? targetTypeId.toString(cx) : targetTypeId.toString(cx) + '|' + id.toString(cx);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof BRef)) return false;
    BRef r = (BRef)o;
    return targetTypeId.equals(r.targetTypeId) && (id == null ? r.id == null : id.equals(r.id));
  }

  public int hashCode()
  {
    return targetTypeId.hashCode() * 31 + (id == null ? 0 : id.hashCode());
  }

  public static final BRef NULL = new BRef(BOrionTypeId.NULL, null, null);
  public static final BRef DEFAULT = NULL;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRef.class);

  private final BOrionTypeId targetTypeId;
  private final BSimple id;
  private BIOrionObject target;
}
