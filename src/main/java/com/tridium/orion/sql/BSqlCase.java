package com.tridium.orion.sql;

import javax.baja.nre.util.Array;
import javax.baja.query.BExpression;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSqlCase is a "WHEN ... [CASE]...THEN" expression.
 * Consider the normal 'case' expression in java.<br>
 * <li><pre>
 *     <code>switch (i)
 *        {
 *          case 1:
 *             return "ONE";
 *          case 2:
 *             return "TWO";
 *          case 3:
 *             return "THREE";
 *          default:
 *            return "OTHER";
 *        }</code>
 *</pre>
 *
 * It expresses that it might be possible to select between some Strings
 * based on an integer value.
 *
 * The <i>WHEN</i>, <i>CASE</i>, <i>THEN</i> extension to Sql expresses
 * a similar notion.  Assume a project with some sort of <i>TreeNode</i>
 * extent that can be rendered in a browser.
 * Further assume that there are 3 kinds of <i>TreeNode</i> that take up
 * lots of room on the screen and therefore should be truncated.  At the
 * same time we can live with the full text of any other nodes.  With respect
 * of truncated items make them display no more than 65 chars including three
 * periods in that case:
 * <ul><pre>
 * <code> select CASE
 *          when kind = 'Truncate' then texts.text[1, 62] + '...'
 *          else text
 *        END
 * from texts </code>
 * </pre>
 * </ul>
 *
 * To build such an expression use one of these configurations:
 *
 * <ul>
 * <li> <pre>
 *      whenThen(
 *        eq(SqlColumns.make("kind"), SqlColumns.make("Truncate"))),
 *        substring(SqlColumns.make("texts.text"), makeInt(1), makeInt(62))
 *        .concat(SqlColumns.make("-"))
 *        .concat(SqlColumns.make("-"))
 *        .concat(SqlColumns.make("-")))
 *      .setElse(makeString("text"))
 *      </pre>
 *      </li>
 *
 * <li> <pre>
 *      setCase(SqlColumns.make("kind"))
 *      . whenThen(
 *        makeString("Truncate")
 *        substring(SqlColumns.make("texts.text"), makeInt(1), makeInt(62))
 *        .concat(SqlColumns.make("-"))
 *        .concat(SqlColumns.make("-"))
 *        .concat(SqlColumns.make("-")))
 *       .setElse(makeString("text"))
 *       </pre>
 *       </li>
 * </ul>
 * If more than one pair of <i>WHEN</i>, <i>THEN</i> clauses are needed
 * create an instance of the internally defined class <i>BSqlCase.WhenTuple</i>
 * for each pair and call <i>whenThen(WhenTuple)</i> with each tuple.<br>
 *
 */
public class BSqlCase
  extends BExpression
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSqlCase.class);

////////////////////////////////////////////////////////////////
// Field Names
////////////////////////////////////////////////////////////////

  private static final String caseField = "sql_case";
  /**
   * Each WHEN/THEN pair is stored as two slots that share an index, such as sql_when_0 and
   * sql_then_0, then sql_when_1 and sql_then_1. The index links the two halves of a pair.
   */
  private static final String elseField = "sql_else";
  private static final String whenPrefix = "sql_when_";
  private static final String thenPrefix = "sql_then_";

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BSqlCase() { }
  public BSqlCase(BExpression caseExpr) {
    setCase(caseExpr);
  }

////////////////////////////////////////////////////////////////
// Case
////////////////////////////////////////////////////////////////

  /**
   * Set the <i>CASE</i> expression for the clause.
   *
   * @param caseExpr selects one of the when/then clauses.
   * @return itself
   */
  public BSqlCase setCase(BExpression caseExpr) {
    // The old case slot is removed first so that a new one replaces it. Passing null leaves no
    // CASE operand, which gives the searched form, WHEN condition THEN value.
    if (hasCase()) { remove(caseField); }
    if (caseExpr != null) {add(caseField, caseExpr);}
    return this;
  };

  public BExpression getCase() {
    return (BExpression)get(caseField);
  }

  public boolean hasCase() {
    return getCase() != null;
  }

