/*
 * Edits a BStatusValue as a "null" checkbox followed by an editor for the wrapped value, chosen by
 * the value's type. write emits the checkbox and delegates the value to a Tab built by
 * getValueTab; process and save rebuild that Tab the same way, so the nested editor always works
 * under the same "value" scope. save sets the status from the checkbox and stores the nested
 * editor's result into the same status value object it was given. update emits script only when
 * the field is read-only.
 */
package com.tridium.smartTableHx.fieldeditors;

import com.tridium.smartTableHx.tab.HxTabUtil;
import com.tridium.smartTableHx.tab.Tab;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

/**
 * BHxScheduleStatusValueFE is used to display a BStatusValue
 * with a null checkbox next to the value editor.
 *
 */
public class BHxScheduleStatusValueFE
  extends BHxFieldEditor
{

  @Override
  public Type getType() { return TYPE; }

  protected BHxScheduleStatusValueFE() {}


  public Tab getValueTab(HxOp op)
  {
    BStatusValue statusValue = (BStatusValue)op.get();
    BValue value = statusValue.getValueValue();
    BHxFieldEditor editor;
    try
    {
      // makeFor picks the field editor registered for the wrapped value's type; if that throws,
      // the read-only BHxSmartDefaultFE shows the value's text instead.
      editor = BHxFieldEditor.makeFor(value, op);
    }
    catch (Exception e)
    {
      editor = BHxSmartDefaultFE.INSTANCE;
    }

    // The nested op is scoped under "value" and carries this op's facets, so its form names sit
    // inside this editor's scope and match across write, process and save.
    return new Tab(editor, op.make("value", value, op.getFacets()), op);
  }

  @Override
  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    BStatusValue statusValue = (BStatusValue) op.get();
    BStatus status = statusValue.getStatus();

    // write check if null checkbox
    out.w( "<input " );
    out.attr( "id", op.scope( "status" ) );
    out.attr( " name", op.scope( "status" ) );
    out.attr( " type", "checkbox" );

    if( !op.canWrite() )
      out.attr( " disabled", "disabled" );

    // The box starts checked exactly when the current status is null.
    if( status.isNull() )
      out.attr( " checked", "true" );

    out.w( "/> " ).safe( LEX.getText( "null", op ) ).w( "&nbsp;" );

    Tab valueTab = getValueTab(op);
    valueTab.write();

    // Only a writable field gets the click handler, because the checkbox is disabled otherwise; it
    // ties the checkbox to the nested editor's "value" element through DISABLE_CHECKED.
    if( op.canWrite() )
      HxTabUtil.addEvent( "click",
                          HxTabUtil.DISABLE_CHECKED,
                          HxTabUtil.CALL_NOW,
                          op.scope( "status" ),
                          valueTab.op.scope( "value" ),
                          "false",
                          op );
  }



  @Override
  public boolean process(HxOp op) throws Exception
  {
     // The base class gets the request first; only if it declines does the nested value editor's
     // Tab get to process it.
     if( super.process( op) ) return true;
   
     Tab tab = getValueTab(op);
     return tab.process();

  }


  @Override
  public BObject save(HxOp op) throws Exception
  {
    BStatusValue statusValue = (BStatusValue) op.get();
    String value = op.getFormValue( "status" );
    // Browsers post a checkbox only when it is checked, so any posted value means "null" was
    // chosen; no value gives ok status.
    boolean nullSelected = value != null;
    BStatus status = nullSelected ? BStatus.nullStatus : BStatus.ok;
    statusValue.setStatus( status );
    // The nested editor's value is written back even when the status is null, so the old value is
    // replaced either way.
    statusValue.setValueValue( (BValue) getValueTab(op).save() );

    return statusValue;
  }

  @Override
  public void update(HxOp op) throws Exception
  {
    if ( !op.canWrite() )
    {
      BStatusValue statusValue = (BStatusValue) op.get();
      HtmlWriter out = op.getHtmlWriter();
      // Pushes the status value's text to the element scoped "status"; writable fields emit
      // nothing here.
      out.w( HxUtil.getUpdateValueInvokeCode( op.scope( "status" ), statusValue.toString(), "'", op ) );
    }
  }

  private static final LexiconModule LEX = LexiconModule.make("baja");

  public static final BHxScheduleStatusValueFE INSTANCE = new BHxScheduleStatusValueFE();
  public static final Type TYPE = Sys.loadType(BHxScheduleStatusValueFE.class);

}
