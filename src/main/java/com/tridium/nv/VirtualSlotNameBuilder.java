package com.tridium.nv;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Type;

/**
 * VirtualSlotNameBuilder is used to build a virtual name.
 */
@Deprecated
public final class VirtualSlotNameBuilder
{

  private VirtualSlotNameBuilder()
  {
  }
  
  /**
   * make() creates an empty VirtualSlotNameBuilder.  The build method
   * cannot create a valid name with the default data in the builder.
   * 
   */
  public static VirtualSlotNameBuilder make()
  {
    return new VirtualSlotNameBuilder();
  }
  
  
  /**
   * make() creates a VirtualSlotNameBuilder from the component and name, but assumes
   * supportsWritable is true
   * 
   */
  public static VirtualSlotNameBuilder make(BComplex comp, String slotName)
    throws Exception
  {
    return make(comp, slotName, true);
  }
  
  /**
   * make() creates a VirtualSlotNameBuilder from the data in the supplied
   * component, name, and writeable value.
   * 
   */
  public static VirtualSlotNameBuilder make(BComplex comp, String slotName, boolean supportsWritable)
    throws Exception
  {
    // Lookup is by raw slot name, so the caller passes the unescaped name rather than an escaped
    // path segment.
    Slot slot = comp.getSlot(slotName);
    if (slot == null)
      throw new Exception("Slot doesn't exist!");
    // Topics carry no value or type to encode, so they are refused instead of producing a name
    // with an empty kind.
    if (slot.isTopic())
      throw new Exception("Topics not supported by Niagara Virtuals");
      
    VirtualSlotNameBuilder builder = VirtualSlotNameBuilder.make();
    builder.setSlotName(slotName);
    builder.setFrozen(slot.isFrozen());
    
    if (slot.isAction())
    {
      // Set as action and sets parameter type
      builder.setIsAction(true);
      
      Action action = slot.asAction();
      Type argType = action.getParameterType();
      if (argType != null)
        builder.setTypeSpec(argType.toString());
      
      Type retType = action.getReturnType();
      if (retType != null)
        builder.setReturnTypeSpec(retType.toString());
    }
    else if (slot.isProperty()) // Set as Property
    {
      // The type spec comes from the live value rather than the property's declared type, so a
      // subclass value is recorded as its own type.
      BValue val = comp.get(slot.asProperty());
      builder.setTypeSpec(val.getType().toString());
      if (val instanceof BComponent)
        builder.setIsComponent(true);
    }
    
    // Component names stop after the type spec, so flags and facets are only collected for plain
    // properties and actions.
    if (!builder.isComponent)
    {
      builder.setFlags(comp.getFlags(slot));
      
      BFacets facets = comp.getSlotFacets(slot);
      // The writable hint rides along in the facets so the decoded slot can tell whether writes
      // are supported.
      facets = BFacets.make(facets, "nVirtualW", BBoolean.make(supportsWritable));
      builder.setFacets(facets);
    }
    
    return builder;
  }
  
  /**
   * buildVirtualSlotPath() recreates the necessary virtual slot path 
   * from a regular OrdTarget
   * 
   */
  public static BOrd buildVirtualSlotPath(OrdTarget target)
    throws Exception
  {
    BComponent comp = target.getComponent();
    SlotPath path = comp.getSlotPath();
    if (path == null)
      throw new Exception("No valid Slot Path available!");
    
    // Resolving the station root first lets each path name be looked up as a child of the previous
    // component, starting from the top.
    comp = (BComponent)BOrd.make("station:|slot:/").get(comp);
    StringBuffer buff = new StringBuffer();
    buff.append("virtual:");
    String[] names = path.getNames();
    for (int i=0; i<names.length; i++)
    {
      buff.append("/");
      // buildName() escapes the whole name with Slot Path rules; unescaping here keeps the ';'
      // separators visible inside the virtual ord.
      buff.append(SlotPath.unescape(VirtualSlotNameBuilder.make(comp, names[i]).buildName()));
      // Advance after encoding, because the name must be built from the parent that owns the slot.
      comp = (BComponent)comp.get(names[i]);
    }
    
    Slot slot = target.getSlotInComponent();
    if (slot != null && slot.isAction())
    {
      buff.append("/");
      buff.append(SlotPath.unescape(VirtualSlotNameBuilder.make(comp, slot.getName()).buildName()));
    }
    else
    {
      // An action target ends the path at the action; otherwise each property under the component
      // adds one segment.
      Property[] props = target.getPropertyPathInComponent();
      if (props != null)
      {
        BComplex clx = comp;
        boolean lastStruct = false;
        for (int i=0; i<props.length; i++)
        {
          BValue val = clx.get(props[i]);
          
          buff.append("/");
          // Once a struct has been entered, nested properties are appended by plain name only,
          // since only the first struct level gets a full virtual name.
          if (lastStruct)
            buff.append(props[i].getName());
          else
            buff.append(SlotPath.unescape(VirtualSlotNameBuilder.make(clx, props[i].getName()).buildName()));
          
          if (val.isComplex())
          {
            clx = (BComplex)val;
            if (!lastStruct && val.isStruct())
              lastStruct = true;
          }
        }
      }
    }
    
    return BOrd.make(buff.toString());
  }
    
