/*
 * Models one object found during oBIX point discovery, with its name, href, value, read/write
 * mode, contract ("is") and facets, plus a kids container of nested results. getChildren turns
 * that container into an array that is built once and cached. Kids stored as plain BString refs
 * are fetched through the discovery job that is passed in. Kids stored as already-built results
 * are used directly.
 */
package com.tridium.obix.driver.point;

import java.util.ArrayList;

import javax.baja.driver.point.BReadWriteMode;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Result of an oBIX point discovery.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "obixName",
    type = "baja:String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "href",
    type = "baja:String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "value",
    type = "baja:Value",
    defaultValue = "BString.DEFAULT"
  ),
  @NiagaraProperty(
    name = "mode",
    type = "driver:ReadWriteMode",
    defaultValue = "BReadWriteMode.readWrite"
  ),
  @NiagaraProperty(
    name = "is",
    type = "baja:String",
    defaultValue = ""
  ),
  @NiagaraProperty(
    name = "facets",
    type = "baja:Facets",
    defaultValue = "BFacets.NULL"
  ),
  @NiagaraProperty(
    name = "kids",
    type = "baja:Component",
    defaultValue = "new BComponent()"
  )
})
public class BObixPointDiscoveryResult
  extends BComponent
{
  // Display name of the discovered object; when it is left empty, getChildren fills it in from the
  // child's slot name.
  public static final Property obixName = newProperty(0, "", null);
  public String getObixName() { return getString(obixName); }
  public void setObixName(String v) { setString(obixName, v, null); }

  public static final Property href = newProperty(0, "", null);
  public String getHref() { return getString(href); }
  public void setHref(String v) { setString(href, v, null); }

  public static final Property value = newProperty(0, BString.DEFAULT, null);
  public BValue getValue() { return get(value); }
  public void setValue(BValue v) { set(value, v, null); }

  public static final Property mode = newProperty(0, BReadWriteMode.readWrite, null);
  public BReadWriteMode getMode() { return (BReadWriteMode)get(mode); }
  public void setMode(BReadWriteMode v) { set(mode, v, null); }

  public static final Property is = newProperty(0, "", null);
  public String getIs() { return getString(is); }
  public void setIs(String v) { setString(is, v, null); }

  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  // Holds one property per child, each either a BObixPointDiscoveryResult or a BString ref;
  // getChildren treats any other value type as a result and casts it, which would throw.
  public static final Property kids = newProperty(0, new BComponent(), null);
  public BComponent getKids() { return (BComponent)get(kids); }
  public void setKids(BComponent v) { set(kids, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
    
  public static final Type TYPE = Sys.loadType(BObixPointDiscoveryResult.class);
    
////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////

  /**
   * Cache array of children
   */
  public BObixPointDiscoveryResult[] getChildren(BObixPointDiscoveryJob job)
  {
    // Only the first call builds the array; later calls return that same array, so the job passed
    // on later calls is not used.
    if (children != null)
      return children;
    
    BComponent kids = getKids();
    // The cursor is advanced once per slot, so the loop relies on the kids component holding only
    // properties.
    int len = kids.getSlotCount();
    ArrayList<BObixPointDiscoveryResult> list = new ArrayList<>(len);
    SlotCursor<Property> c = kids.getProperties();
    for(int i=0; i<len; ++i)
    {
      c.next();
      // String children are refs not yet read, so they are fetched through the job; a failed fetch
      // is left out.
      BObixPointDiscoveryResult res;
      if (c.get() instanceof BString)
        res = job.fetch((BString)c.get());
      else
        res = (BObixPointDiscoveryResult)c.get();
      // A null result from a fetch is skipped, so the array can be shorter than the slot count.
      if (res == null) continue;
      // Slot names are escaped, so a kid stored under a slot named "a$20b" gets the obixName "a
      // b".
      if (res.getObixName().isEmpty())
        res.setObixName(SlotPath.unescape(c.slot().getName()));
      list.add(res);
    }
    children = list.toArray(new BObixPointDiscoveryResult[0]);
    return children;
  }
  
  // Filled lazily by getChildren and stays null until the first call.
  private BObixPointDiscoveryResult[] children;
}
