/*
 * Turns an oBIX XML element tree into Niagara values; the tree is either given directly or parsed
 * from a stream the first time it is needed and then cached. decode chooses between two paths
 * using the useNew flag, which defaults to true. The older path is decode/make and the newer is
 * decode2/make2, which reads "is" contracts starting with /obix/def/ to create specific Niagara
 * types. A prototype makes decoding fill a complex sink or re-decode a simple one; without one,
 * values are built from element names alone. The decoder is its own Context, so facets merged in
 * through addFacets can supply the enum "range" facet to every nested call.
 */
package javax.baja.obix.io;

import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.WrapperException;

import java.io.InputStream;

import javax.baja.naming.BOrd;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BTypeSpec;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * ObixDecoder extracts objects from an oBIX XML document.
 */
public class ObixDecoder implements Context
{
/**
 * Create decoder.
 */
  public ObixDecoder(XElem root, Context cx) 
    throws Exception
  {
    // Passes debug off; the stream field stays null, so parse just returns this root and reads
    // nothing.
    this(root, cx, false);
  }
  private ObixDecoder(XElem root, Context cx, boolean debug)
    throws Exception
  {
    this.root     = root;
    this.ctxt     = cx;
    this.debug    = debug;
  }

/**
 * Create decoder.
 */
  public ObixDecoder(InputStream in, Context cx) 
    throws Exception
  {
    // The root stays null here, so the first decode or getDocument call parses the stream.
    this(in, cx, false);
  }
  private ObixDecoder(InputStream in, Context cx, boolean debug)
    throws Exception
  {
    this.in       = in;
    this.ctxt     = cx;
    this.debug    = debug;
  }

  public void addFacets(BFacets facets)
  {
    // Passing null drops the added facets, so getFacets falls back to the base context's facets.
    if(facets==null) this.facets = null;
    else 
    {
      
      // Combines the current facets (added or base, possibly null) with the new ones, so repeated
      // calls build on each other.
      this.facets =  BFacets.make(getFacets(), facets);
      
    }
  }
  
  //  Context interface
  public Context getBase()  { return ctxt; }

  public BObject getFacet(String name) { return getFacets().getFacet(name); }
  public BFacets getFacets() 
  {
    // Facets added through addFacets win over the base context's; when neither exists the result
    // is null.
    if(this.facets!=null)  return facets;
    if(ctxt!=null) return ctxt.getFacets();
    return null;
  }
  public String getLanguage()
  {
    // Language and user come only from the base context, so both need a non-null context.
    return ctxt.getLanguage();
  }
  public BUser  getUser()   
  { 
    return ctxt.getUser(); 
  }

  public BValue decode()
    throws Exception
  {
    BValue ret;
    
    // useNew starts true, so the decode2/make2 path runs unless setUseNew(false) was called.
    if(useNew) ret = decodeNew();
    else       ret = decodeOld();

    
    return ret;
    
  }
  public BValue decode(BValue prototype)
    throws Exception
  {
    if(useNew) return decodeNew(prototype);
    return decodeOld(prototype);
  }

  private BValue decodeOld()
    throws Exception
  {
    return make(parse(), this);
  }
  private BValue decodeOld(BValue prototype)
    throws Exception
  {
    // A null prototype goes through decode(), which follows useNew rather than forcing the old
    // path.
    if(prototype == null) return decode();

    // Complex prototypes are filled through newCopy(true), not the caller's instance.
    if(prototype.isComplex())
    {
      return decode(parse(), 
                    prototype.asComplex().newCopy(true),
                    this);
    }
    // A simple sink is not changed; decode returns a new value decoded from the element's val
    // attribute.
    return decode(parse(), prototype, this);
  }

  private BValue decodeNew()
    throws Exception
  {
    return make2(parse(), this);
    
  }
  private BValue decodeNew(BValue prototype)
    throws Exception
  {
    if(prototype == null) return decodeNew();

    if(prototype.isComplex())
    {
      return decode2(parse(), 
                    prototype.asComplex().newCopy(true),
                    this);
    }
    return decode2(parse(), prototype, this);
  }

  /**
   * Forces the parse; any later decode reuses the same cached tree.
   */
  public XElem getDocument() { return parse(); }
  
  public boolean isDebug() { return debug; }
  public void setDebug(boolean on) { debug = on; }
  
  public boolean isUseNew() { return useNew; }
  public void setUseNew(boolean useNew) { this.useNew = useNew; }
  
//////////////////////////////////////////////////////////////////////////
// Private Methods
//////////////////////////////////////////////////////////////////////////
 
