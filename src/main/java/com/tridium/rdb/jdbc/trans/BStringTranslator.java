/*
 * Converts string values to and from a varchar column, with a second large-text path chosen on
 * each call by a "clob" facet in the context. Writes either bind the text directly, stream it
 * through a reader, or hand it to the dialect, depending on usesDefaultClobTranslator. Reads
 * either take the column string or drain a character stream into a buffer. A null column comes
 * back as an empty string on the plain path and as BString.DEFAULT on the stream path.
 */
package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringTranslator is a column translator for character strings.
 */
public class BStringTranslator
  extends BColumnTranslator
{
  public BStringTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    super(dialect, defaultValue);
  }

  private static final String CLOB = "clob";

  /**
   * Returns BSqlType.sqlVarchar.
   */
  public BSqlType getSqlType()
  {
    return BSqlType.sqlVarchar;
  }

  /**
   * Method for converting the column type to the SqlType.
   */
  public void setPreparedStatementValue(RdbmsPreparedStatement prep, int idx, BValue value, Context cx)
  {
    String s = ((BString)value).getString();

    // The clob path applies only when a context is given and its facets set "clob" to true; a null
    // context or a missing facet falls through to plain setString.
    if (cx != null && cx.getFacets().getb(CLOB, false))
    {
      if (getDialect().usesDefaultClobTranslator())
      {
        prep.setCharacterStream(idx, new StringReader(s), s.length());
      }
      else
      {
        // let the dialect write the clob value
        getDialect().setClobValue(prep, idx, s);
      }

    }
    else
    {
      prep.setString(idx, s);
    }
  }
  
  /**
   * Method for converting the result set into the column type.
   */
  public BValue getResultSetValue(RdbmsResultSet rs, int idx, Context cx)
  {
    if (cx != null && cx.getFacets().getb(CLOB, false))
    {
      try
      {
        Reader r = rs.getCharacterStream(idx);

        if (r == null)
        {
          return BString.DEFAULT;
        }

        // read the whole clob into a buffer
        StringBuffer sb = new StringBuffer();
        char[] buf = new char[1024];
        int amt;

        // read returns -1 at end of stream, and each pass appends only the amt chars actually
        // read, so a final partial read of 300 chars adds just those 300.
        while ((amt = r.read(buf, 0, 1024)) >= 0)
        {
          sb.append(buf, 0, amt);
        }

        return BString.make(sb.toString());
      }
      catch (IOException e)
      {
        throw new BajaRuntimeException(e);
      }
    }
    else
    {
      String s = rs.getString(idx);

      if (s == null)
      {
        s = "";
      }

      return BString.make(s);
    }
  }

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BStringTranslator.class);
}
