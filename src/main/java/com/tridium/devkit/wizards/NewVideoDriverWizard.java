/*
 * Runs a Workbench wizard that collects module details, protocol choices, DVR options and camera
 * operations on four pages, then writes a video driver module skeleton to disk. The constructor
 * builds every page once. `init`, `next` and `back` switch between the pages through
 * `currentStep`, and every choice is kept in checkbox and radio-button fields so it survives
 * moving back and forth. `finish` calls `generateFiles`, which must run `initCodeGenerator` first.
 * That fills a `CodeGen` with names and selection flags, and the code then creates the rt and wb
 * directories, Gradle files, XML descriptors and Java sources from templates, choosing some
 * templates by the same selections.
 */
package com.tridium.devkit.wizards;

import com.tridium.devkit.codegen.CodeGen;
import com.tridium.workbench.tools.NewModuleWizard;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.FileUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Clock;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.TextModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.workbench.BWbShell;
import javax.baja.xml.XWriter;

/*
 NewVideoDriverWizard
 
 Module ()
 { 
    Selection (module or ORD)

    Vendor Name
    Module Name
    Preferred Symbol
    Description
    Base Java Package

    Author Name
    Version 
 }


 Wizard
 {
    Select Protocols to communicated with Video Device
    Select support of DVR
    Select Camera operations
 } 
 */
