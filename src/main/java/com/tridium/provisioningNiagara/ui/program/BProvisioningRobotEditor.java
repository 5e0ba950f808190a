/*
 * Workbench view for editing a provisioning robot's Java source and sending it to stations as a
 * batch job. Each text change in the editor drives the modified flag and the status labels.
 * updateStatus compares the editor text with the state held by the shared ProvisioningCompiler to
 * choose between ok and needs-compile, and fills a second line about signing. Loading hands the
 * robot to the compiler before filling the editor, and saving passes the source and its dependency
 * list back through the compiler. submitJob saves first, lets the user pick stations, then
 * hyperlinks to the network job builder with an encoded query of stations and one robot step.
 */
package com.tridium.provisioningNiagara.ui.program;

import com.tridium.batchJob.ui.ViewQueryParameter;
import com.tridium.crypto.core.cert.SigningUtil;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.ui.util.BBox;
import com.tridium.platform.ui.util.BCommandDialog;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.platform.ui.util.DialogCommand;
import com.tridium.provisioningNiagara.BNiagaraNetworkBatchAgent;
import com.tridium.provisioningNiagara.program.BProvisioningRobot;
import com.tridium.provisioningNiagara.program.BRobotJobStep;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.console.BConsole;

import java.io.File;

import javax.baja.batchJob.BValueList;
import javax.baja.driver.BDevice;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.naming.ViewQuery;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBlob;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BMenu;
import javax.baja.ui.BToolBar;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.Position;
import javax.baja.ui.text.parsers.JavaParser;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.view.BWbComponentView;

/**
 * Represents the Provisioning Robot Editor
 *
 */