  /**
   * Sets the unescaped slot name
   */
  public void setSlotName(String slotName)
  {
    this.slotName = slotName;
  }
  
   /**
   * Sets whether the slot is frozen in Virtual Component
   */
  public void setFrozen(boolean frozen)
  {
    this.frozen = frozen;
  }
  
  /**
   * Sets whether the slot is a virtual component
   */
  public void setIsComponent(boolean isComponent)
  {
    this.isComponent = isComponent;
  }
  
  /**
   * Sets the typeSpec for a slot used to recreate 
   * the property or action value
   */
  public void setTypeSpec(String typeSpec)
  {
    this.typeSpec = typeSpec;
  }
  
  /**
   * Sets the BFacets for a slot used to recreate
   * the property
   */
  public void setFacets(BFacets facets)
  {
    this.facets = facets;
  }
  
  /**
   * Sets the property flags for a slot used to
   * recreate the property
   */
  public void setFlags(int flags)
  {
    this.flags = flags;
  }
  
  /**
   * Sets the slot type
   */
  public void setIsAction(boolean isAction)
  {
    this.isAction = isAction;
  }
  
  /**
   * Sets the return type spec when isAction is true
   */
  public void setReturnTypeSpec(String returnTypeSpec)
  {
    this.returnTypeSpec = returnTypeSpec;
  }
  
  /**
   *  Builds a Virtual Name
   * 
   */
  public String buildName()
    throws Exception
  {
    // Layout is name;f|d;kind;typeSpec and, for non-components, ;flags;facets plus ;returnType for
    // actions. For example, a frozen property "out" might give "out;f;p;<type>;<flags>;<facets>".
    StringBuffer nameBuff = new StringBuffer();
    
    // Each field is escaped with '%' in place of '$', so a literal ';' inside a field cannot be
    // taken for a separator, and the outer Slot Path escape below does not double-escape the
    // fields.
    nameBuff.append(VirtualSlotNameParser.escape(slotName));
    nameBuff.append(';');
    nameBuff.append(frozen?'f':'d');
    
    if (isComponent)
    {
      // Component names only carry name, frozen state, kind and type spec
      nameBuff.append(';');
      nameBuff.append('c');
      
      nameBuff.append(';');
      nameBuff.append(VirtualSlotNameParser.escape(typeSpec));
    }
    else
    {
      nameBuff.append(';');
      nameBuff.append(this.isAction?'a':'p');
      
      nameBuff.append(';');
      nameBuff.append(VirtualSlotNameParser.escape(typeSpec));
    
      nameBuff.append(';');
      nameBuff.append(flags);
    
      nameBuff.append(';');
      nameBuff.append(VirtualSlotNameParser.escape(facets.encodeToString()));
      
      // The return type is only written for actions, which keeps property names at six fields.
      if (this.isAction)
      {
        nameBuff.append(';');
        nameBuff.append(VirtualSlotNameParser.escape(returnTypeSpec));
      }
    }
      
    // The outer escape makes the whole name valid as a single slot name; readers must unescape it
    // before splitting on ';'.
    return SlotPath.escape(nameBuff.toString());
  }
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  private String slotName = "";
  private boolean frozen = false;
  private boolean isComponent = false;
  private String typeSpec = "";
  private BFacets facets = BFacets.NULL;
  private int flags = 0;
  private boolean isAction = false;
  private String returnTypeSpec = "";
}
