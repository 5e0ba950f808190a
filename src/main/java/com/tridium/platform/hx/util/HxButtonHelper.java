package com.tridium.platform.hx.util;

import java.util.Map;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.util.LexiconText;

/**
 * Returns the HTML for a form input. Used for the buttons on a sheet page under the fields.
 */
public class HxButtonHelper
{
  private boolean readonly;
  /**
   * The value type is a lower bound, so any object such as a LexiconText can be stored and is
   * rendered through getString with the op.
   */
  private Map<String, ? super Object> attrs;

//////////////////////////////////////////////////////////////////////////
// object
//////////////////////////////////////////////////////////////////////////

  /**
   * Constructor
   *
   * @param attrs the attributes of the input tag
   */
  protected HxButtonHelper(Map<String, ? super Object> attrs)
  {
    this.attrs = attrs;
  }

//////////////////////////////////////////////////////////////////////////
// public
//////////////////////////////////////////////////////////////////////////

  /**
   * @return a button that just refreshes the page
   */
  public static HxButtonHelper makeRefresh()
  {
    Map<String, ? super Object> attrs = new StringToObjectMap();
    attrs.put("onclick", "window.location.reload()");
    attrs.put("value", LexiconText.make("platform", "HxButtonHelper.refresh"));
    attrs.put("class", "button");
    return new HxButtonHelper(attrs);
  }

  /**
   * Returns the HTML for the save button for a sheet
   */
  public static HxButtonHelper makeSave()
  {
    return makeSave(null);
  }

  /**
   * Returns the HTML for the save button for a sheet
   */
  @SuppressWarnings("unchecked")
  public static HxButtonHelper makeSave(Map<String, Object> pAttrs)
  {
    Map<String, ? super Object> attrs = new StringToObjectMap();
    attrs.put("value", LexiconText.make("platform", "HxButtonHelper.save"));
    attrs.put("class", "button");
    attrs.put("type", "submit");
    // Caller attributes are added last and override the defaults, including value, class and type.
    if (pAttrs != null)
      attrs.putAll(pAttrs);
    return new HxButtonHelper(attrs);
  }

  /**
   * Returns the HTML for a button with the given text
   */
  public static HxButtonHelper make(LexiconText buttonText)
  {
    return make(buttonText, null);
  }

  /**
   * Returns the HTML for a button with the given text
   */
  @SuppressWarnings("unchecked")
  public static HxButtonHelper make(LexiconText buttonText, Map<String, Object> pAttrs)
  {
    Map<String, ? super Object> attrs = new StringToObjectMap();
    attrs.put("value", buttonText);
    attrs.put("class", "button");
    if (pAttrs != null)
      attrs.putAll(pAttrs);
    return new HxButtonHelper(attrs);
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
   * Weather this field should not be editable.
   */
  public boolean isReadonly()
  {
    return readonly;
  }

  /**
   * Add text for the buttons.
   * May contain the following attributes:
   * "value": text
   * "class": "button"
   * "type": "button"
   * <p>
   * If the attribute 'type' is "submit" and an "onclick" exists, "type" will be "button"
   * <p>
   * Writes this tag: "<input ...attrs .../>
   *
   * @param op      the operator for the page.
   * @param attrsIn additional input attributes
   */
  public void write(HxOp op, Map<String, ? super Object> attrsIn)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    out.w("<input ");
    // The attributes are copied so per-call attributes never change the helper's stored map.
    StringToObjectMap<? super Object> m = new StringToObjectMap<>(this.attrs);
    if (attrsIn != null) m.putAll(attrsIn);
    String inputClass = m.getString("class", "button");
    // Write the class first because older ie browsers have a 'special surprise' for people
    // that include the class as a last item on the tag
    out.w("class='").w(inputClass).w("' ");
    // Type is only written for the button class; other classes get no type attribute at all.
    if (inputClass.equals("button"))
    {
      String inputType = TextUtil.toLowerCase(m.getString("type", "button"));

      // Example: type "SUBMIT" with an onclick becomes "button", so the click handler runs instead
      // of a form submit.
      if (inputType.equals("submit") && m.containsKey("onclick"))
        inputType = "button"; // if there's an onclick handler, the input cannot be type submit
      out.w("type='").w(inputType).w("' ");
    }
    for (String key : m.keySet())
    {
      String lc = TextUtil.toLowerCase(key);
      // Keys are compared case-insensitively; class and type are written above, and disabled is
      // only emitted from the readonly flag.
      if (lc.equals("class") || lc.equals("disabled") || lc.equals("type")) continue;
      out.w(key).w("='").w(m.getString(key, op)).w("' ");
    }
    if (isReadonly())
    {
      out.w("disabled='true' ");
    }
    out.println("/>");
  }

  /**
   * Add text for the buttons.
   * May contain the following attributes:
   * "value": text
   * "class": "button"
   * "type": "button"
   * <p>
   * If the attribute 'type' is "submit" and an "onclick" exists, "type" will be "button"
   * <p>
   * Writes this tag: "<input ...attrs .../>
   *
   * @param op the operator for the page.
   */
  public void write(HxOp op)
    throws Exception
  {
    write(op, null);
  }
}
