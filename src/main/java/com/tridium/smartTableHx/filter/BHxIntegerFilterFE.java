/*
 * Edits an integer range filter as two checkbox-and-number pairs, minimum first and then maximum.
 * Each number goes through the shared numeric field editor in a child op scoped "min" or "max".
 * Checkbox states travel through the "minEnabledBackup" and "maxEnabledBackup" form values, which
 * click handlers and onload scripts keep in step with the boxes. save reads those backups, not the
 * checkboxes, and rebuilds the child ops with the same scope names write used, so the posted
 * numbers are found.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BIntegerFilter;
import com.tridium.hx.fieldeditors.BHxNumericFE;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

/**
 * BHxIntegerFilterFE is the FieldEditor for BIntegerFilter.
 *
 */
public class BHxIntegerFilterFE
    extends BHxFilterFE
{
  public static final BHxIntegerFilterFE INSTANCE = new BHxIntegerFilterFE();
  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BHxIntegerFilterFE.class);

          /////////////////////////////////////////////////////////////////
          // Constructors
          /////////////////////////////////////////////////////////////////

  protected BHxIntegerFilterFE()
  {
  }

          /////////////////////////////////////////////////////////////////
          // BHxFieldEditor
          /////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    BIntegerFilter filter = (BIntegerFilter)op.get();

    HtmlWriter out = op.getHtmlWriter();

    // min
    HxOp minOp = op.make("min", BInteger.make(filter.getMinValue()), null);

    // The checkbox's own "minEnabled" value is never read back; save uses only the backup that the
    // onclick writes.
    out.w("<input ");
    out.attr("type", "checkbox");                       // set up type
    out.attr("name", op.scope("minEnabled"));           // environment variable
    out.attr("id", op.scope("minEnabled"));             // identifier
    out.attr("onclick", "hx.setFormValue('" + op.scope("minEnabledBackup") + "', this.checked);");
    if( filter.getMinEnabled() )
    {
      // Seeds the backup with "true" on load, so an enabled bound stays enabled when the user
      // never clicks the box.
      op.addOnload("hx.setFormValue('" + op.scope("minEnabledBackup") + "', 'true');");
      out.attr("checked", "on");
    }                                                                // mark enabled state checked
    // Without write permission, both the checkbox and the numeric field go readonly; the backup
    // seeded above still carries the loaded state through to save.
    if( !op.canWrite() )
    {
      minOp.setReadonly(true);
      out.attr("disabled", "disabled");                      // mark min enabled as readonly
    }
    out.w("/>");                                               // close input
    out.safe(" " + lex.getText("min", op) + " ");     // write text
    // Renders the numeric input for the current minimum right after its label, under the "min"
    // child scope.
    BHxNumericFE.INSTANCE.write(minOp);

    // max
    HxOp maxOp = op.make("max", BInteger.make(filter.getMaxValue()), null);

    // Mirrors the minimum block with "max" names; the two blocks must keep separate scopes or
    // their form values would collide.
    out.w("<input ");
    out.attr("type", "checkbox");                       // set up type
    out.attr("name", op.scope("maxEnabled"));           // environment variable
    out.attr("id", op.scope("maxEnabled"));             // identifier
    out.attr("onclick", "hx.setFormValue('" + op.scope("maxEnabledBackup") + "', this.checked);");
    if( filter.getMaxEnabled() )
    {
      op.addOnload("hx.setFormValue('" + op.scope("maxEnabledBackup") + "', 'true');");
      out.attr("checked", "on");
    }                                                                // mark enabled state checked
    if( !op.canWrite() )
    {
      maxOp.setReadonly(true);
      out.attr("disabled", "disabled");                        // mark max enabled as readonly
    }
    out.w("/>");                                                 // close input
    out.safe(" " + lex.getText("max", op) + " ");                    // write text
    BHxNumericFE.INSTANCE.write(maxOp);
  }

  public BObject save(HxOp op)
    throws Exception
  {
    BIntegerFilter filter = (BIntegerFilter)op.get();

    // min
    HxOp minOp = op.make("min", BInteger.make(filter.getMinValue()), null);
    // The cast needs the numeric editor to return a BInteger for a BInteger input; the op starts
    // from the current bound, as in write.
    filter.set(BIntegerFilter.minValue, (BInteger)BHxNumericFE.INSTANCE.save(minOp));

    // max
    HxOp maxOp = op.make("max", BInteger.make(filter.getMaxValue()), null);
    filter.set(BIntegerFilter.maxValue, (BInteger)BHxNumericFE.INSTANCE.save(maxOp));

    // get enabled from backup
    filter.setMinEnabled(op.getFormValue("minEnabledBackup") != null
      && op.getFormValue("minEnabledBackup").equals("true"));
    // A missing backup (null) disables the bound, just as "false" does.
    filter.setMaxEnabled(op.getFormValue("maxEnabledBackup") != null
      && op.getFormValue("maxEnabledBackup").equals("true"));
    return filter;
  }

  /**
   * The "bql" lexicon supplies the "min" and "max" labels written next to each checkbox.
   */
  private static final LexiconModule lex = LexiconModule.make("bql");
}
