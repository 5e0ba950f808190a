package com.tridium.platform.hx.util;

import java.util.HashMap;
import java.util.Map;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;

/**
 * HxStringHelper is a HxViewHelper for handling save operations for a string field.<br>
 * Use instead of {@link HxViewHelper } with a {@link SimpleValidator} or validator
 * array.
 */
public class HxStringHelper extends HxSimpleViewHelper
{

//////////////////////////////////////////////////////////////////////////
// object
//////////////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  protected HxStringHelper(String fieldName, Map<?, ?> attrs,
                           SimpleValidator[] validators, BFacets facets)
  {
    // There is no field editor view; write and save render and read the text input directly.
    super(fieldName, null, validators, facets);
    this.attrs = attrs;
  }

//////////////////////////////////////////////////////////////////////////
// public
//////////////////////////////////////////////////////////////////////////

  /**
   * Create an HxViewHelper that can save the BString value of a particular field.
   */
  public static HxViewHelper makeFE(String fieldName, Context cx)
  {
    return makeFE(fieldName, new HashMap(), (SimpleValidator[]) null, cx);
  }

  /**
   * Create an HxViewHelper that can save the BString value of a particular field.
   * */
  public static HxViewHelper makeFE(String fieldName, SimpleValidator validator, Context cx)
  {
    return makeFE(fieldName, new HashMap(), new SimpleValidator[]{validator}, cx);
  }

  /**
   * Create an HxViewHelper that can save the BString value of a particular field.
   */
  public static HxViewHelper makeFE(String fieldName, SimpleValidator[] validators, Context cx)
  {
    return makeFE(fieldName, new HashMap(), validators, cx);
  }

  /**
   * Create an HxViewHelper with additional parameters for the HTML form field
   */
  public static HxViewHelper makeFE(String fieldName, Map<?, ?> attrs, Context cx)
  {
    return makeFE(fieldName, attrs, (SimpleValidator[]) null, cx);
  }

  /**
   * Create an HxViewHelper with additional parameters for the HTML form field
   */
  public static HxViewHelper makeFE(String fieldName, Map<?, ?> attrs, SimpleValidator validator, Context cx)
  {
    return makeFE(fieldName, attrs, new SimpleValidator[]{validator}, cx);
  }

  /**
   * Create an HxViewHelper with additional parameters for the HTML form field
   */
  public static HxViewHelper makeFE(String fieldName, Map<?, ?> attrs,
                                    SimpleValidator[] validators, Context cx)
  {
    return new HxStringHelper(fieldName, attrs == null ? new HashMap() : attrs,
      validators == null ? new SimpleValidator[0] : validators,
      cx == null ? BFacets.NULL : cx.getFacets());
  }

  /**
   * Create the HTML for the view field.
   * This also creates required postParams with the form items
   * that can be saved later.
   */
  public void write(BObject value, HxOp op)
    throws Exception
  {
    HxOp fieldOp = (HxOp) op.make(fieldName, new OrdTarget(op, value));
    fieldOp.mergeFacets(facets);
    fieldOp.setReadonly(isReadonly());
    BString s = (BString) value;
    // write the html for the tag
    HtmlWriter out = fieldOp.getHtmlWriter();
    // The input width comes from the fieldWidth facet and is 40 when the facet is not set.
    int width = fieldOp.getFacets().geti("fieldWidth", 40);
    out.w("<input type='text' size='").w(width).w("'");
    // Unlike the boolean helper, this checks the parent op's canWrite, not the field op.
    if (isReadonly() || !op.canWrite()) out.w(" disabled='disabled'");
    // Extra attributes are written before name and value, so an attribute named name or value
    // produces a duplicate.
    for (Object k : attrs.keySet()) out.w(" ").attr(k.toString(), attrs.get(k).toString());
    out.w(" ").attr("name", fieldOp.scope("value"));
    out.w(" ").attr("value", s.getString());
    out.w("/>");
  }

  /**
   * Returns true if the field is editable and a form value was posted for it.
   *
   * @see com.tridium.platform.hx.util.HxViewHelper#isFormValueAvailable(HxOp)
   */
  public boolean isFormValueAvailable(HxOp op)
  {
    return !isReadonly() && op.make(fieldName, op).getUnsafeFormValue("value") != null;
  }

  /**
   * Save the value for this tag.
   * Use the posted form value to set.
   */
  public BObject save(BObject valueIn, HxOp op)
    throws Exception
  {
    HxOp fieldOp = (HxOp) op.make(fieldName, new OrdTarget(op, valueIn));
    // The raw posted text is used without filtering; a missing value reaches BString.make as null.
    BString simple = BString.make(fieldOp.getUnsafeFormValue("value"));
    for (int i = 0; i < validators.size(); i++)
      (validators.get(i)).checkValid(fieldName, simple, op);
    return simple;
  }

  public void validate(BObject valueIn, HxOp op)
    throws Exception
  {
    HxOp fieldOp = (HxOp) op.make(fieldName, new OrdTarget(op, valueIn));
    BString simple = BString.make(fieldOp.getUnsafeFormValue("value"));
    for (int i = 0; i < validators.size(); i++)
      (validators.get(i)).checkValid(fieldName, simple, op);
  }

//////////////////////////////////////////////////////////////////////////
// private
//////////////////////////////////////////////////////////////////////////

  private Map<?, ?> attrs;
}
