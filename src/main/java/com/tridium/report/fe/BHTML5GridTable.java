/*
 * Provides a read-permission HTML5 view for GridTable and GridLabelPane objects. It returns a
 * constant JsInfo that points the browser at GridTableContainer.js and at the report build
 * bundling it. The class is a singleton: the framework reaches it only through INSTANCE, and
 * getType and getJsInfo both return static values.
 */
package com.tridium.report.fe;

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

/**
 * <pre>
 * BHTML5GridTable is an HTML5 table view for GridTable and
 * GridLabelPane objects
 * </pre>
 */
@NiagaraType(agent = { @AgentOn(types = { "report:GridTable", "report:GridLabelPane" }, requiredPermissions = "r") })
@NiagaraSingleton
public class BHTML5GridTable
    extends BSingleton
    implements BIJavaScript,
               BIFormFactorMax
{
    // Private, which leaves INSTANCE as the single object of this type.
    private BHTML5GridTable()
    {
    }

    public static final BHTML5GridTable INSTANCE = new BHTML5GridTable();

    public Type getType()
    {
        return TYPE;
    }

    public JsInfo getJsInfo(Context cx)
    {
        return jsInfo;
    }

    public static final Type TYPE = Sys.loadType(BHTML5GridTable.class);

    // Referring to BReportJsBuild.TYPE links this view's module to the report bundle.
    public static final JsInfo jsInfo = JsInfo.make( 
        BOrd.make("module://report/rc/fe/GridTableContainer.js"),
        BReportJsBuild.TYPE);

}
