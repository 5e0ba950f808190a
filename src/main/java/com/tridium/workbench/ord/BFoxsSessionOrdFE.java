/*
 * Provides the same editor for the foxs scheme, reusing the parent's layout and read-only rules
 * but with default port 4911 and a "|foxs:" suffix. Loading runs the parent's fox handling first,
 * including its read-only rule, and then overwrites the port. Saving replaces the parent's logic
 * entirely.
 */
package com.tridium.workbench.ord;

import com.tridium.fox.sys.BFoxsScheme;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

////////////////////////////////////////////////////////////////
// Foxs-specific HostOrdEditor
///////////////////////////////////////////////////////////////

public class BFoxsSessionOrdFE extends BFoxSessionOrdFE {

    /**
     * The implicit super() call selects the no-argument form, so the port locks together with the
     * other controls.
     */
    public BFoxsSessionOrdFE() {
    }

    protected BWidget buildContent() {
        BWidget content = super.buildContent();

        // Replaces the 1911 that the parent's buildContent placed in the field.
        port.setText(Integer.toString(4911));

        return content;
    }

    protected void doLoadValue(BObject v, Context cx) {
        super.doLoadValue(v, cx);
        BOrd ord = (BOrd) v;

        // Used when no foxs query follows the host query, which overrides any port the parent
        // found.
        String portString = Integer.toString(4911);
        if (null != ord && !ord.isNull()) {
            OrdQuery[] queries = ord.parse();
            for (int i = 1; i < queries.length; i++) {
                if (queries[i] instanceof BFoxsScheme.FoxQuery) {
                    BFoxsScheme.FoxQuery foxQuery = (BFoxsScheme.FoxQuery) queries[i];
                    portString = Integer.toString(foxQuery.getPort());
                    break;
                }
            }
        }
        port.setText(portString);
    }

    protected BObject doSaveValue(BObject v, Context cx) {
        StringBuffer body = new StringBuffer();
        if (!local) {
            body.append(bodyField.getText());
        }

        String portString = port.getText();
        // Non-numeric port text makes parseInt throw, so no ORD is built.
        int foxsPort = Integer.parseInt(portString);
        // With hostScheme "ip", port 4911 saves "ip:h" and port 5011 saves "ip:h|foxs:5011".
        if (foxsPort != 4911) {
            body.append("|foxs:").append(portString);
        }

        BOrd foxsSession = BOrd.make(hostScheme + ":" + body.toString());

        if (autoSaveHistory) {
            saveHistory(foxsSession);
        }

        return foxsSession;
    }

    public void doDropDownModified() {
        // The parent sets 1911 first, and this line replaces it with the foxs default.
        super.doDropDownModified();
        port.setText(Integer.toString(4911));
    }

    public static final Type TYPE = Sys.loadType(BFoxsSessionOrdFE.class);

    public Type getType() {
        return TYPE;
    }
}
