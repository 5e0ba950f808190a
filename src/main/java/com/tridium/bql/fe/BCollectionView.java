/*
 * Provides a singleton browser view for table data: the agent annotation attaches it to
 * baja:ITable and workbench:CollectionTable. Its getJsInfo points clients at CollectionView.js,
 * which loads with the web editors build. It declares the maximum form factor.
 */
package com.tridium.bql.fe;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

@NiagaraType(
    agent = @AgentOn(
        types = { "baja:ITable", "workbench:CollectionTable" }
    )
)
@NiagaraSingleton
public class BCollectionView
  extends BSingleton
  implements BIJavaScript, BIFormFactorMax
{
  public static final BCollectionView INSTANCE = new BCollectionView();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCollectionView.class);

  // Returns the same JsInfo for every context; cx is not read.
  public JsInfo getJsInfo(Context cx)  { return JS_INFO; }

  // Static fields initialize in order, so this is set after INSTANCE is built; getJsInfo reads it
  // only when called, by which time class setup has finished.
  private static final JsInfo JS_INFO = JsInfo.make(
      BOrd.make("module://bql/rc/fe/CollectionView.js"),
      BWebEditorsJsBuild.TYPE);
}
