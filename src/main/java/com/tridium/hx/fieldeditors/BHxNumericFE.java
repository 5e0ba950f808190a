package com.tridium.hx.fieldeditors;

import com.tridium.sys.Nre;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.BUnitConversion;
import javax.baja.workbench.CannotSaveException;

public class BHxNumericFE extends BHxFieldEditor {

  public static final BHxNumericFE INSTANCE = new BHxNumericFE();
  
  public enum Convert { display, storage };
  
  public Type getType(){ return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxNumericFE.class);

  protected BHxNumericFE() {}

  private Parser getParser(HxOp op)
  {
    BNumber num = (BNumber) op.get();
    Parser p;
    // Only the four boxed number types are supported; any other BNumber subclass fails here with
    // IllegalStateException.
    if(num instanceof BFloat)
      p = new FloatParser(op);
    else if(num instanceof BInteger)
      p= new IntegerParser(op);
    else if(num instanceof BLong)
      p= new LongParser(op);
    else if(num instanceof BDouble)
      p = new DoubleParser(op);
    else
      throw new IllegalStateException("Should never get here!");
    return p;
  }
  
  public BValue getValue(HxOp op, Convert c) throws CannotSaveException 
  {
    BNumber num = (BNumber) op.get();
    Parser p = getParser(op);
    String s=p.formatValue(num, c);
    // parse the formatted text back with unit conversion turned off
    HxOp opNoConverstion = op.make(op.getBaseOrdTarget()).mergeFacets(BFacets.make("unitConversion",0));
    Parser pNoConversion = getParser(opNoConverstion);
    return pNoConversion.parse(s, c);
  }   
  
  public String getValueAsString(HxOp op, Convert c) throws CannotSaveException
  {
    BNumber num = (BNumber) op.get();
    Parser p = getParser(op);
    return p.formatPreMeta() + p.formatValue(num, c) + p.formatPostMeta();
  }
  
  public void write(HxOp op) throws Exception {
    Parser p = getParser(op);
    BNumber num=(BNumber) op.get();     
    HtmlWriter out = op.getHtmlWriter();

    // pre-meta
    out.w("<span style='white-space:nowrap;'>");
    out.safe(p.formatPreMeta());

    // editable value
    out.w("<input type='text' size='10'");
    if (!op.canWrite()) out.w(" readonly='readonly'");
    out.w(" ").attr("name", op.scope("value"));
    out.w(" ").attr("id", op.scope("value"));
    out.w(" ").attr("value", p.formatValue(num));
    out.w("/>");

    // post-meta
    out.safe(p.formatPostMeta());
    out.w("</span>");
  }

  public void update(HxOp op) throws Exception
  {
    HtmlWriter out=op.getHtmlWriter();
    if(!op.canWrite())
    {
      BNumber num=(BNumber) op.get();
      Parser p=getParser(op);
      // Only a read-only field is refreshed from the server, because overwriting a writable field
      // would discard whatever the user is typing.
      out.w("var editor_value='").w(p.formatValue(num)).w("';");
  
      // only assign the field when the value changed
      out.w("if(document.getElementById('").w(op.scope("value")).w("').value!=editor_value) {");
        out.w("document.getElementById('").w(op.scope("value")).w("').value=editor_value;}");
    }
  }

  /**
   * The value is parsed as storage, so text entered in display units is converted back to real
   * units and range-checked before it is returned.
   */
  public BObject save(HxOp op)throws Exception{
    String value=op.getUnsafeFormValue("value");
    Parser p = getParser(op);
    return p.parse(value);
  }
  