////////////////////////////////////////////////////////////////
// Else
////////////////////////////////////////////////////////////////

  /**
   * Add a <i>ELSE</i> to the WHEN/CASE/THEN construct.
   *
   * @param elseExpr is the expression to be evaluated if no when expression
   *        evaluates to true.
   * @return itself
   */
  public BSqlCase setElse(BExpression elseExpr) {
    // The old else slot is removed first so that a new one replaces it. Passing null drops the
    // ELSE branch entirely.
    if (hasElse()) { remove(elseField); }
    if (elseExpr != null) {add(elseField, elseExpr); }
    return this;
  };

  public BExpression getElse() {return (BExpression)get(elseField);}
  public boolean hasElse()     {return getElse() != null;}

////////////////////////////////////////////////////////////////
// WhenThen
////////////////////////////////////////////////////////////////

  /**
   * Add a when/then tuple to the when statement.
   *
   * @param tuple is the WHEN/THEN tuple to append to the WHEN statement.
   * @see WhenTuple
   * @return itself
   */
  public BSqlCase whenThen(WhenTuple tuple) {
    // A tuple with a null half fails here with a NullPointerException, the same as the
    // two-argument form.
    return whenThen(tuple.whenExpr, tuple.thenExpr);
  }

  /**
   * Add a when/then tuple to the when statement.
   *
   * @param whenExpr is the WHEN expression whose truth triggers evaluation of the THEN expression.
   * @param thenExpr is the THEN expression to be evaluated if <i>whenExpr</i> evaluates to <i>true</i>;
   * @return itself
   */
  public BSqlCase whenThen(BExpression whenExpr, BExpression thenExpr) {
    if (whenExpr == null) throw new NullPointerException("whenExpr is null");
    if (thenExpr == null) throw new NullPointerException("thenExpr is null");
    // Scans from index 0 up to the first unused when slot. With pairs 0 and 1 present, idx becomes
    // 2.
    int idx = 0;
    while (get(whenPrefix + idx) != null) idx++;
    // A then slot at the free index with no matching when means the pairs are out of step. Adding
    // anyway would leave a then slot without its when, so this is refused.
    if (get(thenPrefix + idx) != null) {
      throw new IllegalStateException("When/Then count mismatch");
    }
    // The when slot and the then slot are always added together under the same index. That keeps
    // the count of each kind equal.
    add(whenPrefix + idx, whenExpr);
    add(thenPrefix + idx, thenExpr);
    return this;
  }

  public WhenTuple[] getWhenTuples() {
    Array<WhenTuple> arr = new Array<WhenTuple>(WhenTuple.class);
    BExpression w = null, t = null;
    // Iteration stops at the first missing when slot, so no pair after a gap in the numbering is
    // returned.
    for (int idx = 0; (w = (BExpression)get(whenPrefix + idx))!= null; idx++) {
      t = (BExpression)get(thenPrefix + idx);
      if (t == null) {
        // A when with no then at the same index is an inconsistent state and is reported, not
        // skipped.
        throw new IllegalStateException("When/Then mismatch: " + idx);
      }
      arr.add(new WhenTuple(w, t));
    }
    // The array is sized to the pairs found. If there are no pairs, it is empty.
    return arr.trim();
  }

  /**
   * WhenTuple models each WHEN ... THEN pair of a CASE/WHEN/THEN
   * statement.
   */
  public static final class WhenTuple {

    /**
     * Neither half is checked here; whenThen rejects null halves when the tuple is used.
     */
    public WhenTuple(BExpression whenExpr, BExpression thenExpr) {
      this.whenExpr = whenExpr;
      this.thenExpr = thenExpr;
    }

    public final BExpression whenExpr;
    public final BExpression thenExpr;

  }

}

////////////////////////////////////////////////////////////////
// End BSqlCase
////////////////////////////////////////////////////////////////