  private XElem parse()
  {
    try
    {
      // The root is null only for the stream constructor before the first call, so the stream is
      // read at most once. Any failure is rethrown inside WrapperException, which is why this
      // method declares no checked exceptions.
      if(root == null) 
      {
        XParser parser = XParser.make(in);
        root           = parser.parse(false);
        
        if(debug) 
        {
          d("PARSING:");
          root.dump();
        }
      }
      return root;
    }
    catch(Exception x) { throw new WrapperException(x); }
  }
 
  private BValue decode(XElem src, BValue sink, Context cx)
    throws Exception
  {
    String name = src.name();
    // For obj, a complex sink is updated slot by slot and then returned. A non-complex sink comes
    // back unchanged, and its children are ignored.
    if (name.equals("obj"))
    {
      if (sink instanceof BComplex)
      {
        BComplex cpx = sink.asComplex();

        // update properties
        XElem[] kids = src.elems();
        int len = kids == null ? 0 : kids.length;
        for (int i=0; i<len; ++i)
        {
          // Each child is matched to a property by its name attribute. An existing property value
          // is decoded as the child's own sink. It is set back only when a different instance
          // comes back, so complex children that were filled in place need no set.
          name = kids[i].get("name");
          Property p = cpx.getProperty(name);
          if (p != null)
          {
            BValue tmp = cpx.get(p);
            BValue made = decode(kids[i], tmp, cx);
            if (made != null && made != tmp) cpx.set(p, made);
            continue;
          }

          // dynamic slot
          if (!(cpx instanceof BComponent))
            throw new IllegalStateException("Cannot translate: "+src);
          // Names that match no property become dynamic slots built by make. Only components
          // accept them; other complexes throw IllegalStateException.
          BValue made = make(kids[i], cx);
          if (made != null) cpx.asComponent().add(name, made);
        }
      }
      return sink;
    }

    // The sink must be a BIEnum. The range comes from the context's "range" facet, or else from
    // the sink's own enum, and the val tag is looked up in it.
    if (name.equals("enum"))
    {
      BIEnum e = (BIEnum)sink;
      BFacets f = cx.getFacets();
      BEnumRange r = f == null ? null : (BEnumRange)f.get("range");
      if (r == null) r = e.getEnum().getRange();
      return r.get(src.get("val", null));
    }

    if (name.equals("abstime"))
      return ObixUtils.dateTime(src.get("val", null));

    if (name.equals("reltime"))
      return BRelTime.make(ObixUtils.duration(src.get("val", null)));

    // For real, int, str, bool and similar elements, the sink's type decides the result: the val
    // text is decoded by that simple, whatever the element name.
    if (sink.isSimple())
      return (BValue)sink.asSimple().decodeFromString(src.get("val", null));

    throw new IllegalStateException("Cannot translate: "+src);
  }

  /**
   * Builds a value from the element name only, without a sink. For bool, enum, int, real and str,
   * null="true" gives null, which list and obj callers skip.
   */
  private BValue make(XElem val, Context cx)
    throws Exception
  {
    if (val == null) return null;

    String name = val.name();

    if (name.equals("abstime"))
      return ObixUtils.dateTime(val.get("val", null));

    if (name.equals("bool"))
    {
      if (val.getb("null", false)) return null;
      return BBoolean.make(ObixUtils.bool(val.get("val", null)));
    }
    
    if (name.equals("enum"))
    {
      if (val.getb("null", false)) return null;
    
      BFacets f = cx.getFacets();
      BEnumRange r = f == null ? null : (BEnumRange)f.get("range");
      // With no sink to read from, an enum can be decoded only when the context carries a "range"
      // facet.
      if (r == null) throw new IllegalStateException("Cannot translate: "+val);
      return r.get(val.get("val", null));
    }

    if (name.equals("int"))
    {
      if (val.getb("null", false)) return null;
      return BInteger.make(Integer.parseInt(val.get("val", null)));
    }

    if (name.equals("list"))
    {
      BComponent list = new BComponent();

      XElem[] kids = val.elems();
      int len = kids == null ? 0 : kids.length;
      for (int i=0; i<len; ++i)
      {
        // TODO: sink type
        BValue tmp = make(kids[i], cx);
        // A child without a name attribute is named after its element, e.g. an unnamed real gives
        // "real?".
        if (tmp != null) list.add(kids[i].get("name", kids[i].name()+"?"), tmp);
      }
      return list;
    }
    
    // obj builds the same plain BComponent as list; there is no type matching on this path.
    if (name.equals("obj"))
    {
      BComponent comp = new BComponent();

      XElem[] kids = val.elems();
      int len = kids == null ? 0 : kids.length;
      for (int i=0; i<len; ++i)
      {
        // TODO: sink type
        BValue tmp = make(kids[i], cx);
        if (tmp != null) comp.add(kids[i].get("name", kids[i].name()+"?"), tmp);
      }
      return comp;
    }

    if (name.equals("real"))
    {
      if (val.getb("null", false)) return null;
      return BDouble.make(Double.parseDouble(val.get("val", null)));
    }

    if (name.equals("reltime"))
      return BRelTime.make(ObixUtils.duration(val.get("val", null)));

    if (name.equals("str"))
    {
      if (val.getb("null", false)) return null;
      return BString.make(val.get("val", null));
    }

    // In this path a uri becomes a BString; make2 turns it into a BOrd instead.
    if (name.equals("uri"))
      return BString.make(val.get("val", null));

    throw new IllegalArgumentException("Invalid obj: "+val);
  }

