package com.tridium.devkit.ui.lexicon;

import javax.baja.gx.BImage;
import javax.baja.ui.table.DefaultTableModel;

/**
 * LexiconBuilderTableModel is a table model that shows a checked
 * or unchecked checkbox icon for each row depending on its selection.
 */
public class LexiconBuilderTableModel extends DefaultTableModel
{
  public LexiconBuilderTableModel(String[] str)
  {
    super(str);
  }

  /**
   * Provide the checked or unchecked checkbox icon for the specified row.
   */
  public BImage getRowIcon(int row)
  {
    // The icon follows the table's current selection, so checking a row means selecting it.
    // getTable() must be non-null by the time icons are requested.
    if (getTable().getSelection().isSelected(row))
    {
      return BImage.make(BLexiconTool.lexicon.getText("lexiconModuleBuilder.checkbox.true.icon"));
    }
    else
    {
      return BImage.make(BLexiconTool.lexicon.getText("lexiconModuleBuilder.checkbox.false.icon"));
    }
  }
}
