package javax.baja.obix.io;

import com.tridium.obix.io.ObixBuffer;
import com.tridium.obix.util.BadUriErr;
import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;
import com.tridium.obix.util.PermissionErr;
import com.tridium.obix.util.UnsupportedErr;
import com.tridium.obix.util.WrapperException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.data.BIDataValue;
import javax.baja.history.BHistorySpace;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.security.AuthenticationException;
import javax.baja.security.PermissionException;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BMarker;
import javax.baja.sys.BObject;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.tag.Tag;
import javax.baja.tag.Taggable;
import javax.baja.virtual.BVirtualComponent;
import javax.baja.virtual.BVirtualComponentSpace;
import javax.baja.xml.XWriter;

public class ObixEncoder
{
  public ObixEncoder(String lobbyPath,
                     String docHref,
                     OutputStream out)  throws IOException
  {
    this.buffer  = new ObixBuffer();
    this.docHref = docHref;
    this.href    = docHref;
    this.lobbyPath   = lobbyPath;
    this.out     = out;
    this.writer = new XWriter(buffer);
    // docPath is set only when the lobby path occurs in docHref, and is the part after its first
    // occurrence; otherwise it stays null.
    int i = docHref.indexOf(lobbyPath);
    if (i  > -1)
      this.docPath = docHref.substring(i + lobbyPath.length());
  }

  /**
   * Create an encoder sharing the settings of the base encoder,
   * whose output is written into the base encoder's buffer.
   */
  protected ObixEncoder(ObixEncoder base)  throws IOException
  {
    base.getWriter().flush();
    // The attribute map is shared, not copied, so attributes set through either encoder are seen,
    // and cleared by reset(), in both.
    this.attrs     = base.attrs;
    this.buffer    = new ObixBuffer();
    this.contract  = base.contract;
    this.debug     = base.debug;
    this.docHref   = base.docHref;
    this.docPath   = base.docPath;
    this.facets    = base.facets;
    this.href      = base.docHref;
    this.indent    = base.indent;
    this.is        = base.is;
    this.lobbyPath = base.lobbyPath;
    this.name      = base.name;
    // The child encoder writes into the base encoder's buffer, so its commit() appends to the base
    // output instead of the base stream; the base writer is flushed first so the child's bytes
    // land after everything the base already wrote.
    this.out       = base.buffer;
    this.ref       = base.ref;
    this.writer    = new XWriter(buffer);
  }

  /**
   * Map of attribute values to encode when next element is written.
   */
  public Map<String, String> attributes()  { return attrs; }

  /**
   * Set mode for encoding only contracts for a BObject.
   */
  public boolean isContract()               { return contract; }
  public void    setContract(boolean val)   { this.contract = val; }

  /**
   * Set mode for encoding out debug text.
   */
  public boolean isDebug()               { return debug; }
  public void    setDebug(boolean val)   { this.debug = val; }

  /**
   * Change global flag which controls if "is" attributes are contracts.
   */
  public boolean getEncodeIs()               { return is; }
  public void setEncodeIs(boolean val)   { this.is = val; }

  /**
   * Current config href.
   */
  public String getHref()         { return href; }
  public void setHref(String val) { this.href = val; }

  /**
   * Current config name.
   */
  public String getName()         { return name; }
  public void setName(String val) { this.name = val; }

  /**
   * Current config ref flag.
   */
  public boolean isRef()         { return ref; }
  public void setRef(boolean val) { this.ref = val; }
  public void setForceNoRef(boolean val) { this.forceNoRef = val; }
  public boolean isForceNoRef() { return forceNoRef; }

  /**
   * Current config facets flag.
   */
  public boolean getEncodeFacets() { return facets; }
  public void setEncodeFacets(boolean val) { this.facets = val; }

  /**
   * Compute the href for a child.
   */
  public String getChildHref(String parentHref, String childName)
  {
    if (childName == null) return null;
    // When the parent is the document itself and ends in a slash, the child href is made relative,
    // e.g. "kid/" instead of the full parent path plus "kid/".
    if (docHref != null && parentHref != null && parentHref.equals(docHref) && parentHref.endsWith("/"))
      return childName + "/";
    else if (parentHref == null)
      return childName + "/";
    else
      return ObixUtils.concat(parentHref, childName + "/");
  }

  /**
   * Return the absolute href of encoded document.
   */
  public String getDocHref()
  {
     return docHref;
  }

  /**
   * Return the href of encoded document, less the lobby path.
   */
  public String getDocPath()
  {
     return docPath;
  }