  //////////////////////////////////
  // Decode2 Stuff
  private BValue decode2(XElem src, BValue sink, Context cx)
    throws Exception
  {
    // check to replace sink if possible
    BValue v = sink;
    String name = src.name();

    // The default "no contract" never starts with the prefix, so the sink is kept. The whole
    // attribute after /obix/def/ is read as a type spec, e.g. "/obix/def/m:T" gives "m:T". The new
    // instance replaces the sink, so the prototype's existing values are not used.
    String srcIs = src.get("is", "no contract");
    
    if(debug) 
      System.out.println("ObixDecoder.decode2(src="+
                         name+", sink="+sink+", cx="+cx+", src is:"+srcIs);

    try
    {
      if(srcIs.startsWith(AX_CONTRACT))
      {
        // the src object wants to be a Niagara type; let's make one...
        BTypeSpec ts = 
          BTypeSpec.make(srcIs.substring(AX_CONTRACT_LEN));
        
        if(ts != null && ts != BTypeSpec.NULL)
        {
          v=(BValue)ts.getInstance();
        }
      }
    }
    catch(Exception e)
    {
      // If the type spec cannot be made or instantiated, the error is swallowed (printed only in
      // debug) and the original sink stays in use.
      if(debug)
      {
        e.printStackTrace();
        System.out.println("Exception decoding source\n"+
                           src+"\n using prototype\n"+sink+"\n"+
                           "using default sink..."
                           );
      }
    }

    if(debug)
      System.out.println("sink:"+sink.toDebugString()+
                         " type="+sink.getTypeDisplayName(null)+
                         "\nv (snk):"+
                         v.toDebugString() + 
                         " type="+v.getTypeDisplayName(null));

    
    if (name.equals("obj"))
    {
      if (v instanceof BComplex)
      {
        BComplex cpx = v.asComplex();

        // update properties
        XElem[] kids = src.elems();
        int len = kids == null ? 0 : kids.length;
        for (int i=0; i<len; ++i)
        {
          name = kids[i].get("name");
          Property p = cpx.getProperty(name);
          
          if (p != null)
          {
            BValue tmp = cpx.get(p);
            BValue made = decode2(kids[i], tmp, cx);
            
            // When the contract swapped in a new instance, made differs from tmp, so the new
            // object is set on the parent property.
            if (made != null && made != tmp) cpx.set(p, made);
            continue;
          }

          // dynamic slot
          if (!(cpx instanceof BComponent))
            throw new IllegalStateException("Cannot translate: "+src);
          
          BValue made = make2(kids[i], cx);
          if (made != null) cpx.asComponent().add(name, made);
        }
      }
      // Returns v, which may be the contract instance rather than the sink that was passed in.
      return v;
    }

    // The range comes from the context's "range" facet first, or else from the value's own enum.
    // For a BDynamicEnum the result is rebuilt with that range inside it: tag "on" with ordinal 1
    // gives BDynamicEnum.make(1, r).
    if (name.equals("enum"))
    {
      BIEnum e = (BIEnum)v;
      BFacets f = cx.getFacets();
      BEnumRange r = f == null ? null : (BEnumRange)f.get("range");
      if (r == null) r = e.getEnum().getRange();
      // if the sink is dynamic, we have to embed the enum range in the result object.
      // otherwise, just hand back a simple.
      if(v instanceof BDynamicEnum) {
        return BDynamicEnum.make( r.get(src.get("val", null)).getOrdinal(), r);
      }
      else {
        return r.get(src.get("val", null));
      }
    }

    if (name.equals("abstime"))
      return ObixUtils.dateTime(src.get("val", null));

    if (name.equals("reltime"))
      return BRelTime.make(ObixUtils.duration(src.get("val", null)));

    // Any other element is decoded as text by the simple sink or its contract replacement.
    if (v.isSimple())
      return (BValue)v.asSimple().decodeFromString(src.get("val", null));

    throw new IllegalStateException("Cannot translate: "+src);
  }
  
