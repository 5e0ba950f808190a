/*
 * Reports the child widgets of a Px include. It syncs the include, then returns its root widget as
 * the single child, or an empty array when there is no root. One shared handler is exposed through
 * INSTANCE.
 */
package com.tridium.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.BPxInclude;

/**
 * Handler for an Px Include
 */
public class BHxPxInclude
  extends BHxPxWidget
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final BHxPxInclude INSTANCE = new BHxPxInclude();
  public static final Type TYPE = Sys.loadType( BHxPxInclude.class );

  protected BHxPxInclude()
  {
  }

  @Override
  public BWidget[] getChildWidgets( BWidget widget, Context cx )
  {
    BPxInclude include = (BPxInclude)widget;
    // sync() runs before getRootWidget() so that the root is read only after the include has been
    // brought up to date.
    include.sync();

    BWidget root = include.getRootWidget();

    return root == null ? new BWidget[0] : new BWidget[] { root };
  }

  private BWidget getRoot( HxOp op )
  {
    BPxInclude inc = (BPxInclude)op.get();
    inc.sync();
    return (BWidget)inc.get( "root" );
  }
}