  /**
   * Get the lobby path.
   */
  public String getLobbyPath()
  {
     return lobbyPath;
  }

  /**
   * Discard everything buffered so far.
   */
  public void abort()
  {
    buffer.reset();
  }

  /**
   * Write the buffered output to the output stream.
   */
  public void commit()
  {
    try
    {
      writer.flush();

      // An empty buffer writes nothing and does not flush the stream.
      int size = buffer.size();
      if (size == 0) return;
      if (debug) System.out.write(buffer.getBytes(), 0, size);

      out.write(buffer.getBytes(), 0, size);
      out.flush();
      buffer.reset();
    }
    catch (Exception x) { throw new WrapperException(x); }
  }

  /**
   * Get the current indentation level.
   */
  public int getIndent() { return indent; }
  
  /**
   * Get the buffered XWriter.
   */
  public XWriter getWriter() { return writer; }
  
  /**
   * Increment indent level.
   */
  public int indent()
  {
    return ++indent;
  }
  
  /**
   * Decrement indent level.
   */
  public int outdent()
  {
    // Indent never goes below zero; an unmatched outdent throws.
    if (indent == 0)
      throw new IllegalStateException("Server error; attempt to outdent beyond doc root.");
    return --indent;
  }
  
//////////////////////////////////////////////////////////////////////////
// Encoding
//////////////////////////////////////////////////////////////////////////

  /**
   * Encode a BComponent.
   */
  public void encode(BComponent c)
  {
    encode(c.getOrdInSession().resolve());
  }

  /**
   * Encode an object given its resolved ord.
   */
  public void encode(OrdTarget tgt)
  {
    // check that user has read permission before we start to encode
    if (!tgt.canRead())
      throw new PermissionErr(tgt.getUser().getName() + " cannot read this object");
    
    encodeTarget(tgt);
  }

  /**
   * Same as encode(BComponent), but for the purpose of encoding
   * all "simple" contracts. This is mainly used for
   * NavNode objects that differ from their base representation.
   */
  public void encodeFully(BComponent c)
  {
    // These flags are set and never cleared here, so they stay in effect for later encodes on this
    // encoder.
    encodeSimpleContracts = true;
    forceNoRef = true;
    encode(c.getOrdInSession().resolve());
  }

  /**
   * Same as encode(OrdTarget), but for the purpose of encoding
   * all "simple" contracts. This is mainly used for
   * NavNode objects that differ from their base representation.
   */
  public void encodeFully(OrdTarget tgt)
  {
    encodeSimpleContracts = true;
    forceNoRef = true;
    // check that user has read permission before we start to encode
    if (!tgt.canRead())
      throw new PermissionErr(tgt.getUser().getName() + " cannot read this object");
    
    encodeTarget(tgt);
  }

  /**
   * Encode a Throwable as an oBIX error object.  Create an
   * obix:err instance with the display name set to the exception's
   * error message.  Then map the following java exception
   * classes to the following subtypes:
   *   - BadUriErr               => obix:BadUriErr
   *   - PermissionErr           => obix:PermissionErr
   *   - UnsupportedErr          => obix:UnsupportedErr
   *   - UnresolvedException     => obix:BadUriErr
   *   - AuthenticationException => obix:PermissionErr
   *   - PermissionException     => obix:PermissionErr
   * All other types of exceptions are also written to std error.
   */
  public void encode(Throwable x)
  {
    // The writer is flushed into the buffer before abort() so partial element text already written
    // cannot survive the reset and precede the error object.
    writer.flush();     // discard any previous writes
    abort();

    // unwrap WrapperException
    if (x instanceof WrapperException) x = ((WrapperException)x).getWrapped();

    // build obix:err object
    String msg  = x.getMessage();
    // A blank message is replaced by the exception's string form so the error object always has
    // text.
    if(msg == null || msg.trim().isEmpty()) msg = x.toString();
    Obj err = new Obj().initErr(href, msg);
    err.setHref(href);

    // map java exception class to obix:err subtype
    if (x instanceof BadUriErr)           err.setIs("obix:BadUriErr");
    else if (x instanceof PermissionErr)  err.setIs("obix:PermissionErr");
    else if (x instanceof UnsupportedErr) err.setIs("obix:UnsupportedErr");
    else if (x instanceof UnresolvedException)   err.setIs("obix:BadUriErr");
    else if (x instanceof AuthenticationException)   err.setIs("obix:PermissionErr");
    else if (x instanceof PermissionException)   err.setIs("obix:PermissionErr");
    else x.printStackTrace();

    // write
    err.write(this, false);
  }