  public abstract class Parser
  {
    protected Parser(HxOp op)
    {
      BFacets facets=op.getFacets();
      showSeparators=facets.getb("showSeparators", false);
      format=getFormat(getPrecision(op),showSeparators);

      realUnits=(BUnit) facets.get("units");
      // A units facet holding the null unit counts as no units, so no symbol is shown and no
      // conversion takes place.
      if(realUnits!=null && realUnits.isNull()) realUnits=null;

      BNumber n=(BNumber) facets.get("min");
      if(n==null)
        min=getTypeMin();
      else
        min=n.getFloat();

      n=(BNumber) facets.get("max");
      if(n==null)
        max=getTypeMax();
      else
        max=n.getFloat();

      // When the facet is missing, the system-wide conversion setting applies. A value of 0 keeps
      // display units equal to real units, and every later conversion is skipped.
      int convert=facets.geti("unitConversion", Nre.unitConversion);
      prec=facets.geti("precision", 2);

      displayUnits=realUnits;
      if(convert!=0 && realUnits!=null)
      {
        BUnitConversion c=BUnitConversion.make(convert);
        displayUnits=c.getDesiredUnit(realUnits);
      }

      premeta="";
      postmeta="";
      if(displayUnits!=null)
      {
        // A prefix unit symbol goes before the input field and a suffix symbol goes after it. Both
        // strings are always non-null, so callers can concatenate them directly.
        if(displayUnits.getIsPrefix())
          premeta=' ' + displayUnits.getSymbol() + ' ';
        else
          postmeta=' ' + displayUnits.getSymbol();
      }

      // The range is shown only when a min or max facet differs from the type limits. It is
      // formatted in display units, so a min of 0 with a Fahrenheit display adds "[32.00 - ...]".
      if(min!=getTypeMin() || max!=getTypeMax())
      {
        // we have a given min/max
        range="["+formatValue(min)+" - "+formatValue(max)+']';
        postmeta+=' '+range;
      }
    }
    
    public abstract double getTypeMin();
    
    public abstract double getTypeMax();
    
    public BValue parse(String s) throws CannotSaveException
    {
      return parse(s,Convert.storage);
    }
    
    /**
     * Parse the specified string into a value based on the
     * display units and optionally convert to real units.
     */
    public abstract BValue parse(String s, Convert c) throws CannotSaveException;

    /**
     * getPrecision is currently only defined
     * for floating point numbers so for ints
     * this should probably always return 0
     */
    protected abstract int getPrecision(HxOp op);

    /** Return the formatted post-meta or an empty string (never null). */
    public String formatPostMeta() { return postmeta; }

    /** Return the preformatted pre-meta or an empty string (never null). */
    public String formatPreMeta() { return premeta; }

    /**
     * Format the specified number by converting it to the
     * display units (if different than real units) and 
     * writing with fixed precision.  The object passed in
     * must be a BNumber, either float, integer, etc.
     */
    public String formatValue(BObject x) {return formatValue(x, Convert.display);}
    
    public String formatValue(BObject x, Convert c) {return formatValue(((BNumber)x).getDouble(), c);}
    
    public String formatValue(double x) {return formatValue(x, Convert.display);}
    
    public String formatValue(double x, Convert c)
    {
      // The units are compared by reference, so the value is converted only when unit conversion
      // picked a different unit object. Display converts real to display units, and storage
      // converts the other way.
      if(displayUnits!=realUnits)
      {
        if (c==Convert.display)
          x=realUnits.convertTo(displayUnits,x);
        else
          x=displayUnits.convertTo(realUnits,x);
      }
      // The type limits are tested before NaN, so an infinite double is written as "-inf" or
      // "+inf", the same tokens RealParser.parse accepts.
      if(x==getTypeMin())
        return "-inf";
      else if(x==getTypeMax())
        return "+inf";
      else if(Double.isNaN(x))
        return "nan";

      else if(Math.IEEEremainder(x,1.0)==0.0)
      {
        // if we have a whole number use no fractional digits
        if((long)Math.abs(x)>=MAX_LONG_PREC)
          // values outside of max exact range of double are
          // formatted using scientific notation
          synchronized(fSN) { return fSN.format(x); }

        else
          return format.format(x);
      }
      else
        // otherwise format fractional digits
        return format.format(x);
    }

    protected BUnit displayUnits;
    protected int prec;
    protected double min;
    protected double max;
    protected DecimalFormat format;
    protected String range;    // eg, "[0 - 100]"
    protected String premeta;  // eg, "Temp " for prefix units or empty string
    protected String postmeta; // eg, " F [0 - 100]" or " F" for postfix units
    protected boolean showSeparators;
    protected BUnit realUnits;
  }

