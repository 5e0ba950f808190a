package com.tridium.platform.hx.util;

import java.util.HashMap;
import java.util.Map;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.util.BFormat;

/**
 * HxBooleanHelper is a HxViewHelper for handling save operations for a boolean field.
 */
public class HxBooleanHelper extends HxViewHelper
{

//////////////////////////////////////////////////////////////////////////
// object
//////////////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  protected HxBooleanHelper(String fieldName, Map<?, ?> attrs, BFacets facets)
  {
    // No field editor view is kept; write and save below render and read the select element
    // directly instead.
    super(fieldName, null, facets);
    this.attrs = attrs;
  }

  /**
   * Constructor
   */
  protected HxBooleanHelper(String fieldName, BHxView view, BFacets facets)
  {
    super(fieldName, view, facets);
    this.attrs = new HashMap<>();
  }

//////////////////////////////////////////////////////////////////////////
// public
//////////////////////////////////////////////////////////////////////////

  /**
   * Create an HxViewHelper using the default boolean tags.
   */
  public static HxViewHelper makeFE(String fieldName, Context cx)
  {
    // The raw map is empty, so the select gets no extra attributes.
    return makeFE(fieldName, new HashMap(), cx);
  }

  /**
   * Create an HxViewHelper using the default boolean tags.
   */
  public static HxViewHelper makeFE(String fieldName, Map<?, ?> attrs, Context cx)
  {
    // A null attribute map or null context is replaced here, so write never has to check attrs or
    // facets for null.
    return new HxBooleanHelper(fieldName, attrs == null ? new HashMap() : attrs, cx == null ? BFacets.NULL : cx.getFacets());
  }

  /**
   * Create an HxViewHelper that can save the BBoolean value of a particular field.
   * Use the value's facets to show true/falseText facets.
   * defaults to true and false.
   *
   * @param fieldName - the name of the field
   * @param value     - this value (does not have to be final)
   * @param facets    - the facets for this property
   */
  public static HxBooleanHelper makeFE(String fieldName, BValue value, BFacets facets)
  {
    // The field editor is chosen from the value and the base of the given facets; this overload
    // keeps a view but write and save below do not use it.
    return new HxBooleanHelper(fieldName, BHxFieldEditor.makeFor(value, facets.getBase()), facets);
  }

  /**
   * Create the HTML for the view field.
   * This also creates requried postParams with the form items
   * that can be saved later.
   */
  public void write(BObject value, HxOp op)
    throws Exception
  {
    HxOp fieldOp = (HxOp) op.make(fieldName, new OrdTarget(op, value));
    fieldOp.mergeFacets(facets);
    fieldOp.setReadonly(isReadonly());
    BBoolean b = (BBoolean) value;
    // write the html for the tag
    HtmlWriter out = fieldOp.getHtmlWriter();
    String falseText = BBoolean.toString(false, op);
    String trueText = BBoolean.toString(true, op);

    // The trueText and falseText facets override the default boolean labels and are run through
    // BFormat, so they may hold format patterns.
    BObject t = fieldOp.getFacet("trueText"), f = fieldOp.getFacet("falseText");
    if (t != null) trueText = BFormat.format(t.toString(), null, fieldOp);
    if (f != null) falseText = BFormat.format(f.toString(), null, fieldOp);

    out.w("<select ").attr("name", fieldOp.scope("value"));
    // The select is disabled when the field op cannot write; a disabled select posts no value,
    // which isFormValueAvailable reports as unavailable.
    if (!fieldOp.canWrite()) out.w(" disabled='disabled'");
    // Every attribute value is converted with toString, so a null value in the map throws here.
    for (Object k : attrs.keySet()) out.w(" ").attr(k.toString(), attrs.get(k).toString());
    out.w(">");
    out.w("<option value='false'");
    if (!b.getBoolean()) out.w(" selected='selected'");
    out.w(">").w(falseText).w("</option>");
    out.w("<option value='true'");
    if (b.getBoolean()) out.w(" selected='selected'");
    out.w(">").w(trueText).w("</option>");
    out.w("</select>");
  }

  /**
   * Save the value for this tag.
   * Use the posted form value to set.
   */
  public BObject save(BObject valueIn, HxOp op)
    throws Exception
  {
    HxOp fieldOp = (HxOp) op.make(fieldName, new OrdTarget(op, valueIn));
    String value = fieldOp.getFormValue("value");
    // Any posted value other than exactly "true" saves as false; a missing value throws
    // NullPointerException because equals is called on it.
    return value.equals("true") ? BBoolean.TRUE : BBoolean.FALSE;
  }

  /**
   * Returns true if the field is editable and a form value was posted for it.
   *
   * @see com.tridium.platform.hx.util.HxViewHelper#isFormValueAvailable(HxOp)
   */
  public boolean isFormValueAvailable(HxOp op)
  {
    // The readonly flag is checked first, so a readonly field never looks at the posted form.
    return !isReadonly() && op.make(fieldName, op).getFormValue("value") != null;
  }

//////////////////////////////////////////////////////////////////////////
// private
//////////////////////////////////////////////////////////////////////////

  private Map<?, ?> attrs;
}
