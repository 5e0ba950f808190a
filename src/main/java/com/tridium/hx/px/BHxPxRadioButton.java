/*
 * Renders a radio button as an HTML radio input and an empty text span, laid out in a one-row
 * table, by reusing the toggle button agent and overriding its input type, CSS class, label markup
 * and update steps. writeLabelText writes the first markup, updateValue emits a script statement
 * that syncs the checked state, and updateButtonStyle sets class names and shows or hides the
 * input. All three find the input by the scoped id "value", so that id must match across them.
 */
package com.tridium.hx.px;

import java.io.IOException;

import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BToggleButton;

@NiagaraType(agent = @AgentOn(types = "bajaui:RadioButton"))
@NiagaraSingleton
public class BHxPxRadioButton
        extends BHxPxToggleButton
{
    public static final BHxPxRadioButton INSTANCE = new BHxPxRadioButton();

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BHxPxRadioButton.class);

///////////////////////////////////////////////////////////////////////////
// Facets
///////////////////////////////////////////////////////////////////////////

	public String getInputType(HxOp op)
	{
		return "radio";
	}

	@Override
	public String getCssClassName(HxOp op)
	{
		return "hxpx-radioButton";
	}

	@Override
	protected void writeLabelText(HxOp op) throws IOException
	{
		HtmlWriter out = op.getHtmlWriter();
		BToggleButton toggleButton = (BToggleButton) op.get();

		// Marking the op read-only here must happen before the canWrite check below, so a button
		// with mouse input disabled is written as a disabled input.
		if (!isMouseEnabled(op)) op.setReadonly(true);

		boolean selected = toggleButton.isSelected();

		out.w("<table cellspacing='0' cellpadding='0' style='vertical-align: middle; height: 100%;'><tr>");
		out.w("<td>");
			// The name and id both use the scoped "value" key that updateValue and
			// updateButtonStyle look up; the value "true" is what a checked input submits.
			out.w("<input ").attr("name", op.scope("value"))
			.w(" ").attr("id", op.scope("value"))
			.w(" ").attr("type", getInputType(op))
			.w(" ").attr("value", "true")
			.w(" ").attr("style", "vertical-align: middle;")
			.w(" ");
			if (!op.canWrite()) out.attr("disabled", "disabled");
			if (selected)       out.attr("checked",  "checked");

			out.w("/>");
		out.w("</td>");
		out.w("<td style='vertical-alignment: middle;'>");
			out.w("<a ").attr("id", op.scope("aText")).w(">");
			out.w("<span ").attr("id", op.scope("text")).w(">");
			out.w("</span>");
			out.w("</a>");
		out.w("</td>");
		out.w("</tr></table>");
	}

	@Override
	protected void updateValue(HxOp op) throws Exception
	{
		HtmlWriter out = op.getHtmlWriter();
		BToggleButton checkBox = (BToggleButton) op.get();

		// Emits a statement such as document.getElementById('<scoped value>').checked=false; so
		// the browser matches the widget's current selection.
		out.write("document.getElementById('");
		out.write(op.scope("value"));
		out.write("').checked=");
		out.write(Boolean.toString(checkBox.isSelected()));
		out.write(";");
	}

	protected void updateButtonStyle(PropertiesCollection properties, BOrd imageOrd, HxOp op)
			throws Exception
	{
        properties.append("className", getCssClassName(op));
        if (!isMouseEnabled(op))
        {
            op.setReadonly(true);
        }
        // The read-only flag set just above feeds canWrite, so a mouse-disabled button also gets
        // the pxDisabled class.
        if (!op.canWrite())
        {
            properties.append("className", "pxDisabled");
        }
        BAbstractButton w = (BAbstractButton) op.get();
        PropertiesCollection toggleButtonStyle = new PropertiesCollection.Styles();
        // Ordinal 0 hides the radio input with display none, and ordinals 1 and 2 show it as a
        // block; any other ordinal adds no display rule.
        switch(w.getButtonStyle().getOrdinal())
        {
            case 0:
                toggleButtonStyle.add("display", "none");
                break;
            case 1:
            case 2:
                toggleButtonStyle.add("display", "block");
                break;
        }
        toggleButtonStyle.write(op.scope("value"), op);
	}
}
