package com.tridium.platform.hx.util;

import java.util.HashMap;
import java.util.Map;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.Array;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.TimeZoneDatabase;

/**
 * HxTimeZoneHelper is a HxViewHelper for handling save operations for a timezone field.
 *
 */
public class HxTimeZoneHelper extends HxViewHelper
{

//////////////////////////////////////////////////////////////////////////
// object
//////////////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  protected HxTimeZoneHelper(String fieldName, Map<String, String> attrs, BTimeZone[] zones, BFacets facets)
  {
    super(fieldName, null, facets);
    this.zones = zones;
    this.attrs = attrs;
  }

//////////////////////////////////////////////////////////////////////////
// public
//////////////////////////////////////////////////////////////////////////

  /**
   * Create an HxViewHelper which lists all of the names of all of the timezones and allows selecting 1.
   */
  public static HxViewHelper makeFE(String fieldName, Map<String, String> attrs, Context cx)
  {
    return makeFE(fieldName, attrs, getSortedTimeZones(), cx);
  }

  /**
   * Create an HxViewHelper which lists all of the names of all of the timezones and allows selecting 1.
   */
  public static HxViewHelper makeFE(String fieldName, Context cx)
  {
    return makeFE(fieldName, new HashMap<String, String>(), getSortedTimeZones(), cx);
  }

  /**
   * Create an HxViewHelper which lists the names of the given timezones and allows selecting 1.
   */
  public static HxViewHelper makeFE(String fieldName, BTimeZone[] zones, Context cx)
  {
    return makeFE(fieldName, new HashMap<String, String>(), zones, cx);
  }

  /**
   * Create an HxViewHelper which lists the names of the given timezones and allows selecting 1.
   */
  public static HxViewHelper makeFE(String fieldName, Map<String, String> attrs, BTimeZone[] zones, Context cx)
  {
    return new HxTimeZoneHelper(fieldName, attrs, zones, cx == null ? BFacets.NULL : cx.getFacets());
  }

  /**
   * The sorted list is built once and cached for the whole process; the unsynchronized lazy check
   * can build it more than once under concurrent first use.
   */
  private static BTimeZone[] getSortedTimeZones()
  {
    if (sortedTimeZones == null)
    {
      BTimeZone[] unsorted = TimeZoneDatabase.get().getTimeZones();
      Array<BTimeZone> result = new Array<BTimeZone>(unsorted);
      // Zones are ordered by UTC offset, not by name.
      result = result.sort(BTimeZone.OFFSET_COMPARATOR);
      sortedTimeZones = (BTimeZone[]) result.trim();
    }
    return sortedTimeZones;
  }

  /**
   * Create the HTML for the view field.
   * This also creates requried postParams with the form items
   * that can be saved later.
   */
  public void write(BObject value, HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The select is named by the scoped field name itself, not fieldName plus value as in the
    // other helpers; save reads it the same way.
    out.w("<select name='").w(op.scope(fieldName)).w("' ");
    if (isReadonly()) out.w(" disabled='disabled'");
    for (String k : attrs.keySet())
      out.w(" ").attr(k, attrs.get(k));
    out.w(">");
    for (BTimeZone zone : zones)
    {
      out.w("<option value='").w(zone.getId()).w("'");
      if (value.equals(zone)) out.w(" selected='selected'");
      // Each option is disabled individually, including the selected one.
      if (isReadonly() || !op.canWrite()) out.w(" disabled='disabled'");
      out.w(">");
      out.w(zone);
      out.w("</option>");
    }
    out.w("</select>");
  }

  /**
   * Save the value for this tag.
   * Use the posted form value to set.
   */
  public BObject save(BObject value, HxOp op)
    throws Exception
  {
    String id = op.getUnsafeFormValue(fieldName);
    for (BTimeZone zone : zones)
      if (zone.getId().equals(id))
        return zone;
    // An id that matches none of the listed zones, or no posted id, saves as null.
    return null;
  }

  /**
   * Returns true if the field is editable and a form value was posted for it.
   *
   * @see com.tridium.platform.hx.util.HxViewHelper#isFormValueAvailable(HxOp)
   */
  public boolean isFormValueAvailable(HxOp op)
  {
    // This checks the same form field that save reads.
    return !isReadonly() && op.getUnsafeFormValue(fieldName) != null;
  }

//////////////////////////////////////////////////////////////////////////
// private
//////////////////////////////////////////////////////////////////////////

  private BTimeZone[] zones;
  private Map<String, String> attrs;
  private static BTimeZone[] sortedTimeZones = null;
}
