package com.tridium.orion.sql;

import javax.baja.query.BExpression;
import javax.baja.query.expression.BUnaryExpression;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIsNull models an "IS NULL" sql predicate
 */
public class BIsNull
  extends BUnaryExpression
{

////////////////////////////////////////////////////////////////
// Property - operand
////////////////////////////////////////////////////////////////

  /**
   * Return the operand of the expression.
   * @return the expression that is to be tested for null.
   */
  public BExpression getOperand() { return (BExpression)get(operand); }

  /**
   * Set the operand of the expression.
   * @param v is the operand to be tested for null.
   */
  public void setOperand(BExpression v) { set(operand,v,null); }

  /** Slot for the <i>operand</i> property.
   * @see #getOperand
   * @see #setOperand
   */
  public static final Property operand = newProperty(0, new BExpression(), null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIsNull.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * No-arg constructor for deserialization
   */
  public BIsNull() {}
  
  /**
   * The operand becomes the only child that the IS NULL test applies to.
   */
  public BIsNull(BExpression operand) { setOperand(operand); }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public String op()               { return " IS NULL"; }
  /**
   * Delegates to the property, so rendering always sees the current operand, including one
   * replaced later through setOperand.
   */
  public BExpression operand()     { return getOperand(); }
  /**
   * Postfix means the operator follows the operand, giving "x IS NULL". That is why op() starts
   * with a space: it keeps the operator apart from the operand text.
   */
  public boolean     isPostfix() { return true; }

}
////////////////////////////////////////////////////////////////
// End BIsNull
////////////////////////////////////////////////////////////////
