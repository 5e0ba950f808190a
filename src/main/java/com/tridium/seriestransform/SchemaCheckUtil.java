/*
 * Decides whether a transform graph's schema can be charted. It needs a timestamp field of
 * absolute time type and a value field that is an enum or numeric. Reasons are gathered as
 * localized text joined by commas. A graph is chartable only when no reason was found.
 */
package com.tridium.seriestransform;

import com.tridium.seriestransform.graph.BTransformGraph;

import java.util.StringJoiner;

import javax.baja.seriestransform.graph.BSeriesSchema;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.Context;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

public abstract class SchemaCheckUtil
{

  public static boolean isChartable(BTransformGraph transformGraph, Context cx)
  {
    return getCannotChartReason(transformGraph, cx) == null;
  }

  public static String getCannotChartReason(BTransformGraph transformGraph, Context cx)
  {
    StringJoiner reasons = new StringJoiner(",");
    // With no reasons added, the joiner's length stays zero, so the method returns null instead of
    // an empty string.
    reasons.setEmptyValue("");
    BSeriesSchema schema = transformGraph.getSchema();

    if (!schema.hasField(VALUE_FIELD))
    {
      reasons.add(VALUE_REQUIRED);
    }
    else
    {
      BTypeSpec fieldTypeSpec = schema.getFieldType(VALUE_FIELD);
      Type type = fieldTypeSpec.getResolvedType();
      // A missing value field and a value field of the wrong type add the same reason text, so the
      // message cannot tell the two cases apart.
      if (!type.is(BEnum.TYPE) && !type.is(BINumeric.TYPE))
      {
        reasons.add(VALUE_REQUIRED);
      }
    }

    if (!schema.hasField(TIMESTAMP_FIELD))
    {
      reasons.add(TIMESTAMP_REQUIRED);
    }
    else
    {
      BTypeSpec fieldTypeSpec = schema.getFieldType(TIMESTAMP_FIELD);
      Type type = fieldTypeSpec.getResolvedType();
      if (!type.is(BAbsTime.TYPE))
      {
        reasons.add(TIMESTAMP_REQUIRED);
      }
    }

    if (reasons.length() == 0) return null;
    return reasons.toString();
  }

  private final static Lexicon lex = Lexicon.make(SchemaCheckUtil.class); // NOPMD
  private final static String TIMESTAMP_REQUIRED = lex.getText("fault.msg.timestampRequired");
  private final static String VALUE_REQUIRED = lex.getText("fault.msg.valueRequired");
  private final static String ADMIN_WRITE_REQUIRED = lex.getText("fault.msg.needAdminWrite");

  public final static String TIMESTAMP_FIELD = "timestamp";
  public final static String VALUE_FIELD = "value";
}
