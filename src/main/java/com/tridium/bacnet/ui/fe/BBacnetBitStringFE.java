/*
 * Workbench field editor for a BACnet bit string. A summary text field expands to a three-column
 * grid with one check box per bit, labelled from BacnetBitStringUtil.getTags or "bitN". Loading
 * sets the boxes from the value, and saving builds a new bit string from them; clicking a box
 * marks the editor modified.
 */
package com.tridium.bacnet.ui.fe;

import javax.baja.bacnet.datatypes.BBacnetBitString;
import javax.baja.bacnet.util.BacnetBitStringUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BExpandablePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BBacnetBitStringFE
  extends BWbFieldEditor
{

  public BBacnetBitStringFE()
  {
    summary = new BTextField("", 25, false);
    editPane = new BGridPane(3);
    expander = new BExpandablePane(summary, editPane);
    setContent(expander);
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BBacnetBitString bs = (BBacnetBitString)value;
    String tags[] = BacnetBitStringUtil.getTags(cx);
    int bslen = bs.length();
    int tagslen = tags.length;
    // rebuild the check boxes only when the bit count changes
    if(cboxes == null || cboxes.length != bslen)
    {
      cboxes = new BCheckBox[bslen];
      editPane.removeAll();
      for(int i = 0; i < bslen; i++)
      {
        // Bits past the tag list keep the default name; with two tags, bit 3 is labelled "bit3".
        String tag = (new StringBuilder()).append("bit").append(i).toString();
        if(i < tagslen)
          tag = tags[i];
        editPane.add(tag, cboxes[i] = new BCheckBox(tag, bs.getBit(i)), null);
        // New boxes take the current read-only state, because doSetReadonly skips updating while
        // cboxes is null.
        cboxes[i].setEnabled(!isReadonly());
        linkTo(cboxes[i], BCheckBox.actionPerformed, setModified);
      }

    } else
    {
      for(int i = 0; i < bslen; i++)
        cboxes[i].setSelected(bs.getBit(i));

    }
    summary.setText(bs.toString());
    // Sizes the summary field to the full text width.
    summary.setVisibleColumns(bs.toString().length());
  }

  protected BObject doSaveValue(BObject value, Context cx)
  {
    // Relies on doLoadValue having run first, since cboxes is null until then.
    boolean bits[] = new boolean[cboxes.length];
    for(int i = 0; i < cboxes.length; i++)
      bits[i] = cboxes[i].isSelected();

    // Returns a fresh bit string, and the value passed in is not read.
    BBacnetBitString bs = BBacnetBitString.make(bits);
    // After a save the summary lists active tags, whereas a load shows toString.
    summary.setText(bs.getActiveTags(cx));
    return bs;
  }

  protected void doSetReadonly(boolean readonly)
  {
    if(cboxes == null)
      return;
    for(int i = 0; i < cboxes.length; i++)
      cboxes[i].setEnabled(!readonly);
  }

  @Override
public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBacnetBitStringFE.class);
  BTextField summary;
  BGridPane editPane;
  BExpandablePane expander;
  BCheckBox cboxes[];

}
