/*
 * Edits a host ORD of the form "<scheme>:<host>" using a scheme drop-down, a host text field, the
 * dialog edit button and an MRU history button. hostScheme holds the scheme written on the next
 * save and follows drop-down changes and loads. The local flag marks an ORD with scheme "local".
 * Such an ORD displays the machine's host name but saves as "local:" with an empty body until the
 * user changes that text or picks a scheme. Each save records the ORD in the history when
 * autoSaveHistory is set, and picking a history entry reloads the editor. As a validator, the
 * class checks the host of the first ip query.
 */
package com.tridium.workbench.ord;

import com.tridium.nre.util.IPAddressUtil;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.fieldeditors.BDialogFE;

import javax.baja.gx.BFont;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BMenu;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.options.BMruButton;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BIValidator;
import javax.baja.util.CannotValidateException;
import javax.baja.util.Lexicon;

//////////////////////////////////////////////////////////
// HostOrdFE
///////////////////////////////////////////////////////////

/**
 * HostOrdFE is the base class for IP host field editors.
 * This class allows the user to edit hostnames and IP addresses and host schemes, along with port if applicable.
 */
public class BHostOrdFE extends BDialogFE implements BIValidator {

    /**
     * These actions are linked to the drop-down, the host field and the history, and are handled
     * by the matching do-methods further down.
     */
    public static final Action dropDownModified = newAction(0, null);

    public void dropDownModified() {
        invoke(dropDownModified, null, null);
    }

    public static final Action textModified = newAction(0, null);

    public void textModified() {
        invoke(textModified, null, null);
    }

    public static final Action mruModified = newAction(0, null);

    public void mruModified() {
        invoke(mruModified, null, null);
    }

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////

    public BHostOrdFE() {
        // buildContent is overridable and runs inside this constructor, so subclass overrides
        // execute before subclass constructor bodies.
        setContent(buildContent());
    }

    protected BWidget buildContent() {
        // Schemes are built first so that the drop-down can list them; subclasses add entries by
        // overriding buildHostSchemes.
        schemes = buildHostSchemes();

        history = new BMruButton("hostOrdFE");
        history.setMruController(new MruController());
        history.setButtonStyle(BButtonStyle.toolBar);
        BAbstractButton.MenuController menuController = getHistoryMenuController();
        if (menuController != null)
            history.setMenuController(menuController);

        dropDown = new BListDropDown();

        for (int i = 0; i < schemes.length; i++)
            dropDown.getList().addItem(schemes[i]);

        // Selecting the first scheme means an item is always selected before any value is loaded.
        dropDown.setSelectedIndex(0);

        bodyField = new BTextField("", 16);
        // A host edit fires textModified, which can end the local state, and also marks the editor
        // modified.
        linkTo(bodyField, BTextField.textModified, textModified);
        linkTo(bodyField, BTextField.actionPerformed, actionPerformed);
        linkTo(bodyField, BTextField.textModified, setModified);

        BGridPane grid = new BGridPane(4);
        grid.setHalign(BHalign.left);
        grid.add(null, dropDown);
        grid.add(null, bodyField);
        grid.add(null, getEditButton());
        grid.add(null, history);
        linkTo(null, dropDown, BListDropDown.listActionPerformed, dropDownModified);
        linkTo(null, dropDown, BListDropDown.listActionPerformed, setModified);

        return grid;
    }

    protected HostScheme[] buildHostSchemes() {
        Array<HostScheme> schemes = new Array<HostScheme>(HostScheme.class);
        // An exception while creating the scheme is swallowed, and that scheme is left out of the
        // list.
        try {
            schemes.add(new IpScheme());
        } catch (Exception e) {
        }
        return schemes.trim();
    }

    protected BAbstractButton.MenuController getHistoryMenuController() {
        return new MenuController();
    }

    protected void doSetReadonly(boolean readonly) {
        super.doSetReadonly(readonly);
        bodyField.setEditable(!readonly);
        history.setEnabled(!readonly);
        getEditButton().setVisible(!readonly);
        if (dropDown != null) {
            // The scheme drop-down and the port stay usable under read-only when
            // portEditableOnReadonly is set; port is null unless a subclass creates it.
            dropDown.setDropDownEnabled(portEditableOnReadonly || !readonly);
        }
        if (port != null) {
            port.setEditable(portEditableOnReadonly || !readonly);
        }
    }