  /**
   * Encode a structure containing the object is null.
   */
  public void encodeNull()
  {
    new Obj().setNull(true).write(this, false);
  }
  
  /**
   * See if only simple contracts are being encoded.
   */
  public boolean encodeSimpleContracts()
  {
    return encodeSimpleContracts;
  }

//////////////////////////////////////////////////////////////////////////
// Child Encoding
//////////////////////////////////////////////////////////////////////////

  /**
   * Configure this encoder to encode the
   * child identified by the specified OrdTarget,
   * relative to the parent href.
   */
  protected void configChild(String parentHref, OrdTarget tgt)
  {
    reset();
    String hrefName = null;
    boolean virtual = false;
    try
    {
      contract = false;
      BObject o = tgt.get();
      // When forceNoRef is set the ref flag is left as it is, so a full encode never turns
      // components or nav nodes into refs.
      if (!forceNoRef)
      	ref = (o instanceof BComponent) || (o instanceof BINavNode);
      
      if (o instanceof BComplex) name = ((BComplex)o).getName();

      // The name is taken from the first source that yields one: the complex's own name, then an
      // action slot, then the last property in the path, then the nav name.
      if (name == null)
      {
        Slot s = tgt.getSlotInComponent();
        if (s instanceof Action) name = s.getName();
      }

      if (name == null)
      {
        Property[] props = tgt.getPropertyPathInComponent();
        if (props != null) name = props[props.length-1].getName();
      }
      if (name == null && o instanceof BINavNode)
      {
        name = ((BINavNode)o).getNavName();
      }

      // With no name the href falls back to the target's ord, marked with a leading bar, instead
      // of a path below the parent.
      if (name != null)
      {
        if (o instanceof BVirtualComponent)
          virtual = true;
        else if(tgt.getComponent() instanceof BVirtualComponent)
        	virtual = true;
        	
        // Virtual components keep the escaped name for the href but present the unescaped form as
        // the name, so the link stays addressable while the name reads plainly.
        if (virtual)
        {
          hrefName = name;
          name = ObixUtils.ndUnescape(SlotPath.unescape(name));
          href = getChildHref(parentHref, hrefName);
        }
        else
          href = getChildHref(parentHref, name);
      }
      else href = '|' + tgt.getOrd().encodeToString();
    }
    catch (Exception x) { throw new WrapperException(x); }
  }

//////////////////////////////////////////////////////////////////////////
// BINode Encoding
//////////////////////////////////////////////////////////////////////////

  /**
   * If obj implements BIObixEncodable, then encode using
   * that interface.  Otherwise encode using encodeData
   * if data or encodeOp if action.
   */
  protected void encodeTarget(OrdTarget tgt)
  {
    Object o = tgt.get();

    if (o instanceof BIObixEncodable)
    {
      ((BIObixEncodable)o).encode(this, tgt);
    }
    else
    {
      Slot s = tgt.getSlotInComponent();
      if (s instanceof Action)
        encodeOp(tgt);
      else
        encodeData(tgt);
    }
  }

  /**
   * Encode the specified BNode as a oBIX "tree" element.
   */
  protected void encodeData(OrdTarget tgt)
  {
    try
    {
    // check if we have an obix agent; if it is an interest
    // in encoding in a custom way then it will render itself
    // into the 'this' panel and return false to abort default behavior
    BIObixAgent agent = getAgent(tgt);
    if (agent != null && !agent.encode(tgt, this)) return;

    BObject bob = tgt.get();

    // save this panel's config
    Config cfg = new Config();
    
    // encode the object
    Obj obj = new Obj();
    obj.setHref(href);
    obj.setName(name);

    // if the resolved object is null
    if (bob.isNull())
    {
      obj.setNull(true);
    }

    if (agent != null)
    {
      obj.addContract(agent.getContract());
      obj.addPrimaryContract(agent.getPrimaryContract());
    }
    
    ObixUtils.encode(this, obj, bob, tgt);

    // set the displayName for the object
    BComplex p = tgt.getParent();
    Slot s = tgt.getSlotInComponent();
    if (p != null && s != null)
      obj.setDisplayName(p.getDisplayName(s,null));

    // if encoding a reference
    if (ref)
    {
      obj.makeRef();
      obj.write(this, false, agent);
    }
    // else encode kids
    else
    {
      OrdTarget[] kids = getKids(tgt, bob);

      if (agent != null) kids = agent.getChildren(kids);

      boolean isTagged = bob instanceof Taggable;

      // A plain element with no agent, no children and no tags is written self-closed; otherwise
      // it is opened so children or tag metadata can follow and closed with endElem.
      if (agent == null && kids == null && !isTagged)
      {
        obj.write(this, false);
      }
      else
      {
        obj.write(this, true, agent);

        if (isTagged) encodeMeta((Taggable)bob, agent);

        String  parentHref = href;

        int len = (kids == null) ? 0 : kids.length;
        for (int i=0; i<len; ++i)
        {
          // configChild resets href, name and ref for each kid, so parentHref must be captured
          // before the loop; reading href inside it would give the previous child's href.
          configChild(parentHref, kids[i]);
          if (agent == null || agent.encodeChild(kids[i], this))
            encodeTarget(kids[i]);
        }

        // Restore runs after the children so the parent's href, name, ref and contract flags,
        // overwritten by configChild for each kid, are back in place before endElem and the
        // agent's finishing hook.
        cfg.restore();
        if (agent != null) agent.encodeFinishing();
        obj.endElem(this);
      }

    }
    } catch (Exception x) { throw new WrapperException(x); }
  }
  
