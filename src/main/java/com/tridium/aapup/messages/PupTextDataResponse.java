/*
 * Wraps a received PUP message that carries one attribute's text and converts that text into Baja
 * double, boolean, enum or string values. The attribute name and text are read from the message
 * once, when the object is built. The first and last flags are asked of the message on each call.
 * Facets passed by the caller steer the boolean and enum conversions.
 */
package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.InvalidEnumException;
import javax.baja.util.Lexicon;

public class PupTextDataResponse extends PupResponse
  implements AaPupConst
{

  public PupTextDataResponse(PupReceivedMessage msg)
  {
    super(msg);
  }

  public String getAttributeName()
  {
    return attributeName;
  }


  public String getText()
  {
    return text;
  }

  public boolean isFirst()
  {
    return getIn().isFirst();
  }

  public boolean isLast()
  {
    return getIn().isLast();
  }

  /**
   * True only when the message is flagged both first and last, meaning this attribute is the only
   * one.
   */
  public boolean onlyAttribute()
  {
    return getIn().isFirst() & getIn().isLast();
  }

  /**
   * Tries a whole-number parse first, then a decimal parse, and yields NaN if both fail. For
   * example, "42" gives 42.0, "3.5" fails the long parse and gives 3.5, and "abc" gives NaN.
   */
  public BDouble getDouble()
  {
    try
    {
      Long aLong = Long.valueOf(text);
      return BDouble.make(aLong.doubleValue());
    }
    catch (NumberFormatException e)
    {
      try
      {
        double aDouble = Double.parseDouble(text);
        return BDouble.make(aDouble);
      }
      catch (NumberFormatException e1)
      {
        return BDouble.make(Double.NaN);
      }
    }
  }

  /**
   * Checks in order: a case-insensitive match on the facets' trueText or falseText (used only when
   * both are present), then a lexicon entry "point.boolean.define.<text>" equal to "1" or "0",
   * then fixed true words. Any other text is false.
   */
  public BBoolean getBoolean(BFacets facets)
  {
    if (facets != null)
    {
      BString trueText = (BString)facets.get("trueText");
      BString falseText = (BString)facets.get("falseText");

      if (trueText != null && falseText != null)
      {
        if (text.equalsIgnoreCase(trueText.getString()))
        {
          return BBoolean.TRUE;
        }
        if (text.equalsIgnoreCase(falseText.getString()))
        {
          return BBoolean.FALSE;
        }
      }
    }

    if ("1".equals(lex.getText("point.boolean.define." + text)))
    {
      return BBoolean.TRUE;
    }
    if ("0".equals(lex.getText("point.boolean.define." + text)))
    {
      return BBoolean.FALSE;
    }

    if (text.equalsIgnoreCase("true"))
    {
      return BBoolean.TRUE;
    }
    if (text.equalsIgnoreCase("one"))
    {
      return BBoolean.TRUE;
    }
    if (text.equalsIgnoreCase("1"))
    {
      return BBoolean.TRUE;
    }
    if (text.equalsIgnoreCase("positive"))
    {
      return BBoolean.TRUE;
    }
    if (text.equalsIgnoreCase("on"))
    {
      return BBoolean.TRUE;
    }

    return BBoolean.FALSE;

  }

  /**
   * Returns null when there are no facets, no range facet, or the text is neither a tag in the
   * range nor numeric.
   */
  public BEnum getEnum(BFacets facets)
  {
    if (facets != null)
    {
      BEnumRange range = (BEnumRange)facets.get("range");
      if (range == null)
      {
        return null;
      }
      try
      {
        return range.get(text);
      }
      catch (InvalidEnumException e)
      {
        // Numeric text is truncated to an ordinal, so "2.7" looks up ordinal 2.
        BDouble textAsDouble = getDouble();
        if (Double.isNaN(textAsDouble.getDouble()))
        {
          return null;
        }

        return range.get((int)textAsDouble.getDouble());
      }
    }
    return null;
  }

  public BString getString()
  {
    return BString.make(text);
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("PupAckResponse:() from " + getIn().getUnitNumber() + "\n")
      .append("  attributeName:" + attributeName + "\n")
      .append("     is first attribute:" + isFirst())
      .append("     is last attribute :" + isLast())
      .append("  text         :" + text);

    return sb.toString();
  }

  /**
   * These initializers run after super(msg), so getIn() is already set. Declaration order reads
   * the attribute name before the text.
   */
  String attributeName = getIn().readAttributeName();
  String text = getIn().readText();

  private static Lexicon lex = Lexicon.make("aapup");
}
