/*
 * Edits a BBacnetUnsigned in one of two modes chosen at load time. When the context carries a
 * range facet, the value is shown as a drop-down of enum display tags. Otherwise it is shown as
 * text in a configurable radix, with a label for units, base and limits. doLoadValue stores the
 * mode, range, limits, radix and range text in fields, and doSaveValue reads that state back, so a
 * save uses whatever the last load set. fw code 306 stores brushes that the inner Renderer returns
 * instead of its defaults.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.datatypes.BBacnetUnsigned;
import javax.baja.gx.BBrush;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BInteger;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.Segment;
import javax.baja.ui.text.TextRenderer;
import javax.baja.units.BUnit;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BacnetUnsignedFE.
 *
 * <p>
 * This is an editor for integer properties. Two formats are possible:
 * a text field for basic integer entry; or an enumeration viewed in
 * a combo control.
 *
 * <p>
 * Navigation facets <code>min</code> and <code>max</code> can be
 * used to establish limits.  Facet <code>units</code>
 * automatically triggers a units label. Facet <code>radix</code>
 * may be used to establish a "non-decimal" radix.
 *
 * If a <code>range</code> facet is available, then use
 * it, and present the range via a combo instead of a text field.
 */
public class BBacnetUnsignedFE
    extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

    /** Get the type for this instance. */
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BBacnetUnsignedFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

    public BBacnetUnsignedFE()
    {
        pane.add("field", field);
        pane.add("units", label);

        linkTo("lk0", field,   BTextField.textModified, setModified);
        linkTo("lk1", field,   BTextField.actionPerformed, actionPerformed);
        linkTo("lk2", combo,   BTextDropDown.valueModified, setModified);
        linkTo("lk3", combo,   BTextDropDown.actionPerformed, actionPerformed);
    }

    protected void doSetReadonly(boolean readonly)
    {
        field.setEditable(!readonly);
        combo.getEditor().setEditable(!readonly);
        combo.setDropDownEnabled(!readonly);
    }

    protected void doLoadValue(BObject value, Context cx)
    {
        // Limits, radix and range text are reset on every load so facets from an earlier context
        // do not carry over. The default max 0xFFFFFFFF (4294967295) is the full 32-bit unsigned
        // range.
        min = 0L;
        max = 0xFFFFFFFFL;
        radix = 10;
        r = "";

        String meta = "";
        // With a null context, no facets are read and useEnum keeps the value it had from the
        // previous load, which is false at first.
        if (cx != null)
        {
            BEnumRange enumRange = (BEnumRange)cx.getFacet("range");
            if (enumRange != null)
            {
                useEnum = true;
                range = enumRange;
            }
            else
            {
                useEnum = false;
                BUnit units = (BUnit)cx.getFacet("units");
                if (units != null && !units.isNull()) meta = units.getSymbol();

                BNumber minFacet = (BNumber)cx.getFacet("min");
                // getLong keeps facet values above 2147483647 intact for the min and max checks.
                if (minFacet != null) min = minFacet.getLong();

                BNumber maxFacet = (BNumber)cx.getFacet("max");
                if (maxFacet != null) max = maxFacet.getLong();

                BInteger radixFacet = (BInteger)cx.getFacet("radix");
                if (radixFacet != null) radix = radixFacet.getInt();
            }
        }

        if (useEnum)
        {
            loadValueEnum((BBacnetUnsigned)value);
        }
        else
        {
// Use radix for numeric format

            if (radix != 10)
            {
                // For example, units "kW" with radix 16 give the label "kW Base 16".
                if (meta.length() > 0) meta += ' ';
                meta += "Base " + radix;
            }

            // use range for label
            if (min != 0L || max != 0xFFFFFFFFL)
            {
                // Limits are shown in the editing radix; min 0 and max 255 with radix 16 give "[0
                // - ff]", which is also kept in r for save errors.
                r = "[" + Long.toString(min, radix) + " - " + Long.toString(max, radix) + "]";
                if (meta.length() > 0) meta += ' ';
                meta += r;
            }
            long lval = ((BBacnetUnsigned)value).getUnsigned();

            // The value is shown in the radix, so 255 with radix 16 appears as "ff".
            field.setText(Long.toString(lval, radix));
            label.setText(meta);
            setContent(pane);
        }
    }

    private void loadValueEnum(BBacnetUnsigned unsigned)
    {
        // Five columns is the minimum width, and the combo widens to the longest display tag.
        int maxLen = 5;
        combo.getList().removeAllItems();

        int[] ordinals = range.getOrdinals();

        for (int i = 0; i < ordinals.length; i++)
        {
            int ordinal = ordinals[i];
            String displayTag = range.getDisplayTag(ordinal, null);
            combo.getList().addItem(displayTag);
            maxLen = Math.max(maxLen, displayTag.length());
        }

        combo.getEditor().setVisibleColumns(maxLen);
        combo.setText(range.getDisplayTag(unsigned.getInt(), null));

        // Re-applies the current readonly state to the rebuilt combo before it becomes the
        // content.
        doSetReadonly(isReadonly());
        setContent(combo);
    }

    /**
     * Get the new value when saved.
     */
    protected BObject doSaveValue(BObject value, Context cx) throws Exception
    {
        if (useEnum)
        {
            // Enum mode applies no min or max check, because those limits are only read when no
            // range facet is present.
            long lval = saveEnumToLong();
            return BBacnetUnsigned.make(lval);
        }
        else
        {
            long lval = saveUnsignedToLong();

            BBacnetUnsigned unsignedValue = BBacnetUnsigned.make(lval);

            // Errors show numbers in the radix plus the range text. For example, "1ff" with max
            // 255 in base 16 gives "1ff > ff [0 - ff]".
            if (lval < min) throw new CannotSaveException(Long.toString(lval, radix) + " < " +Long.toString(min, radix) + " "+ r);
            if (lval > max) throw new CannotSaveException(Long.toString(lval, radix) + " > " +Long.toString(max, radix)+ " "+ r);
            return unsignedValue;
        }
    }

    private long saveUnsignedToLong()
    {
        String text = field.getText();
        // A lowercase "0x" prefix is always read as hex whatever the radix, so "0x1F" gives 31.
        // "0X" is not matched and goes to parseLong with the radix. Unparsable text throws
        // NumberFormatException out of doSaveValue.
        if (text.startsWith("0x"))
            return Long.parseLong(text.substring(2), 16);

        return Long.parseLong(text, radix);
    }

    /**
     * saveEnumToLong
     *
     * @return new value selected
     */
    private long saveEnumToLong()
    {
        // A typed or selected display tag is matched against the range first, and the first
        // matching ordinal wins.
        String tag = combo.getText();

        int[] ordinals = range.getOrdinals();

        for (int i = 0; i < ordinals.length; i++)
        {
            int ordinal = ordinals[i];
            String displayTag = range.getDisplayTag(ordinal, null);
            if (tag.equals(displayTag)) return ordinal;
        }

        // Text that matches no tag is read as a number: "0x" text as hex, other text as decimal
        // regardless of radix.
        if (tag.startsWith("0x"))
            return Long.parseLong(tag.substring(2), 16);

        return Long.parseLong(tag);
    }

