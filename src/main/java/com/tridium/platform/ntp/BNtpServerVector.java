package com.tridium.platform.ntp;

import javax.baja.nre.util.Array;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

import java.util.Arrays;

public class BNtpServerVector extends BVector {

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Constructors
  public BNtpServerVector() {}
  public BNtpServerVector(Type elementType) { setElementType(elementType); }
  public BNtpServerVector(BTypeSpec elementType) { setElementType(elementType); }
  public BNtpServerVector(TypeInfo elementType) { setElementType(elementType); }
  //endregion

  //region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpServerVector.class);
  //endregion

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public void sync(String[] serverStrings) {
    // Precondition: an element type must resolve, or this throws a NullPointerException, and its
    // instance must be a BNtpServer.
    BNtpServer factory = (BNtpServer)getElementType().getInstance();

    // Construct a list of existing child server property names which should be set to be removed
    Array<String> propsToRemove = new Array<>(String.class);
    // Every existing server starts as a removal candidate, and each match in serverStrings takes
    // it back off the list.
    SlotCursor<Property> c = getProperties();
    while (c.next(BNtpServer.class)) propsToRemove.add(c.property().getName());

    // Add/update server elements
    Property[] serverProps = new Property[serverStrings.length];
    int serverCount = 0;
    for (int ixServer = 0; ixServer < serverStrings.length; ixServer++) {
      // Names come only from the escaped string, so duplicate entries in serverStrings map to one
      // element; the second copy adds nothing new.
      String serverPropName = factory.getPropertyName(serverStrings[ixServer]);
      if (propsToRemove.contains(serverPropName)) {
        // Exists already
        propsToRemove.remove(serverPropName);
        BNtpServer existingElement = (BNtpServer)get(serverPropName);
        existingElement.updateServerString(serverStrings[ixServer]);
      } else if (getProperty(serverPropName) == null) {
        // DNE in existing
        add(serverPropName, factory.makeServer(serverStrings[ixServer]), 3);
      } else {
        // Repeat of an earlier entry
        continue;
      }
      // Construct array of all existing and new server entries to enable reordering if any are out of order
      serverProps[serverCount++] = getProperty(serverPropName);
    }
    if (serverCount < serverProps.length)
      serverProps = Arrays.copyOf(serverProps, serverCount);
    // Remove left over server elements
    for (int ixServer = 0; ixServer < propsToRemove.size(); ixServer++) {
      remove((String)propsToRemove.get(ixServer));
    }
    // Passing serverProps to reorder leaves the children in the same order as serverStrings; with
    // zero or one entry there is nothing to reorder.
    if (serverProps.length > 1)
      reorder(serverProps);
  }

  private TypeInfo elementType = null;

  /**
   * Set the type of allowed elements
   */
  public void setElementType(Type value)
  {
    setElementType(value.getTypeSpec().getTypeInfo());
  }

  /**
   * Set the type of allowed elements
   */
  public void setElementType(BTypeSpec value)
  {
    setElementType(value.getTypeInfo());
  }

  /**
   * Set the type of allowed elements
   */
  public void setElementType(TypeInfo value)
  {
    // Changing the type is refused while any existing child would not match it.
    SlotCursor<Property> c = loadSlots().getProperties();
    while (c.next())
    {
      if (!c.property().getType().getTypeInfo().is(value))
        throw new IllegalArgumentException("Existing elements exist which are not of type " + value);
    }
    elementType = value;
  }

  /**
   * Get the type of allowed elements
   */
  public TypeInfo getElementType()
  {
    // Resolution order: the value set explicitly, then the type of the first child, then the
    // elementType facet on this vector's slot in its parent; the result may stay null.
    if (elementType == null)
    {
      SlotCursor<Property> c = loadSlots().getProperties();
      if (c.next())
        elementType = c.property().getType().getTypeInfo();
    }

    if (elementType == null)
    {
      BComplex parent = getParent();
      if (parent != null)
      {
        BFacets mySlotFacets = parent.loadSlots().getSlotFacets(getPropertyInParent());
        BString specString = (BString)mySlotFacets.get(ELEMENT_TYPE_FACET);
        if (specString != null)
          elementType = BTypeSpec.make(specString.toString()).getTypeInfo();
      }
    }

    return elementType;
  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    // if this vector is running and an elementType is set,
    // then allow only elements of the set type
    if (isRunning() && getElementType() != null)
    {

      // Compares against the field, which the getElementType() call above has already filled in.
      return child.getType().getTypeSpec().getTypeInfo().is(elementType);
    }
    else
    {
      // otherwise, allow only server elements
      return child instanceof BNtpServer;
    }
  }

  public static final String ELEMENT_TYPE_FACET = "elementType";

  @Override
  public void subscribed()
  {
    // Subscribing to the parent keeps the service loaded while this vector is viewed; this assumes
    // the parent is a BNtpPlatformService, otherwise the cast throws.
    subscriber.subscribe((BNtpPlatformService)getParent());
  }

  @Override
  public void unsubscribed()
  {
    subscriber.unsubscribe((BNtpPlatformService)getParent());
  }

  /**
   * The handler ignores events; the subscription exists only to keep the parent subscribed.
   */
  private Subscriber subscriber = new Subscriber()
  {
    @Override
    public void event(BComponentEvent event)
    {
    }
  };
}
