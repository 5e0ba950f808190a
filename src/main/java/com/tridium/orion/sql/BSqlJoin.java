package com.tridium.orion.sql;

import com.tridium.orion.OrionType;

import javax.baja.query.BExpression;
import javax.baja.query.BQueryNode;
import javax.baja.query.util.Predicates;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSqlJoin defines a basic join clause for a Sql <i>SELECT</i>
 * statement.  The following illustrates a join in a typical query:
 * <ul><kbd>SELECT *
 * FROM foo
 *      inner join bar
 *          on foo.id = bar.id
 *      left join goo
 *          on foo.id = goo.id
 *      right join zoo
 *          on foo.id = zoo.id</kbd>
 * </ul>
 *
 * A BSqlQuery can have multiple joins. All joins will be applied in the order
 * in which they are added to the query. The join type (INNER, LEFT OUTER,
 * RIGHT OUTER) can either be specified in each join, or by passing the join
 * type to the join method of BSqlQuery.
 *
 * @see BJoin
 * @see BSqlQuery
 *
 */
public class BSqlJoin
   extends BQueryNode
{

  ////////////////////////////////////////////////////////////////
  // Property - joinKind
  ////////////////////////////////////////////////////////////////

    /**
     * The type of the join: INNER is default.
     * @return one of (<i>BJoin.innerJoin</i>, <i>BJoin.leftOuterJoin</i> or <i>BJoin.rightOuterJoin</i>).
     * @see BJoin
     */
    public BJoin getJoinKind() { return (BJoin)get(joinKind); }

    /**
     * Set the kind of join.
     * @param v is the kind of join (enum).
     */
    public void setJoinKind(BJoin v) { set(joinKind,v,null); }

    /** Slot for the <i>joinKind</i> property.
     * @see #getJoinKind
     * @see #setJoinKind
     */
    public static final Property joinKind = newProperty(0, BJoin.innerJoin, null);

  ////////////////////////////////////////////////////////////////
  // Property - joinTable
  ////////////////////////////////////////////////////////////////

    /**
     * Retrieve the table to be used for the join condition.
     * @return the table.
     */
    public BSqlExtent getJoinTable() { return (BSqlExtent)get(joinTable); }

    /**
     * Set the table to be used in the join condition.
     * @param v is the table.
     */
    public void setJoinTable(BSqlExtent v) { set(joinTable,v,null); }

    /** Slot for the <i>joinTable</i> property.
     * @see #getJoinTable
     * @see #setJoinTable
     */
    public static final Property joinTable = newProperty(0, new BSqlExtent(), null);

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSqlJoin.class);

  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

    /**
     * No-arg constructor for deserialization
     */
    public BSqlJoin() { }

    public BSqlJoin(BJoin joinKind, BSqlExtent joinTable, BExpression onExpr) {
      init(joinKind, joinTable, onExpr);
    }

    public BSqlJoin(BJoin joinKind, BSqlField from, BSqlField to) {
      // The joined table is built from the "to" field's type and alias, so the ON clause can refer
      // to it by that alias. The "from" side must already be in the FROM list or in an earlier
      // join.
      BSqlExtent joinTbl = new BSqlExtent(to.getExtentType()).alias(to.getExtentAlias());
      // The ON condition is always an equality, written as from = to.
      BExpression on = Predicates.eq(from, to);

      init(joinKind, joinTbl, on);
    }

    public BSqlJoin(BSqlField from, BSqlField to) {
      this(BJoin.innerJoin, from, to);
    }

    public BSqlJoin(OrionType fromType, Property fromProp,
                    OrionType toType,   Property toProp) {
      // This always builds an inner join. BSqlQuery.join sets the requested kind after
      // construction.
      this(BJoin.innerJoin, new BSqlField(fromType, fromProp), new BSqlField(toType, toProp));
    }

  ////////////////////////////////////////////////////////////////
  // BSqlJoin
  ////////////////////////////////////////////////////////////////

    private void init(BJoin joinKind, BSqlExtent joinTable, BExpression onExpr) {
      setJoinKind(joinKind);
      setJoinTable(joinTable);
      setOnExpr(onExpr);
    }

    /**
     * Defines the <i>ON</i> statement for this join.
     * @param onExpr is a boolean Expression, typically an <i>BBinaryExpression</i> such as <i>BEquals</i>.
     */
    public void setOnExpr(BExpression onExpr) {
      // A join keeps a single ON expression. Any existing one is removed before the new one is
      // added.
      if (hasOnExpr()) { remove(getOnExpr()); }
      // The expression is added without a name, so getOnExpr finds it by type, not by slot name.
      add(null, onExpr);
    }

    /**
     * Retrieves the <i>ON</i> expression for this join.
     * @return the <i>ON</i> expression, <kbd>null</kbd> if not defined.
     * @see #setOnExpr
     */
    public BExpression getOnExpr() {
      // The ON expression is taken as the first child of type BExpression. Adding other
      // BExpression children to a join would make this ambiguous.
      return hasOnExpr() ? ((BExpression[])getChildren(BExpression.class))[0] : null;
    }

    /**
     * Answers whether a <i>ON</i> statement has been defined for this join.
     * @return <i>true</i>if defined.
     */
    private boolean hasOnExpr() {
      return ((BExpression[])getChildren(BExpression.class)).length > 0;
    }

} // End BSqlJoin

////////////////////////////////////////////////////////////////
// End BSqlJoin
////////////////////////////////////////////////////////////////