    protected void doLoadValue(BObject v, Context cx) {
        BOrd ord = (BOrd) v;

        // When present, the mruAutoSave facet overrides the current auto-save setting.
        if (cx != null) {
            BBoolean b = (BBoolean) cx.getFacet("mruAutoSave");
            if (b != null) setAutoSaveHistory(b.getBoolean());
        }

        // These defaults remain for a null or null ORD: ip scheme and an empty host.
        String scheme = "ip";
        String body = "";

        if (null != ord && !ord.isNull()) {
            OrdQuery[] queries = ord.parse();
            if (queries.length > 0) {
                OrdQuery q = queries[0];
                scheme = q.getScheme();
                local = scheme.equals("local");

                // A local ORD displays this machine's host name, or the ORD's own body when the
                // lookup fails.
                if (local) {
                    try {
                        body = Sys.getHostName();
                    } catch (Exception e) {
                        body = null;
                    }
                    // The displayed name is kept so that doTextModified can tell when the user has
                    // changed it.
                    localBody = body;
                }

                if (!local || body == null)
                    body = q.getBody();
            }

            // If the scheme has no matching entry, the previous selection stays, and the
            // doDropDownModified call below then saves with that scheme.
            if (!local) {
                for (int i = 0; i < schemes.length; i++) {
                    if (scheme.equals(schemes[i].scheme)) {
                        dropDown.setSelectedIndex(i);
                        break;
                    }
                }
            } else {
                // The scheme shown is ip, but hostScheme stays "local" so the ORD saves back as
                // local.
                hostScheme = scheme;

                for (int i = 0; i < schemes.length; i++) {
                    if (schemes[i].scheme.equals("ip")) {
                        dropDown.setSelectedIndex(i);
                        break;
                    }
                }
            }
        }

        // Syncs hostScheme and the edit button with the selection; this is skipped for local,
        // because it would reset hostScheme and clear local.
        if (!local) {
            doDropDownModified();
        }

        bodyField.setText(body);
    }

    protected BObject doSaveValue(BObject v, Context cx) {
        // hostScheme "ip" with text "myhost" gives "ip:myhost"; a local value gives "local:".
        body = local ? "" : bodyField.getText();
        BOrd host = BOrd.make(hostScheme + ":" + body);

        if (autoSaveHistory) {
            saveHistory(host);
        }

        return host;
    }

    /**
     * Save the current value into the recently used history
     */
    public final void saveHistory() {
        saveHistory((BOrd) getCurrentValue());
    }

    protected final void saveHistory(BOrd host) {
        try {
            // Failures are ignored, so history storage never blocks a save.
            history.getMruOptions().save(host.encodeToString());
        } catch (Exception ignore) {
        }
    }

    /**
     * Set auto-save history option.  Use to sync-up with the
     * mruAutoSave facet.
     */
    public void setAutoSaveHistory(boolean b) {
        autoSaveHistory = b;
    }

    /**
     * Get the auto-save history option.
     */
    public boolean getAutoSaveHistory() {
        return autoSaveHistory;
    }

    public void doTextModified() {
        // The local state ends only when the text differs from the machine name, and the save then
        // switches to the selected scheme (ip after a local load).
        if (local && (localBody != null) && !bodyField.getText().equals(localBody)) {
            HostScheme host = (HostScheme) dropDown.getSelectedItem();
            hostScheme = host.scheme;

            local = false;
        }
    }

    public void doDropDownModified() {
        HostScheme host = (HostScheme) dropDown.getSelectedItem();
        hostScheme = host.scheme;

        // The edit button is disabled for the ip scheme and enabled for any other scheme a
        // subclass adds.
        getEditButton().setEnabled(!(host instanceof IpScheme));
        getEditButton().repaint();

        local = false;
    }

    public void doMruModified() {
        // Routes a history pick through textModified, so the local check runs on the newly loaded
        // text.
        textModified();
    }

    //////////////////////////////////////////////////////////////////////////
// HostScheme
//////////////////////////////////////////////////////////////////////////
    public abstract static class HostScheme {
        public HostScheme(String scheme) {
            this.scheme = scheme;
            // The display name comes from the lexicon key "hostScheme.<scheme>", and toString
            // supplies it to the drop-down list.
            displayName = wbLexicon.getText("hostScheme." + scheme);
        }

