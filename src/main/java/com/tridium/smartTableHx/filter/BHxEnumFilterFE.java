package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BEnumFilter;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.tab.HxTabUtil;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BVector;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

/**
 * BEnumFilterFE is the FieldEditor for BEnumFilterFilters
 *
 */
public class BHxEnumFilterFE
    extends BHxFilterFE
{
  private static final LexiconModule lex = LexiconModule.make(BHxEnumFilterFE.class);
  public static final BHxEnumFilterFE INSTANCE = new BHxEnumFilterFE();
  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BHxEnumFilterFE.class);

          /////////////////////////////////////////////////////////////////
          // Constructors
          /////////////////////////////////////////////////////////////////

  /**
   * Constructor binds picker command handler
   */
   protected BHxEnumFilterFE() {
    registerEvent(pickerCommand = new PickerCommand(this));
  }

          /////////////////////////////////////////////////////////////////
          // Java API
          /////////////////////////////////////////////////////////////////

  /**
   *  Render the script that shows or hides the picker button
   */
  public String getReadonlyInvokeCode(HxOp op)
    throws Exception
  {
    // Appended after the base toggle so the checkbox's onclick also shows or hides the picker
    // button; the quote is passed as &quot; because this script lands inside an HTML attribute.
    return super.getReadonlyInvokeCode(op)
      + "if(this.checked)"
      + SmartCommand.getShowCode(op.scope("picker"), "&quot;", op )
      + " else "
      + SmartCommand.getHideCode(op.scope("picker"), "&quot;", op);
  }

  /**
   *  Render the enum text field and the picker button
   */
  public void write(HxOp op)
    throws Exception
  {
    BEnumFilter filter = (BEnumFilter)op.get();

    BEnum enumType = filter.getEnumType();
    BVector enumValues = filter.getEnumValues();

    HtmlWriter out = op.getHtmlWriter();
    boolean showPreview = op.getFacets().getb("showPreview", true);
    if( showPreview ) {
      out.w("<input ");
      out.attr("type", "text");
      out.attr("size", "30");                                    // intial width
      out.attr("name", op.scope("preview"));                     // environment variable
      out.attr("id", op.scope("preview"));
      // The preview holds display text only; save never reads it back, it reads the selection list
      // instead.
      out.attr("value", updateField(enumValues, op));            // set up value
      out.attr("readonly", "readonly");                          // mark as readonly
      out.attr("locked", "locked");                              // mark as locked
      out.w("/>");                                               // line closure
    }

    // render picker button, hidden if the filter can't be edited
    out.w("<span ");
    // The filter is readonly when the slot holding its parent carries the readonly flag, so this
    // assumes the filter sits two levels below a component.
    boolean readonly = Flags.isReadonly(filter.getParent().getParent(), filter.getParent().getPropertyInParent());
    // The button is still rendered when hidden so the checkbox script can show it later by id.
    if( !op.canWrite() || readonly ) out.attr("style", "display:none;");
    out.attr("onclick", pickerCommand.getInvokeCode(op));
    out.attr("id", op.scope("picker"));
    out.attr("class", "dialogOpenButton");
    out.w(">");
    out.w("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    out.w("</span>");

  }

  /**
   * Build the preview text for the enum selection.
   *
   * @param enumValues The selected enum values.
   */
  public String updateField(BVector enumValues, HxOp op)
  {

    StringBuffer s = new StringBuffer();
    // expand selection list to string
    BEnum[] enumArr = (BEnum[])enumValues.getChildren(BEnum.class);
    for(int i = 0; i < enumArr.length; i++)
    {
      // Values are joined with " | ", so two selected enums give "a | b" and an empty vector gives
      // "".
      if( i > 0) s.append(" | ");
      s.append(enumArr[i]);
    }

    return s.toString();
  }

  /**
   * Save the selection made via picker
   */
  public BObject save(HxOp op)
    throws Exception
  {

    BEnumFilter filter = (BEnumFilter) op.get();

    BEnum enumType = filter.getEnumType();
    String[] enumTags;

    // expand selection list to string array
    if( SmartCommand.getSelectionListForm(op)==null) {
      return filter;
    } else {
      enumTags = SmartCommand.getSelectionList(op);
    }

    // decode string array to enums and add them into a BVector
    BVector enumValues = new BVector();
    for(int i=0; i < enumTags.length; i++) {
      // Every tag is decoded with the first entry of the enum type's range, so all tags must
      // belong to that range.
      BEnum e = (BEnum)enumType.getRange().get(0).decodeFromString(enumTags[i]);
      // The "e?" name lets the vector pick a unique slot name for each added enum.
      enumValues.add("e?", e);
    }

    filter.setEnumValues(enumValues);

    return filter;
  }

  /**
   * Process an event
   */
  public boolean process(HxOp op)
    throws Exception
  {

    // FieldEditor.process will call Command.process on all registered commands
    if (super.process(op)) return true;

    // give picker dialog a chance to process any events
    if (BHxEnumPickerView.INSTANCE.process(op.make("picker", op)))
      return true;
    return false;
  }

  /**
   * Class implements popup dialog listener
   *
   */
  public class PickerCommand extends Command
  {
    private PickerDialog dlg;

    public PickerCommand(BHxView view)
    {
      super(view);
      dlg = new PickerDialog(this, getDisplayName(null));
    }

     /**
     * Returns the script that fires this command's event.
     */
    public String getInvokeCode(HxOp op)
    {
      StringBuffer b = new StringBuffer();
      // Fires this command's event for the editor at op's path; the handler then either opens the
      // dialog or applies its result.
      b.append("hx.fireEvent('").append(op.getPath()).append("','").append(getId()).append("');");
      return b.toString();
    }

    public String getDisplayName(HxOp op) {
      return lex.getText("enums", op);
    }

    /**
     * Opens the dialog, or applies the selection when the dialog is submitted.
     */
    public void handle(HxOp op)
      throws Exception
    {
      // A submit carries the picker's selection; any other event opens the dialog.
      if( dlg.isSubmit(op) ) {

        // get filter object
        BEnumFilter filter = (BEnumFilter) op.get();
        BEnum enumType = filter.getEnumType();

        // get field operator
        HxOp fieldOp = op.make("picker",op);

        // expand selection list to string array
        String[] enumTags = SmartCommand.getSelectionList(fieldOp);

        // decode string array to enums and add them into a BVector
        BVector enumValues = new BVector();
        for(int i = 0; i < enumTags.length; i++) {
          BEnum e = (BEnum)enumType.getRange().get(0).decodeFromString(enumTags[i]);
          enumValues.add("e?", e);
        }

        // write JS code to update the enums field (text) and to save the selectionList from the picker
        HtmlWriter out = op.getHtmlWriter();
        // Values are escaped with jsString because they are placed inside quoted script literals.
        out.w("hx.setFormValue('").w(op.scope("preview")).w("','").w(jsString(updateField(enumValues, op))).w("');");
        out.w("hx.setFormValue('").w(op.scope("selectionList")).w("',\"").w(jsString(fieldOp.getUnsafeFormValue("selectionList"))).w("\");");
        // keep a backup of the selection list on the form for the picker view
        out.w("hx.setFormValue('").w(fieldOp.scope("backupSelectionList"));
        // The backup lets the picker view rebuild the current selection when it is reopened before
        // the filter is saved.
        out.w("',\"").w(jsString(fieldOp.getUnsafeFormValue("selectionList"))).w("\");");

        // Saves the filter straight away so the new selection takes effect without a separate
        // save.
        HxTabUtil.fireSaveEventInFacets(op);

      }
      else {
        dlg.open(op);
      }
    }

    /**
     * Pass the enum picker dialog body to the dialog
     */
    private class PickerDialog extends Dialog
    {
      PickerDialog(Command handler, String title)
      {
        super( title, handler);
      }

      protected void writeContent(HxOp op)
        throws Exception
      {
        // find out if filter is readonly
        BEnumFilter filter = (BEnumFilter) op.get();
        boolean readonly = Flags.isReadonly(filter.getParent().getParent(), filter.getParent().getPropertyInParent());

        HxOp pickerOp = op.make("picker", op);
        // The picker is shown read-only when the user can't write or the filter's slot is
        // readonly.
        if( !op.canWrite() || readonly ) pickerOp.setReadonly(true);

        HtmlWriter out = op.getHtmlWriter();
        BHxEnumPickerView.INSTANCE.write(pickerOp);
      }

    }

  }

  private static BImage editIcon = BImage.make("module://icons/x16/doubleArrowRight.png");

  /**
   * Escape text for use inside a quoted JavaScript string literal.
   */
  private static String jsString(String s)
  {
    // A null input yields null rather than an empty string.
    if (s == null) return null;
    StringBuilder b = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '\\': b.append("\\\\"); break;
        case '"':  b.append("\\\""); break;
        case '\'': b.append("\\'"); break;
        default:
          if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
            b.append(String.format("\\u%04x", (int)c));
          else
            b.append(c);
      }
    }
    return b.toString();
  }

          /////////////////////////////////////////////////////////////////
          // Attributes
          /////////////////////////////////////////////////////////////////

  private Command pickerCommand;
}