////////////////////////////////////////////////////////////////
// Framework Wiring
////////////////////////////////////////////////////////////////

    /**
     * Framework callback; code 306 sets the foreground and background brushes.
     */
    public Object fw(int x, Object a, Object b, Object c, Object d)
    {
        switch (x)
        {
            // Code 306 passes the foreground brush in a and the background in b, then repaints so
            // the new colours show.
            case 306:
                fg = (BBrush)a;
                bg = (BBrush)b;
                repaint();
                return null;

            default:
                // Any other code is handled by the superclass.
                return super.fw(x, a, b, c, d);
        }
    }

////////////////////////////////////////////////////////////////
// Renderer
////////////////////////////////////////////////////////////////

    class Renderer extends TextRenderer
    {
        public BBrush getBackground()
        {
            // A NULL brush means no override, so the default background is used.
            return bg.isNull() ? super.getBackground() : bg;
        }

        public BBrush getForeground(Segment seg)
        {
            return fg.isNull() ? super.getForeground(seg) : fg;
        }
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
    boolean useEnum = false;

    private BGridPane pane = new BGridPane(2);
    private BTextField field = new BTextField("", 10);
    private BLabel label = new BLabel("");

    /**
     * Bracketed limit text, empty when the limits are the defaults, appended to save error
     * messages.
     */
    private String r="";
    private long min = 0L;
    private long max = 0xFFFFFFFFL;
    private int radix = 10;

    private BTextDropDown combo = new BTextDropDown("", 15, true);
    /**
     * An empty range until a load finds a range facet.
     */
    private BEnumRange range = BEnumRange.make(new String[0]);

    /**
     * Both stay NULL until fw code 306 sets them, and while NULL the Renderer falls back to its
     * inherited colours.
     */
    BBrush fg = BBrush.NULL;
    BBrush bg = BBrush.NULL;

}
