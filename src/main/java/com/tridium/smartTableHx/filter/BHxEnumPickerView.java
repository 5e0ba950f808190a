package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BEnumFilter;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.TableContents;

import javax.baja.hx.HxOp;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnumPickerView is the HxView used to pick enums
 *
 */
public class BHxEnumPickerView extends BHxSmartTableView{
  public static final BHxEnumPickerView INSTANCE = new BHxEnumPickerView();
  @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BHxEnumPickerView.class);

  public BHxEnumPickerView()
  {
    super();
  }

  /**
   * Writes no table header.
   *
   */
  public void writeTableHeader(HxOp op)
    throws Exception
  {
    // overload method in order to prevent white space on top
  }

  /**
   * Generates the HTML code for the table body of
   * this view filled with enum values.
   */
  public TableContents writeContents(HxOp op)
    throws Exception
  {
    BEnumFilter filter = (BEnumFilter)op.get();
    BEnum enumType = filter.getEnumType();
    BVector enumValues = filter.getEnumValues();

    // check for changes made via the picker
    String backupEnumValues = op.getFormValue("backupSelectionList");
    // When a backup selection is on the form it takes the place of the stored values, so earlier
    // picks are kept when the dialog reopens.
    if( backupEnumValues != null ) {

      // The backup is split on '|' into tags, and each tag is decoded with the first entry of the
      // range.
      String[] enumTags = TextUtil.split(backupEnumValues, '|');

      // expand string to enum arr

      enumValues = new BVector();

      for(int i = 0; i < enumTags.length; i++) {
        BEnum e = (BEnum)enumType.getRange().get(0).decodeFromString(enumTags[i]);
        enumValues.add("e?", e);
      }
    }

    BEnumRange range = enumType.getRange();
    BEnum[] enumArr = (BEnum[])enumValues.getChildren(BEnum.class);

    String imageSpaces = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";

    TableContents contents = new TableContents(op.scope("records"));
    // Cell text holds the &nbsp; padding, so it is written without escaping and the display tags
    // go out raw.
    contents.writeSafe = false;
    contents.className = "smartTable-check";

    // fix dialog size
    contents.addOnload("hx.resizeCurrentDialog();");

    int[] ordinals = range.getOrdinals();

    for(int i = 0; i < ordinals.length; i++) {
      boolean selected = false;
      BEnum e = range.get(ordinals[i]);
      // The loop does not stop at the first match; a value counts as selected if any stored enum
      // equals it.
      for(int j = 0; j < enumArr.length; j++) {
        BEnum selectedE = enumArr[j];
        if( selectedE.equals(e) ) selected = true;
      }
      // check enums that are already selected
      TableContents.Tr tr = new TableContents.Tr();
      if( selected ) {
        tr.className = "selected";
      }
      // The row id is the encoded enum, which the submitted selection list carries back to be
      // decoded.
      tr.id = e.encodeToString();

      TableContents.Td td;
      td = new TableContents.Td(imageSpaces + e.getDisplayTag(op));
      td.className = "check-row";
      tr.td.add(td);
      contents.tr.add(tr);
    }

    return contents;
  }
}