public class NewVideoDriverWizard
    extends DriverWizardModel
{

////////////////////////////////////////////////////////////////
//Constructor
////////////////////////////////////////////////////////////////

    public NewVideoDriverWizard(BWbShell shell, NewDriverWizard2 eitherDriverWizard)
    {
        // The page headers run from step 2 to step 5 of 5, because `back` from the module details
        // page returns to `stepToSelectStep`.
        super(shell, eitherDriverWizard);

        // Build Module Details Step
        buildModuleDetailsStep(getTitle(), NewDriverWizard2.lexStepXofY(2, 5));

        // Build Protocol Selection step
        buildProtocolSelectionStep();

        // Build Dvr Support step
        buildDvrSupportStep();
        
        // Build Camera Operations step
        buildCameraOperationsStep();

    }


////////////////////////////////////////////////////////////////
//Wizard Steps
////////////////////////////////////////////////////////////////

    private void buildProtocolSelectionStep()
    {
        BEdgePane edge = new BEdgePane();
        edge.setTop(new BWizardHeader(banner, getTitle(), NewDriverWizard2.lexStepXofY(3, 5)));

        // Protocol Selection Selections
        BGridPane protocolChoicesPane = new BGridPane(1);
        protocolChoicesPane.setHalign(BHalign.left);
        protocolChoicesPane.setValign(BValign.top);
        // The checkboxes are fields rather than locals, so `initCodeGenerator`, `generateFiles`
        // and `doGradleDependances` can read their state when `finish` runs.
        protocolChoicesPane.add(null, new BLabel(lex.getText("driver.selectProtocols")));
        protocolChoicesPane.add(null, httpCheckBox);
        protocolChoicesPane.add(null, tcpCheckBox);
        protocolChoicesPane.add(null, udpCheckBox);
        protocolChoicesPane.add(null, serialCheckBox);

        // Adds a 10-pixel border on all four sides; the other pages use the same padding.
        edge.setCenter(new BBorderPane(protocolChoicesPane, 10, 10, 10, 10));

        // Kept so `stepToProtocolSelectionStep` can show this page again each time the user
        // reaches it.
        protocolSelectionStep = edge;
    }

    private void buildDvrSupportStep()
    {
        BEdgePane edge = new BEdgePane();
        edge.setTop(new BWizardHeader(banner, getTitle(), NewDriverWizard2.lexStepXofY(4, 5)));

        // Protocol Selection Selections - DVR Support required or no support required
        BGridPane dvrSupportChoicePane = new BGridPane(1);
        dvrSupportChoicePane.setHalign(BHalign.left);
        dvrSupportChoicePane.setValign(BValign.top);
        dvrSupportChoicePane.add(null, new BLabel(lex.getText("videoDriver.useDvrQuestion")));
        dvrSupportChoicePane.add(null, dvrSupportRequiredRadioBtn);
        dvrSupportChoicePane.add(null, dvrSupportNotRequiredRadioBtn);
        // Defaults to "not required", so the DVR classes are skipped unless the user changes it.
        // The discovery and display pairs get no default, and when neither button is selected,
        // `isSelected` on the "required" button is false.
        dvrSupportNotRequiredRadioBtn.setSelected(true);
        
        // These two panes are fields because `DvrSupportToggleCommandGroup.selected` shows or
        // hides them whenever the DVR choice changes.
        dvrDiscoverySupportChoicePane.setHalign(BHalign.left);
        dvrDiscoverySupportChoicePane.setValign(BValign.top);
        dvrDiscoverySupportChoicePane.add(null, new BLabel(lex.getText("videoDriver.useDvrDiscoveryQuestion")));
        dvrDiscoverySupportChoicePane.add(null, dvrDiscoverySupportRequiredRadioBtn);
        dvrDiscoverySupportChoicePane.add(null, dvrDiscoverySupportNotRequiredRadioBtn);
        
        dvrDisplaySupportChoicePane.setHalign(BHalign.left);
        dvrDisplaySupportChoicePane.setValign(BValign.top);
        dvrDisplaySupportChoicePane.add(null, new BLabel(lex.getText("videoDriver.useDvrDisplayQuestion")));
        dvrDisplaySupportChoicePane.add(null, dvrDisplaySupportRequiredRadioBtn);
        dvrDisplaySupportChoicePane.add(null, dvrDisplaySupportNotRequiredRadioBtn);
        
        BGridPane containerPane = new BGridPane(1);
        containerPane.setHalign(BHalign.left);
        containerPane.setValign(BValign.top);
        containerPane.add(null, dvrSupportChoicePane);
        containerPane.add(null, dvrDiscoverySupportChoicePane);
        containerPane.add(null, dvrDisplaySupportChoicePane);
        // The three choice panes stack in one column, in the order support, discovery, display.
        edge.setCenter(new BBorderPane(containerPane, 10, 10, 10, 10));

        dvrSupportStep = edge;
    }
    
    private void buildCameraOperationsStep()
    {
        BEdgePane edge = new BEdgePane();
        edge.setTop(new BWizardHeader(banner, getTitle(), NewDriverWizard2.lexStepXofY(5, 5)));

        // Camera operation selections
        BGridPane containerPane = new BGridPane(1);
        containerPane.setHalign(BHalign.left);
        containerPane.setValign(BValign.top);
        containerPane.add(null, new BLabel("Select the operations supported by the camera"));
        containerPane.add(null, panTiltCheckBox);
        containerPane.add(null, zoomCheckBox);
        containerPane.add(null, irisCheckBox);
        containerPane.add(null, focusCheckBox);
        containerPane.add(null, moveToPresetCheckBox);
        containerPane.add(null, storePresetCheckBox);

        edge.setCenter(new BBorderPane(containerPane, 10, 10, 10, 10));
        
        // Stored for `stepToCameraOperationsStep`; the camera checkboxes sit in the order
        // pan/tilt, zoom, iris, focus, move to preset, store preset.
        cameraOperationsSupportStep = edge;
    }

////////////////////////////////////////////////////////////////
//Model
////////////////////////////////////////////////////////////////

    private void stepToModuleDetailsStep()
    {
        // The second argument to `update` depends on whether `driverWizard` is set; only the
        // camera page passes 5 in that case.
        update(step0, driverWizard == null ? 2 : 3);
        getWizard().setNextAsDefault();
        // Puts the cursor in the module directory field whenever this page is shown, including on
        // return via `back`.
        moduleDir.requestFocus();
        // `currentStep` is 0 for details, 1 for protocols, 2 for DVR and 3 for camera operations;
        // both switch statements depend on these values.
        currentStep = 0;
    }

    private void stepToProtocolSelectionStep()
    {
        update(protocolSelectionStep, driverWizard == null ? 2 : 3);
        getWizard().setNextAsDefault();
        currentStep = 1;
    }

    private void stepToDvrSupportStep()
    {
        update(dvrSupportStep, driverWizard == null ? 2 : 3);
        getWizard().setNextAsDefault();
        currentStep = 2;
    }
    
    private void stepToCameraOperationsStep()
    {
        update(cameraOperationsSupportStep, driverWizard == null ? 2 : 5);
        // The last page does not call `setNextAsDefault`, and `next` has no case 3, so from here
        // only `finish` or `back` move on.
        currentStep = 3;
    }

    public void init()
    {
        stepToModuleDetailsStep();
    }

    public void back()
    {

        // Each case shows the page before the current one. Case 0 leaves this model for the
        // selection page reached through `stepToSelectStep`.
        switch (currentStep)
        {
            case 0:
                stepToSelectStep();
                break;

            case 1:
                stepToModuleDetailsStep();
                break;

            case 2:
                stepToProtocolSelectionStep();
                break;
                
            case 3:
                stepToDvrSupportStep();
                break;

        }
    }

    public void next()
    {

        switch (currentStep)
        {
            case 0:
                // Validation runs before the page changes, so if `validateModuleDetail` throws,
                // the wizard stays on the details page.
                validateModuleDetail();
                stepToProtocolSelectionStep();
                break;

            case 1:
                stepToDvrSupportStep();
                break;

            case 2:
                stepToCameraOperationsStep();
                break;


        }
    }

    public boolean finish()
    {
        // Options are saved before generation starts, so they are kept even if generation fails.
        saveOpt();
        shell.enterBusy();
        try
        {
            generateFiles();
            return true;
        }
        catch (Throwable e)
        {
            // Any `Throwable`, including errors, is shown in a dialog and `false` is returned.
            // Files written before the failure stay on disk.
            BDialog.error(shell, "Error", "Cannot create new driver", e);
        }
        finally
        {
            // Runs on success and on failure, so the shell never stays busy.
            shell.exitBusy();
        }
        return false;
    }

////////////////////////////////////////////////////////////////
//Code Generator
////////////////////////////////////////////////////////////////    

    private void generateFiles() throws Exception
    {
        // Initialize code generator
        initCodeGenerator();

        // `hasWb` is fixed at true, so every wb branch runs and `wbPath` is always set before the
        // Workbench templates use it below.
        boolean hasWb = true;

        // Example: a directory of "/work" and a module named "acme" give "/work/acme", with
        // "/work/acme/acme-rt" and "/work/acme/acme-wb" beneath it.
        FilePath path = new FilePath(moduleDir.getText()).merge(moduleName());

        BFileSystem fs = BFileSystem.INSTANCE;
        fs.makeDir(path, null);

        rtPath = path.merge(moduleName() + "-rt");
        fs.makeDir(rtPath, null);

        if (hasWb)
            wbPath = path.merge(moduleName() + "-wb");

        // The root Gradle files go into the chosen directory itself, one level above the module
        // folder.
        NewModuleWizard.createRootGradleFiles(new FilePath(moduleDir.getText()), vendor.getText(), version.getText());

        BIFile build;
        // RT Gradle
        build = fs.makeFile(rtPath.merge(moduleName() + "-rt.gradle"), null);
        // The rt build file takes `rt=true` and knows a wb part exists; the wb file below passes
        // `false` for both flags.
        doGradle(new XWriter(build.getOutputStream()), true, hasWb);

        // WB Gradle
        if (hasWb)
        {
            build = fs.makeFile(wbPath.merge(moduleName() + "-wb.gradle"), null);
            doGradle(new XWriter(build.getOutputStream()), false, false);
        }

        // Write Palette files
        writeFile("module-include.xml", rtPath);
        // `writeFile` runs the template through `cg`, which is why `initCodeGenerator` must be the
        // first call in this method.
        writeFile("module.palette", rtPath);

        // WB module-include.xml
        if (hasWb)
        {
            BIFile include = fs.makeFile(wbPath.merge("module-include.xml"), null);
            doModuleIncludeWb(new XWriter(include.getOutputStream()));
        }

        // RT or shared module-permissions.xml
        BIFile permissions = fs.makeFile(rtPath.merge("module-permissions.xml"), null);
        // The same permissions resource is copied unchanged into both the rt and the wb folders.
        doModulePermissions(permissions);

        // WB module-permissions.xml
        if (hasWb)
        {
            permissions = fs.makeFile(wbPath.merge("module-permissions.xml"), null);
            doModulePermissions(permissions);
        }

        // RT BUnit Tests
        BIFile testInclude = fs.makeFile(rtPath.merge("moduleTest-include.xml"), null);
        doModuleTestInclude(new XWriter(testInclude.getOutputStream()), true);

        // Network
        String basePackagePath = basePackage.getText();
        // With module "acme" and package "com.acme.video", this writes
        // `acme-rt/src/com/acme/video/BAcmeNetwork.java`.
        codegen("BNfooNetwork.template", basePackagePath, "B" + videoNetworkName + ".java", rtPath);
        
        // Network Test
        String packUnitTest = "test." + basePackage.getText();
        // `isTest` routes the output to `srcTest`, for example
        // `acme-rt/srcTest/test/com/acme/video/BAcmeVideoDriverTest.java`. This matches the type
        // registered in `moduleTest-include.xml`.
        codegen("BNfooVideoDriverTest.template", packUnitTest, "B" + basePrefix + "VideoDriverTest.java", rtPath, true);

        // DVR
        if (dvrSupportRequiredRadioBtn.isSelected())
        {
            // DVR classes are produced only when "DVR support required" is selected, and they go
            // into a `.dvr` subpackage.
            String dvrPackage = basePackagePath + ".dvr";
            // dvrName is already set by initCodeGenerator.
            codegen("BNfooDvr.template", dvrPackage, "B" + dvrName + ".java", rtPath);
            codegen("BNfooDvrFolder.template", dvrPackage, "B" + dvrName + "Folder.java", rtPath);
            codegen("BNfooDvrId.template", dvrPackage, "B" + dvrName + "Id.java", rtPath);
            codegen("BNfooMultistreamPreferences.template", dvrPackage,
                "B" + basePrefix + "MultistreamPreferences.java", rtPath);
        }

        // Camera
        String cameraPackage = basePackagePath + ".camera";
        // `cameraName` is set here rather than in `initCodeGenerator`, so it only names files. The
        // camera classes are generated whatever the DVR choice is.
        cameraName = basePrefix + "Camera";
        codegen("BNfooCamera.template", cameraPackage, "B" + cameraName + ".java", rtPath);
        codegen("BNfooCameraDeviceExt.template", cameraPackage, "B" + cameraName + "DeviceExt.java", rtPath);
        codegen("BNfooCameraDeviceId.template", cameraPackage, "B" + cameraName + "DeviceId.java", rtPath);

        // The discovery classes depend only on the discovery radio button, not on whether DVR
        // support is selected. Hiding the pane does not clear its selection.
        if (dvrDiscoverySupportRequiredRadioBtn.isSelected())
        {
            codegen("BNfooCameraDiscoveryLeaf.template", cameraPackage, "B" + cameraName + "DiscoveryLeaf.java",
                rtPath);

            codegen("BNfooCameraDiscoveryPreferences.template", cameraPackage,
                "B" + cameraName + "DiscoveryPreferences.java", rtPath);
        }

        codegen("BNfooCameraFolder.template", cameraPackage, "B" + cameraName + "Folder.java", rtPath);

        // Workbench
        codegen("NfooVideoDecoder.template", basePackagePath + ".ui", basePrefix + "VideoDecoder.java", wbPath);
        // The agent's class name matches the type written by `doModuleIncludeWb`, which is
        // `<package>.ui.B<prefix>VideoAgent`.
        codegen("BNfooVideoAgent.template", basePackagePath + ".ui", "B" + basePrefix + "VideoAgent.java", wbPath);

        // Display Manager
        if (dvrDisplaySupportRequiredRadioBtn.isSelected())
        {
            String displayPackage = basePackagePath + ".display";
            // `displayName` is set only on this path and is used only for the file names here.
            displayName = basePrefix + "Display";
            codegen("BNfooVideoDisplay.template", displayPackage, "B" + displayName + ".java", rtPath);
            codegen("BNfooVideoDisplayMultistream.template", displayPackage, "B" + displayName + "Multistream.java",
                rtPath);
            // The controller file name has no "B" prefix.
            codegen("NfooVideoDisplayController.template", displayPackage, displayName + "Controller.java", rtPath);
        }

        // Events
        String eventPackage = basePackagePath + ".event";
        // The event classes are always generated, independent of any selection.
        eventName = basePrefix + "Event";
        codegen("BNfooEventCameraExt.template", eventPackage, "B" + eventName + "CameraExt.java", rtPath);
        codegen("BNfooEventDiscoveryLeaf.template", eventPackage, "B" + eventName + "DiscoveryLeaf.java", rtPath);
        codegen("BNfooEventDiscoveryList.template", eventPackage, "B" + eventName + "DiscoveryList.java", rtPath);
        codegen("BNfooEventDiscoveryPreferences.template", eventPackage, "B" + eventName + "DiscoveryPreferences.java",
            rtPath);
        codegen("BNfooEventFolder.template", eventPackage, "B" + eventName + "Folder.java", rtPath);
        codegen("BNfooEventProxyExt.template", eventPackage, "B" + eventName + "ProxyExt.java", rtPath);
        codegen("BNfooVideoEventRecall.template", eventPackage, "B" + basePrefix + "VideoEventRecall.java", rtPath);

        // Datatypes
        String datatypesPackage = basePackagePath + ".datatypes";
        codegen("BNfooIpAddress.template", datatypesPackage, "B" + basePrefix + "IpAddress.java", rtPath);
        codegen("BNfooTimeSyncParams.template", datatypesPackage, "B" + basePrefix + "TimeSyncParams.java", rtPath);

        // Enums
        String enumsPackage = basePackagePath + ".enums";
        codegen("BNfooEventTypesEnum.template", enumsPackage, "B" + basePrefix + "EventTypesEnum.java", rtPath);
        // The layout enum follows the same display radio button as the `.display` package above,
        // so the two are generated together.
        if (dvrDisplaySupportRequiredRadioBtn.isSelected())
        {
            codegen("BNfooDisplayLayoutTypesEnum.template", enumsPackage, "B" + basePrefix + "DisplayLayoutTypesEnum.java", rtPath);
        }

        // The HTTP helpers are produced under the same condition that adds the `net-rt` dependency
        // in `doGradleDependances`.
        if (httpCheckBox.isSelected())
        {
            String utilPackage = basePackagePath + ".util";

            // HTTP Util
            codegen("NfooHttpUtil.template", utilPackage, basePrefix + "HttpUtil.java", rtPath);
            codegen("NfooVideoStreamUtil.template", utilPackage, basePrefix + "VideoStreamUtil.java", rtPath);

        }

        // Messages
        String messagesPackage = basePackagePath + ".messages";
        // Only pan/tilt and focus get message classes; zoom, iris and the preset options affect
        // only the template flags set in `initCodeGenerator`.
        if (panTiltCheckBox.isSelected())
            codegen("NfooPanTiltReq.template", messagesPackage, basePrefix + "PanTiltReq.java", rtPath);
        if (focusCheckBox.isSelected())
            codegen("NfooFocusControlReq.template", messagesPackage, basePrefix + "FocusControlReq.java", rtPath);


        // Opens the new module's root folder in the shell once every file is written.
        shell.hyperlink(BOrd.make(fs.getNavOrd(), path));
    }

    private void initCodeGenerator()
    {
        // A new `CodeGen` is built for each generation, so it holds only the values from the
        // current selections.
        cg = new CodeGen();
        // Example: module "acme" gives `basePrefix` "Acme" and `videoNetworkName` "AcmeNetwork".
        basePrefix = TextUtil.capitalize(moduleName());
        videoNetworkName = basePrefix + "Network";

        cg.put("basePrefix", basePrefix);
        cg.put("moduleName", moduleName());
        cg.put("preferredSymbol", prefSymbol.getText());
        cg.put("description", moduleDescription.getText());
        cg.put("package", basePackage.getText());
        // The year and date come from the clock at generation time.
        cg.put("year", "" + Clock.time().getYear());
        cg.put("date", Clock.time().toDateString(null));
        cg.put("vendor", vendor.getText());
        cg.put("author", author.getText());
        cg.put("copyright", NewModuleWizard.getCopyrightStatement(vendor.getText()));

        // Network
        cg.put("network.type", videoNetworkName);
        cg.put("network.class", "B" + videoNetworkName);
        // Each selection is recorded under its own key for the templates to read.
        cg.putif("network.hasHttpCommConfig", httpCheckBox.isSelected());
        cg.putif("network.hasTcpCommConfig", tcpCheckBox.isSelected());
        cg.putif("network.hasUdpCommConfig", udpCheckBox.isSelected());
        cg.putif("network.hasSerialCommConfig", serialCheckBox.isSelected());
        cg.putif("network.hasDvrSupport", dvrSupportRequiredRadioBtn.isSelected());
        // The camera flags are the inverse of the DVR flags, so exactly one of each pair is set
        // while one of the two support buttons is selected.
        cg.putif("network.hasCameraSupport", dvrSupportNotRequiredRadioBtn.isSelected());
        cg.putif("network.hasDvrDeviceFolder", dvrSupportRequiredRadioBtn.isSelected());
        cg.putif("network.hasCameraDeviceFolder", dvrSupportNotRequiredRadioBtn.isSelected());

        // Dvr
        dvrName = basePrefix + "Dvr";
        cg.put("dvr.type", dvrName);
        cg.put("dvr.class", "B" + dvrName);
        cg.putif("dvr.hasDisplaySupport", hasDisplaySupport());
        cg.putif("dvr.hasDiscoverySupport", dvrDiscoverySupportRequiredRadioBtn.isSelected());
        // "no discovery" is stored as the complement, so it is true when neither discovery button
        // is selected.
        cg.putif("dvr.noDiscoverySupport", !dvrDiscoverySupportRequiredRadioBtn.isSelected());

        // Camera Operations
        cg.putif("camera.hasPanTiltSupport", panTiltCheckBox.isSelected());
        cg.putif("camera.hasZoomSupport", zoomCheckBox.isSelected());
        cg.putif("camera.hasIrisSupport", irisCheckBox.isSelected());
        cg.putif("camera.hasFocusSupport", focusCheckBox.isSelected());
        cg.putif("camera.hasStorePresetsSupport", storePresetCheckBox.isSelected());
        cg.putif("camera.hasMoveToPresetSupport", moveToPresetCheckBox.isSelected());
    }

    private boolean hasDisplaySupport()
    {
        return dvrDisplaySupportRequiredRadioBtn.isSelected();
    }

////////////////////////////////////////////////////////////////
//Helper Methods
////////////////////////////////////////////////////////////////    

    @Override
    protected void doGradleDependances(XWriter out, boolean rt) throws Exception
    {
        // The rt list adds `net-rt` only when HTTP is selected, matching the HTTP helper sources
        // that `generateFiles` writes.
        out.w("dependencies {\n");
        if (rt)
        {
            out.w("  compile \"Tridium:baja:4.0\" \n");
            out.w("  compile \"Tridium:nre:4.0\" \n");
            out.w("  compile \"Tridium:gx-rt:4.0\" \n");

            if (httpCheckBox.isSelected())
                out.w("  compile \"Tridium:net-rt:4.0\" \n");

            out.w("  compile \"Tridium:alarm-rt:4.0\"\n");
            out.w("  compile \"Tridium:driver-rt:4.0\"\n");
            out.w("  compile \"Tridium:control-rt:4.0\"\n");

            out.w("  compile \"Tridium:nvideo-rt:4.0\"\n");
            out.w("  compile \"Tridium:ndriver-rt:4.0\"\n\n");
            out.w("  compile \"Tridium:videoDriver-rt:4.0\"\n\n");

        }
        else
        {
            out.w("  compile \"Tridium:baja:4.0\" \n");
            out.w("  compile \"Tridium:nre:4.0\" \n");
            out.w("  compile \"Tridium:gx-rt:4.0\" \n");
            out.w("  compile \"Tridium:gx-wb:4.0\" \n");
            out.w("  compile \"Tridium:bajaui-wb:4.0\" \n");
            out.w("  compile \"Tridium:alarm-rt:4.0\"\n");
            out.w("  compile \"Tridium:driver-wb:4.0\"\n");
            out.w("  compile \"Tridium:driver-rt:4.0\"\n");
            out.w("  compile \"Tridium:control-rt:4.0\"\n");

            out.w("  compile \"Tridium:ndriver-rt:4.0\"\n");
            out.w("  compile \"Tridium:ndriver-wb:4.0\"\n");
            out.w("  compile \"Tridium:nvideo-wb:4.0\"\n");

            out.w("  compile \"Tridium:ffmpeg-wb:4.0\"\n");
            out.w("  compile \"Tridium:workbench-wb:4.0\"\n");
            out.w("  compile \"Tridium:videoDriver-rt:4.0\"\n");
            out.w("  compile \"Tridium:videoDriver-wb:4.0\"\n");

            // The wb module depends on its own rt project; for "acme" this line reads `compile
            // project(":acme-rt")`.
            out.w("  compile project(\":" + this.moduleName() + "-rt\")\n");
        }

        out.w("}\n\n");
    }

    private void doModuleIncludeWb(XWriter out)
        throws Exception
    {

        String pack = basePackage.getText();

        out.w("<!-- Types -->\n");
        out.w("<types>\n");

        String typNam = basePrefix + "VideoAgent";
        // Example: package "com.acme.video" and prefix "Acme" give `<type name="AcmeVideoAgent"
        // class="com.acme.video.ui.BAcmeVideoAgent"/>`.
        out.w("<type name=\"").w(typNam).w("\" class=\"").w(pack).w(".ui.B").w(typNam).w("\"/>\n");
        out.w("\n");

        out.w("</types>\n");

        // The writer is closed here, so callers pass a new writer and must not write to it
        // afterwards.
        out.close();
    }

    private void doModulePermissions(BIFile out)
        throws IOException
    {

        // The permissions file is copied byte for byte from the wbutil module, with no template
        // substitution.
        BIFile in = (BIFile)BOrd.make("module://wbutil/rc/module-permissions.xml").get();

        // Try-with-resources closes both streams even if the copy fails.
        try (OutputStream dest = out.getOutputStream())
        {
            try (InputStream src = in.getInputStream())
            {
                FileUtil.pipe(src, dest);
            }
        }
    }

    private void doModuleTestInclude(XWriter out, boolean rt)
        throws Exception
    {
        String module = moduleName() + ":";
        String packUnitTest = "test." + basePackage.getText();

        out.w("<!-- Types -->\n");
        out.w("<types>\n");

        // Video driver tests
        out.w("\n");
        out.w("<!-- ").w(packUnitTest).w(" -->\n");
        // Registers the test type that `generateFiles` writes into `srcTest` under the "test."
        // package.
        out.w("<type name=\"").w(basePrefix + "VideoDriverTest").w("\" class=\"").w(packUnitTest).w(".B").w(basePrefix + "VideoDriverTest").w("\" />\n");
        
        // Close XML
        out.w("\n");
        out.w("</types>\n");
        out.close();
    }

    private void writeFile(String fileName, FilePath fp)
        throws Exception
    {
        BFileSystem fs = BFileSystem.INSTANCE;

        // The template is looked up under `codeTemplatesPath` by the same name it gets in the
        // output, and the output goes into `fp` itself rather than under `src`.
        BIFile in = (BIFile)BOrd.make(codeTemplatesPath + fileName).get();

        BIFile out = fs.makeFile(fp.merge(fileName));
        cg.process2(in.getInputStream(), out.getOutputStream());
    }

    public void codegen(String inFileName, String pack, String outFileName, FilePath fp)
        throws Exception
    {
        codegen(inFileName, pack, outFileName, fp, false);
    }

    public void codegen(String inFileName, String pack, String outFileName, FilePath fp, boolean isTest)
        throws Exception
    {
        BFileSystem fs = BFileSystem.INSTANCE;
        BIFile in = (BIFile)BOrd.make(codeTemplatesPath + inFileName).get();

        // The output is placed in the package directory that `packageToPath` builds under `src` or
        // `srcTest`.
        BIFile out = fs.makeFile(packageToPath(pack, fp, isTest).merge(outFileName));
        cg.process2(in.getInputStream(), out.getOutputStream());
    }


    public FilePath packageToPath(String pack, FilePath fp)
    {
        return packageToPath(pack, fp, false);
    }

    /**
     * Example: `("com.acme.video", rtPath, false)` gives `rtPath/src/com/acme/video`, one path
     * segment per dot-separated part.
     */
    public FilePath packageToPath(String pack, FilePath fp, boolean isTest)
    {
        FilePath p;
        if (!isTest)
        {
            p = fp.merge("src");
        }
        else
        {
            p = fp.merge("srcTest");
        }

        String[] s = TextUtil.split(pack, '.');
        for (String packPart : s)
            p = p.merge(packPart);
        return p;
    }

    public String getTitle()
    {
        return lex.getText("videoDriver.title");
    }

////////////////////////////////////////////////////////////////
//Models
////////////////////////////////////////////////////////////////

    class NameModel
        extends TextModel
    {

        /**
         * Normalizes the module name: it trims the text, converts it with `fromFriendly`, and
         * capitalizes it again if it started uppercase. Blank text is left as it is. It compares
         * against the untrimmed text, so surrounding spaces alone cause a rewrite. If `setText`
         * fires this method again, the second pass finds the text already normalized and stops.
         */
        protected void textModified()
        {
            String x = getText();
            String txt = "";
            if (x != null)
                txt = x.trim();

            if (txt.length() == 0)
                return;
            boolean firstCap = Character.isUpperCase(txt.charAt(0));
            txt = TextUtil.fromFriendly(txt);
            if (firstCap)
                txt = TextUtil.capitalize(txt);

            if (!txt.equals(x))
                moduleName.setText(txt);
        }

    }

    class PrefSymbolModel
        extends TextModel
    {

        /**
         * Uses the same normalization as `NameModel`, applied to the preferred symbol field; blank
         * text is left untouched.
         */
        protected void textModified()
        {
            String x = getText();
            String txt = "";
            if (x != null)
                txt = x.trim();

            if (txt.length() == 0)
                return;
            boolean firstCap = Character.isUpperCase(txt.charAt(0));

            txt = TextUtil.fromFriendly(txt);
            if (firstCap)
                txt = TextUtil.capitalize(txt);

            if (!txt.equals(x))
                prefSymbol.setText(txt);
        }

    }

    class DvrSupportToggleCommandGroup<T extends ToggleCommand>
        extends ToggleCommandGroup<ToggleCommand>
    {
        @Override
        protected void selected(ToggleCommand command)
        {
            // Calls the superclass first so the group's own selection handling runs before the
            // panes change.
            super.selected(command);
            
            // DVR support is detected by comparing the chosen command's label with the lexicon
            // text of the "required" button. Both sub-panes are shown for that choice and hidden
            // for the other.
            boolean dvrSupported = command.getLabel().equals(lex.getText("videoDriver.dvrSupportRequired"));
            dvrDiscoverySupportChoicePane.setVisible(dvrSupported);
            dvrDisplaySupportChoicePane.setVisible(dvrSupported);
        }

    }

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////    
    static UiLexicon lex = UiLexicon.makeUiLexicon(NewVideoDriverWizard.class);
    /**
     * The header image is shared by the three pages built in this class.
     */
    static BImage banner = BImage.make("module://icons/x32/newModule.png");

    private final static String codeTemplatesPath = "module://devkit/templates/videoDriver/";

    /**
     * Stays null until `initCodeGenerator` runs, so `writeFile` and `codegen` must not be called
     * before it.
     */
    CodeGen cg = null;

    // Props
    String basePrefix = null;
    
    // Network props
    String videoNetworkName = null;
    // DVR props
    String dvrName = null;
    // Camera props
    String cameraName = null;
    // Display props
    String displayName = null;
    // Event props
    String eventName = null;
    

    // Protocol Sect Step
    BWidget protocolSelectionStep;
    BCheckBox httpCheckBox = new BCheckBox("HTTP");
    BCheckBox tcpCheckBox = new BCheckBox("TCP/IP");
    BCheckBox udpCheckBox = new BCheckBox("UDP/IP");
    BCheckBox serialCheckBox = new BCheckBox("Serial");

    // DVR Support step
    BWidget dvrSupportStep;
    /**
     * These are created here and filled in `buildDvrSupportStep`, since the toggle group refers to
     * them from the moment it exists.
     */
    BGridPane dvrDiscoverySupportChoicePane = new BGridPane(1);
    BGridPane dvrDisplaySupportChoicePane = new BGridPane(1);
    
    /**
     * Field initializers run in order, so the three groups exist before the radio buttons below
     * are constructed with them. The support group is the subclass that toggles the sub-pane
     * visibility.
     */
    ToggleCommandGroup<ToggleCommand> dvrSupportToggleGroup = new DvrSupportToggleCommandGroup<ToggleCommand>();
    ToggleCommandGroup<ToggleCommand> dvrDiscoverySupportToggleGroup = new ToggleCommandGroup<ToggleCommand>();
    ToggleCommandGroup<ToggleCommand> dvrDisplaySupportToggleGroup = new ToggleCommandGroup<ToggleCommand>();
    
    BRadioButton dvrSupportRequiredRadioBtn = 
        new BRadioButton(dvrSupportToggleGroup,lex.getText("videoDriver.dvrSupportRequired"));
    BRadioButton dvrSupportNotRequiredRadioBtn = 
        new BRadioButton(dvrSupportToggleGroup, lex.getText("videoDriver.dvrSupportNotRequired"));
    
    BRadioButton dvrDiscoverySupportRequiredRadioBtn = 
        new BRadioButton(dvrDiscoverySupportToggleGroup, lex.getText("videoDriver.dvrDiscoverySupportedRequired"));
    BRadioButton dvrDiscoverySupportNotRequiredRadioBtn = 
        new BRadioButton(dvrDiscoverySupportToggleGroup, lex.getText("videoDriver.dvrDiscoverySupportNotRequired"));
    
    BRadioButton dvrDisplaySupportRequiredRadioBtn = 
            new BRadioButton(dvrDisplaySupportToggleGroup, lex.getText("videoDriver.dvrDisplaySupportedRequired"));
    BRadioButton dvrDisplaySupportNotRequiredRadioBtn = 
            new BRadioButton(dvrDisplaySupportToggleGroup, lex.getText("videoDriver.dvrDisplaySupportedNotRequired"));

    // Camera Operations step
    BWidget cameraOperationsSupportStep;
    BCheckBox panTiltCheckBox = new BCheckBox("Pan/Tilt");
    BCheckBox zoomCheckBox = new BCheckBox("Zoom");
    BCheckBox focusCheckBox = new BCheckBox("Focus Control");
    BCheckBox irisCheckBox = new BCheckBox("Iris Control");
    BCheckBox storePresetCheckBox = new BCheckBox("Store Presets");
    BCheckBox moveToPresetCheckBox = new BCheckBox("Move to Preset");



    /**
     * Both paths are set in `generateFiles` and used by every later write in it.
     */
    FilePath rtPath;
    FilePath wbPath;
}
