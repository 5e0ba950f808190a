/*
 * Edits a string filter as a pattern text field, a dropdown of four match modes and a match-case
 * checkbox. The filter's two flags, exact and include, are packed into one ordinal of matchRange
 * for the dropdown and unpacked on save. getMatchEnumTab builds the dropdown's child op the same
 * way for write and for save, so its form values line up. Match case uses a backup value: the
 * checkbox's click and an onload script both write "matchCaseBackup", and save reads only that
 * value.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BStringFilter;
import com.tridium.hx.fieldeditors.BHxEnumFE;
import com.tridium.smartTableHx.tab.Tab;

import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconModule;

/**
 * BHxStringFilterFE is the FieldEditor for BStringFilterFilters
 *
 */
public class BHxStringFilterFE
    extends BHxFilterFE
{
  public static final BHxStringFilterFE INSTANCE = new BHxStringFilterFE();
  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BHxStringFilterFE.class);

  protected BHxStringFilterFE()
  {
  }

  public BDynamicEnum makeDynamicEnum(BStringFilter filter)
  {
    // Every branch below assigns a value, so -1 never survives. exact picks equal over like and
    // include picks must over must-not; for example, exact true with include false gives 2,
    // "mustNotEqual".
    int ordinal = -1;

    if( filter.getExact() && filter.getInclude() )
      ordinal = 0;
    else if( filter.getExact() )
      ordinal = 2;
    else if( filter.getInclude() )
      ordinal = 1;
    else
      ordinal = 3;

    return BDynamicEnum.make(ordinal, matchRange);
  }

  public Tab getMatchEnumTab(HxOp op)
  {
    BStringFilter stringFilter = (BStringFilter)op.get();

    // The enum is rebuilt from the current flags each time, and the frozen-editor facets are
    // merged before the Tab is made, so write and save see the same editor settings.
    HxOp fieldOp = op.make("matchEnum", makeDynamicEnum(stringFilter), null);
    fieldOp.mergeFacets(BHxEnumFE.PREFER_FROZEN_EDITOR);

    return new Tab(BHxEnumFE.INSTANCE, fieldOp, op);
  }

  /**
   * Create a write() method. In the write method, we put up a text field
   * and check box.
   */
  public void write(HxOp op)
    throws Exception
  {
    BStringFilter filter = (BStringFilter)op.get();

    String pattern = filter.getPattern();

    HtmlWriter out = op.getHtmlWriter();

    out.w("<input ");
    out.attr("type", "text");                                  // set up type
    out.attr("size", "30");                                    // intial width
    out.attr("name", op.scope("pattern"));                     // environment variable
    out.attr("id", op.scope("pattern"));
    out.attr("value", pattern);                                // set up value
    // A readonly text field is still posted with the form, so save gets the pattern even when the
    // user cannot edit it.
    if( !op.canWrite() ) out.attr("readonly", "readonly"); // mark as readonly

    out.w("/> ");

    getMatchEnumTab(op).write();

    // generate matchCase backup code
    out.w(" <input ");
    out.attr("type", "checkbox");                       // set up type
    out.attr("name", op.scope("matchCase"));            // environment variable
    out.attr("id", op.scope("matchCase"));              // identifier
    out.attr("onclick", "hx.setFormValue('" + op.scope("matchCaseBackup") + "', this.checked);");
    if( filter.getMatchCase() )
    {
      // The onload script takes its quote from HxUtil.getInnerQuote(op) instead of hardcoding one,
      // as the onclick above does.
      String quote = HxUtil.getInnerQuote(op);
      op.addOnload("hx.setFormValue("
        + quote + op.scope("matchCaseBackup") + quote + ", "
        + quote + "true" + quote
        + ");");
      out.attr("checked", "on");
    }                                          // mark enabled state checked

    // A disabled checkbox is not posted, but save reads only the backup, so the loaded match-case
    // value survives.
    if( !op.canWrite() ) out.attr("disabled", "disabled");                      // mark match case as disabled

    out.w("/>");                                                 // close input
    out.safe(" " + lex.getText("filter.matchCase", op) + " ");                    // write text

  }

  /**
   * Save the value into the underlying BStringFilter.
   */
  public BObject save(HxOp op)
    throws Exception
  {
    BStringFilter filter = (BStringFilter)op.get();

    BDynamicEnum matchEnum = (BDynamicEnum)getMatchEnumTab(op).save();
    // Decodes the ordinal back into the flags; for example, 1 ("mustLike") gives exact false and
    // include true, the reverse of makeDynamicEnum.
    int ordinal = matchEnum.getOrdinal();
    filter.setExact(ordinal == 0 || ordinal == 2);
    filter.setInclude(ordinal == 0 || ordinal == 1);

    // get matchCase from backup
    filter.setMatchCase(op.getUnsafeFormValue("matchCaseBackup") != null && op.getUnsafeFormValue("matchCaseBackup").equals("true"));
    // Stores the raw posted text of the pattern field, not an escaped form.
    filter.setPattern(op.getUnsafeFormValue("pattern"));

    return filter;
  }

  private static final LexiconModule lex = LexiconModule.make("workbench");
  /**
   * Facets naming the "smartTableHx" lexicon, passed to matchRange so the dropdown can show its
   * tags through that lexicon.
   */
  private static BFacets options = BFacets.make("lexicon", "smartTableHx");

  /**
   * Ordinals 0 to 3 must stay in this order, because makeDynamicEnum and save hardcode the same
   * mapping; reordering the tags would swap match modes.
   */
  public static BEnumRange matchRange = BEnumRange.make(null,
    new int[] {
      0,
      1,
      2,
      3
    },
    new String[] {
      "mustEqual",
      "mustLike",
      "mustNotEqual",
      "mustNotLike"
  }, 4, options);
}