@NiagaraType(
        agent = @AgentOn(types = { "provisioningNiagara:ProvisioningRobot" })
)
@NiagaraSlots(
        actions = @NiagaraAction(
                name = "codeTextModified"
        )
)
public class BProvisioningRobotEditor extends BWbComponentView
        implements BConsole.HyperlinkInterceptor
{

    //region Actions
    public void codeTextModified() { invoke(codeTextModified, null, null); }
    // Action slot fired through the link made in the constructor; its handler is
    // doCodeTextModified.
    public static final Action codeTextModified = newAction(0,null);
    //endregion

    //region Type
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BProvisioningRobotEditor.class);
    //endregion

    //region Constructors
    public BProvisioningRobotEditor()
    {
        editor = new BTextEditor();
        editor.setParser(new JavaParser());

        // Routes every editor text change to the codeTextModified action, so the modified flag and
        // status follow typing.
        linkTo(null, editor, BTextEditor.textModified, codeTextModified);
        setTransferWidget(editor);

        // enable find, find next, find previous, replace and goto
        setCommandEnabled(6,  true);
        setCommandEnabled(8,  true);
        setCommandEnabled(7,  true);
        setCommandEnabled(9,  true);
        // Each id enabled here, 6 through 10, has a case in invokeCommand that forwards it to the
        // editor; an id without a case there reaches the base view instead.
        setCommandEnabled(10, true);

        // Placeholder text; updateStatus replaces it once a robot is loaded.
        status = new BLabel("status not initialized");
        statusLine2 = new BLabel("");

        // One column, so the two status labels stack vertically above the editor.
        BGridPane gridPane = new BGridPane(1);
        gridPane.setHalign(BHalign.left);
        gridPane.setColumnGap(10);
        gridPane.add(null, status);
        gridPane.add(null, statusLine2);

        BBorderPane statusPane = new BBorderPane(gridPane, 5, 0, 10, 0);
        BTextEditorPane editorPane = new BTextEditorPane(editor);
        // The status labels take the top slot of the edge pane and the editor fills the center.
        setContent(new BEdgePane( statusPane, null, null, null, editorPane ) );

        // A second link, named lk0, fires the view's setModified action directly on text changes,
        // in addition to the codeTextModified route.
        linkTo("lk0", editorPane.getEditor(), BTextEditor.textModified, setModified);
    }
    //endregion

    //region Status
    public void updateStatus()
    {
        // Needs compile when unsaved edits exist, when the compiler holds no class name yet, or
        // when the text hash differs from the checksum stored by the compiler; reverting an edit
        // to the exact compiled text gives an equal hash, but the modified flag still keeps the
        // warning until save.
        if(modified || compiler.getClassName() == null || computeChecksum() != compiler.checksum)
        {
            status.setText(statusNeedsCompile);
            status.setImage(statusWarningIcon);
        }
        else
        {
            status.setText(statusOk);
            status.setImage(statusOkIcon);
        }

        // warn if code is not signed (or not timestamped)
        BBlob sig = compiler.tempCode.getSignature();
        // A signature equal to the default blob means the compiled code carries no signature.
        if (sig == BBlob.DEFAULT)
        {
            statusLine2.setText(statusNotSigned);
            statusLine2.setImage(statusWarningIcon);
        }
        else if ( !SigningUtil.isTimestamped(compiler.tempCode.getClassFile().copyBytes(), sig.copyBytes()) )
        {
            // Signed, but SigningUtil finds no timestamp for these signature bytes over this class
            // file.
            statusLine2.setText(statusNotTimestamped);
            statusLine2.setImage(statusWarningIcon);
        }
        else
        {
            // Signed and timestamped: both the text and the icon of the second line are cleared.
            statusLine2.setText("");
            statusLine2.setImage(BImage.NULL);
        }
    }

    // Changes only the first status line; the signing line keeps its last value until the next
    // updateStatus.
    public void updateStatusToError()
    {
        status.setText(statusError);
        status.setImage(statusErrorIcon);
    }

    // Same as updateStatusToError but with the signing-error message.
    public void updateStatusToSigningError()
    {
        status.setText(statusSigningError);
        status.setImage(statusErrorIcon);
    }

    // String hash of the whole editor text, compared in updateStatus with the checksum stored by
    // the compiler.
    public int computeChecksum()
    {
        return editor.getText().hashCode();
    }
    //endregion

    //region Methods
    public void doCodeTextModified()
    {
        // While the view's modified state is locked, text changes leave the flag and the status
        // untouched.
        if(!isModifiedStateLocked())
        {
            setModified();
            // This local flag is separate from the view's modified state; updateStatus reads this
            // one.
            modified = true;
            updateStatus();
        }
    }

    // Clears the flag without refreshing the labels; they change only on the next updateStatus.
    public void notifyCodeTextUpToDate() { modified = false; }

    // Menus and toolbar both come from the commands helper built with this view.
    public BMenu[] getViewMenus() { return commands.getViewMenus(); }

    public BToolBar getViewToolBar() { return commands.getViewToolBar(); }
    //endregion

    //region Load, Save and Submit
    protected void doLoadValue(BObject value, Context cx)
    {
        BProvisioningRobot robot = (BProvisioningRobot)value;
        // Leases the robot with the greatest possible depth, so its whole subtree stays loaded
        // while it is edited.
        robot.lease(Integer.MAX_VALUE);
        // The compiler is loaded before the text is set, so updateStatus below compares against
        // this robot's compiled state.
        compiler.load(robot);

        // Blank or whitespace-only source is replaced by the boilerplate template, whose first
        // line feeds getDependencies.
        if(robot.getSource().trim().length() == 0) { editor.setText(boilerplate); }
        else { editor.setText(robot.getSource()); }

        updateStatus();
    }

    protected BObject doSaveValue(BObject value, Context cx) throws Exception
    {
        BProvisioningRobot robot = (BProvisioningRobot)value;
        // Both the raw source and the dependency list parsed from its first line are handed to the
        // compiler.
        compiler.saveRobot(robot, getSource(), getDependencies());
        // Cleared before updateStatus, so the needs-compile check then rests only on the compiler
        // state and the checksum.
        modified = false;
        updateStatus();
        return robot;
    }

    // Saves, asks the user for target stations and opens the job builder; nothing happens after
    // the save if there are no batch devices or the dialog returns anything other than 1.
    public void submitJob() throws Exception {
        // save the robot first
        BProvisioningRobot robot = (BProvisioningRobot)saveValue();

        // get list of stations matching programming requirements
        BNiagaraNetwork nw = (BNiagaraNetwork)BOrd.make("service:niagaraDriver:NiagaraNetwork").get(getCurrentValue());
        // Leases the network one level deep before its stations are listed.
        nw.lease(1);

        DefaultListModel cbModel = new DefaultListModel();
        BDevice[] devices = BNiagaraNetworkBatchAgent.INSTANCE.listBatchDevices(nw);
        // No eligible stations: tell the user and stop without opening the picker.
        if(devices.length == 0) {
            BDialog.message(this,
                    lex.getText("ProvisioningRobotEditor.noStations.dlgTitle"),
                    lex.getText("ProvisioningRobotEditor.noStations.dlgMessage"));
            return;
        }
        for(BDevice device : devices) {
            // Each entry wraps the device in a StationItem, whose toString gives the row label.
            cbModel.addItem(
                    BImage.make(device.getIcon()),
                    new StationItem(device));
        }

        BCheckList checkList = new BCheckList();
        checkList.setModel(cbModel);
        // With exactly one candidate it is preselected, so it is submitted without the user
        // checking it.
        if (devices.length == 1) {
            checkList.getSelection().select(0, true);
        }

        BBrush bgcolor = Theme.scrollPane().getControlBackground();
        BScrollPane scrollpane = new BScrollPane(checkList);
        scrollpane.setViewportBackground(bgcolor);
        scrollpane.setBorderPolicy(BScrollBarPolicy.asNeeded);

        BFlowPane header = new BFlowPane(BHalign.left);
        header.add("label", new BLabel(lex.getText("ProvisioningRobotEditor.stations.dlgMessage")));

        if( 1 == BCommandDialog.open(this,
                lex.getText("ProvisioningRobotEditor.stations.dlgTitle"),
                new BBorderPane(
                        new BEdgePane(header, new BBox(250.0d, 0.0d), new BBox(0.0d, 300.0d), null,
                                new BBorderPane(new BBorderPane(scrollpane, BBorder.inset, BInsets.DEFAULT), 10.0d, 0.0d, 4.0d, 0.0d)),
                        4.0d, 10.0d, 4.0d, 10.0d),
                new DialogCommand[]{
                        new CheckAllCommand(checkList),
                        DialogCommand.makeOk(this),
                        DialogCommand.makeCancel(this)
                }) ) {
            // Builds the view query; with stations A and B checked it reads stations=, the encoded
            // list of A and B, a semicolon, then steps= and the encoded step.
            StringBuilder query = new StringBuilder("provisioningNiagara:NiagaraNetworkJobBuilder?");
            int[] sel = checkList.getSelection().getItems();
            // When nothing is checked, the stations parameter is left out and only steps is sent.
            if (sel.length > 0) {
                BValueList stationIds = null;
                for (int selectedItem : sel) {
                    BString stationName = BString.make(((StationItem) checkList.getModel().getItem(selectedItem)).getStationName());
                    // The first name creates the list; each later name is appended with
                    // BValueList.add.
                    if (stationIds == null) {
                        stationIds = BValueList.make(stationName);
                    } else {
                        stationIds = BValueList.add(stationIds, stationName);
                    }
                }
                query.append("stations=");
                query.append(ViewQueryParameter.encode(stationIds));
                query.append(';');
            }

            query.append("steps=");
            // The step wraps the robot saved at the start of this method.
            query.append(ViewQueryParameter.encode(new BRobotJobStep(robot)));

            // create BOrd to hyperlink to
            BOrd ord = BOrd.make(
                    BOrd.make("service:provisioningNiagara:ProvisioningNiagaraNetworkExt"),
                    new ViewQuery(query.toString())
            );
            // Opens the job builder view on the provisioning network extension in the enclosing
            // Workbench shell.
            BWbShell shell = BWbShell.getWbShell(this);
            shell.hyperlink(ord);
        }

    }
    //endregion

    //region Commands
    public CommandArtifact invokeCommand(int id) throws Exception
    {
        // intercept text editor view commands
        switch (id)
        {
            // Ids 6 to 10 go straight to the text editor; 7 is find previous and 8 is find next.
            case 6: return editor.doFind();
            case 7: return editor.doFindPrev();
            case 8: return editor.doFindNext();
            case 9: return editor.doReplace();
            case 10: return editor.doGoto();
        }

        // Every other command id falls back to the base view.
        return super.invokeCommand(id);
    }
    //endregion

    //region Heuristic Methods
    public String getDependencies()
    {
        // The first line is read only when the source begins with the exact prefix, otherwise
        // defaultDepends is used; for "// depends: program-rt" followed by a newline, the colon is
        // at index 10 and the result runs from index 11 to the newline, giving " program-rt" with
        // its leading space.
        String source = getSource();
        if (source.startsWith("// depends:"))
        {
            int colon = source.indexOf(':');
            int nl = source.indexOf('\n');
            // Without a newline, the default is returned instead of a substring.
            if (colon < 0 || nl < 0) return defaultDepends;
            return source.trim().substring(colon+1, nl);
        }
        else
            return defaultDepends;
    }

    // Raw editor text, used for saving and for dependency parsing.
    public String getSource() { return editor.getText(); }

    public boolean consoleHyperlink(File file, int line1, int col1, int line2, int col2)
    {
        // Only links pointing at the compiler's java file are claimed; returning false leaves
        // other files to the console's own handling.
        if (!file.equals(compiler.java)) return false;
        highlight(line1, col1, line2, col2);
        return true;
    }

    public void highlight(int line1, int col1, int line2, int col2)
    {
        highlight(editor, line1, col1, line2, col2);
    }

    void highlight(BTextEditor text, int line1, int col1, int line2, int col2)
    {
        Position end = text.getModel().getEndPosition();

        // Console lines and the start column are 1-based and become 0-based here; the end column
        // is not decremented, so the last reported character is included, e.g. 3,5 to 3,9 selects
        // from (2,4) to (2,9).
        Position p1 = new Position(line1-1, col1-1);
        Position p2 = new Position(line2-1, col2);

        // Positions past the end of the text are clamped to the end, so locations reported for
        // longer text still give a valid selection.
        if (p1.compareTo(end) > 0) p1 = end;
        if (p2.compareTo(end) > 0) p2 = end;

        text.getSelection().select(p1, p2);
        // The caret moves to the end of the selection and focus returns to the editor so the
        // highlight is visible.
        text.moveCaretPosition(p2);
        text.requestFocus();
    }
    //endregion

    //region Programming Boilerplate
    protected static String defaultDepends = "program-rt";
    // Template shown for a robot with no source; its first line matches the prefix getDependencies
    // looks for and yields defaultDepends.
    protected static String boilerplate =
    "// depends: " + defaultDepends + "\n" +
    "\n" +
    "import javax.baja.sys.*;\n" +
    "\n" +
    "/*\n" +
    " Provisioning Robot Programming Tips\n" +
    " -----------------------------------\n" +
    " \n" +
    " 1) The class must be named RobotImpl, and must extend com.tridium.program.Robot.\n" +
    " 2) List any direct module dependencies at the top of the source, using a comment:\n" +
    "      \"// depends:\" module [ \"; \" module ] ...\n" +
    "    Additional modules required by the listed modules will be identified automatically - for\n" +
    "    example, it is not necessary to list baja if a module that depends on baja is also listed.\n" +
    "    Note that the robot will fail to run on any station that is missing any of the required\n" +
    "    modules.\n" +
    " 3) The only method required to be implemented by Robot subclasses is run().\n" +
    " 4) If the class imports from any modules that use the \"se\" or \"wb\" profiles, it will be\n" +
    "    compiled using the Java 8 Standard Edition (SE) profile, otherwise it will be compiled using\n" +
    "    the Java 8 compact3 profile.  Available Java API will differ accordingly.\n" +
    " 5) Text written to System.out will appear in each station's console output, accessible by connecting\n" +
    "    to the stations using the Application Director platform view.   Programmers will probably find\n" +
    "    it more useful to send text output to the Robot superclass' \"log\" variable instead.  All text\n" +
    "    written to \"log\" will be stored with the job's step execution details.\n" +
    " 6) To find results for completed robot executions, you can use the Station Job List view on a\n" +
    "    particular station's StationProxy extension, or the Niagara Network Job List view on the\n" +
    "    network's provisioning extension.\n" +
    " 7) Robots can be sent to stations for execution only when the stations have a Program Service.\n" +
    "    The job step will fail for the station if the Program Service is missing.\n" +
    " 8) Robots cannot be executed on Niagara AX systems. \n" +
    " */ \n" +
    "public class RobotImpl\n" +
    "  extends com.tridium.program.Robot\n" +
    "{\n" +
    "\n" +
    "  public void run()\n" +
    "    throws Exception\n" +
    "  {\n" +
    "    process(Sys.getStation());\n" +
    "  }\n" +
    "\n" +
    "  public void process(BComponent c)\n" +
    "    throws Exception\n" +
    "  {\n" +
    "    // do something here\n" +
    "    log.println(c.toPathString() + \" [\" + c.getType() + \"]\");\n" +
    "    \n" +
    "    // recurse\n" +
    "    BComponent[] kids = c.getChildComponents();\n" +
    "    for(int i=0; i<kids.length; ++i)\n" +
    "      process(kids[i]);\n" +
    "  }\n" +
    "\n" +
    "}\n";
    //endregion

    //region Fields
    protected static UiLexicon uiLex = UiLexicon.bajaui();
    protected static final Lexicon lex = Lexicon.make("provisioningNiagara");
    // Status texts and icons are loaded once at class initialization and shared by every editor
    // instance.
    static String statusOk = uiLex.getText("programEditor.status.ok");
    static String statusNeedsCompile = uiLex.getText("programEditor.status.needsCompile");
    static String statusError = uiLex.getText("programEditor.status.error");
    static String statusSigningError = uiLex.getText("programEditor.status.signingError");
    static String statusNotSigned = uiLex.getText("programEditor.status.notSigned");
    static String statusNotTimestamped = uiLex.getText("programEditor.status.notTimestamped");
    static BImage statusOkIcon = BImage.make("module://icons/x16/shapes/circleGreen.png");
    static BImage statusWarningIcon = BImage.make("module://icons/x16/shapes/circleGold.png");
    static BImage statusErrorIcon = BImage.make("module://icons/x16/shapes/circleRed.png");

    protected ProvisioningRobotEditorCommands commands = new ProvisioningRobotEditorCommands(this);
    protected BTextEditor editor;
    protected BLabel status;
    protected BLabel statusLine2;
    // Compiler helper bound to this view; it holds the class name, checksum, temporary code and
    // java file that updateStatus and consoleHyperlink read.
    protected ProvisioningCompiler compiler = new ProvisioningCompiler(this);
    // True from the first tracked edit until a save or notifyCodeTextUpToDate.
    protected boolean modified = false;
    //endregion

    //region Station Checker Class
    private static class StationItem
    {
        /**
         * Every device listed must be a BNiagaraStation for this cast to succeed.
         */
        public StationItem(BDevice device) { station = (BNiagaraStation) device; }
        /**
         * Label shown in the check list.
         */
        public String toString() { return station.getDisplayName(null); }
        /**
         * The station name, not the display name, is what goes into the job query.
         */
        public String getStationName() { return station.getStationName(); }
        private BNiagaraStation station;
    }

    private class CheckAllCommand extends DialogCommand
    {
        public CheckAllCommand(BCheckList checkList)
        {
            // The button text comes from the checkAll key in the provisioning lexicon.
            super(BProvisioningRobotEditor.this, -1, lex, "ProvisioningRobotEditor.stations.checkAll");
            this.checkList = checkList;
        }

        public CommandArtifact doInvoke()
        {
            try
            {
                // Checks every row; a failure is shown through CommandUtil rather than thrown, and
                // null is returned either way.
                checkList.getSelection().selectAll();
            }
            catch (Throwable t)
            {
                CommandUtil.error(this, t);
            }
            return null;
        }

        private BCheckList checkList;
    }
    //endregion
}
