/*
 * Streams a value tree as JSON by turning the callbacks of a value document encoder into calls on
 * a JSONWriter. start opens an object whose first key is "nm", attributes become string key/value
 * pairs, startArray and endArray wrap anonymous values, and end or endProp close the current
 * object. Layout calls such as indent, comment and newLine do nothing. DisplayEncoder uses the
 * static helpers to add display data to each slot and value: the display name, display text,
 * dependent enum types, action and topic types, and the nav-child flag. The marshal methods run
 * the whole chain into memory and return the JSON text.
 */
package com.tridium.box.json;

import com.tridium.json.JSONException;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONWriter;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.baja.io.ValueDocEncoder;
import javax.baja.status.BStatus;
import javax.baja.sys.BAction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BObject;
import javax.baja.sys.BTopic;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;
import javax.baja.util.BNameMap;

public final class BsonEncoderPlugin
  implements ValueDocEncoder.IEncoderPlugin
{

 
  public BsonEncoderPlugin(File file) 
    throws IOException
  {
    // The file stream opened here becomes the target of the stream constructor, so close() closes
    // the file too.
    this(new FileOutputStream(file));
  }
  
  public BsonEncoderPlugin(OutputStream out) 
    throws IOException
  {
    // The buffered stream is kept only for flush and close; the writer below wraps the stream that
    // was passed in.
    this.out = new BufferedOutputStream(out);
    this.outw = new OutputStreamWriter(out);
    this.w = new JSONWriter(outw);
  }
 
  public BsonEncoderPlugin(JSONWriter w) 
    throws IOException
  {
    // Here out and outw stay null, so flush() and close() leave the writer's target untouched;
    // whoever built the writer owns its stream.
    this.w = w;
  }

//////////////////////////////////////////////////////////////////
// ValueDocEncoder.IEncoderPlugin
//////////////////////////////////////////////////////////////////

  @Override
  public ValueDocEncoder.IEncoderPlugin encodeDocStart()
    throws IOException
  {
    return this;
  }
  
  @Override
  public ValueDocEncoder.IEncoderPlugin encodeDocEnd()
    throws IOException
  {
    return this;
  }

  @Override
  public ValueDocEncoder.IEncoderPlugin encodeDocument(ValueDocEncoder enc, BValue doc)
    throws IOException
  {
    // Control returns to the encoder, which calls back into this plugin for each element of the
    // document.
    enc.encode(doc);
    return this;
  }
  
  @Override
  public ValueDocEncoder.IEncoderPlugin start(String nm)
    throws IOException
  {
    try
    {
      // Every element opens a new JSON object, so each start needs a matching end or endProp to
      // keep the writer's nesting balanced.
      w.object().key("nm").value(nm);
      return this;
    }
    catch(JSONException e)
    {
      // The JSON exception is wrapped so callers only have to handle IOException; its message and
      // cause are kept.
      throw new BsonIoException(e);
    }
  }
  
  /**
   * Start an array of anonymous elements.
   */
  @Override
  public ValueDocEncoder.IEncoderPlugin startArray(String name)
    throws IOException
  {
    try
    {
      // The writer must be inside an open object here, because the array is written as the value
      // of the key name.
      w.key(name).array();
      return this;
    }
    catch(JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
  
  /**
   * End an array of anonymous elements
   */
  @Override
  public ValueDocEncoder.IEncoderPlugin endArray()
    throws IOException
  {
    try
    {
      w.endArray();
      return this;
    }
    catch(JSONException e)
    {
      throw new BsonIoException(e);
    }
  }


  public ValueDocEncoder.IEncoderPlugin end()
    throws IOException
  {
    try
    {
      w.endObject();
      return this;
    }
    catch(JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
  
  @Override
  public ValueDocEncoder.IEncoderPlugin end(String name)
    throws IOException
  {
    // The name is ignored: JSON closes objects without naming them, so this behaves like end().
    return end();
  }

  @Override
  public ValueDocEncoder.IEncoderPlugin endAttr()
    throws IOException
  {
    return this;
  }

  @Override
  public ValueDocEncoder.IEncoderPlugin newLine()
    throws IOException
  {
    return this;
  }
  
  public ValueDocEncoder.IEncoderPlugin endProp()
    throws IOException
  {
    try
    {
      w.endObject();
      return this;
    }
    catch(JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
  
  public ValueDocEncoder.IEncoderPlugin key(String key)
    throws IOException
  {
    try
    {
      w.key(key);
      return this;
    }
    catch(JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
  
  /**
   * Booleans are written as JSON strings, so true becomes "true" rather than a JSON boolean.
   */
  public ValueDocEncoder.IEncoderPlugin attr(String name, boolean val)  
    throws IOException
  {
    this.attr(name, String.valueOf(val));
    return this;
  }

  public ValueDocEncoder.IEncoderPlugin attr(String name, double val)  
    throws IOException
  {
    // Doubles are also written as strings, so 1.5 becomes "1.5".
    this.attr(name, String.valueOf(val));
    return this;
  }

  
  @Override
  public ValueDocEncoder.IEncoderPlugin attr(String name, String str)  
    throws IOException
  {
    try
    {
      w.key(name).value(str);
      return this;
    }
    catch(JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
  
  public ValueDocEncoder.IEncoderPlugin attrSafe(String name, String str)  
    throws IOException
  {
    // No escaping of its own happens here; JSONWriter already escapes every string value it
    // writes.
    return attr(name, str);
  }

  @Override
  public ValueDocEncoder.IEncoderPlugin value(String str)
  	throws IOException
  {
    try
    {
      // Writes a bare value, so it is only valid inside an array opened by startArray.
      w.value(str);
      return this;
    }
    catch(JSONException e)
    {
      throw new BsonIoException(e);
    }
  }
  
  @Override
  public ValueDocEncoder.IEncoderPlugin comment(String text) throws IOException
  {
    return this;  
  }

  @Override
  public ValueDocEncoder.IEncoderPlugin incrementIndent() throws IOException
  {
    return this;
  }

  @Override
  public ValueDocEncoder.IEncoderPlugin decrementIndent() throws IOException
  {
    return this;
  }

  @Override
  public ValueDocEncoder.IEncoderPlugin indent() throws IOException
  {
    return this;
  }

  @Override
  public int getIndent() 
  {
    // There is no indentation in this output, so -1 is returned instead of a depth.
    return -1;
  }

  public ValueDocEncoder.IEncoderPlugin encodeType(Type type)
  	throws IOException
  {
    attr("t", type.toString());
    return this;
  }

  @Override
  public void flush()
    throws IOException
  {
    // The writer is flushed first so its buffered characters reach the byte stream, and then that
    // stream is flushed.
    if (outw != null) outw.flush();
    if (out != null) out.flush();
  }
  
  @Override
  public void close() 
    throws IOException
  {
    // Flushing before closing makes sure pending output is written before the streams are
    // released.
    flush();
    if (outw != null) outw.close();
    if (out != null) out.close();
  }

  @Override
  public boolean isZipped()
  {
    return false;
  }
  
  @Override
  public void setZipped(boolean val)
    throws IOException
  {
    // Compressed output is not supported; isZipped always reports false.
    throw new UnsupportedOperationException();
  }
  
//////////////////////////////////////////////////////////////////
// Static
//////////////////////////////////////////////////////////////////

   
  public static final String marshal(BValue val)
    throws IOException
  {           
    // The bytes are gathered in memory; close() flushes the writer so every character is in the
    // buffer before it is read.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ValueDocEncoder encoder = new DisplayEncoder(new BsonEncoderPlugin(out));
    encoder.encode(val);
    encoder.close();
    // The bytes are decoded with the platform default charset, which is the same charset the
    // OutputStreamWriter used to encode them.
    return new String(out.toByteArray());
  }     
  
  public static final String marshal(BValue val, Context cx)
    throws IOException
  {           
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Same as marshal(val), but display text and names are resolved with the given context.
    ValueDocEncoder encoder = new DisplayEncoder(new BsonEncoderPlugin(out), cx);
    encoder.encode(val);
    encoder.close();
    return new String(out.toByteArray());
  }
  
//////////////////////////////////////////////////////////////////
// Encode Hooks
//////////////////////////////////////////////////////////////////  
  
  public static final class DisplayEncoder
    extends ValueDocEncoder
  {
    public DisplayEncoder(ValueDocEncoder.IEncoderPlugin plugin)
      throws IOException
    {
      super(plugin);
      // Comments are turned off and transient slots are kept, so the output carries runtime-only
      // slots as well.
      setEncodeComments(false);
      setEncodeTransients(true);
    }

    public DisplayEncoder(ValueDocEncoder.IEncoderPlugin plugin, Context cx)
      throws IOException
    {
      super(plugin, cx);
      setEncodeComments(false);
      setEncodeTransients(true);
    }

    protected void encodingSlot(BComplex parent, Slot slot)
      throws IOException
    {
      // Runs for each slot so the encoder adds a "dn" display name next to the slot's data.
      encodingSlotBson(this,parent,slot);
    }

    protected void encodingValue(BValue val, Context cx)
      throws IOException
    {
      encodingValueBson(this,val,cx);
    }

    @Override
    public boolean isTypeBlackListed(Type type)
    {
      // A blacklisted type still gets an entry, but encodingValueBson gives it empty display text.
      return BlackListedTypes.isTypeBlackListed(type);
    }

    protected void encodingFacets(BFacets facets)
      throws IOException
    {
      encodingFacetsBson(this,facets);
    }
    
    protected void encodingComponent(BComponent c)
      throws IOException
    {
      // Full components and stubs both get the "nc" flag, so a client can build a navigation tree
      // from either.
      encodeIsNavChild(this, c);
    }
     
    protected void encodingComponentStub(BComponent c)
      throws IOException
    {
      encodeIsNavChild(this, c);      
    }
  }  

/////////////////////////////////////////////////////////////////////////////
// Encoder Support
/////////////////////////////////////////////////////////////////////////////

  /**
   * Encoding hook for a slot: writes its display name.
   */
  public static final void encodingSlotBson(ValueDocEncoder enc, BComplex parent, Slot slot)
    throws IOException
  {
    // The display name is resolved with the encoder's context, so it follows that context's
    // settings (for example its language).
    enc.getPlugin().attr("dn", getSlotDisplayName(parent, slot, enc.getContext()));
  }
  
  public static String getSlotDisplayName(BComplex parent, Slot slot, Context cx)
  {
    // A dynamic slot holding a mixin takes its name from the mixin; every other slot uses the
    // slot's default display name.
    if( slot.isDynamic() )
    {
      BValue val = parent.get((Property)slot);
      if ( val instanceof BIMixIn)
      {
        return ((BIMixIn)val).getDisplayNameInParent(cx);
      }
    }
    return slot.getDefaultDisplayName(cx);
  }

  private static void detectEnumRangeTypes(ArrayList<Type> al, BEnumRange r)
  {
    // Null and the shared default range add nothing, and neither does a range with no frozen type.
    if (r == null || r == BEnumRange.DEFAULT) return;
    Type t = r.getFrozenType();
    if( t != null ) al.add(t);
  }
  
  private static void detectDynEnumTypes(ArrayList<Type> al, BDynamicEnum enm)
  {
    if (enm == BDynamicEnum.DEFAULT) return;
    detectEnumRangeTypes(al, enm.getRange());
  }

  private static ArrayList<Type> detectFacetsTypes(ArrayList<Type> al, BFacets f)
  {
    // The list is created lazily, so the result stays null when there are no facets or none of
    // them holds an enum. The caller has to handle null.
    if (f == null || f == BFacets.DEFAULT) return al;

    String[] s = f.list();
    for(int i=0; i<s.length; i++)
    {
      BObject val = f.get(s[i]);
      // Each facet value is checked. Dynamic enums and enum ranges add their frozen range type,
      // and nothing removes duplicates, so two facets with the same range type add it twice.
      if( val.getType().is(BDynamicEnum.TYPE) )
      {
        if (al == null) al = new ArrayList<Type>();
        detectDynEnumTypes(al, (BDynamicEnum)val);
      }
      else if (val.getType().is(BEnumRange.TYPE))
      {
        if (al == null) al = new ArrayList<Type>();
        detectEnumRangeTypes(al, (BEnumRange)val);
      }
    }
    
    return al;
  }

  private static void detectStatusTypes(ArrayList<Type> al, BStatus s)
  {
    if (s == BStatus.DEFAULT) return;
    
    BFacets f = s.getFacets();
    // The return value is not needed because the list passed in is non-null and is filled in
    // place.
    detectFacetsTypes(al, f);
  }
    
  private static final Type[] emptyTypeArray = new Type[0];
  
  public static final Type[] detectTypeDependencies(BObject obj)
  {
    ArrayList<Type> al = null;
    
    // Only the first matching kind is checked. For example, a status whose facets hold an enum
    // range frozen to type X gives [X], while defaults and all other objects give the shared empty
    // array.
    if(obj instanceof BStatus && obj != BStatus.DEFAULT)
    {
      al = new ArrayList<Type>();
      detectStatusTypes(al, (BStatus)obj);
    }
    else if(obj instanceof BFacets && obj != BFacets.DEFAULT)
    {
      al = new ArrayList<Type>();
      detectFacetsTypes(al, (BFacets)obj);
    }
    else if(obj instanceof BDynamicEnum && obj != BDynamicEnum.DEFAULT)
    {
      al = new ArrayList<Type>();
      detectDynEnumTypes(al, (BDynamicEnum)obj);
    }
    else if(obj instanceof BEnumRange && obj != BEnumRange.DEFAULT)
    {
      al = new ArrayList<Type>();
      detectEnumRangeTypes(al, (BEnumRange)obj);
    }
    
    return al == null ? emptyTypeArray : al.toArray(new Type[al.size()]);
  }  
      
  /**
   * Encoding hook for a value: writes its display text and type dependencies.
   */
  public static final void encodingValueBson(ValueDocEncoder enc, BValue val, Context cx)
    throws IOException
  {
    ValueDocEncoder.IEncoderPlugin pl = enc.getPlugin();
    try
    {
      String text;
      if( !enc.isTypeBlackListed( val.getType() ) )
      {
        // A name map is shown as a JSON object that maps each name to its entry formatted against
        // the map, instead of using the map's own toString.
        if(val instanceof BNameMap)
        {
          BNameMap nmap = (BNameMap)val;
          JSONObject jobj = new JSONObject();
          String[] names = nmap.list();
          for(int i=0; i<names.length; i++)
            jobj.put(names[i], nmap.get(names[i]).format(val, cx));
          text = jobj.toString();
        }
        else
          text = val.toString(cx);
      }
      else
        text = "";
      
      pl.attr("d", text);
    }
    catch(Exception e) 
    {
      // Any failure while building the text still writes an empty "d", so the key is always
      // present for the client.
      pl.attr("d", "");
    }
    
    // The "td" array is only written when there is at least one dependent type, so clients must
    // treat a missing key as none.
    Type[] ta = BsonEncoderPlugin.detectTypeDependencies(val);
    if( ta.length > 0 )
    {
      pl.startArray("td");
      for(int i=0; i<ta.length; i++)
        pl.value(ta[i].toString());
      pl.endArray();
    }
    
    if( val.getType().is(BAction.TYPE) )
    {
      BAction action = (BAction)val;
      // Actions also describe their parameter type, default argument and return type, so a client
      // can invoke them.
      encodeActionBson(enc, action.getParameterType(), action.getParameterDefault(), action.getReturnType());
    }
    
    if( val.getType().is(BTopic.TYPE) )
    {
      BTopic topic = (BTopic)val;
      encodeTopicBson(enc, topic.getEventType());
    }
  }
  
  /**
   * Encoding hook for facets: writes the types they depend on.
   */
  public static final void encodingFacetsBson(ValueDocEncoder enc, BFacets facets)
    throws IOException
  {
    // Starting from null means the "xtd" array is written only when some facet actually yields a
    // type.
    ArrayList<Type> al = detectFacetsTypes(null, facets);
    if (al != null && al.size() > 0)
    {
      ValueDocEncoder.IEncoderPlugin pl = enc.getPlugin(); 
      pl.startArray("xtd");
      for(int i=0; i<al.size(); i++)
        pl.value( al.get(i).toString() );
      pl.endArray();
    }
  }
  
  /**
   * Encode BAction parameter, return type, and param default.
   */
  public static final void encodeActionBson(ValueDocEncoder enc, Type pt, BValue pdef, Type rt)
    throws IOException
  {
    ValueDocEncoder.IEncoderPlugin pl = enc.getPlugin();
    if( pt != null )
      pl.attr("apt", pt.toString());

    if( pdef != null )
    {
      // The default argument is encoded in full under the key "apd", so it nests as a complete
      // value rather than a string.
      enc.key("apd");
      enc.encode(pdef);
    }
    
    if( rt != null )
      enc.attr("art", rt.toString());
  }
  
  /**
   * Encode BTopic event type.
   */
  public static final void encodeTopicBson(ValueDocEncoder enc, Type et)
    throws IOException
  {
    if( et != null )
      enc.attr("tet", et.toString());
  }
  
  public static final void encodeIsNavChild(ValueDocEncoder enc, BComponent c)
    throws IOException
  {
    // Writes whether the component is a navigation child; both DisplayEncoder component hooks call
    // this.
    enc.attr("nc", c.isNavChild());
  }
  
  

 
  /**
   * This writer receives every key, value, object and array; the two stream fields are only used
   * to flush and close.
   */
  private JSONWriter w;
  private OutputStream out;
  private OutputStreamWriter outw;
  
  private static class BsonIoException extends IOException
  {
    private BsonIoException(JSONException jme)
    {
      super(jme.getMessage());
      initCause(jme);
    }
  }
}
