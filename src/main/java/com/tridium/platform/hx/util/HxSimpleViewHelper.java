package com.tridium.platform.hx.util;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.nre.util.Array;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;

/**
 * HxSimpleViewHelper is a HxViewHelper for handling save operations for simple fields.<br>
 * Use instead of {@link HxViewHelper } with a {@link SimpleValidator} or an array of
 * {@link SimpleValidator}s.
 */
public class HxSimpleViewHelper extends HxViewHelper
{

//////////////////////////////////////////////////////////////////////////
// object
//////////////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  protected HxSimpleViewHelper(String fieldName, BHxView view, SimpleValidator[] validators, BFacets facets)
  {
    super(fieldName, view, facets);
    // The array passed in must be non-null; the factory methods replace null with an empty array.
    this.validators = new Array<SimpleValidator>(validators);
  }

//////////////////////////////////////////////////////////////////////////
// public
//////////////////////////////////////////////////////////////////////////

  /**
   * Create an HxViewHelper with a validator
   */
  public static HxSimpleViewHelper makeFE(String fieldName, BSimple value, SimpleValidator validator, Context cx)
  {
    return makeFE(fieldName, value, new SimpleValidator[]{validator}, cx);
  }

  /**
   * Create an HxViewHelper with a validator array
   */
  public static HxSimpleViewHelper makeFE(String fieldName, BSimple value, SimpleValidator[] validators, Context cx)
  {
    return new HxSimpleViewHelper(fieldName, BHxFieldEditor.makeFor(value, cx),
      validators == null ? new SimpleValidator[0] : validators,
      cx == null ? BFacets.NULL : cx.getFacets());
  }

  /**
   * Create an HxViewHelper using the view factory to
   * find a view for editing the field.
   */
  public static HxSimpleViewHelper makeFE(String fieldName, BSimple value, Context cx)
  {
    return makeFE(fieldName, value, (SimpleValidator[]) null, cx);
  }

  /**
   * Add a validator to the array of validators
   */
  public void addValidator(SimpleValidator value)
  {
    validators.add(value);
  }

  /**
   * Save the value for this tag.
   */
  public BObject save(BObject value, HxOp op)
    throws Exception
  {
    // Every validator runs in order and the first failure throws, so no value is returned.
    BSimple simple = (BSimple) super.save(value, op);
    for (int i = 0; i < validators.size(); i++)
      (validators.get(i)).checkValid(fieldName, simple, op);
    return simple;
  }

  /**
   * Validate the value for this tag.
   */
  public void validate(BObject value, HxOp op)
    throws Exception
  {
    // Uses the same parse as save, but discards the result and only reports validation failures.
    BSimple simple = (BSimple) super.save(value, op);
    for (int i = 0; i < validators.size(); i++)
      (validators.get(i)).checkValid(fieldName, simple, op);
  }

//////////////////////////////////////////////////////////////////////////
// protected
//////////////////////////////////////////////////////////////////////////

  protected Array<SimpleValidator> validators;
}
