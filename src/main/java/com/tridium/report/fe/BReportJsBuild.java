/*
 * Declares the report module's JavaScript build, which the HTML5 grid table views name in their
 * JsInfo.
 */
package com.tridium.report.fe;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

@NiagaraType
@NiagaraSingleton
public class BReportJsBuild extends BJsBuild
{
  private BReportJsBuild()
  {
    // Names the build "report", gives it one minified bundle, and lists the web editors build as
    // its dependency.
    super("report", new BOrd[] { BOrd.make("module://report/rc/report.built.min.js") },
        new Type[] { BWebEditorsJsBuild.TYPE });
  }

  public static final BReportJsBuild INSTANCE = new BReportJsBuild();

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BReportJsBuild.class);
}
