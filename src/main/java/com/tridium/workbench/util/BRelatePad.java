package com.tridium.workbench.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;

/**
 * BRelatePad asks for the relation id of the relations to make from
 * the sources to the targets.
 */
public class BRelatePad
  extends BGridPane
{
  public BRelatePad() { this(new BComponent[0], new BComponent[0]); }

  public BRelatePad(BComponent[] sources, BComponent[] targets)
  {
    super(2);
    add(null, new BLabel("Relation Id"));
    add("relationId", relationId);
    add(null, new BLabel(sources.length + " source(s), " + targets.length + " target(s)"));
  }

  /** Open the pad in a dialog; true if OK was pressed with an id given. */
  public boolean openInDialog(BWidget owner)
  {
    if (BDialog.open(owner, "Relate", this, BDialog.OK_CANCEL) != BDialog.OK) return false;
    return !getRelationId().isEmpty();
  }

  public String getRelationId() { return relationId.getText().trim(); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelatePad.class);

  final BTextField relationId = new BTextField("", 30);
}