  /**
   * Encode the tags of the object as a ref to its meta with one
   * child element per tag.
   */
  protected void encodeMeta(Taggable tobj, BIObixAgent agent)
  {
      Obj meta = new Obj();
      meta.setElement("ref");
      // Takes the last path segment before the trailing slash; for href "a/b/pt/" this gives "pt"
      // and the meta href "../pt;meta". An href with no slash makes lastIndexOf return -1 and
      // substring throw.
      String parent = href.substring(0, href.lastIndexOf("/"));
      parent = parent.substring(parent.lastIndexOf("/") + 1);
      meta.setHref("../" + parent + ";meta");
      meta.write(this, true);
      for (Tag tag : tobj.tags())
      {
          Obj otag = new Obj();
          otag.setElement(elemFromTag(tag));
          otag.setName(tag.getId().getQName());
          otag.setVal(tag.getValue().toString());
          otag.write(this, false);
      }
      meta.endElem(this);
  }
  
  private String elemFromTag(Tag t)
  {
      BIDataValue val = t.getValue();
      if (val instanceof BMarker)
          return "obj";
      if (val instanceof BIBoolean)
          return "bool";
      if (val instanceof BIEnum)
          return "enum";
      if (val instanceof BINumeric)
          return "real";
      if (val instanceof BOrd)
          return "uri";
      // Any tag value type not matched above is written as a str element.
      System.out.println("*** ObixEncoder.elemFromTag(): using Obj.STR for val type " + val.getType());
      return "str";
  }

  /**
   * Encode an operation object.
   */
  protected void encodeOp(OrdTarget tgt)
  {
    Obj obj = new Obj();
    try
    {
      Action action = (Action)tgt.getSlotInComponent();

      obj.setElement("op");
      obj.setName(name);
      obj.setHref(href);
      BComponent c = tgt.getComponent();
      String dn = action.getDefaultDisplayName(tgt);
      if (c != null) dn = c.getDisplayName(action, null);
      obj.setDisplayName(dn);
  
      Type t = action.getReturnType();
      if (t != null)
      {
        // encodeContracts writes into the is attribute, so it is moved to out, or to in for the
        // parameter type, and cleared before the next call reuses it.
        ObixUtils.encodeContracts(obj, t, this);
        obj.setOut(obj.getIs());
        obj.setIs(null);
      }
  
      t = action.getParameterType();
      if (t != null)
      {
        ObixUtils.encodeContracts(obj, t, this);
        obj.setIn(obj.getIs());
        obj.setIs(null);
      }
    }
    catch (Exception x)
    {
      // Any failure while describing the action drops the op element silently rather than writing
      // a partial one.
      return;
    }
    obj.write(this, false);
  }

