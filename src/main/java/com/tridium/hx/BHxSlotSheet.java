/*
 * Renders an HTML table with one row per slot of the target container, showing a kind icon and
 * label, index, name, display name, frozen or dynamic definition, encoded flags, type and facets.
 * write emits a localized header row, then scans the slots for a property named "displayNames"
 * that holds a BNameMap, then builds a SlotEntry for each slot and writes its precomputed values
 * as escaped cells. SlotEntry does all per-slot lookups in its constructor, so write only reads
 * its fields. The view is meant to be used through the shared INSTANCE.
 */
package com.tridium.hx;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.LexiconModule;

///////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////
/**
 * This view displays the slots of the target object.
 *
 */
public class BHxSlotSheet
  extends BHxView
{
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Singleton
////////////////////////////////////////////////////////////////

  public static final BHxSlotSheet INSTANCE = new BHxSlotSheet();

  /**
   * Protected so the shared INSTANCE is the normal way to get this view, while subclasses can
   * still construct one.
   */
  protected BHxSlotSheet() {}

  public static final Type TYPE = Sys.loadType(BHxSlotSheet.class);

////////////////////////////////////////////////////////////////
// HxView
////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out  = op.getHtmlWriter();
    out.w("<table width='100%' cellspacing='0' class='table'>");
    out.w("<tr>");
    out.w(" <th>").safe(LEX.getText("slotsheet.slot", op)).w("</th>");
    out.w(" <th>").safe(LEX.getText("slotsheet.index", op)).w("</th>");
    out.w(" <th>").safe(LEX.getText("slotsheet.name", op)).w("</th>");
    out.w(" <th>").safe(LEX.getText("slotsheet.displayName", op)).w("</th>");
    out.w(" <th>").safe(LEX.getText("slotsheet.definition", op)).w("</th>");
    out.w(" <th>").safe(LEX.getText("slotsheet.flags", op)).w("</th>");
    out.w(" <th>").safe(LEX.getText("slotsheet.type", op)).w("</th>");
    out.w(" <th>").safe(LEX.getText("slotsheet.facets", op)).w("</th>");
    out.w("</tr>");

    // The cast requires the op target to be a BIPropertyContainer; any other target fails here
    // with a ClassCastException before any row is written.
    BIPropertyContainer container = (BIPropertyContainer)op.get();
    Slot[] slots = container.getSlotsArray();

    // look up the displayNames map, if the container has one
    BNameMap displayNames = null;
    // The scan does not stop at the first match, so a later matching slot replaces an earlier one.
    // If the value is not a BNameMap, displayNames stays null and every row falls back to the
    // container's own display name.
    for (int i=0; i<slots.length; ++i)
    {
        if (slots[i].isProperty() && slots[i].getName().equals("displayNames"))
        {
            Property prop = (Property)slots[i].asProperty();
            BObject value = container.get(prop);
            if (value instanceof BNameMap)
                displayNames = (BNameMap) value;
        }
    }

    for (int i=0; i<slots.length; ++i)
    {
      // The index i is the slot's position in getSlotsArray, which is what the Index column shows.
      SlotEntry entry = new SlotEntry(container, i, slots[i], displayNames, op);

      String flags = Flags.encodeToString(entry.flags);
      String facets = entry.facetsString;

      out.w("<tr>");
      out.w(" <td>");
      out.w(" <span style='white-space:nowrap;'>");
        // The icon depends on the slot kind: a green circle for actions, a gold circle for topics
        // and the object icon for properties.
        HxUtil.makeImageJS(entry.icon, "style='vertical-align:middle;'", null, null, op);
        out.w("&nbsp;").safe(entry.summary);
      out.w(" </span>");
      out.w(" </td>");
      out.w(" <td>").safe(String.valueOf(entry.index)).w("</td>");
      out.w(" <td>").safe(entry.slot.getName()).w("</td>");
      out.w(" <td>").safe(entry.toDisplayName()).w("</td>");
      out.w(" <td>").safe(entry.definition).w("</td>");
      out.w(" <td>").safe(flags).w("</td>");
      out.w(" <td>").safe(entry.type).w("</td>");
      out.w(" <td>").safe(facets).w("</td>");
      out.w("</tr>");
    }
    out.w("</table>");
  }

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  class SlotEntry
  {

    ////////////////////////////////////////////////////////////////

    SlotEntry(BIPropertyContainer component, int index, Slot slot, BNameMap displayNames, HxOp op)
    {
      this.component = component;
      this.slot     = slot;
      this.index    = index;
      this.flags    = component.getFlags(slot);
      this.facetsString = component.getSlotFacets(slot).toString();
      this.displayNames = displayNames;
      // Frozen slots are labelled with the lexicon "frozen" text and all others with the "dynamic"
      // text.
      this.definition = slot.isFrozen() ? LEX.getText("slotsheet.frozen", op) : LEX.getText("slotsheet.dynamic", op);

      // Checks run in this order: action, then topic, and anything else is treated as a property.
      // An action's type reads as "return (parameter)", and typestr turns a null type into "void".
      // For example, an action whose return and parameter types are both null shows "void (void)".
      if (slot.isAction())
      {
        this.summary = LEX.getText("slotsheet.action", op);
        this.icon    = actionIcon;
        this.type    = typestr(slot.asAction().getReturnType()) + " (" + typestr(slot.asAction().getParameterType()) + ")";
      }
      else if (slot.isTopic())
      {
        this.summary = LEX.getText("slotsheet.topic", op);
        this.icon    = topicIcon;
        this.type    = typestr(slot.asTopic().getEventType());
      }
      else
      {
        this.summary = LEX.getText("slotsheet.property", op);
        this.icon    = propertyIcon;
        // A frozen property uses its declared type. A dynamic property uses the runtime type of
        // its current value, so that value must be non-null.
        if(slot.isFrozen())
          this.type = typestr(slot.asProperty().getType());
        else
          this.type = component.get(slot.asProperty()).getType().toString();
      }
    }

    /**
     * True only when the map has an entry for this slot's name.
     */
    boolean isDisplayNameOverridden()
    {
      return displayNames != null && displayNames.get(slot.getName()) != null;
    }

    /**
     * An entry in the displayNames map wins, and its raw format pattern is returned without being
     * formatted. Otherwise the container's display name is used, with a null context.
     */
    String toDisplayName()
    {
        if (displayNames != null)
        {
            BFormat format = displayNames.get(slot.getName());
            if (format != null)
                return format.getFormat();
        }
        return component.getDisplayName(slot, null);
    }

    String typestr(Type type)
    {
      if (type == null) return "void";
      return type.toString();
    }

    BIPropertyContainer component;
    String summary;
    int index;
    BImage icon;
    Slot slot;
    String definition;
    int flags;
    String type;
    String facetsString;
    BNameMap displayNames;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  static LexiconModule LEX = LexiconModule.make("bajaui");
  /**
   * The icons are static, so one BImage per kind is shared by every row and every request.
   */
  static BImage propertyIcon = BImage.make("module://icons/x16/object.png");
  static BImage actionIcon   = BImage.make("module://icons/x16/shapes/circleGreen.png");
  static BImage topicIcon    = BImage.make("module://icons/x16/shapes/circleGold.png");
}