        public String toString() {
            return displayName;
        }

        public String scheme;
        public String displayName;
    }

    public static class IpScheme extends HostScheme {
        public IpScheme() {
            super("ip");
        }
    }


///////////////////////////////////////////////////////////////
// MruController
///////////////////////////////////////////////////////////////

    class MruController extends BMruButton.MruController {
        public void select(String value) {
            // The MruControllerSelect facet lets loaders tell a history pick from a normal load;
            // the fox editors use it to skip their read-only lock.
            BFacets mruFacets = BFacets.make(getCurrentContext().getFacets(), BFacets.make("MruControllerSelect", true));
            loadValue(BOrd.make(value), mruFacets);
            mruModified();
            setModified();
        }
    }

///////////////////////////////////////////////////////////////
// MenuController
///////////////////////////////////////////////////////////////

    class MenuController implements BAbstractButton.MenuController {
        public boolean isMenuDistinct() {
            return false;
        }

        public BMenu getMenu(BAbstractButton b) {
            BMruButton mruButton = (BMruButton) b;
            BMruButton.MruController controller = mruButton.getMruController();

            BMenu menu = new BMenu();

            // Each stored ORD is reduced to its first query, so "ip:h|fox:1912" is shown as
            // "ip:h". Entries that match after reduction appear only once, in history order.
            String[] v = mruButton.getMruOptions().getHistory(mruButton.getFilter());
            Array<String> values = new Array<String>(String.class);
            for (int i = 0; i < v.length; i++) {
                String value = v[i];

                BOrd ord = BOrd.make(value);
                if (!ord.isNull()) {
                    OrdQuery[] queries = ord.parse();
                    if (queries.length > 0) {
                        value = queries[0].toString();
                    }
                }

                if (!values.contains(value)) {
                    values.add(value);
                    menu.add(null, new Entry(b, value, controller));
                }
            }

            return menu;
        }
    }

    class Entry extends Command {
        public Entry(BWidget owner, String value, BMruButton.MruController controller) {
            super(owner, controller.toDisplayString(value));
            this.value = value;
            this.controller = controller;
        }

        public CommandArtifact doInvoke() {
            controller.select(value);
            return null;
        }

        private String value;
        private BMruButton.MruController controller;
    }

    public void validate(BObject value, Context context) throws CannotValidateException {
        BOrd ord = (BOrd) value;
        OrdQuery[] query = ord.parse();
        // An ORD with no queries is accepted as it is.
        if (query.length == 0) return;

        for (int i = 0; i < query.length; i++) {
            // Only the first ip query is checked, and ORDs without an ip query pass.
            if (query[i].getScheme().equalsIgnoreCase("ip")) {
                String hostname = query[i].getBody();
                if (IPAddressUtil.isNumericAddr(hostname)) {
                    return; // numeric host ip is OK
                } else if (IPAddressUtil.isHostname(hostname)) {
                    return; // host name is OK
                } else {
                    // neither - throw
                    throw new CannotValidateException("Invalid hostname: " + hostname);
                }
            }
        }
    }

    public static final Type TYPE = Sys.loadType(BHostOrdFE.class);

    public Type getType() {
        return TYPE;
    }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

    private static final Lexicon wbLexicon = Lexicon.make(BHostOrdFE.class);
    protected static UiLexicon bajaUiLex = UiLexicon.bajaui();
    protected static final BFont bold = Theme.widget().getBoldText();

    protected HostScheme[] schemes = new HostScheme[0];
    /**
     * Set by doDropDownModified, by a local load and by doTextModified, and read by every save.
     */
    protected String hostScheme;
    protected String body;
    protected BListDropDown dropDown;
    protected BTextField bodyField;

    protected BTextField port;
    /**
     * When true, read-only locks the host, history and edit button but not the scheme or the port.
     */
    protected boolean portEditableOnReadonly = false;

    protected BMruButton history;
    protected boolean autoSaveHistory = true;
    /**
     * True from a local load until the host text changes or the drop-down fires.
     */
    protected boolean local = false;
    protected String localBody = null;
}
