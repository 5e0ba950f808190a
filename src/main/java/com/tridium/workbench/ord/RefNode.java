/*
 * Builds tree nodes for browsing an object's slots, each with a name, display text, icon and leaf
 * flag. A node is made either from a complex object itself or from a parent plus one of its slots.
 * getChildren loads the object's slots, skips hidden ones, keeps those the given filter accepts
 * and wraps each in a new node. Property nodes hold the property's value and can expand further,
 * while action and topic nodes hold no object and are always leaves.
 */
package com.tridium.workbench.ord;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.virtual.BVirtualGateway;

//////////////////////////////////////////////////////////
// RefNode
///////////////////////////////////////////////////////////

public class RefNode {

  /**
   * Parent and slot are read from the object's own place in its parent, so lookups stay consistent
   * with the slot-based constructor.
   */
  public RefNode(BComplex object)
  {
    parent    = object.getParent();
    slot      = object.getPropertyInParent();
    this.object    = object;
    name      = object.getName();
    text      = object.getDisplayName(null);
    icon      = (BImage)(BImage.make(object.getIcon()));
    isLeaf    = object.isSimple();
    // Falls back to the generic property icon when no icon could be made.
    if (icon == null) icon = propertyIcon;
  }

  public RefNode(BComplex parent, Slot slot)
  {
    name      = slot.getName();
    text      = parent.getDisplayName(slot, null);
    this.parent    = parent;
    this.slot = slot;
    if (slot.isProperty())
    {
      // Only properties carry a value, and a simple value becomes a leaf.
      object = parent.get(slot.asProperty());
      icon = (BImage)(BImage.make(object.getIcon()));
      if (icon == null) icon = propertyIcon;
      isLeaf = object.isSimple();
    }
    else if (slot.isAction())
    {
      // Actions and topics have no value, so there is nothing to expand beneath them.
      object = null;
      icon = actionIcon;
      isLeaf = true;

    }
    else //topic
    {
      object = null;
      icon = topicIcon;
      isLeaf = true;
    }
  }
  
  public RefNode[] getChildren(RefFilter filter)
  {
    ArrayList<RefNode> kids = new ArrayList<RefNode>();
    BComplex complex;
    if (object instanceof BComplex)
    {
      complex = (BComplex)object;
      // Slots are loaded first so the cursor sees the full slot set.
      complex.loadSlots();
      SlotCursor<Slot> c = complex.getSlots();
      while (c.next())
      {
        Slot slot = c.slot();
        // Hidden slots are dropped before the filter is consulted.
        if (Flags.isHidden(complex, slot)) continue;
        if (filter.accept(object, slot)) kids.add(new RefNode(complex, slot));
      }
    }
    // A virtual gateway also lists the slots of its virtual space's root. The filter gets the
    // root as parent, and each node reads its slot from the root.
    if (object instanceof BVirtualGateway){
    	BVirtualGateway gateway = (BVirtualGateway) object;
    	BComponentSpace vSpace = gateway.getVirtualSpace();
    	if (vSpace != null){
    		BComponent root = vSpace.getRootComponent();
    		if (root != null){
    			root.loadSlots();
    			SlotCursor<Slot> c = root.getSlots();
                while (c.next())
                {
                  Slot slot = c.slot();
                  if (Flags.isHidden(root, slot)) continue;
                  if (filter.accept(root, slot)) kids.add(new RefNode(root, slot));
                }
    		}
    	}
    }
    
    // A node whose object is not complex and not a gateway returns a zero-length array.
    RefNode[] kidNodes = new RefNode[kids.size()];
    return kids.toArray(kidNodes);     
  }
  
  public static final BImage propertyIcon = (BImage)BImage.make("module://icons/x16/object.png");
  public static final BImage actionIcon = (BImage)BImage.make("module://icons/x16/shapes/circleGreen.png");
  public static final BImage topicIcon = (BImage)BImage.make("module://icons/x16/shapes/circleGold.png");

  /**
   * Public fields filled in by the constructors and read directly by callers.
   */
  public    BObject    parent   = null;
  public    Slot  slot     = null;
  public    BObject    object;
  public    String  name   = "";
  public    String  text   = "?";
  public    BImage  icon   = RefNode.propertyIcon;
  public    boolean isLeaf = false;
}
