// Stand-in for the px editor's command (com.tridium.px.editor.commands.ApplyPxPropertiesToNewWidgets)
// that carries the page's px property links from widgets to their inserted copies. The editor is a
// host outside the tree and its px properties are not kept here, so there is nothing to carry.
package com.tridium.px.editor.commands;

import java.util.List;

import javax.baja.px.editor.BPxEditor;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;

public class ApplyPxPropertiesToNewWidgets
  extends Command
{
  public ApplyPxPropertiesToNewWidgets(BPxEditor editor, List<BWidget> originals, List<BWidget> copies)
  {
    super(editor, "applyPxProperties");
  }
}
