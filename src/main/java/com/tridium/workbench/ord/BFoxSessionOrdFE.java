/*
 * Extends the host ORD editor with a port field for the fox scheme, placed in a two-column grid of
 * labelled host and port inputs. Loading an ORD takes the port from the first fox query after the
 * host query and defaults to 1911. Saving appends "|fox:<port>" only when the port differs from
 * 1911, so the default port is saved as a bare host ORD. A non-empty host that was not picked from
 * the history puts the editor into read-only mode but leaves the scheme and port editable, and
 * choosing another scheme resets the port.
 */
package com.tridium.workbench.ord;

import com.tridium.fox.sys.BFoxScheme;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;

///////////////////////////////////////////////////////////////
// Fox-specific HostOrdEditor
///////////////////////////////////////////////////////////////

public class BFoxSessionOrdFE extends BHostOrdFE {

    public BFoxSessionOrdFE() {
        // The no-argument form locks the port along with the other controls when the editor is
        // made read-only.
        this(false);
    }

    public BFoxSessionOrdFE(boolean portEditableOnReadonly) {
        // The superclass constructor has already built the widgets by this point, so this flag
        // only affects later read-only changes.
        this.portEditableOnReadonly = portEditableOnReadonly;
    }

    protected BWidget buildContent() {
        BWidget content = super.buildContent();

        // Created here because the superclass constructor calls this override; the field starts at
        // the default fox port and is six columns wide.
        port = new BTextField(Integer.toString(1911), 6);
        linkTo(port, BTextField.textModified, setModified);
        linkTo(port, BTextField.actionPerformed, actionPerformed);

        BGridPane addrInput = new BGridPane(2);
        addrInput.setHalign(BHalign.fill);
        addrInput.add(null, new BLabel("   " + bajaUiLex.getText("auth.host")));
        addrInput.add(null, content);
        addrInput.add(null, new BLabel("   " + bajaUiLex.getText("auth.port")));
        addrInput.add(null, port);
        // The grid is laid out before its preferred width is read, so the constrained pane's
        // minimum width covers both labels and fields.
        addrInput.relayout();
        addrInput.computePreferredSize();

        double minWidth = addrInput.getPreferredWidth();
        BConstrainedPane pane = new BConstrainedPane(addrInput);
        pane.setMinWidth(minWidth);

        return pane;
    }

    protected BAbstractButton.MenuController getHistoryMenuController() {
        // Null keeps the MRU button's own menu instead of the host menu, which reduces each entry
        // to its first query and would drop the port.
        return null;
    }

    protected void doLoadValue(BObject v, Context cx) {
        super.doLoadValue(v, cx);
        BOrd ord = (BOrd) v;

        String portString = Integer.toString(1911);
        if (null != ord && !ord.isNull()) {
            OrdQuery[] queries = ord.parse();
            // Index 0 is the host query, so the search starts at 1; "ip:h|fox:1912" gives 1912,
            // while "ip:h" keeps 1911.
            for (int i = 1; i < queries.length; i++) {
                if (queries[i] instanceof BFoxScheme.FoxQuery) {
                    BFoxScheme.FoxQuery foxQuery = (BFoxScheme.FoxQuery) queries[i];
                    portString = Integer.toString(foxQuery.getPort());
                    break;
                }
            }
        }
        port.setText(portString);

        // The MruControllerSelect facet marks a history pick, which stays editable; any other load
        // with a host text locks the host, while the flag makes the scheme and port stay editable.
        if ((cx == null || cx.getFacet("MruControllerSelect") == null) &&
                bodyField != null && bodyField.getText() != null && bodyField.getText().length() != 0) {
            portEditableOnReadonly = true;
            setReadonly(true);
        }
    }

    protected BObject doSaveValue(BObject v, Context cx) {
        StringBuffer body = new StringBuffer();
        if (!local) {
            body.append(bodyField.getText());
        }

        String portString = port.getText();
        // parseInt throws on empty or non-numeric port text, so the save fails instead of building
        // an ORD.
        int foxPort = Integer.parseInt(portString);
        if (foxPort != 1911) {
            body.append("|fox:").append(portString);
        }

        BOrd foxSession = BOrd.make(hostScheme + ":" + body.toString());

        if (autoSaveHistory) {
            saveHistory(foxSession);
        }

        return foxSession;
    }

    public void doDropDownModified() {
        super.doDropDownModified();
        port.setText(Integer.toString(1911));
    }

    public static final Type TYPE = Sys.loadType(BFoxSessionOrdFE.class);

    public Type getType() {
        return TYPE;
    }
}
