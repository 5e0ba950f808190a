/*
 * Supplies the editor API hook that opens the new Px view dialog for a component, owned by a
 * widget.
 */
package com.tridium.px.editor;

import com.tridium.workbench.px.PxEditorApi;

import javax.baja.sys.BComponent;
import javax.baja.ui.BWidget;

/**
 * PxWb utilities.
 */
public class PxEditorUtil
  extends PxEditorApi
{
  public void newView(BWidget owner, BComponent c)
    throws Exception
  {
    BNewPxViewDialog.invoke(owner, c);
  }
}
