/*
 * A Workbench view that shows a component in a table of Fox server connection details: address,
 * user, connect time and application. The constructor builds the table once, attaches it and makes
 * it the view's content. Each load hands the viewed component to that same table, which fills its
 * rows from it.
 */
package com.tridium.nd.ui;

import com.tridium.fox.sys.BFoxServerConnection;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.component.table.BComponentTable;
import javax.baja.workbench.component.table.ComponentTableModel;
import javax.baja.workbench.view.BWbComponentView;

public class BServerConnectionsSummary extends BWbComponentView
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BServerConnectionsSummary.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BServerConnectionsSummary()
  {
    UiLexicon lex = UiLexicon.bajaui();
    // Each column is bound to a property of BFoxServerConnection, and its header text is taken
    // from the bajaui lexicon.
    table = new BComponentTable(new ComponentTableModel.Column[]{
      new ComponentTableModel.PropertyColumn(lex.getText("address"), BFoxServerConnection.lastLoginAddress),
      new ComponentTableModel.PropertyColumn(lex.getText("user"), BFoxServerConnection.lastLoginUsername),
      new ComponentTableModel.PropertyColumn(lex.getText("connectTime"), BFoxServerConnection.lastConnectTime),
      new ComponentTableModel.PropertyColumn(lex.getText("application"), BFoxServerConnection.lastLoginApp),
    });
    attach(table);
    setContent(table);
  }

  public void doLoadValue(BObject value, Context cx)
  {
    // The loaded value must be a BComponent, or this cast throws ClassCastException.
    table.load((BComponent)value, cx);
  }

  private BComponentTable table;

}
