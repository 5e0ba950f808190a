/*
 * A graph node that filters series by a BQL query held in queryText. The text is parsed into an
 * expression when the node starts and again whenever queryText changes while running; a parse
 * failure sets the node to fault and clears the expression. doResolve wraps each source table in a
 * BBqlFilterTable that receives this node. accept evaluates the parsed expression against an
 * object and rejects everything while no expression is held. On change, hex trendFlags predicates
 * are rewritten into named flag tests before parsing.
 */
package com.tridium.seriestransform.filter;

import com.tridium.bql.compiler.BqlTokenizer;
import com.tridium.bql.compiler.ExprParser;
import com.tridium.bql.expression.ExprEngine;
import com.tridium.seriestransform.SeriesColumn;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.query.BExpression;
import javax.baja.seriestransform.BSeriesTransformTable;
import javax.baja.seriestransform.graph.BGraphNode;
import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.seriestransform.graph.GraphNodeParams;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilterNode.
 *
 */
@NiagaraType
@NiagaraProperty(
  name = "queryText",
  type = "String",
  defaultValue = ""
)
public class BBqlFilterNode
  extends BGraphNode
{

////////////////////////////////////////////////////////////////
// Property "queryText"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>queryText</code> property.
   * @see #getQueryText
   * @see #setQueryText
   */
  public static final Property queryText = newProperty( 0, "", null );
  
  /**
   * Get the <code>queryText</code> property.
   * @see #queryText
   */
  public String getQueryText() { return getString( queryText ); }
  
  /**
   * Set the <code>queryText</code> property.
   * @see #queryText
   */
  public void setQueryText( String v ) { setString( queryText, v, null ); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType( BBqlFilterNode.class );
  
  /**
   * Parsed query; null before started runs and after any failed parse, which makes accept return
   * false.
   */
  private BExpression expr;

  public BBqlFilterNode()
  {
  }

  @Override
  protected BSeriesTransformTable[] doResolve(BSeriesTransformTable[] sourceTables, GraphNodeParams params, BOrd base)
  {
    List<BBqlFilterTable> results = new LinkedList<>();

    for(BSeriesTransformTable table : sourceTables)
    {
      BBqlFilterTable filterTable = new BBqlFilterTable(getName(), getSchema(), this, table);

      results.add(filterTable);
    }

    return results.toArray(new BSeriesTransformTable[results.size()]);
  }

  @Override
  public BSeriesSchema doGetSchema()
  {
    BSeriesSchema schema = new BSeriesSchema();

    schema.add(
      SeriesColumn.COL_TIMESTAMP,
      BAbsTime.TYPE.getTypeSpec(),
      0,
      BFacets.make(BFacets.MIN, BAbsTime.DEFAULT),
      null);

    BGraphNode[] inputSources = getSources();

    if(inputSources.length > 0)
    {
      BGraphNode src = inputSources[0];
      // A source's schema replaces the timestamp-only schema built above, so that schema is used
      // only when the node has no sources.
      return src.getSchema();
    }
    return schema;
  }

  @Override
  public void started()
  {
    try
    {
      // Parses the stored text as is; the fixFlags rewrite is applied only in changed.
      expr = parser.parse(new BqlTokenizer(getQueryText()));
      setStatus(BStatus.ok);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      // An empty query also fails to parse and leaves the node in fault, but no message is written
      // for it.
      if(!getQueryText().isEmpty())
      {
        getTransformInputs().setValue("Invalid BQL expression.");
      }
      setStatus(BStatus.fault);

      expr = null;
    }
  }

  @Override
  public void changed(Property property, Context context)
  {
    super.changed(property, context);

    // Skipped while decoding or not running, so loading a saved query does not rewrite it; started
    // parses it later.
    if (isRunning() && context != Context.decoding)
    {
      if (property.equals(queryText))
      {
        String queryString = getQueryText();
        // If this set re-enters changed, fixFlags finds no hex predicate left in the rewritten
        // text, so the text stays the same.
        setQueryText(fixFlags(queryString));

        try
        {
          expr = parser.parse(new BqlTokenizer(getQueryText()));
          setStatus(BStatus.ok);
        }
        catch (Exception e)
        {
          e.printStackTrace();
          if(!getQueryText().isEmpty())
          {
            getTransformInputs().setValue("Invalid BQL expression.");
          }
          setStatus(BStatus.fault);

          expr = null;
        }
      }
    }
  }

  public boolean accept(BObject obj)
  {
    if(expr != null)
    {
      // The expression's result is cast to BIBoolean, so the query must evaluate to a boolean.
      return ((BIBoolean)exprEngine.evaluate(expr, obj, null)).getBoolean();
    }

    return false;
  }

  @Override
  public void doCheckSchema()
  {
    getTransformInputs().setStatus(BStatus.ok);
    getTransformInputs().setValue("schema");
  }

  @Override
  public BIcon getIcon()
  {
    String iconsrc = lex.getText("filter.icon");
    return BIcon.make(BOrd.make(iconsrc));
  }

  public static String fixFlags(String query)
  {
    final String marker = "\u00bf\u263a";

    // Make it easy to split on the AND or OR operators by surrounding them with a marker so each part is a single predicate or operator.
    String prepped = query.replace(" AND ", marker + " AND " + marker);
    // Both operators need a space on each side to be marked. For "trendFlags = a AND x = 1" the
    // split yields "trendFlags = a", " AND " and "x = 1".
    prepped = prepped.replace(" OR ", marker + " OR " + marker);

    // The string array containing the predicates
    String[] predicateArray = prepped.split(marker);

    // Regex matching to find the predicates that have hex flags
    Pattern flags = Pattern.compile("trendFlags (!=|=) [a-f0-9]");

    // Loop through the predicates and change the predicates with the hex notation
    for (int i = 0; i < predicateArray.length; i++)
    {
      // matches() needs the whole piece to fit, so only an exact single lowercase hex digit
      // predicate with no extra spaces or parentheses is rewritten.
      Matcher matcher = flags.matcher(predicateArray[i]);
      if (matcher.matches())
      {
        // If the predicate contains " != " then usingEqualityOperator should be false. E.g. "trendFlags != a"
        boolean usingEqualityOperator = !predicateArray[i].contains(" != ");

        MatchResult mresult = matcher.toMatchResult();
        // Find the last character of the matched string
        int flagIndex = mresult.end() - 1;
        char flagHex = predicateArray[i].charAt(flagIndex);
        int flagHexDecoded = Integer.parseInt(String.valueOf(flagHex), 16);
        // For "trendFlags = a", 10 becomes "(trendFlags.modified = true OR trendFlags.outOfOrder =
        // true)", and the join gives that text followed by " AND x = 1".
        predicateArray[i] = hexToFlagQuery(flagHexDecoded, usingEqualityOperator);
      }
    }

    // Rejoin the string
    return String.join("", predicateArray);
  }

  public static String hexToFlagQuery(int flagValue, boolean usingequalityoperator)
  {

    // The value must be 0 to 15, which is all fixFlags can pass. Padding to four characters maps
    // the 8 bit to modified, 4 to hidden, 2 to outOfOrder and 1 to start; for example, 5 gives
    // "0101", meaning hidden and start.
    String bitString = Integer.toBinaryString(flagValue);

    if(bitString.length() == 1)
      bitString = "000" + bitString;
    else if(bitString.length() == 2)
      bitString = "00" + bitString;
    else if(bitString.length() == 3)
      bitString = '0' + bitString;

    boolean modified = false;
    boolean hidden= false;
    boolean outOfOrder = false;
    boolean start = false;

    if(bitString.charAt(0) == '1')
      modified = true;
    if(bitString.charAt(1) == '1')
      hidden = true;
    if(bitString.charAt(2) == '1')
      outOfOrder = true;
    if(bitString.charAt(3) == '1')
      start = true;

    int flagCount = 0;
    StringBuilder sb = new StringBuilder();
    String or = " OR ";

    if(modified)
    {
      flagCount++;
      sb.append("trendFlags.modified = true");
    }
    if(hidden)
    {
      if(flagCount > 0)
        sb.append(" OR ");
      sb.append("trendFlags.hidden = true");
      flagCount++;
    }
    if(outOfOrder)
    {
      if(flagCount > 0)
        sb.append(" OR ");
      sb.append("trendFlags.outOfOrder = true");
      flagCount++;
    }
    if(start)
    {
      if(flagCount > 0)
        sb.append(" OR ");
      sb.append("trendFlags.start = true");
      flagCount++;
    }

    // The brackets keep the OR group together when it sits beside AND and when a leading '!'
    // negates it.
    if (flagCount >= 2)
    {
      // If 2 or more we need to wrap in brackets
      sb.insert(0, '(');
      sb.append(')');
    }

    if(flagCount == 0)
    {
      // A zero hex flag always matches
      sb.append("true = true");
      return sb.toString();
    }

    if(!usingequalityoperator)
    {
      // For a != predicate, the '!' negates the bracketed OR group, or the single test when only
      // one flag is set.
      sb.insert(0, '!');
    }

    return sb.toString();
  }

  private final ExprEngine exprEngine = new ExprEngine(null);
  /**
   * The parser is static and shared by all nodes, while each node keeps its own evaluation engine.
   */
  private static final ExprParser parser = new ExprParser();

}
