/*
 * Shows a component-name picker as a drop-down enum in Hx. The write and save methods load the
 * current string into the picker that subclasses supply, then build an enum range from the
 * picker's drop-down items, escaped with SlotPath. The enum is written or saved through the shared
 * enum field editor. The save method turns the chosen tag back into picker text and returns the
 * picker's saved name.
 */
package com.tridium.smartTableHx.fieldeditors;

import com.tridium.hx.fieldeditors.BHxEnumFE;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import java.util.ArrayList;
import java.util.List;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.list.BList;

public abstract class BHxComponentNamePickerFE
  extends BHxFieldEditor
{

@Override public Type getType() { return TYPE; }

public abstract BComponentNamePickerFE getPicker();

@Override public void write(HxOp op)
  throws Exception
{
  BString s = (BString)op.get();
  BComponentNamePickerFE picker = getPicker();
  picker.loadValue(s, op);

  BTextDropDown field = (BTextDropDown)picker.getContent();
  BList list = field.getList();
  int index = -1;
  // Both the current text and the items are escaped the same way, so the match is made between
  // escaped forms.
  String escapedText = SlotPath.escape((field.getText()));
  List<String> escapedItems = new ArrayList<>();
  for (int i = 0; i < list.getItemCount(); i++)
  {
    String escaped = SlotPath.escape(list.getItem(i).toString());
    // Enum tags must be unique, so a repeated item gets escaped spaces appended, as many as its
    // list position. For example, items "A","A" give "A" plus one escaped space, so each tag stays
    // distinct.
    if(!escapedItems.contains(escaped))
    {
      escapedItems.add(escaped);
      if(escaped.equals(escapedText))
      {
        // The index points only at the first item that matches the current text, and it stays -1
        // when no item matches.
        index = escapedItems.size() - 1;
      }
    }
    else
    {
      escapedItems.add(escaped + SlotPath.escape(TextUtil.getSpaces(i)));
    }
  }

  BEnumRange range = BEnumRange.make(escapedItems.toArray(new String[escapedItems.size()]));
  BDynamicEnum dynamicEnum = BDynamicEnum.make(index, range);
  // The child op is named "range" and holds the range as a facet, so the enum editor renders these
  // tags as its choices.
  HxOp fieldOp = op.make("range", dynamicEnum, BFacets.make("range", range));
  fieldOp.mergeFacets(BHxEnumFE.PREFER_FROZEN_EDITOR);
  SmartCommand.matchReadonly(fieldOp, op);
  BHxEnumFE.INSTANCE.write(fieldOp);

}

@Override public BObject save(HxOp op)
  throws Exception
{
  BString s = (BString)op.get();

  BComponentNamePickerFE picker = getPicker();
  // The range is rebuilt exactly as in write, so the submitted tag maps back to the same entry.
  picker.loadValue(s, op);

  BTextDropDown field = (BTextDropDown)picker.getContent();
  BList list = field.getList();
  int index = -1;
  String escapedText = SlotPath.escape((field.getText()));
  List<String> escapedItems = new ArrayList<>();
  for (int i = 0; i < list.getItemCount(); i++)
  {
    String escaped = SlotPath.escape(list.getItem(i).toString());
    if(!escapedItems.contains(escaped))
    {
      escapedItems.add(escaped);
      if(escaped.equals(escapedText))
      {
        index = escapedItems.size() - 1;
      }
    }
    else
    {
      escapedItems.add(escaped +  SlotPath.escape(TextUtil.getSpaces(i)));
    }
  }

  BEnumRange range = BEnumRange.make(escapedItems.toArray(new String[escapedItems.size()]));
  BDynamicEnum dynamicEnum = BDynamicEnum.make(index, range);
  HxOp fieldOp = op.make("range", dynamicEnum, BFacets.make("range", range));
  SmartCommand.matchReadonly(fieldOp, op);
  fieldOp.mergeFacets(BHxEnumFE.PREFER_FROZEN_EDITOR);
  dynamicEnum = (BDynamicEnum)BHxEnumFE.INSTANCE.save(fieldOp);
  // The chosen tag is unescaped and put back into the drop-down text, because saveName reads the
  // picker state instead of the returned enum.
  field.setText(SlotPath.unescape(dynamicEnum.getTag()));

  String saveName = picker.saveName();
  return BString.make(saveName);
}

public static final Type TYPE = Sys.loadType(BHxComponentNamePickerFE.class);

}