  /**
   * Get the children of obj which are in scope.
   */
  protected OrdTarget[] getKids(OrdTarget parent, BObject parentVal)
  {
    BOrd parentOrd   = parent.getOrd();
    BOrd      childOrd = null;
    Vector<BOrd> v    = null;

    // filter child kids to include those children we can see
    if (parentVal instanceof BComplex)
    {
      BComplex cpx = (BComplex) parentVal;
      SlotCursor<Slot> cur = cpx.getSlots();
      while(cur.next())
      {
        Slot s = cur.slot();
        if (canSee(cpx, s))
        {
          childOrd = BOrd.make("slot:" + s.getName());
          if (v == null) v = new Vector<BOrd>();
          v.addElement(childOrd);
        }
      }
    }
    else if (parentVal instanceof BINavNode)
    {
      Object[] navChildren = ((BINavNode)parentVal).getNavChildren();
      // A history space lists its devices as children instead of its nav children.
      if (parentVal instanceof BHistorySpace)
      {
        // for a history space, return all devices
        navChildren = ((BHistorySpace) parentVal).listDevices();
      }
      for(Object child : navChildren)
      {
        BINavNode kid = (BINavNode)child;
        childOrd = BOrd.make(parentOrd, kid.getNavOrd().relativizeToSession());
        // Child ords under a virtual component space are unescaped so they resolve the same way
        // their hrefs are built.
        if (parentVal instanceof BVirtualComponentSpace)
          childOrd = BOrd.make(ObixUtils.ndUnescape(childOrd.toString()));
        if (v == null) v = new Vector<BOrd>();
        v.addElement(childOrd);
      }
    }

    // Returns null, never an empty array, when no child is visible or readable.
    if (v == null) return null;

    // resolve all the ords into ord targets
    Enumeration<BOrd> e = v.elements();
    Vector<OrdTarget> targets = null;
    while(e.hasMoreElements())
    {
      childOrd = e.nextElement();

      try
      {
        OrdTarget ot = childOrd.resolve(parentVal, parent);
        // Children the user cannot read are skipped without error, while a child that fails to
        // resolve aborts the whole listing.
        if (!ot.canRead()) continue;

        if (targets == null) targets = new Vector<OrdTarget>();
        targets.addElement(ot);
      }
      catch (Exception x)
      {
        x.printStackTrace();
        final String str = childOrd.encodeToString();
        throw new RuntimeException("Cannot resolve " + str + ": " + x.getMessage());
      }
    }

    if (targets == null) return null;

    OrdTarget[] ret = new OrdTarget[targets.size()];
    targets.copyInto(ret);
    return ret;
  }

  /**
   * This is the method used to determine which child
   * objects of a BComplex this object is able to see.
   */
  boolean canSee(BComplex parent, Slot s)
  {
    // Topics and hidden slots are never listed as children.
    if (s.isTopic()      ) return false;
    if (Flags.isHidden(parent,s)) return false;
    return true;
  }

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  /**
   * Return a BIObixAgent for the component being encoded.
   * This is the target object itself if it implements
   * BIObixAgent, else the first BIObixAgent among its agents.
   */
  private BIObixAgent getAgent(OrdTarget tgt)
  {
    BObject obj = tgt.get();
    
    if (obj instanceof BIObixAgent)
    {
      return (BIObixAgent)obj;
    }
    
    AgentList list = obj.getAgents(tgt);
    int size = list.size();
    
    for(int i=0; i<size; ++i)
    {
      AgentInfo info = list.get(i);
      // Only the first matching agent in list order is used.
      if (info.getAgentType().is(BIObixAgent.TYPE.getTypeInfo()))
        return (BIObixAgent)info.getInstance();
    }

    return null;
  }

  /**
   * Reset configuration for next target.
   */
  private void reset()
  {
    attrs.clear();

    href = null;
    name = null;
    ref = false;
  }

//////////////////////////////////////////////////////////////////////////
// Config
//////////////////////////////////////////////////////////////////////////

  private class Config
  {
    Config()
    {
      this._contract  = contract;
      this._href = href;
      this._facets = facets;
      this._is = is;
      this._name = name;
      this._ref  = ref;
    }

    void restore()
    {
      contract = _contract;
      facets = _facets;
      href = _href;
      is = _is;
      name = _name;
      ref = _ref;
    }

    boolean _contract;
    boolean _facets;
    String  _href;
    boolean _is;
    String  _name;
    boolean _ref;
  }

//////////////////////////////////////////////////////////////////////////
//State
//////////////////////////////////////////////////////////////////////////

  private Map<String, String> attrs = new ConcurrentHashMap<String, String>();

  private boolean contract = false;
  private boolean  debug = false;
  private boolean  facets = true;
  private String href;
  private String name;
  private boolean  ref = false;

  private ObixBuffer buffer;
  private String docHref;
  private String docPath;
  private String lobbyPath = "/obix";
  private OutputStream out;
  private XWriter writer;

  private int indent = 0;
  private boolean is = true; // encode "is" contract attributes
  
  private boolean forceNoRef = false; // force fully qualified xml without any references.
                                      // use this with caution
  
  private boolean encodeSimpleContracts = false;
}
