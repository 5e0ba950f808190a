/*
 * Frozen enum with ordinals 0 to 3 for unspecified, created, deleted and modified. Both make
 * overloads look up one of these four shared instances through the enum's range and never
 * construct new ones.
 */
package com.tridium.orion.priv.audit;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrionAuditType defines the enum used to represent the
 * type of event being recorded in the audit table
 */
public final class BOrionAuditType
    extends BFrozenEnum
{

  /**
   * These ordinals are the values passed to the private constructor below, so make(1) yields the
   * created constant.
   */
  public static final int UNSPECIFIED = 0;
  public static final int CREATED = 1;
  public static final int DELETED = 2;
  public static final int MODIFIED = 3;

  public static final BOrionAuditType unspecified = new BOrionAuditType(UNSPECIFIED);
  public static final BOrionAuditType created = new BOrionAuditType(CREATED);
  public static final BOrionAuditType deleted = new BOrionAuditType(DELETED);
  public static final BOrionAuditType modified = new BOrionAuditType(MODIFIED);


  /**
   * Resolves by ordinal through the range of the unspecified constant, passing false as the second
   * argument.
   */
  public static BOrionAuditType make(int ordinal)
  {
    return (BOrionAuditType)unspecified.getRange().get(ordinal, false);
  }

  public static BOrionAuditType make(String tag)
  {
    return (BOrionAuditType) unspecified.getRange().get(tag);
  }

  /**
   * The constructor is private, so only the four constants above exist.
   */
  private BOrionAuditType(int ordinal) { super(ordinal); }

  /**
   * DEFAULT is the same instance as unspecified, with ordinal 0.
   */
  public static final BOrionAuditType DEFAULT = unspecified;

  /////////////////
  //
  //  Type
  //
  /////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BOrionAuditType.class);
}