  /**
   * Float or double parser.
   */
  public abstract class RealParser extends Parser
  {
    public abstract BValue make(double x);

    protected int getPrecision(HxOp op){ return op.getFacets().geti("precision", 2); }
    
    protected RealParser(HxOp op) { super(op); }

    public BValue parse(String s, Convert c) throws CannotSaveException
    {
      double v=0;
      s=TextUtil.toLowerCase(s);
      try  
      {
        if(s.equals("-inf"))
          v=getTypeMin();

        else if(s.equals("+inf"))
          v=getTypeMax();

        else if(s.equals("nan"))
          v=Double.NaN;

        else if(s.indexOf('e')!=-1)
          synchronized(fSN) { v=fSN.parse(TextUtil.toUpperCase(s)).doubleValue(); }
        else
          v=format.parse(s).doubleValue();
      }
      catch(NumberFormatException|ParseException nfe)
      {
        throw new CannotSaveException("Invalid format: "+nfe.getMessage());
      }
      catch(RuntimeException e)
      {
        throw new CannotSaveException("Invalid format: "+s);
      }
      //convert the slot facets to display units
      double minDisplay=min;
      double maxDisplay=max;
      if(displayUnits!=realUnits)
      {  
        if (c==Convert.display)
        {
          minDisplay=realUnits.convertTo(displayUnits,min);
          maxDisplay=realUnits.convertTo(displayUnits,max);
        }
      }
      //for storage (real units) convert v (given in display units) to real
      if(realUnits!=displayUnits)
      {
        if (c==Convert.storage)
          v=displayUnits.convertTo(realUnits,v);
        else
          v=realUnits.convertTo(displayUnits,v);
      }

      //check the entered display values against display units range
      if(v < minDisplay)
      {
        throw new CannotSaveException(v + " < " + minDisplay + ' ' + range);
      }
      if (v > maxDisplay)
      {
        throw new CannotSaveException(v + " > " + maxDisplay + ' ' +  range);
      }
      return make(v);
    }
  }

  /**
   * Integer or long parser which supports different radix types.
   */
  public abstract class IntParser extends Parser
  {
    public abstract BValue make(long x);

    public abstract String formatValue(long x, Convert c);

    @Override
    protected int getPrecision(HxOp op) { return 0; }

    protected IntParser(HxOp op) 
    { 
      super(op); 
      BInteger radixFacet=(BInteger) op.getFacet("radix");
      if(radixFacet==null)
        radix=10;
      else
        radix=radixFacet.getInt();
    }

    public String formatValue(BObject x, Convert c) {return formatValue(((BNumber)x).getLong(), c);}
    
    public BValue parse(String s, Convert c) throws CannotSaveException
    {
      long x;
      s=TextUtil.toLowerCase(s);
      try  
      {
        // The words "min" and "max" map to the type limits, matching the tokens written by
        // formatValue.
        if(s.equals("min"))
          x=(long)getTypeMin();
        else if(s.equals("max"))
          x=(long)getTypeMax();
        else if(radix!=10)
          x=Long.parseLong(s, radix);
        else if(showSeparators)
          x=format.parse(s).longValue();
        else
          x=Long.parseLong(s);
      }
      catch(Exception e)
      {
        e.printStackTrace();
        throw new CannotSaveException("Invalid format: "+s);
      }
      //convert the slot facets to display units
      long minDisplay=(long)min;
      long maxDisplay=(long)max;
      if(displayUnits!=realUnits)
      {  
        if (c==Convert.display)
        {
          // Converted bounds are rounded to the nearest whole value, so a bound that converts to
          // 32.6 becomes 33.
          minDisplay=Math.round(realUnits.convertTo(displayUnits,min));
          maxDisplay=Math.round(realUnits.convertTo(displayUnits,max));
        }
      }
      if(displayUnits!=realUnits)
      {
        if (c==Convert.storage)
          x=Math.round(displayUnits.convertTo(realUnits,x));
        else
          x=Math.round(realUnits.convertTo(displayUnits,x));
      }

      //check the entered display values against display units range
      if(x<minDisplay)
        throw new CannotSaveException(x + " < " + minDisplay + ' ' + range);
      if(x>maxDisplay)
        throw new CannotSaveException(x + " > " + maxDisplay + ' ' + range);
      return make(x);
    }