  /**
   * State shared between make2 calls. It is set when a BFacets simple named "facets" is decoded,
   * read by setFromVal, and saved and restored around each contract complex, so a nested complex's
   * range does not leak to its outer siblings.
   */
  private BEnumRange range = null; // the enum range
  
  private BValue make2(XElem val, Context cx)
    throws Exception
  {
    return make2(val, cx, null);
  }
  
  /**
   * t is the declared type of the property being filled, or null. It is used only for str and
   * untyped obj elements.
   */
  private BValue make2(XElem val, Context cx, Type t)
    throws Exception
  {
    dbg("make2: val=" + val + " cx=" + cx + " t=" + t);

    try
    {
      if (val == null) return null;

      String is = val.get("is", null);
      String name = val.name();

      
      if(is != null && is.length()>0)
      {
        // There is an 'is' tag attached
        
        // split the tag so we can find the primary type
        String primary = null;
        // Only the first space-separated contract counts, e.g. "/obix/def/m:T other" gives primary
        // "/obix/def/m:T".
        int spc = is.indexOf(' ');
        if(spc<0) primary=is;
        else      primary=is.substring(0, spc);
        
        if(primary.startsWith(AX_CONTRACT))
        {
          // we know the Niagara type!
          BTypeSpec ts = 
            BTypeSpec.make(primary.substring(AX_CONTRACT_LEN));

          // A complex instance is filled from the child elements. A simple instance decodes the
          // element's val text.
          BObject o = ts.getInstance();
          if(o.isComplex())
          {
            // we have a complex as our return type
            BComplex ret = (BComplex)o;
            // The range is saved here because a facets child can overwrite the field while this
            // complex is being filled.
            BEnumRange outerRange = range;
            
            XElem[] kids = val.elems();
            int len = kids == null ? 0 : kids.length;
            for(int i=0; i<len; ++i)
            {
              // Children with no name get "" and match no slot. Slots that are not properties are
              // skipped without notice.
              String sname = kids[i].get("name", "");
              
              Slot s = ret.getSlot(sname);
              if(s!=null)
              {
                // set it as the correct type
                if(s.isProperty())
                {
                  Property p = s.asProperty();

                  // The property's type is passed down, so an untyped str or obj child can still
                  // decode to that type. A null result keeps the default value.
                  BValue tmp = make2(kids[i], cx, p.getType());
                  if(tmp != null)
                    ret.set(p, tmp);
                  else
                  {
                    dbg("!! make2 returned null for kid:");
                    if(debug) kids[i].dump();
                  }
                    
                }                
              }
              else
              {
                BValue tmp = make2(kids[i], cx, null);
                dbg("!!! adding dynamic slot: '" + tmp + "' type=" + 
                    (tmp!=null?tmp.getTypeDisplayName(null): "null"));
                // Unknown children become dynamic slots only on components. A missing name falls
                // back to the element name plus "?".
                if(tmp != null && ret instanceof BComponent)
                  ret.asComponent().add(sname.length()>0 ? sname : kids[i].name()+"?", tmp);
              }
            }
            
            // set any simple status items from the 'val' of the 
            // complex status
            setFromVal(ret, val);
            // setFromVal has already copied the element's own val into a status value, using the
            // range gathered from this complex's children. The outer range is then restored.
            range = outerRange;
            return ret;
          }
          else
          {
            BSimple simple = (BSimple)o;
            String s = val.get("val", null);

            String sname = val.get("name", "");


            // A missing val attribute passes null to decodeFromString.
            BValue ret = (BValue)simple.decodeFromString(s);
            
            dbg("simple with type '" + sname + "':\n  " + val + "\n  " + ret + " [" + ret.getType() + "]");
            
            // Only a facets simple named "facets" changes the range. If it has no range facet, the
            // field becomes null.
            if(ret.getType().is(BFacets.TYPE) &&
               sname.equals("facets"))
            {
            
              range = (BEnumRange)((BFacets)ret).getFacet("range");
            }
            
            return ret;
          }

        }
        
        // primary contract is not a niagara def.
        // just do a normal decode
        dbg("Primary contract is not a Niagara definition: '" + primary + "'; using standard make()");  
        // A contract outside /obix/def/ falls back to make, so the children are decoded on the old
        // path and t is ignored.
        return make(val, cx); 
      }
      else
      {
        
        // This branch mirrors make, with four differences: an extra enum range source, typed str
        // and obj elements, uri and ref producing BOrd, and children decoded through make2.
        dbg("make2: non-contract case!!!");
      
        if (name.equals("abstime"))
          return ObixUtils.dateTime(val.get("val", null));

        if (name.equals("bool"))
        {
          if (val.getb("null", false)) return null;
          return BBoolean.make(ObixUtils.bool(val.get("val", null)));
        }
    
        if (name.equals("enum"))
        {
          if (val.getb("null", false)) return null;
          BFacets f = cx.getFacets();
          
          BEnumRange r = null;
          if(f!=null) r = (BEnumRange)f.get("range");
          
          if(r!=null) return r.get(val.get("val", null));
          
          // this isn't a great way to do it. The semantics of facets
          // should really be defined in an object that represents them;
          // but the problem is that the facets travel independently from
          // the object, and merging them in to provide a good object isn't
          // too simple. The issue is also that sometimes we see a
          // <facets> object in the stream of XML objects that we're
          // processing, so that complicates things.
          String obixRange = val.get("range", null);
          
          // The element's own range attribute is used when it is an /obix/def/ contract. The text
          // between the prefix and the last '/' names an enum type, e.g. "/obix/def/m:Mode/r"
          // gives "m:Mode", and that type's range is used.
          if(obixRange!=null && obixRange.startsWith(AX_CONTRACT))
          {
            int ndx = obixRange.lastIndexOf('/');
            BTypeSpec ts = BTypeSpec.make(obixRange.substring(AX_CONTRACT_LEN, ndx));
            BEnum e = (BEnum)ts.getInstance();
            r = e.getRange();
          }
          
          if(r!=null)
          {
            return r.get(val.get("val", null));
          }
          
          throw new IllegalStateException("Cannot translate: "+val);
        }

        if (name.equals("int"))
        {
          if (val.getb("null", false)) return null;
          return BInteger.make(Integer.parseInt(val.get("val", null)));
        }

        // List children go through make2 without a type, so only their own contracts or element
        // names decide what they become.
        if (name.equals("list"))
        {
          dbg("\nmake2: list!\n  " + val);
          BComponent list = new BComponent();

          XElem[] kids = val.elems();
          int len = kids == null ? 0 : kids.length;
          for (int i=0; i<len; ++i)
          {
            // TODO: sink type
            BValue tmp = make2(kids[i], cx);
            if (tmp != null) 
            {
              list.add(kids[i].get("name", kids[i].name()+"?"), tmp);
            }
          }
          return list;
        }
    
        if (name.equals("real"))
        {
          if (val.getb("null", false)) return null;
          return BDouble.make(Double.parseDouble(val.get("val", null)));
        }

        if (name.equals("reltime"))
          return BRelTime.make(ObixUtils.duration(val.get("val", null)));

        if (name.equals("str"))
        {
          dbg("\nmake2: string!\n  " + val);
          
          if (val.getb("null", false)) return null;
          String s = (String)val.get("val", null);
          
          // With a declared type, the string is decoded by a fresh instance of that type, which
          // must be a BSimple.
          if(t!=null)
          {
            BValue tmp = (BValue) t.getInstance();  
            return (BValue)((BSimple)tmp).decodeFromString(s);
          }
          return BString.make(val.get("val", null));
        }

        if (name.equals("uri"))
        {
          dbg("\nmake2: uri!\n  " + val);
          return BOrd.make(val.get("val", null));
        }

        if (name.equals("ref"))
        {
          dbg("make2: ref!\n  " + val);
          
          // For ref, the link comes from the href attribute, not from val.
          return BOrd.make(val.get("href", null));
        }

        // After this check only obj elements remain.
        if (!name.equals("obj")) throw new IllegalArgumentException("Invalid obj: "+val);

        dbg("\nmake2: obj!\n  " + val);
      
        // A simple declared type is decoded from val, which defaults to "" here. A component type
        // is filled in as the result. Any other complex type leaves c null, which is rejected
        // below.
        BComponent c = null;
        if(t!=null)
        {
          BValue v = (BValue)t.getInstance();
          if(t.is(BSimple.TYPE)) // are we a simple?
          {
            return (BValue)v.asSimple().decodeFromString(val.get("val", ""));
          }
          else
          {
            if(t.is(BComponent.TYPE)) // are we a component?
            {
              c=(BComponent)v;
            }
          }
        }
        else
        {
          
          c = new BComponent();
        }

        if(c==null)
        {
          throw new IllegalStateException("Cannot decode non-contract typed BObject:"+
                                          val);
        }

        // Children are always added as dynamic slots; this branch does not match them to existing
        // properties.
        XElem[] kids = val.elems();
        int len = kids == null ? 0 : kids.length;
        for (int i=0; i<len; ++i)
        {
          // TODO: sink type
          BValue tmp = make2(kids[i], cx);
          if (tmp != null) 
            c.add(kids[i].get("name", kids[i].name()+"?"), tmp);
        }
        return c;
      } // end else !contract case
    }
    catch(Exception e)
    {
      // The stack trace is printed and the element dumped whatever the debug setting, and then the
      // same exception is rethrown.
      e.printStackTrace();
      dbg("Exception in make2!: val=");
      val.dump();
      
      throw e;
    }
  }
  
  
  /**
   * Copies a contract complex's own val attribute into the value of a status type; complexes that
   * are not status values are only logged.
   */
  private void setFromVal(BComplex cpx, XElem val)
  {
    // A missing val becomes "", so the decoders below never get null.
    String sval = val.get("val", "");
    dbg("setFromVal: cpx=" + cpx + ", val=" + val + ", sval=" + sval);
    
    if(cpx instanceof BStatusValue)
    {
      if(cpx instanceof BStatusBoolean)
      {
        ((BStatusBoolean)cpx).setValue(BBoolean.decode(sval));
      }
      else
      if(cpx instanceof BStatusNumeric)
      {
        // An empty val with null="true" leaves the numeric value untouched; the status is still
        // marked null below.
        if(sval.length()>0 || !val.getb("null", false))
          ((BStatusNumeric)cpx).setValue(BDouble.decode(sval));  
      }
      else
      if(cpx instanceof BStatusEnum)
      {        
        // The range comes from the nearest facets decoded by make2, or else from the current value
        // of the status enum.
        BEnumRange r = range;
        if(r==null) 
          r = ((BStatusEnum)cpx).getValue().getRange();
        
        // A known tag is looked up directly. Otherwise the text is read as an ordinal, e.g. "3"
        // gives BDynamicEnum.make(3, r), and text that is not a number gives ordinal 0.
        if(r.isTag(sval)) 
        {
          ((BStatusEnum)cpx).setValue(r.get(sval));
        }
        else
        {
          int i=0;

          try
          {
            i=Integer.parseInt(sval);
          }
          catch(NumberFormatException e)
          {
            e.printStackTrace();
          }

          ((BStatusEnum)cpx).setValue(BDynamicEnum.make(i, r));
        }
      }
      else
      if(cpx instanceof BStatusString)
      {
        ((BStatusString)cpx).setValue(sval);
      }
      
      // null status
      if(val.getb("null", false)) ((BStatusValue)cpx).setStatusNull(true);
      
    }
    else
    {
      dbg("setFromVal:don't know how to do anything to a " + 
          cpx.getType() + " with " + sval);
    }
    dbg("setFromVal: cpx -> " + cpx);
  }

  /**
   * d always prints, while dbg prints only in debug mode.
   */
  private static final void d(String s) { System.out.println(s); }
  private final void dbg(String s) { if(debug) System.out.println(s); }
  
  /**
   * Debug mode turns on the parse dump and the trace output of decode2, make2 and setFromVal.
   */
  private boolean debug = false;

  /**
   * Added through addFacets; when not null, these take precedence over the base context's facets.
   */
  private BFacets facets;
  private InputStream in;
  /**
   * Either given to the constructor or filled in by parse from the stream.
   */
  private XElem    root;
  
  private Context ctxt;
  private boolean useNew = true;
  
  /**
   * Contracts with this prefix name a Niagara type spec in the text that follows it.
   */
  private static final String AX_CONTRACT="/obix/def/";
  private static final int AX_CONTRACT_LEN=AX_CONTRACT.length();

}
