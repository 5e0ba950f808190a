/*
 * Converts values between stored doubles and editable text using facets from a context: min and
 * max bounds, units with optional conversion, precision, forced sign and separators. Parsing
 * lowercases the text and accepts inf and nan words. It uses scientific notation when an 'e' is
 * present, requires the whole string to be consumed, and converts from display units back to real
 * units. format runs the same steps in reverse. Decimal formats are cached statically by precision
 * and separator setting and shared by all helpers.
 */
package com.tridium.workbench.util;

import com.tridium.sys.Nre;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.HashMap;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.units.BUnit;
import javax.baja.units.BUnitConversion;
import javax.baja.workbench.CannotSaveException;

/**
 * FloatingPointHelper calculates the proper range, precision, and unit
 * to display for BFloat and BDouble values.
 */
public class FloatingPointHelper
{

  public static FloatingPointHelper makeFor(BObject gobj, Context cx)
  {
    // The BDouble check comes first; any type other than BDouble or BFloat throws.
    if (gobj.getType().is(BDouble.TYPE))
    {
      return makeDouble(cx);
    }
    else if (gobj.getType().is(BFloat.TYPE))
    {
      return makeFloat(cx);
    }
    throw new IllegalArgumentException("Only supports BDouble/BFloat");
  }

  public static FloatingPointHelper makeFloat(Context cx)
  {
    return new FloatingPointHelper(cx, true);
  }

  public static FloatingPointHelper makeDouble(Context cx)
  {
    return new FloatingPointHelper(cx, false);
  }

  private FloatingPointHelper(Context cx, boolean isFloat)
  {
    this.isFloat = isFloat;

    int convert = Nre.unitConversion; // set this first 
    int prec = 2;
    boolean showSeparators = false;
    if (cx != null)
    {
      BFacets f = cx.getFacets();
      BNumber fmin = (BNumber)cx.getFacet(BFacets.MIN);
      // For a float helper the bounds are read as float, so they compare at float precision.
      if (fmin != null)    min = isFloat ? fmin.getFloat() : fmin.getDouble();
      BNumber fmax = (BNumber)cx.getFacet(BFacets.MAX);
      if (fmax != null)    max = isFloat ? fmax.getFloat() : fmax.getDouble();
      realUnits = (BUnit)f.get(BFacets.UNITS);
      // A null-unit facet counts as having no units, which keeps the conversion step below from
      // running.
      if (realUnits != null && realUnits.isNull()) realUnits = null;
      forceSign = f.getb(BFacets.FORCE_SIGN, forceSign);
      convert = f.geti(BFacets.UNIT_CONVERSION, convert);
      prec = f.geti(BFacets.PRECISION, prec);
      showSeparators = f.getb(BFacets.SHOW_SEPARATORS, showSeparators);
    }
    format = getFormat(prec, showSeparators);
    displayUnits = realUnits;
    // Display units differ from real units only when a nonzero conversion and real units are both
    // present. Otherwise both fields hold the same reference and values pass through unchanged.
    if (convert != 0 && realUnits != null)
    {
      BUnitConversion c = BUnitConversion.make(convert);
      displayUnits = c.getDesiredUnit(realUnits);
    }
  }

  public double parse(String text)
    throws CannotSaveException
  {
    double d = decodeDouble(text);
    // A float helper rounds the parsed value through float; for example, "0.1" returns the float
    // nearest 0.1, widened to double.
    return isFloat ? (float)d : d;
  }

  public double parseAndValidate(String text)
    throws CannotSaveException
  {
    double d = parse(text);
    return validate(d);
  }

  private double decodeDouble(String s)
    throws CannotSaveException
  {
    double d;
    try
    {
      s = TextUtil.toLowerCase(s);
      if ("-inf".equals(s))
        d = Double.NEGATIVE_INFINITY;
      else if ("+inf".equals(s))
        d = Double.POSITIVE_INFINITY;
      else if ("nan".equals(s))
        d = Double.NaN;
      else
      {
        String stripped = s;
        // A leading '+' is dropped because the DecimalFormat patterns in use parse no '+' prefix.
        if ((s.startsWith("+")))
        {
          stripped = s.substring(1);
        }
        ParsePosition pos = new ParsePosition(0);
        // values with an exponent are parsed in scientific notation
        if (stripped.indexOf('e') != -1)
          d = fSN.parse(TextUtil.toUpperCase(stripped), pos).doubleValue();
        else
          d = format.parse(stripped, pos).doubleValue();
        // Trailing text is rejected. Example: "12abc" stops parsing at index 2, short of its
        // length of 5.
        if (pos.getIndex() != stripped.length())
          throw new CannotSaveException("Invalid format: " + s);
      }

    }
    catch (NumberFormatException nfe)
    {
      throw new CannotSaveException("Invalid format: " + nfe.getMessage());
    }
    catch (Exception e)
    {
      throw new CannotSaveException("Invalid format: " + s);
    }
    // The parsed text is in display units, so it is converted back to real units before being
    // returned.
    return toRealUnits(d);
  }

