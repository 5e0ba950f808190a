package com.tridium.seriestransform;

import com.tridium.seriestransform.graph.BTransformGraph;

import java.io.IOException;
import java.util.StringJoiner;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * ORD query of the form "transform:<graphOrd>?<param>=<value>?...", holding the graph ORD and the
 * raw parameter string.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "queryParams",
    type= "String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "graphOrd",
    type="BOrd",
    defaultValue = "BOrd.NULL"
  )
})
public final class BTransformQuery
        extends BComponent
        implements OrdQuery
{
  public static final Property queryParams = newProperty(0, "", null);
  public String getQueryParams() { return getString(queryParams); }
  public void setQueryParams(String v) { setString(queryParams, v, null); }

  public static final Property graphOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getGraphOrd() { return (BOrd)get(graphOrd); }
  public void setGraphOrd(BOrd v) { set(graphOrd, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BTransformQuery.class);

  private static final char COMPLEX_START_CHAR = '(';
  private static final char COMPLEX_END_CHAR = ')';
  private static final String PARAM_SEPARATOR = "?";

  public BTransformQuery()
  {

  }

  // Accepts the body with or without a leading "transform" plus one separator character, e.g.
  // "transform:slot:/g?a=1".
  public BTransformQuery(String body)
  {
    if (body.startsWith("transform"))
    {
      body = body.substring("transform".length() + 1);
    }

    if (!body.isEmpty())
    {
      int paramIndex = body.indexOf(PARAM_SEPARATOR);
      // The query string keeps its leading "?", e.g. "slot:/g?a=1" gives graph "slot:/g" and
      // params "?a=1". A "?" at index 0 is not treated as a separator, so the whole body becomes
      // the graph ORD.
      if (paramIndex > 0)
      {
        String graphOrdStr = body.substring(0, paramIndex);
        setGraphOrd(BOrd.make(graphOrdStr));
        String queryString = body.substring(paramIndex);
        setQueryParams(queryString);
      }
      else
      {
        setGraphOrd(BOrd.make(body));
      }
    }
  }


  public boolean isHost()
  {
    return false;
  }

  public boolean isSession()
  {
    return false;
  }

  public void normalize(OrdQueryList list, int i)
  {
  }

  public String getBody()
  {
    BOrd graphOrd = getGraphOrd();
    String queryParams = getQueryParams();

    // Makes sure the query string starts with "?" before it is appended to the graph ORD.
    if (!queryParams.isEmpty() && !queryParams.startsWith(PARAM_SEPARATOR))
    {
      queryParams = PARAM_SEPARATOR + queryParams;
    }

    // With no graph ORD the body is empty and any parameters are dropped.
    if (graphOrd == BOrd.NULL)
    {
      return "";
    }
    return graphOrd.toString() + queryParams;
  }

  public String getScheme()
  {
    return "transform";
  }


  public String toString(Context context)
  {
    return getScheme() + ':' + getBody();
  }

  /**
   * Append a parameter path and its encoded value to the query params,
   * unless the parameter is already present.
   * @param path Slot Path of parameter
   * @param value Value of parameter
   * @throws IOException
   */
  public void encodeParameter(SlotPath path, BValue value)
          throws IOException
  {
    if (null == path) return;
    String paramQuery = getQueryParams();
    BComponent queryMap = parseQueryParams(paramQuery);
    // Skips a path that is already present, so the first value encoded for a path is the one kept.
    if (queryMap.get(SlotPath.escape(path.getBody())) == null)
    {
      String encodedValue = "null";

      if (null != value)
      {
        encodedValue = encodeQueryValue(value);
      }

      // A null value is written as the literal "null".
      paramQuery += PARAM_SEPARATOR + path.getBody() + "=" + encodedValue;
      setQueryParams(paramQuery);
    }
  }

  /**
   * Decodes the value embedded within the query params
   * and associates it with the param described within the query parameters.
   * @return The decoded query parameters
   */
  public NQueryParameters decodeQueryParameters(BTransformGraph graph)
          throws IOException
  {
    NQueryParameters decodedValues = new NQueryParameters();
    String params = getQueryParams();
    BComponent queryMap = parseQueryParams(params);
    for (Property property : queryMap.getProperties())
    {
      // Map keys are stored escaped by parseQueryParams, so they are unescaped here to rebuild the
      // slot path.
      SlotPath slotPath = new SlotPath(SlotPath.unescape(property.getName()));
      BValue properties = queryMap.get(property);
      BValue values = decodeParamValue(properties, slotPath, graph);
      decodedValues.put(slotPath, values);
    }

    return decodedValues;
  }

  /**
   * Decodes the parameter value sent in the query string
   * of a query module
   * @param paramValue Value stored within the parsed slot of the query string
   *                   of a query module.
   * @param slotPath Slot Path containing the query params
   * @param graph Parent graph associated with the query params
   * @return The value to be substituted for the query parameters
   * @throws IOException
   */
  private static BValue decodeParamValue(BValue paramValue, SlotPath slotPath, BTransformGraph graph)
          throws IOException
  {
    // The slot path is resolved against the graph to get the current value, which sets the
    // expected type and is the object a complex value updates. Mismatched shapes decode to null.
    BValue defaultValue = (BValue)BOrd.make(slotPath).resolve(graph).get();
    return decodeParamValue(paramValue, defaultValue, graph);
  }

  /**
   * Decodes the parameter value against defaultValue, the current value it replaces
   */
  private static BValue decodeParamValue(BValue paramValue, BValue defaultValue, BTransformGraph graph)
          throws IOException
  {
    if (defaultValue instanceof BComplex && paramValue instanceof BComponent)
    {
      // Complex Value
      return decodeComplexValue((BComponent) paramValue, defaultValue, graph);
    }
    else if (defaultValue instanceof BSimple && paramValue instanceof BString)
    {
      // Simple Type
      return decodeSimpleValue(defaultValue, ((BString)paramValue).getString());
    }
    return null;
  }

  /**
   * Decodes a simple value from a BValue instance and a string
   * @param instance Simple Value instance
   * @param value Value to be decoded
   * @return BSimple containing the value in the passed instance
   * @throws IOException If decoding fails, I/O exception is thrown
   */
  private static BSimple decodeSimpleValue(BValue instance, String value)
          throws IOException
  {
    BSimple simple = (BSimple) instance;
    return (BSimple) simple.decodeFromString(value);
  }

  /**
   * Utility for decoding a complex type associated with a query parameter
   * @param complexProps BComponent containing the value
   * @param value BValue to be updated
   * @param graph Parent graph of the query parameters
   * @return The associated complex with the updated value based on the query params
   * @throws IOException Thrown on decoding failure
   */
  private static BComplex decodeComplexValue(BComponent complexProps, BValue value, BTransformGraph graph)
          throws IOException
  {
    // The resolved default is changed in place, so complex values update the graph's own object.
    BComplex complex = (BComplex) value;
    for (Property property : complexProps.getProperties())
    {
      SlotPath slotPath = new SlotPath(SlotPath.unescape(property.getName()));
      BValue propValue = complexProps.get(property);

      String[] names = slotPath.getNames();
      // Only the last name of the nested path is used as the property name on the complex.
      String propName = names[names.length - 1];
      BValue decodedValue = decodeParamValue(propValue, complex.get(propName), graph);

      // On a plain BComplex, a name it does not already have is ignored.
      if (null != complex.get(propName))
      {
        // If property exists we can simply replace it
        complex.set(propName, decodedValue);
      }
      else if (complex instanceof BComponent)
      {
        // If property doesn't exist we add it to the complex dynamically
        ((BComponent)complex).add(propName, decodedValue);
      }
    }
    return complex;
  }

  /**
   * Parse the value from a param query string
   * @param query Query string.
   * @return A map containing the associated property and parameter values.
   */
  private static BComponent parseQueryParams(String query)
  {
    BComponent params = new BComponent();
    String[] paramQueries = TextUtil.split(query, PARAM_SEPARATOR.charAt(0));
    for (String paramQuery : paramQueries)
    {
      while (!paramQuery.isEmpty())
      {
        int setIdx = paramQuery.indexOf('=');
        if (setIdx < 0) break;
        String slotPath = SlotPath.escape(paramQuery.substring(0, setIdx));
        paramQuery = paramQuery.substring(setIdx + 1);

        if (paramQuery.indexOf(COMPLEX_START_CHAR) == 0)
        {
          // Complex Value
          String queryVal = parseComplexValue(paramQuery);
          BComponent complexValue = parseQueryParams(queryVal);
          params.add(slotPath, complexValue);
          // 2 = COMPLEX_START_CHAR + COMPLEX_END_CHAR
          paramQuery = paramQuery.substring(queryVal.length() + 2);
          if (paramQuery.startsWith(",")) paramQuery = paramQuery.substring(1);
        }
        else
        {
          // Simple Value
          int commaIdx = paramQuery.indexOf(',');
          if (commaIdx < 0)
          {
            params.add(slotPath, BString.make(paramQuery));
          }
          else
          {
            params.add(slotPath, BString.make(paramQuery.substring(0, commaIdx)));
          }
          // Stops when no comma follows.
          if (commaIdx < 0) break;

          paramQuery = paramQuery.substring(commaIdx + 1);
        }
      }
    }

    return params;
  }

  /**
   * Encodes a complex's properties as name=value pairs
   * @param properties Set of properties being encoded
   * @param complex Complex object
   * @return Set of encoded query params concatenated as string.
   * @throws IOException
   */
  private static String encodeProperties(Property[] properties, BComplex complex)
          throws IOException
  {
    // Pairs are joined with "," to match the parser; names are not escaped.
    StringJoiner encoded = new StringJoiner(",");
    for (Property p : properties)
    {
      String name = p.getName();
      BValue v = complex.get(p);
      encoded.add(name + "=" + encodeQueryValue(v));
    }
    return encoded.toString();
  }

  /**
   * Encodes a value for the query string
   * @param value Value to be encoded
   * @return the string encoded bValue as a string
   * @throws IOException Thrown on I/O failure on encoding
   */
  private static String encodeQueryValue(BValue value)
          throws IOException
  {
    String encoded = null;
    if (value instanceof BSimple)
    {
      // Simple Value
      encoded = ((BSimple)value).encodeToString();
    }
    else if (value instanceof BComplex)
    {
      // Complex
      encoded = String.valueOf(COMPLEX_START_CHAR);
      BComplex complex = ((BComplex)value);
      Property[] properties = complex.getFrozenPropertiesArray();
      // Static and dynamic properties are two groups joined by a comma when both have pairs.
      encoded += encodeProperties(properties, complex);

      // If Component encode dynamic properties
      if (complex instanceof BComponent)
      {
        BComponent component = (BComponent) complex;
        Property[] dynamic = component.getDynamicPropertiesArray();
        if (properties.length > 0 && dynamic.length > 0) encoded += ",";
        encoded += encodeProperties(dynamic, component);
      }

      encoded += COMPLEX_END_CHAR;
    }
    return encoded;
  }

  /**
   * Parses an encoded complex value from
   * query parameter string
   * @param body Query parameter as passed through query string
   * @return The parsed complex query param value as a string
   */
  private static String parseComplexValue(String body)
  {
    // Counts open parentheses, starting at 1 for the leading "(" already skipped.
    int openCount = 1;
    int endIdx = 0;
    int offset = 1;
    while (openCount != 0)
    {
      int mapStartIdx = body.indexOf(COMPLEX_START_CHAR, offset);
      int mapEndIdx = body.indexOf(COMPLEX_END_CHAR, offset);

      // If no closing parenthesis is found, everything after "(" is returned.
      if (mapEndIdx < 0)
      {
        endIdx = -1;
        break;
      }

      if (mapStartIdx >= 0 && mapStartIdx < mapEndIdx)
      {
        openCount++;
        offset = mapStartIdx + 1;
      }
      else
      {
        openCount--;
        endIdx = mapEndIdx;
        offset = mapEndIdx + 1;
      }
    }
    String mapContents;
    // endIdx is the index in body of the matching ")".
    if (endIdx > 0)
    {
      mapContents = body.substring(1, endIdx);
    }
    else
    {
      mapContents = body.substring(1);
    }
    return mapContents;
  }
}
