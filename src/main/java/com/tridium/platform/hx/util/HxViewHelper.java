package com.tridium.platform.hx.util;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * HxViewHelper is a helper for save and write a field from a BHxFieldEditor
 */
public class HxViewHelper
{

//////////////////////////////////////////////////////////////////////////
// object
//////////////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  protected HxViewHelper(String fieldName, BHxView view, BFacets facets)
  {
    this.fieldName = fieldName;
    this.view = view;
    // Null facets become BFacets.NULL, so subclasses can merge facets without a null check.
    this.facets = (facets == null) ? BFacets.NULL : facets;
  }

//////////////////////////////////////////////////////////////////////////
// public
//////////////////////////////////////////////////////////////////////////

  /**
   * Create an HxViewHelper that can save the BObject value of a particular field.
   */
  public static HxViewHelper make(String fieldName, BHxView view, Context cx)
  {
    // The context is ignored; facets fall back to BFacets.NULL.
    return new HxViewHelper(fieldName, view, null);
  }

  /**
   * Create an HxViewHelper using the view factory to
   * find a view for editing the field.
   */
  public static HxViewHelper makeFE(String fieldName, BObject value, Context cx)
  {
    return new HxViewHelper(fieldName, BHxFieldEditor.makeFor(value, cx),
      cx == null ? BFacets.NULL : cx.getFacets());
  }

  /**
   * Create the HTML for the view field.
   * This also creates requried postParams with the form items
   * that can be saved later.
   */
  public void write(BObject value, HxOp op)
    throws Exception
  {
    // Field ops are scoped by fieldName, so form names for write and save line up only if the same
    // name is used for both.
    HxOp fieldOp = (HxOp) op.make(fieldName, new OrdTarget(op, value));
    fieldOp.mergeFacets(facets);
    fieldOp.setReadonly(isReadonly());
    // A null view, as set by subclasses that pass null, throws here unless write is overridden.
    view.write(fieldOp);
  }

  /**
   * Save the value for this tag.
   */
  public BObject save(BObject value, HxOp op)
    throws Exception
  {
    HxOp fieldOp = (HxOp) op.make(fieldName, new OrdTarget(op, value));
    return view.save(fieldOp);
  }

  /**
   * Overridable validate
   */
  public void validate(BObject valueIn, HxOp op)
    throws Exception
  {
    // empty shell
  }

  /**
   * HxViewHelper does not support accessing the value directly.
   * If form values are required to act on unsaved values
   * use the SimpleViewHelper
   */
  public boolean isFormValueAvailable(HxOp op)
  {
    // The base class always throws; only subclasses that read form values directly override it.
    throw new UnsupportedOperationException(getClass().getName() + ".isFormValueAvailable(HxOp) " + fieldName);
  }

  /**
   * Weather this field should not be editable.
   * readonly is translated to disabled in the html.
   * Default readonly is false.
   */
  public boolean isReadonly()
  {
    return readonly;
  }

  /**
   * Set weather or not this field should be readonly.
   * readonly is translated to disabled in the html.
   * Default readonly is false.
   */
  public void setReadonly(boolean value)
  {
    readonly = value;
  }

  /**
   * get the field name
   *
   * @return {@link String} - name of the field being handled
   */
  public String getFieldName()
  {
    return fieldName;
  }

//////////////////////////////////////////////////////////////////////////
// protected
//////////////////////////////////////////////////////////////////////////

  protected BHxView view;
  protected String fieldName;
  protected BFacets facets;
  protected boolean readonly;
}
