/*
 * Field editor for a whole email: a two-column grid of labelled sub-editors for sender, recipients
 * and subject sits above a body text editor. doLoadValue keeps the given BEmail and fills each
 * sub-editor from it. doSaveValue reads the sub-editors back, validates the addresses and writes
 * everything into that same kept object. A load must therefore come before any save. Change events
 * from every child are linked to setModified, so editing any part marks the whole editor modified.
 */
package com.tridium.email.ui;

import javax.baja.email.BEmail;
import javax.baja.email.BEmailAddress;
import javax.baja.email.BEmailAddressList;
import javax.baja.email.BTextPart;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BEmailFE
 */
public class BEmailFE
  extends BWbFieldEditor
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BEmailFE.class);
  
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BEmailFE()
  {
    BLabel labFrom = new BLabel(lex.getText("email.from"), BHalign.left);
    BLabel labTo   = new BLabel(lex.getText("email.to"), BHalign.left);
    BLabel labCc   = new BLabel(lex.getText("email.cc"), BHalign.left);
    BLabel labBcc  = new BLabel(lex.getText("email.bcc"), BHalign.left);
    BLabel labSubj = new BLabel(lex.getText("email.subject"), BHalign.left);

    BGridPane grid = new BGridPane(2);
    grid.setHalign(BHalign.left);

    grid.setColumnAlign(BHalign.left);
    grid.setRowAlign(BValign.center);

    grid.setStretchColumn(1);

    // Children fill the two columns left to right, so adding each label directly before its editor
    // keeps them on the same row; changing this order would misalign labels and fields.
    grid.add(null, labFrom);
    grid.add(null, from);
    grid.add(null, labTo);
    grid.add(null, to);
    grid.add(null, labCc);
    grid.add(null, cc);
    grid.add(null, labBcc);
    grid.add(null, bcc);
    grid.add(null, labSubj);
    grid.add(null, subject);

    grid.setColorRows(true);

    BTextEditorPane bodyPane = new BTextEditorPane(body, 20, 65);

    BEdgePane edge = new BEdgePane();
    edge.setTop( new BBorderPane(grid) );
    edge.setCenter( new BBorderPane(bodyPane) );

    setContent(edge);
    
    // Each link forwards a child's modified or text-changed event to this editor's setModified, so
    // the host sees one dirty flag for the whole email.
    linkTo("lk0", from, BEmailAddressFE.setModified, setModified);
    linkTo("lk1", to, BEmailAddressListFE.setModified, setModified);
    linkTo("lk2", cc, BEmailAddressListFE.setModified, setModified);
    linkTo("lk3", bcc, BEmailAddressListFE.setModified, setModified);
    linkTo("lk4", subject, BTextEditor.textModified, setModified);
    linkTo("lk5", body, BTextEditor.textModified, setModified);    
  }
  
////////////////////////////////////////////////////////////////
// Readonly
////////////////////////////////////////////////////////////////

  protected void doSetReadonly(boolean readonly)
  { 
    from.setReadonly(readonly);
    to.setReadonly(readonly);
    cc.setReadonly(readonly);
    bcc.setReadonly(readonly);
    
    // The two text widgets take an editable flag rather than a readonly one, hence the negation.
    subject.setEditable(!readonly);
    body.setEditable(!readonly);
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    // Kept so doSaveValue can mutate and return this same instance; it stays null until a load
    // happens.
    email = (BEmail)value;
    
    from.loadValue(email.getFrom(), cx);
    to.loadValue(email.getTo(), cx);
    cc.loadValue(email.getCc(), cx);
    bcc.loadValue(email.getBcc(), cx);
    
    subject.setText(email.getSubject());
    // The body is edited as plain text and rebuilt as a new BTextPart on save.
    body.setText(email.getBody().toString());
  }

  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {        
    // Each address value is validated before being set. If a later validation throws, the
    // exception leaves doSaveValue with the earlier fields already written into the kept email.
    BEmailAddress f = (BEmailAddress)from.saveValue(cx);
    f.validate(f, cx);
    email.setFrom(f);    
    
    BEmailAddressList t = (BEmailAddressList)to.saveValue(cx);
    t.validate(t, cx);
    email.setTo(t);
    
    BEmailAddressList c = (BEmailAddressList)cc.saveValue(cx);
    c.validate(c, cx);
    email.setCc(c);
    
    BEmailAddressList b = (BEmailAddressList)bcc.saveValue(cx);
    b.validate(b, cx);
    email.setBcc(b);
    
    String s = subject.getText();
    email.setSubject(s);
    email.setBody(new BTextPart(body.getText()));
    
    // Returns the kept object loaded earlier, not the value argument.
    return email;
  }
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private UiLexicon lex = UiLexicon.makeUiLexicon(BEmailFE.class);
  
  private BEmailAddressFE from = new BEmailAddressFE();
  private BEmailAddressListFE to = new BEmailAddressListFE();
  private BEmailAddressListFE cc = new BEmailAddressListFE();
  private BEmailAddressListFE bcc = new BEmailAddressListFE();
  
  private BTextField subject = new BTextField("", 45, true);
  private BTextEditor body = new BTextEditor();
  
  private BEmail email;
}
