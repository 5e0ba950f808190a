package com.tridium.platform.hx.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;

/**
 * HxStringListHelper is a HxViewHelper for handling save operations for a comma separated string field.<br>
 * Use instead of {@link HxViewHelper} with a {@link SimpleValidator} or validator
 * array.
 *
 */
public class HxStringListHelper extends HxViewHelper
{

//////////////////////////////////////////////////////////////////////////
// object
//////////////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  protected HxStringListHelper(String fieldName, SimpleValidator[] itemValidators, Context cx)
  {
    // The field editor is always a string editor, because the list is edited as one comma-joined
    // string.
    super(fieldName, BHxFieldEditor.makeFor(BString.DEFAULT, cx), cx == null ? BFacets.NULL : cx.getFacets());
    if (itemValidators != null)
      for (SimpleValidator itemValidator : itemValidators)
        if (itemValidator != null) this.itemValidators.add(itemValidator);
  }

//////////////////////////////////////////////////////////////////////////
// public
//////////////////////////////////////////////////////////////////////////

  /**
   * Create an HxViewHelper that can save the BString value of a particular field.
   */
  public static HxViewHelper makeFE(String fieldName, Context cx)
  {
    return makeFE(fieldName, (SimpleValidator[]) null, cx);
  }

  /**
   * Create an HxViewHelper that can save the BString value of a particular field.
   */
  public static HxViewHelper makeFE(String fieldName, SimpleValidator itemValidator, Context cx)
  {
    return makeFE(fieldName, new SimpleValidator[]{itemValidator}, cx);
  }

  /**
   * Create an HxViewHelper that can save the BString value of a particular field.
   */
  public static HxViewHelper makeFE(String fieldName, SimpleValidator[] itemValidators, Context cx)
  {
    return new HxStringListHelper(fieldName, itemValidators == null ? new SimpleValidator[0] : itemValidators, cx);
  }

  /**
   * Add a validator that can doe custom validation on the string. Used after that string has
   * been tokenized.
   *
   * @see SimpleValidator
   */
  public void addItemValidator(SimpleValidator value)
  {
    itemValidators.add(value);
  }

  /* (non-Javadoc)
   * @see com.tridium.platform.hx.util.HxViewHelper#write(javax.baja.sys.BObject, javax.baja.hx.HxOp)
   */
  public void write(BObject value, HxOp op)
    throws Exception
  {
    StringBuilder concat = new StringBuilder();
    SlotCursor<Property> c = ((BComponent) value).loadSlots().getProperties();
    while (c.next())
    {
      // Example: properties holding a, b and c render as "a,b,c"; an item containing a comma
      // splits differently when saved.
      if (concat.length() > 0) concat.append(',');
      concat.append(c.get().toString());
    }
    super.write(BString.make(concat.toString()), op);
  }

  /* (non-Javadoc)
   * @see com.tridium.platform.hx.util.HxViewHelper#save(javax.baja.sys.BObject, javax.baja.hx.HxOp)
   */
  public BObject save(BObject value, HxOp op)
    throws Exception
  {
    BString splitMe = (BString) super.save(value, op);
    String[] items = TextUtil.splitAndTrim(splitMe.toString(), ',');
    BComponent comp = (BComponent) value;
    // All existing slots are removed before validation, so a failing item leaves the component
    // holding only the items before it.
    comp.removeAll();
    for (String item : items)
    {
      BString itemValue = BString.make(item);
      for (SimpleValidator itemValidator : itemValidators)
        itemValidator.checkValid(fieldName, itemValue, op);
      // Item text is slot-escaped for the property name; a repeated item is kept only once.
      String itemName = SlotPath.escape(item);
      if (comp.getProperty(itemName) == null)
        comp.add(itemName, itemValue);
    }
    return comp;
  }

  /**
   * @see HxViewHelper#isFormValueAvailable(HxOp)
   */
  public boolean isFormValueAvailable(HxOp op)
  {
    return !isReadonly() && op.make(fieldName, op).getUnsafeFormValue("value") != null;
  }

  /**
   * Validate each item of the string list.
   */
  public void validate(BObject value, HxOp op)
    throws Exception
  {
    BString splitMe = (BString) super.save(value, op);
    String[] items = TextUtil.splitAndTrim(splitMe.toString(), ',');
    for (String item : items)
    {
      BString itemValue = BString.make(item);
      for (SimpleValidator itemValidator : itemValidators)
        itemValidator.checkValid(fieldName, itemValue, op);
    }
  }

//////////////////////////////////////////////////////////////////////////
// private
//////////////////////////////////////////////////////////////////////////

  private List<SimpleValidator> itemValidators = new ArrayList<SimpleValidator>();
}
