package com.tridium.workbench.util;

import com.tridium.util.LinkUtil;

import javax.baja.sys.BLink;
import javax.baja.sys.BRelation;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;

/**
 * BRelateTagsPad shows the link or relation picked on a wire sheet and
 * lets the user change the tag (the relation id) a relation carries.
 */
public class BRelateTagsPad
  extends BGridPane
{
  public BRelateTagsPad() { this(null, (BRelation)null); }

  public BRelateTagsPad(BWidget owner, BLink link)
  {
    super(2);
    this.link = link;
    this.relation = null;
    add(null, new BLabel("Link"));
    add(null, new BLabel(LinkUtil.toDisplay(link)));
  }

  public BRelateTagsPad(BWidget owner, BRelation relation)
  {
    super(2);
    this.link = null;
    this.relation = relation;
    if (relation != null) relationId.setText(relation.getRelationId());
    add(null, new BLabel("Relation Id"));
    add("relationId", relationId);
  }

  /**
   * Open the pad in a dialog; on OK a changed relation id is saved on
   * the relation.  Returns whether OK was pressed.
   */
  public boolean openInDialog(BWidget owner)
  {
    if (BDialog.open(owner, "Relation Tags", this, BDialog.OK_CANCEL) != BDialog.OK) return false;
    String id = relationId.getText().trim();
    if (relation != null && !id.isEmpty() && !id.equals(relation.getRelationId()))
      relation.setString(BRelation.relationId, id, null);
    return true;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRelateTagsPad.class);

  final BLink link;
  final BRelation relation;
  final BTextField relationId = new BTextField("", 30);
}
