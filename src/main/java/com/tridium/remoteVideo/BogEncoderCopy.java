package com.tridium.remoteVideo;

import com.tridium.sys.schema.ComponentSlotMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import javax.baja.category.BCategoryMask;
import javax.baja.io.BIContextEncodable;
import javax.baja.io.ValueDocEncoder;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BLong;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.virtual.BVirtualComponentSpace;
import javax.baja.xml.XWriter;

/**
 * Encodes BValues as bog XML, honoring the security
 * permissions of an optional context.
 */
public class BogEncoderCopy extends XWriter
{
  public String marshal(BValue v) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The value doc encoder gets this encoder's context, so the marshalled text follows the same
    // user's permissions.
    ValueDocEncoder encoder = new ValueDocEncoder(out, getContext());
    encoder.encode(v);
    encoder.close();
    // Decoded as UTF-8, the charset named in the document header.
    return new String(out.toByteArray(), "UTF-8");
  }
  
  /**
   * Constructor
   */
  public BogEncoderCopy(File file)
    throws IOException
  {
    super(file);
  }
  
  /**
   * Constructor
   */
  public BogEncoderCopy(OutputStream out)
    throws IOException
  {
    super(out);
  }                      
  
  /**
   * Constructor with context
   */
  public BogEncoderCopy(File file, Context cx)
    throws IOException
  {
    super(file);
    // A null context turns off every permission check and security flag below.
    this.context = cx;
  }
  
  /**
   * Constructor with context
   */
  public BogEncoderCopy(OutputStream out, Context cx)
    throws IOException
  {
    super(out);
    this.context = cx;
  }
  
  
  //////////////////////////////////////////////////////////////////////////
  // Attributes
  //////////////////////////////////////////////////////////////////////////
                       
  /**
   * Get the optional context.
   */
  public Context getContext() { return context; }
  
  /**
   * Is this a synchronous encoder which is actually 
   * making a deep copy of the object tree -- this would be
   * false for most XML encodings.
   */                        
  public boolean isSyncEncoder()
  {                                     
    // Returning false lets component values of nullProxyExt type be skipped and lets primitives
    // take the compact form.
    return false;  
  }

  /**
   * Should transient properties be encoded?
   */
  public boolean isEncodeTransients() { return encodeTransients; }
  
  /**
   * Set should transient properties be encoded, return 
   * the previous value of encodeTransients flag.
   */
  public boolean setEncodeTransients(boolean b) 
  { 
    boolean old = encodeTransients; 
    encodeTransients = b; 
    return old; 
  }
  
  /**
   * Should comments be encoded exposing internal component tree 
   * structure.
   */
  public boolean isEncodeComments() { return encodeComments; }

  /**
   * Should comments be encoded exposing internal component tree 
   * structure.
   *
   * @return old comment setting
   */
  public boolean setEncodeComments(boolean encodeComments)
  {
    boolean old = this.encodeComments;
    this.encodeComments = encodeComments;
    return old;
  }

  //////////////////////////////////////////////////////////////////////////
  // Encoding
  //////////////////////////////////////////////////////////////////////////
  
  /**
   * Encode a BValue to this stream as a bog XML document:
   * <pre>
   *   <?xml version="1.0" encoding="UTF-8"?>
   *   <bajaObjectGraph version="1.0">
   *     value
   *   </bajaObjectGraph>
   * </pre>
   */
  public void encodeDocument(BValue value) throws IOException
  {                                             

    w("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    w("<bajaObjectGraph version=\"1.0\">\n");
    encode(value);
    w("</bajaObjectGraph>\n");
    flush();
  }                                                                        
  
  /**
   * Encode the a BValue to the stream.  When working
   * with complex objects you should call this method
   * instead of encode() to start off the recursion as
   * this method properly handles the special context of
   * the root value.
   */
  public void encode(BValue value)
    throws IOException
  {
    // Starting at Integer.MAX_VALUE effectively means no depth limit.
    encode(null, value, Integer.MAX_VALUE);
  }

  /**
   * Encode an object as the value of a named xml property.  
   *
   * @param name The name to use for the encoded property, or null
   * @param value The object to encode
   * @param depth For complex objects, this is how many children
   *   deep to encode.
   */
  public void encode(String name, BValue value, int depth)
    throws IOException
  {
    // check security permissions
    BPermissions compPermissions = BPermissions.all;
    // Only a component root is checked. A root the user cannot read aborts the whole encode
    // instead of being written as hidden.
    if (context != null && value.isComponent())
    {
      compPermissions = getPermissionsFor((BComponent)value);
      if (!compPermissions.hasOperatorRead())
        throw new SecurityException("Missing op read permission on value");
    }

    // start element
    w("<p");

    // attributes
    if (name != null) wname(name);
    if (value.isComponent())
    {
      BComponent comp = (BComponent)value;
      Object h = comp.getHandle();
      if (h != null) whandle(h);
      BCategoryMask cats = comp.getCategoryMask();
      if (!cats.isNull()) wcategories(cats);
      
      // If a BVirtualComponent in the Virtual Component space does not have it's broker props loaded, then 
      // it must be regarded as a "stub". You cannot navigate past this component.
      if ( (comp.getComponentSpace() instanceof BVirtualComponentSpace) && (((ComponentSlotMap)comp.fw(1)).isBrokerPropsLoaded() == false) )
      {
        w(" stub=\"true\"");
      }
    }
    wtype(value);

    // encode body of value
    encodeValue(value, depth, compPermissions);
  }

  protected void encodingComponent(BComponent c)
    throws IOException
  {
  }

  protected void encodingComponentStub(BComponent c)
    throws IOException
  {
  }

  /**
   * Hook to allow subclasses to exclude slots from encoding
   */
  protected boolean shouldSkip(BComplex parent, Property prop, int flags)
    throws IOException
  {
    return false;
  }

  /**
   * Encode the value for an individual slot within a complex.
   *
   * @param parent complex containing the slot
   * @param slot the Slot within the Complex to encode
   * @param forceType Should it always encode the type for property
   * @param depth depth to encode for non-simple value types
   * @param compPermissions permissions for the component - for setting 
   *                         security bit flags (if context set)
   */
  private void encodeSlot(BComplex parent, Slot slot, boolean forceType, int depth,
                          BPermissions compPermissions)
    throws IOException
  {
    // skip null slots
    if (slot == null) return;
    
    // get the flags and exit early if non-frozen transient
    int flags = parent.getFlags(slot);
    
    // frozen transient properties with modified flags
    // still get their flags encoded
    boolean flagsOnly = false;
    // Transient slots are dropped unless they are frozen properties whose flags differ from the
    // defaults. Those keep a flags-only element with no value.
    if (!encodeTransients)   
      if ((flags & Flags.TRANSIENT) != 0)
      {
        if (!slot.isProperty() || !slot.isFrozen() ||
            flags == slot.getDefaultFlags())
              return;
        else
          flagsOnly = true;
      }

    // if property, check to skip if default value
    BValue value = null;
    Property prop = null;
    boolean skipValue = false;
    if (slot.isProperty() && !flagsOnly)
    {
      prop = (Property)slot;
      // A true result means the property was fully written, or was skipped as an unchanged
      // default.
      if ( context == null && encodePrimitive(parent, prop, flags) )
        return;

      if ( shouldSkip(parent, prop, flags))
        return;
      
      value = parent.get(prop);

      if (slot.isFrozen())
      {
        // A frozen component is never compared with its default. Only the nullProxyExt type counts
        // as skippable, and that check is left out for sync encoders.
        if (value.isComponent())
          skipValue = !isSyncEncoder() && value.getType().getTypeInfo() == nullProxyExt;
        else
          skipValue = prop.isEquivalentToDefaultValue(value);
      }
      else                     // For dynamic properties we can't skip the value 
        skipValue = false;       //   because they act as defaults themselves
    }
    else
      skipValue = true;

    // check security bits
    if (context != null)
    {
      int security = getSecurityMask(compPermissions, slot, value, flags);
      if ((security & SECURITY_INACCESSIBLE) != 0)
      {                         
        // A dynamic slot the user cannot read is left out entirely. A frozen one stays but is
        // marked hidden and its value is not written.
        if (!slot.isFrozen()) return;                                
        flags = flags | Flags.HIDDEN;
        skipValue = true;
      }
      if ((security & SECURITY_READONLY) != 0)
        flags = flags | Flags.READONLY;
    }

    // now that we've computed any security inaccessible flags, 
    // if we aren't transient and have default flags, and the 
    // value is to be skipped; we can skip the slot 
    if (flags == slot.getDefaultFlags() && skipValue) return;

    // check if dynamic value is a non-toplevel component
    boolean isDynamicComponent =
      slot.isDynamic() && value instanceof BComponent;
    
    // Check for a component and encode a component stub comment
    indent(indent);
    if (isDynamicComponent && encodeComments)
    {
      BComponent c = (BComponent)value;
      SlotPath path = c.getSlotPath();
      if (path != null)
      {
        w("<!-- ").w(path.getBody()).w(" -->\n");
        indent(indent);
      }
    }
    
    // start element
    if (slot.isProperty())       w("<p");
    else if (slot.isAction())    w("<a");
    else if (slot.isTopic())     w("<t");
    else
      throw new IllegalStateException();

    // attributes
    wname(slot.getName());
    // Dynamic slots write any nonzero flags, because their default flags compare against an
    // unmodified value. Flags are only written when the parent is a component.
    if (((slot.isDynamic() && flags != 0) || flags != slot.getDefaultFlags()) &&
        parent.isComponent()) 
      wflags(flags);
    
    BFacets facets = slot.getFacets();
    if (slot.isDynamic() && !facets.isNull())
      wfacets(facets);

    if (value instanceof BComponent)
    {
      BComponent comp = (BComponent)value;
      Object h = comp.getHandle();
      if (h != null) whandle(h);
      BCategoryMask cats = comp.getCategoryMask();
      if (!cats.isNull()) wcategories(cats);
      
      // If a BVirtualComponent in the Virtual Component space does not have it's broker props loaded, then 
      // it must be regarded as a "stub". You cannot navigate past this component.
      if ( (depth == 0) || ((comp.getComponentSpace() instanceof BVirtualComponentSpace) && (((ComponentSlotMap)comp.fw(1)).isBrokerPropsLoaded() == false)) )
      {
        w(" stub=\"true\"");
      }
    }

    // if prop and not skipping, then encode prop value
    if (prop != null && !skipValue)
    {
      // encode subclass
      if (prop.isDynamic() || forceType || !prop.isTypeFinal())
        wtype(value);

      // value
      encodeValue(value, depth-1, compPermissions);
    }

    // otherwise we are already done
    else w("/>\n");
  }

  /**
   * Optimize encoding of primitive types (does not apply to
   * sync streams which require the use of actual objects)
   */
  private boolean encodePrimitive(BComplex parent, Property prop, int flags)
    throws IOException
  {

    // if slot has been modified, we can't optimize
    if (prop.isDynamic() || flags != prop.getDefaultFlags()) return false;

    // BValue properties are never optimized
    if (prop.getTypeAccess() == 7) return false;

    // sync streams require the actual objects
    if (isSyncEncoder()) return false;

    String s = null;
    boolean safe = false;
    switch (prop.getTypeAccess()) 
    {
      case 0: // boolean
        boolean b = parent.getBoolean(prop);
        // An unchanged default writes nothing but still returns true, so the caller skips the slot
        // entirely.
        if (b == ((BBoolean)prop.getDefaultValue()).getBoolean()) return true;
        s = BBoolean.encode(b);
        break;
      case 2: // int
        int i = parent.getInt(prop);
        if (i == ((BInteger)prop.getDefaultValue()).getInt()) return true;
        s = BInteger.encode(i);
        break;
      case 3: // long
        long l = parent.getLong(prop);
        if (l == ((BLong)prop.getDefaultValue()).getLong()) return true;
        s = BLong.encode(l);
        break;
      case 4: // float
        float f = parent.getFloat(prop);
        if (f == ((BFloat)prop.getDefaultValue()).getFloat()) return true;
        s = BFloat.encode(f);
        break;
      case 5: // double
        double d = parent.getDouble(prop);
        if (d == ((BDouble)prop.getDefaultValue()).getDouble()) return true;
        s = BDouble.encode(d);
        break;
      case 6: // string
        s = parent.getString(prop);
        // Only strings are escaped. The numeric and boolean encodings are written as they are.
        safe = true;
        // This compares references, not contents. An equal string held in a different instance is
        // still written.
        if (s == ((BString)prop.getDefaultValue()).getString()) return true;
        break;
      default:
        throw new IllegalStateException(""+prop.getTypeAccess());
    }
    
    // add primitive to document and return true to denote handled
    indent(indent);
    w("<p");
    wname(prop.getName());
    w(" v=\"");
    if (safe)
      safe(s);
    else
      w(s);
    w("\"/>\n");
    return true;
  }

  /**
   * Encode the body of an object which may be a simple 
   * or a non-simple complex. This will close off the element. 
   *
   * @param value object to encode
   * @param depth for non-simple complex values
   * @param compPermissions permissions for the component
   */
  private void encodeValue(BValue value, int depth, BPermissions compPermissions)
    throws IOException
  {
    if (value.isSimple())
    {
      wvalue((BSimple)value).w("/>\n");
    }
    else if (value.isComponent() && depth<0)
    {
      w(">");
      encodingComponentStub((BComponent)value);
      w("</p>\n");
    }
    else
    {
      BPermissions permissions = compPermissions;
      
      if (value.isComponent())
      {
        // Each nested component's slots are checked against its own permissions, not the parent's.
        permissions = getPermissionsFor((BComponent)value);
      }


      // Check for instances of BStatusNumeric, BStatusBoolean, BStatusString, etc.
      // as well as BLink

      if (encodeStructValue(value) == true)
      {
        return;
      }
      
      // recursion
      w(">\n");
      indent++;
      BComplex complex = (BComplex)value;
      for(SlotCursor<Slot> c=complex.getSlots(); c.next();)
        encodeSlot(complex, c.slot(), false, depth, permissions);

      if (complex.isComponent())
        encodingComponent((BComponent)complex);
      indent--;
      indent(indent);
      w("</p>\n");
    }
  }


  /**
   * Encode a struct which has modeled slots in a compact form
   * (BStatusNumeric, BStatusBoolean, BStatusEnum, BStatusString and BLink).
   * The modeled slots are written as child p elements with a v attribute;
   * a status is only written when it is not the default.
   *
   * @param value object to encode
   *
   * @return Returns true if the value was encoded;
   *         returns false otherwise;
   */
  private boolean encodeStructValue(BValue value) throws IOException
  {
    // Check for instances of BStatusNumeric, BStatusBoolean, BStatusString, etc.
    // as well as BLink

    if (value instanceof BStatusValue) 
    {
      return encodeStatusValue(value);
    }
    else if (value instanceof BLink) 
    {
      return encodeLink(value);
    }
    else
    {
      return false;
    }
  }   


  private boolean encodeLink(BValue value) throws IOException
  {
    // A derived (ext) Link should be treated like any other object
    Type type = value.getType();
    // The type is compared exactly, so subclasses of BLink are encoded slot by slot through the
    // generic path.
    if (type != BLink.TYPE)
    {
      return false;
    }


    BLink link = (BLink)value;

    // Encode Link as child properties (enabled only when false)
    w("><p n=\"sourceOrd\" v=\"").safe(link.getSourceOrd().encodeToString()).w("\"/>");
    w("<p n=\"sourceSlotName\" v=\"").safe(link.getSourceSlotName()).w("\"/>");
    w("<p n=\"targetSlotName\" v=\"").safe(link.getTargetSlotName()).w("\"/>");
    if (link.getEnabled() == false)
      w("<p n=\"enabled\" v=\"false\"/>");
    w("</p>\n");
    
    return true;
  }

      
  private boolean encodeStatusValue(BValue value) throws IOException
  {
    BStatus status = null;

    if (value.getType() == BStatusNumeric.TYPE)
    {
      BStatusNumeric x = (BStatusNumeric)value;

      // value
      w("><p n=\"value\" v=\"");
      w(BDouble.encode(x.getValue()));
      w("\"/>");

      status = x.getStatus();
    }
    else if (value.getType() == BStatusBoolean.TYPE)
    {
      BStatusBoolean x = (BStatusBoolean)value;

      // value
      w("><p n=\"value\" v=\"");
      w(BBoolean.encode(x.getValue()));
      w("\"/>");

      status = x.getStatus();
    }
    else if (value.getType() == BStatusEnum.TYPE)
    {
      BStatusEnum x = (BStatusEnum)value;

      // value
      w("><p n=\"value\" v=\"");
      w(x.getValue().encodeToString());
      w("\"/>");

      status = x.getStatus();
    }
    else if (value.getType() == BStatusString.TYPE)
    {
      BStatusString x = (BStatusString)value;

      // value
      w("><p n=\"value\" v=\"");
      safe(x.getValue());
      w("\"/>");

      status = x.getStatus();
    }
    else
    {
      return false;
    }
    
    // Status is assumed non-null. Every branch that reaches here has set it.
    if (status.equals(BStatus.DEFAULT) == false)
    {
      // Encode status
      w("<p n=\"status\" v=\"");
      safe(status.encodeToString());
      w("\"/>");
    }         
    w("</p>\n");

    return true;
  }

    
  /**
   * Get security permissions for a component in the context.
   * If no context was configured this returns BPermissions.all
   */
  public BPermissions getPermissionsFor(BComponent c)
  {
    if (context == null) return BPermissions.all;
    BUser user = context.getUser();
    if (user == null) return BPermissions.all;
    
    // The cache is created lazily. It lives as long as this encoder and is never cleared, so
    // permission changes made during an encode are not seen.
    if (permissionsCache == null)
      permissionsCache = new HashMap<BComponent, BPermissions>();

    // cache the permissions per component
    BPermissions p = permissionsCache.get(c);
    if (p == null)
    {
      p = c.getPermissions(context);
      permissionsCache.put(c, p);
    }

    return p;
  }
                          
  /**
   * Compute security mask.
   */
  private int getSecurityMask(BPermissions permissions, Slot slot, BValue value, int flags)
  {
    boolean inaccessible = false;
    boolean readonly = false;

    // A component-valued property is judged by the child's own permissions, not by the OPERATOR
    // flag.
    if (slot.isProperty() && value != null && value.isComponent())
    {
      BComponent c = (BComponent)value;
      BPermissions p = getPermissionsFor(c);
      if (!p.has(BPermissions.operatorRead)) inaccessible = true;
    } 
    else if (slot.isAction())
    {
      if ((flags & Flags.OPERATOR) != 0)
      {
        if (!permissions.has(BPermissions.operatorInvoke))
          inaccessible = true;
      }
      else
      {
        if (!permissions.has(BPermissions.adminInvoke))
          inaccessible = true;
      }
    }
    else
    {                                        
      if ((flags & Flags.OPERATOR) != 0)
      {
        if (!permissions.has(BPermissions.operatorRead))
        {
          inaccessible = true;
        }
        else if (!permissions.has(BPermissions.operatorWrite))
        {
          readonly = true;
        }
      }
      else
      {
        if (!permissions.has(BPermissions.adminRead))
          inaccessible = true;
        else if (!permissions.has(BPermissions.adminWrite))
          readonly = true;                              
      }
    }

    int mask = 0;
    if (inaccessible) mask |= SECURITY_INACCESSIBLE;
    if (readonly) mask |= SECURITY_READONLY;
    return mask;
  }                               
                                 
  /**
   * Write the n="" attribute.
   */
  private BogEncoderCopy wname(String name)
    throws IOException
  {
    w(" n=\"").w(name).w('"');
    return this;
  }
                        
  /**
   * Write the m="" and t="" attributes.
   */
  private BogEncoderCopy wtype(BObject object)
    throws IOException
  {
    Type type = object.getType();
    BModule module = type.getModule();

    // module key/name
    String key = getModuleKey(module);
    if (key == null)
    {
      key = newModuleKey(module);
      w(" m=\"").w(key).w('=').w(module.getModuleName()).w('"');
    }

    // type name
    w(" t=\"").w(key).w(':').w(type.getTypeName()).w('"');

    return this;
  }
                           
  /**
   * Write the f="" attribute.
   */
  private BogEncoderCopy wflags(int flags)
    throws IOException
  {
    w(" f=\"").w(Flags.encodeToString(flags)).w('"');
    return this;
  }
  
  private BogEncoderCopy whandle(Object handle)
    throws IOException
  {
    w(" h=\"").w(handle).w('"');
    return this;
  }
  
  private BogEncoderCopy wcategories(BCategoryMask c)
    throws IOException
  {
    w(" c=\"").w(c.encodeToString()).w('"');
    return this;
  }
  
  private BogEncoderCopy wfacets(BFacets f)
    throws IOException
  {
    w(" x=\"");
    safe(f.encodeToString());
    w('"');
    return this;
  }
  
  private BogEncoderCopy wvalue(BSimple s)
    throws IOException
  {
    try
    {       
      String encoding = "";
      if( s instanceof BIContextEncodable )
      {       
        // use the context to encode the simple
        encoding = ((BIContextEncodable)s).encodeToString( getContext() );
      }
      else
      {
        encoding = s.encodeToString();
      }
           
      w(" v=\"");
      safe(encoding);              
      w('"');
    }
    catch(Exception e)
    {
      String toStr = "?";
      try { toStr = s.toString(); } catch(Exception ex) {}
      log.error("Encoding " + s.getType() + " \"" + toStr + "\"", e);
      // A failing simple is written with an err attribute instead of v, and the error is logged,
      // so one bad value does not abort the document.
      w(" err=\"" + s.getType() + ".encodeToString()\"");
    }
    return this;
  }                           

  /**
   * Get the module key for the specified module name.
   */
  private String getModuleKey(BModule module)
  {
    return (String)modules.get(module.getModuleName());
  }
  
  /**
   * Map a new unique module key for the specified module name.
   */
  private String newModuleKey(BModule module)
  {
    // start with prefered symbol
    String key = module.getPreferredSymbol();
    int index = 0;
    
    // while its already taken, use its first character
    // followed by a counter starting with 0
    while(keys.get(key) != null)
    {
      // Example: if "b" is taken, the tries are "b0", "b1", and so on. Each new try takes its
      // first character from the previous key, which always starts with the same letter.
      key = ""+key.charAt(0)+index;
      index++;
    }
    
    // map symbol, and return it
    keys.put(key, key);
    // The module declaration (m=) is written only on the first use of a key in this stream. Later
    // types reuse the key.
    modules.put(module.getModuleName(), key);
    return key;  
  }
  

  //////////////////////////////////////////////////////////////////////////
  // Security Bits
  //////////////////////////////////////////////////////////////////////////
  
  /** Encode inaccessible because no read permissions */
  static final int SECURITY_INACCESSIBLE = 1;  
  
  /** Encode readonly because no write permissions */
  static final int SECURITY_READONLY     = 2;


  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////
  
  static final Log log = Log.getLog("sys.xml");
  static TypeInfo nullProxyExt = null;
  static
  {
    // If the control module is missing, this stays null. The type comparison then never matches a
    // real type, and nothing is skipped.
    try { nullProxyExt = Sys.getRegistry().getType("control:NullProxyExt"); } catch(Exception e) {}
  }
                            

  // indent
  protected int indent = 0;

  // encodeTransient
  private boolean encodeTransients;

  // encodeComments
  private boolean encodeComments = true;

  // module cache
  private HashMap<String, String> modules = new HashMap<String, String>(33);
 
  // encoded keys
  private HashMap<String, String> keys = new HashMap<String, String>(33);

  // context
  private Context context;
  
  // permissionsCache
  private HashMap<BComponent, BPermissions> permissionsCache;

}