    protected int radix;
  }

  public class DoubleParser extends RealParser
  {
    public DoubleParser(HxOp op) { super(op); }

    public double getTypeMin() { return Double.NEGATIVE_INFINITY; }
    public double getTypeMax() { return Double.POSITIVE_INFINITY; }
    public BValue make(double x) { return BDouble.make(x); }
  }

  public class FloatParser extends RealParser
  {
    public FloatParser(HxOp op) { super(op); }

    public double getTypeMin() { return Double.NEGATIVE_INFINITY; }
    public double getTypeMax() { return Double.POSITIVE_INFINITY; }
    public BValue make(double x) { return BFloat.make((float)x); }
  }

  public class IntegerParser extends IntParser
  {
    public IntegerParser(HxOp op) { super(op); }

    public double getTypeMin() { return Integer.MIN_VALUE; }
    public double getTypeMax() { return Integer.MAX_VALUE; }

    /**
     * The cast keeps only the low 32 bits. The earlier range check keeps v within the min and max
     * bounds.
     */
    public BValue make(long v) { return BInteger.make((int)v);}

    public String formatValue(long x, Convert c)
    {
      if(displayUnits!=realUnits)
      {
        if (c==Convert.display)
          x=(long)realUnits.convertTo(displayUnits,x);
        else
          x=(long)displayUnits.convertTo(realUnits,x);
      }
      if(x==getTypeMin())
        return "min";
      else if(x==getTypeMax())
        return "max";
      else if(radix!=10)
        // negative numbers are shown as their unsigned
        // 32-bit value, eg ffffffff for -1 in hex
        return Long.toString(x & 0xffFFffFFl, radix);
      else if(showSeparators)
        return format.format(x);
      else
        return Long.toString(x);
    }
  }

  public class LongParser extends IntParser
  {
    public LongParser(HxOp op) { super(op); }

    public double getTypeMin() { return Long.MIN_VALUE; }
    public double getTypeMax() { return Long.MAX_VALUE; }
    public BValue make(long v) { return BLong.make(v); }

    public String formatValue(long x, Convert c)
    {
      if(displayUnits!=realUnits)
      {
        if (c==Convert.display)
          x=(long)realUnits.convertTo(displayUnits,x);
        else
          x=(long)displayUnits.convertTo(realUnits,x);
      }
      if(x==getTypeMin())
        return "min";
      else if(x==getTypeMax())
        return "max";
      else if(radix!=10)
        return Long.toString(x, radix);
      else if(showSeparators)
        return format.format(x);
      else
        return Long.toString(x);
    }
  }

  /**
   * Formats are cached per precision and separator setting, so the key "2true" gives the pattern
   * "#,##0.00". The cache is a plain HashMap on the instance, guarded by this method's lock, and
   * each caller receives its own copy of the DecimalFormat.
   */
  synchronized DecimalFormat getFormat(int decimal, boolean showSeparators)
  {
    String s=""+decimal+showSeparators;
    DecimalFormat f=formatters.get(s);
    if(f==null)
    {
      StringBuffer buf=new StringBuffer(16);
      if(showSeparators)
        buf.append("#,##0");
      else
        buf.append("#0");
      if(decimal>0)
      {
        buf.append('.');
        for(int j=0; j<decimal; j++)
          buf.append('0');
      }
      f=new DecimalFormat(buf.toString());
      formatters.put(s, f);
    }
    return (DecimalFormat) f.clone();
  }

  Map<String, DecimalFormat> formatters = new HashMap<String, DecimalFormat>();

  /**
   * A single static formatter is shared by every editor, and it keeps up to 15 fractional digits
   * of mantissa.
   */
  private static DecimalFormat fSN =
    new DecimalFormat("0.###############E0");
  /* the largest integer value which can be exactly represented by a double */
  private static final long MAX_LONG_PREC=0x20000000000000L; // 9007199254740992
}
