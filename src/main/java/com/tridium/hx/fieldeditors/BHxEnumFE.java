/*
 * Renders an enum value as an HTML field editor and turns the posted form value back into an enum.
 * write emits either a select (for frozen enums, or when the preferFrozenEditor facet is true) or
 * a text input with a datalist, then emits onload script that adds the options and wires up
 * behaviour. update pushes the current value into an already rendered control, but only for a
 * read-only field. save maps the posted text back to an ordinal. All three use getEnumRange, so
 * the options, the displayed tags and the parsing agree, and all find the control by
 * op.scope("value").
 */
package com.tridium.hx.fieldeditors;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Write dynamically or frozenEnum ui.
 *
 */
public class BHxEnumFE extends BHxFieldEditor
{
  /**
   * Shared instance; the editor keeps no per-field state, since everything comes from the HxOp.
   */
  public static final BHxEnumFE INSTANCE = new BHxEnumFE();

  public BHxEnumFE() {}

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BHxEnumFE.class);
  /**
   * Facet key; when true, a dynamic enum also gets the select editor.
   */
  public static final String PREFER_FROZEN_EDITOR_KEY = "preferFrozenEditor";

  ////////////////////////////////////////////////////////////////
  // Write
  ////////////////////////////////////////////////////////////////

  @Override
  public void write(HxOp op) throws Exception {
    // Delegates with no extra attributes.
    write(op, new HashMap<String, String>());
  }

  /**
   * Each attrs entry becomes a jQuery attr call made after the control is set up, so it can
   * override type, list or readonly set earlier.
   */
  public void write(HxOp op, Map<String, String> attrs) throws Exception {

    BEnum value = (BEnum) op.get();
    BEnumRange range = getEnumRange(op, value);

    // Same test as in update; both must agree so that update's script targets the element kind
    // write produced.
    boolean useFrozenEditor = (value instanceof BFrozenEnum) || op.getFacets().getb(PREFER_FROZEN_EDITOR_KEY, false);

    HtmlWriter html = op.getHtmlWriter();
    // html is taken before startOnloadWriter and js after it; the finally block calls
    // finishOnloadWriter even if writing throws.
    Writer writer = HxUtil.startOnloadWriter(op);
    try
    {
      HtmlWriter js = op.getHtmlWriter();

      if(!useFrozenEditor)
      {
        op.addStyleSheet("module://webEditors/rc/fe/webEditors-structure.css");
      }

      if(useFrozenEditor)
      {
        html.w("<select ");
      }
      else
      {
        html.w("<input ");
      }
      html.attr("id", op.scope("value")).attr("name", op.scope("value"));
      
      if(!useFrozenEditor)
      {
        html.w("value='");
        // The input starts with the display tag of the current ordinal, so a dynamic editor shows
        // text rather than a number.
        html.safe(range.getDisplayTag(value.getOrdinal(), op));
        html.w("'/>");

        html.w("<datalist ").attr("id", op.scope("value") + "_datalist").w("></datalist>");
      }
      else
      {
        html.w("></select>");
      }

      js.w("require([");

      js.w("'jquery'");

      if(!useFrozenEditor)
      {
        js.w(",'nmodule/js/rc/jquery/Relevant-Dropdowns/js/jquery.relevant-dropdown'");
      }

      js.w("], function ($) {");

      js.w("$(document).ready(function() {");

      if(useFrozenEditor)
      {
        js.w("var elem = $(document.getElementById('" + op.scope("value") + "'));");
      }
      else
      {
        js.w("var elem = $(document.getElementById('" + op.scope("value") + "'));");
        js.w("var datalist = $(document.getElementById('" + op.scope("value") + "_datalist'));");
        js.w("elem.attr('type', 'text');");
        // The Java replacement string emits two backslashes before each $, so the JS string holds
        // \$; for example, scope a$b gives list a\$b_datalist. The raw id passed to getElementById
        // is not escaped.
        js.w("elem.attr('list', '" + op.scope("value").replaceAll("\\$", "\\\\\\\\\\$") + "_datalist');");
        js.w("elem.attr('autocomplete', 'off');");
      }

      // Frozen options get the ordinal as value and the tag as text; datalist options carry only
      // the display tag, which is why save must map tags back to ordinals.
      for(int ordinal : range.getOrdinals())
      {
        js.w("$('<option/>').attr('value', '");
        if(useFrozenEditor)
        {
          js.w(Integer.toString(ordinal));
          js.w("')");
          // Preselects the option for the current ordinal.
          if(ordinal == value.getOrdinal())
          {
            js.w(".attr('selected', 'selected')");
          }
          js.w(".text('");

          js.safe(range.getDisplayTag(ordinal, op));
          js.w("')");
          js.w(".appendTo(elem);");
        }
        else
        {
          js.safe(range.getDisplayTag(ordinal, op));
          js.w("')");
          js.w(".appendTo(datalist);");
        }
      }

      if(!useFrozenEditor)
      {
        js.w("elem.relevantDropdown({");
        js.w("'force': true,");
        js.w("'showAll': true,");
        js.w("'datalist': datalist,");
        // The plugin's change callback dispatches a native change event on the input, so listeners
        // bound outside the plugin see its selections; fireEvent is the fallback where createEvent
        // is absent.
        js.w("'change': function () {");

        js.w("var element = elem[0];");
        js.w("if ('createEvent' in document) {");
        js.w("var evt = document.createEvent('HTMLEvents');");
        js.w("evt.initEvent('change', true, true);");
        js.w("element.dispatchEvent(evt);");
        js.w("} else ");
        js.w("element.fireEvent('onchange');");

        js.w("}");

        js.w("});");
      }

      // Without write access the select is disabled and the input made readonly.
      if (!op.canWrite())
      {
        if(useFrozenEditor)
        {
          js.w("elem.attr('disabled', 'disabled');");
        }
        else
        {
          js.w("elem.attr('readonly', 'readonly');");
        }
      }

      for(Object k : attrs.keySet()) {
        js.w("elem.attr('" + k.toString() + "', '" + attrs.get(k).toString() + "');");
      }

      if(useFrozenEditor)
      {
        js.w("elem.parent().addClass('hx-FrozenEnumFE');");
      }
      else
      {
        js.w("elem.parent().addClass('hx-DynamicEnumFE');");
        // The NonEmpty class is added only when the range has at least one ordinal.
        if(range.getOrdinals().length > 0)
        {
          js.w("elem.parent().addClass('hx-DynamicEnumFE-NonEmpty');");
        }
      }

      js.w("});");
      js.w("});");

    }
    finally
    {
      HxUtil.finishOnloadWriter(writer, op);
    }
  }

  ////////////////////////////////////////////////////////////////
  // Update
  ////////////////////////////////////////////////////////////////

  @Override
  public void update(HxOp op) throws Exception
  {

    // For writable fields update emits nothing.
    if(!op.canWrite())
    {
      BEnum value = (BEnum)op.get();
      BEnumRange range = getEnumRange(op, value);
      String ordinalOrTag = range.getDisplayTag(value.getOrdinal(), op);

      boolean usingFrozenEditor = (value instanceof BFrozenEnum) || op.getFacets().getb(PREFER_FROZEN_EDITOR_KEY, false);

      HtmlWriter out = op.getHtmlWriter();
      if(usingFrozenEditor)
      {
        out.w("var select = document.getElementById('" + op.scope("value")+ "');");
        out.w("for (var i = 0; i < select.options.length; i++) {");
        // Compares against the ordinal string, matching the option values written by write.
        out.w("if (select.options[i].value === '" + value.getOrdinal() + "') {");
        out.w("select.selectedIndex = i;");
        out.w("break;");
        out.w("}");
        out.w("}");
      }
      else
      {
        out.w("var input = document.getElementById('" + op.scope("value") + "');");
        out.w("input.value = '").safe(ordinalOrTag).w("';");
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Save
  ////////////////////////////////////////////////////////////////

  @Override
  public BObject save(HxOp op) throws Exception {
    BEnum value = (BEnum)op.get();

    String formValue = op.getFormValue("value");
    // A missing or empty form value returns the original value unchanged.
    if (formValue != null && !formValue.equals(""))
    {
      Integer ordinal = null;
      BEnumRange range = getEnumRange(op, value);

      // The first ordinal whose display tag equals the text wins; with range {0:"Off",1:"On"},
      // "On" gives 1.
      for(int tempOrdinal : range.getOrdinals())
      {
        if(formValue.equals(range.getDisplayTag(tempOrdinal, op)))
        {
          ordinal = new Integer(tempOrdinal);
          break;
        }
      }

      // Text matching no tag is parsed as a number, so "7" gives 7, and non-numeric text makes
      // parseInt throw NumberFormatException.
      if(ordinal == null)
      {
        ordinal = new Integer(Integer.parseInt(formValue));
      }

      // Frozen enums resolve through their own range; dynamic ones are built with the range used
      // for matching, which may come from the facet.
      if (value instanceof BFrozenEnum)
        return value.getRange().get(ordinal);
      else
        return BDynamicEnum.make(ordinal, range);
    }
    return value;
  }

  private BEnumRange getEnumRange(HxOp op, BEnum value)
  {
    // The range facet applies only to non-frozen values; frozen values always use their own range.
    BEnumRange facetsEnumRange = (BEnumRange)op.getFacet("range");
    if(value instanceof BFrozenEnum || facetsEnumRange == null)
    {
      return value.getRange();
    }
    else
    {
      return facetsEnumRange;
    }
  }

  /**
   * Facets to pass when a dynamic enum should be edited with the select editor.
   */
  public static final BFacets PREFER_FROZEN_EDITOR = BFacets.make(PREFER_FROZEN_EDITOR_KEY, true);

}
