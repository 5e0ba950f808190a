package com.tridium.orion;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * The type of an Orion object: how a class (or a type made at run time, such as the rows of a
 * query's projection) maps to a table. Static types are the framework types of BOrionObject
 * classes; a dynamic type belongs to no class of its own.
 */
public interface OrionType
{
  /** The space the type belongs to; null for a static type. */
  BOrionSpace getSpace();

  /** True for a type made at run time. */
  boolean isDynamic();

  BOrionTypeId getOrionTypeId();

  /** The id of the Orion super type, or null. */
  BOrionTypeId getSuperTypeId();

  /** The Orion super type, or null; BOrionObject is never one. */
  OrionType getOrionSuperType();

  /** True for the type of a BIOrionAssociation, which needs no key. */
  boolean isAssociation();

  Property getProperty(String name);

  Property[] getProperties();

  /** The properties without the transient flag: the columns of the table. */
  Property[] getPersistentProperties();

  /** The properties that make up the identity of an object of the type. */
  Property[] getKey();

  void addRelationship(Relationship rel);

  Relationship[] getRelationships();

////////////////////////////////////////////////////////////////
// The framework type
////////////////////////////////////////////////////////////////

  String getTypeName();
  BModule getModule();
  BTypeSpec getTypeSpec();
  TypeInfo getTypeInfo();
  String getDisplayName(Context cx);
  Class<?> getTypeClass();
  Type getSuperType();
  BObject getInstance();
  boolean isAbstract();
  boolean isFinal();
  boolean is(Type t);

  /** True when this type is, or extends, the other Orion type. */
  default boolean is(OrionType t) { return t instanceof Type && is((Type)t); }

  /** This type as a framework type. */
  default Type asType() { return (Type)this; }
}