  public String format(double d)
  {
    if (d == Double.NEGATIVE_INFINITY) return "-inf";
    if (d == Double.POSITIVE_INFINITY) return "+inf";
    if (Double.isNaN(d)) return "nan";

    d = toDisplayUnits(d);

    // The sign is forced only for positive values; negative values carry their own '-'.
    String prefix = (forceSign && d > 0) ? "+" : "";

    // Whole numbers whose magnitude reaches MAX_LONG_PREC switch to scientific notation; all other
    // values use the precision-based format.
    if (Math.IEEEremainder(d, 1.0) == 0.0)
    {
      if ((long)Math.abs(d) >= MAX_LONG_PREC) return prefix + fSN.format(d);
      return prefix + format.format(d);
    }
    else
    {
      if (d == 0)
        return format.format(d);
      else
        return prefix + format.format(d);
    }
  }

  public double validate(double d)
    throws CannotSaveException
  {
    validateRange(d);
    return d;
  }

  private void validateRange(double d)
    throws CannotSaveException
  {
    if (d < min)
    {
      // The message shows the value and the bound in display units, plus the range. Example at
      // precision 2: "-5.00 < 0.00 [0.00 - 100.00]".
      throw new CannotSaveException(format(d) + " < " + format(min) + ' ' + getRangeDisplay());
    }
    if (d > max)
    {
      throw new CannotSaveException(format(d) + " > " + format(max) + ' ' + getRangeDisplay());
    }
  }

  private static DecimalFormat getFormat(int precision, boolean showSeparators)
  {
    // The key joins precision and flag, so precision 2 with separators is cached as "2true".
    String key = String.valueOf(precision) + showSeparators;
    DecimalFormat f = formatters.get(key);
    if (f == null)
    {
      StringBuilder pattern = new StringBuilder(16);
      // Example: precision 3 with separators builds "#,##0.000"; precision 0 without separators
      // builds "#0".
      pattern.append(showSeparators ? "#,##0" : "#0");
      if (precision > 0)
      {
        pattern.append('.');
        for (int i = 0; i < precision; ++i)
          pattern.append('0');
      }
      f = new DecimalFormat(pattern.toString());
      formatters.put(key, f);
    }
    return f;
  }

  public String getRangeDisplay()
  {
    if (min == Double.NEGATIVE_INFINITY && max == Double.POSITIVE_INFINITY) return "";
    return '[' + format(min) + " - " + format(max) + ']';
  }

  public BUnit getDisplayUnits()
  {
    return  displayUnits;
  }
  
  /**
   * Convert from "displayed" value to "real" value.
   */
  private double toRealUnits(double d)
  {
    // Compared by identity: the two fields are the same reference unless a conversion set them
    // apart in the constructor.
    if (displayUnits == realUnits)
    {
      return d;
    }
    return displayUnits.convertTo(realUnits, d);
  }

  /**
   * Convert from "real" value to "displayed" value.
   */
  private double toDisplayUnits(double d)
  {
    if (displayUnits == realUnits)
    {
      return d;
    }
    return realUnits.convertTo(displayUnits, d);
  }


  private double min = Double.NEGATIVE_INFINITY;
  private double max = Double.POSITIVE_INFINITY;
  private BUnit realUnits;
  private BUnit displayUnits;

  private static final long MAX_LONG_PREC = 9007199254740992L;

  private static final HashMap<String, DecimalFormat> formatters = new HashMap<String, DecimalFormat>();

  private final DecimalFormat fSN = new DecimalFormat("0.###############E0");
  private final DecimalFormat format;
  private final boolean isFloat;
  private boolean forceSign;
}
