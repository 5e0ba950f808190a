/*
 * Edits a synthetic module archive (.sjar zip) in the workbench. Loading opens the zip and parses
 * META-INF/module.xml into the shared XElem root. It then fills the name, description, vendor and
 * version editors and the types, dependencies and files tabs from that root. The updateXml action,
 * fired on view modification and tab switches, copies the header edits back into root. Saving
 * writes a new zip containing the rebuilt manifest, the kept old entries and the added files, then
 * deletes the source archive. If the module keeps its name, the source is first copied to a .old
 * backup, and that backup is what gets read and deleted.
 */
package com.tridium.workbench.synthetic;

import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.fieldeditors.BStringFE;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.file.FilePath;
import javax.baja.file.zip.BZipFile;
import javax.baja.file.zip.BZipFileEntry;
import javax.baja.file.zip.BZipSpace;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.view.BWbView;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * SyntheticModuleFileView is the view for editing Synthetic Module source files.
 */
public class BSyntheticModuleFileView
        extends BWbView
{
    /*- class definition begin -*/
    public static final Type TYPE = Sys.loadType(BSyntheticModuleFileView.class);
    public void updateXml(BWidgetEvent event) { invoke(updateXml, event, null); }
    /**
     * updateXml takes a widget event, but doUpdateXml ignores it, and doSaveValue calls it with
     * null.
     */
    public static final Action updateXml = newAction(0,new BWidgetEvent(),null);
    public void updateTabs() { invoke(updateTabs, null, null); }
    /**
     * updateTabs has no argument and only forwards to the types tab.
     */
    public static final Action updateTabs = newAction(0,null);
    public Type getType() { return TYPE; }
    /*- class definition end -*/

    /**
     * Constructor
     */
    public BSyntheticModuleFileView()
    {
        BBorderPane borderPane = new BBorderPane();
        // The outer pane has no top padding; the top border pane below adds the vertical spacing
        // around the header.
        borderPane.setPadding(BInsets.make(0d, 10d, 10d, 10d));
        borderPane.setBorder(BBorder.make(0, 0, BColor.DEFAULT.toBrush()));
        setContent(borderPane);

        BEdgePane edgePane = new BEdgePane();
        borderPane.setContent(edgePane);

        BBorderPane topBorderPane = new BBorderPane();
        topBorderPane.setPadding(BInsets.make(10d, 0d, 10d, 0d));
        topBorderPane.setBorder(BBorder.make(0, 0, BColor.DEFAULT.toBrush()));
        edgePane.setTop(topBorderPane);

        BGridPane topGridPane = new BGridPane(1);
        topGridPane.setHalign(BHalign.left);
        topGridPane.setColumnAlign(BHalign.left);
        topBorderPane.setContent(topGridPane);

        BGridPane headerPane = new BGridPane();
        topGridPane.add(null,headerPane);

        headerPane.add(null, new BLabel(BImage.make(BIcon.make("module://icons/x32/syntheticModule.png"))));
        headerLabel = new BLabel("Synthetic Module");
        // The header text is drawn at one and a half times the default font size.
        headerLabel.setFont(BFont.make(BFont.DEFAULT.getName(),BFont.DEFAULT.getSize()*1.5));
        headerPane.add(null, headerLabel);

        BGridPane modulePropertiesPane = new BGridPane();
        // The name/description column and the vendor/version column are kept 25 units apart.
        modulePropertiesPane.setColumnGap(25d);
        topGridPane.add(null,modulePropertiesPane);

        BGridPane moduleLeftPropertiesPane = new BGridPane();
        modulePropertiesPane.add(null,moduleLeftPropertiesPane);

        moduleLeftPropertiesPane.add(null,new BLabel("Name"));
        moduleLeftPropertiesPane.add(null,nameFE = new BStringFE());

        moduleLeftPropertiesPane.add(null,new BLabel("Description"));
        moduleLeftPropertiesPane.add(null,descriptionFE = new BStringFE());

        BGridPane moduleRightPropertiesPane = new BGridPane();
        modulePropertiesPane.add(null,moduleRightPropertiesPane);

        moduleRightPropertiesPane.add(null,new BLabel("Vendor"));
        moduleRightPropertiesPane.add(null,vendorFE = new BStringFE());
        moduleRightPropertiesPane.add(null,new BLabel("Version"));
        moduleRightPropertiesPane.add(null,versionFE = new BStringFE());

        tabbedPane = new BTabbedPane();
        edgePane.setCenter(tabbedPane);

        // Each tab helper gets this view and contributes only its content widget to the tabbed
        // pane. The helpers stay in fields because load, save and updateXml call them directly.
        tabbedPane.addPane(new BLabelPane(new BLabel("Types"),(typesFE = new SyntheticModuleTypesTab(this)).getContent()));
        tabbedPane.addPane(new BLabelPane(new BLabel("Dependencies"),(dependenciesFE = new SyntheticModuleDependenciesTab(this)).getContent()));
        tabbedPane.addPane(new BLabelPane(new BLabel("Files"), (filesFE = new SyntheticModuleFilesTab(this)).getContent()));

        // The button row starts empty; doLoadValue fills it with the shell's save and refresh
        // commands.
        buttonBorderPane = new BBorderPane();
        buttonBorderPane.setBorder(BBorder.make(0, 0, BColor.DEFAULT.toBrush()));
        buttonBorderPane.setPadding(BInsets.make(20d, 10d, 0d, 10d));
        edgePane.setBottom(buttonBorderPane);
    }


    /**
     * Load the value of the view
     */
    protected void doLoadValue(BObject obj, Context cx)
            throws Exception
    {
        // Both a modification of this view and a tab switch push the header edits into root before
        // the other tabs use it.
        linkTo(this,pluginModified,updateXml);
        linkTo(tabbedPane,BTabbedPane.selectionModified,updateXml);

        BZipFile sjarfile = (BZipFile)obj;
        BZipSpace space = (BZipSpace)sjarfile.open();
        // The manifest is looked up first under upper-case META-INF and then under lower-case
        // meta-inf. If both lookups fail, the load stops with an exception.
        BIFile manifestFile = space.findFile(new FilePath("META-INF/module.xml"));

        if (manifestFile == null)
        {
            manifestFile = space.findFile(new FilePath("meta-inf/module.xml"));
        }

        if (manifestFile == null)
        {
            throw new BajaRuntimeException("Module does not include manifest.");
        }

        // root is the single manifest model, read by the tabs and changed in place by doUpdateXml
        // and doSaveValue.
        root = XParser.make(manifestFile.getInputStream()).parse();

        // The module name comes from the archive file name minus its last extension, so "foo.sjar"
        // gives "foo". A file name without a dot makes lastIndexOf return -1, and substring then
        // throws.
        String moduleName = sjarfile.getFileName().substring(0,sjarfile.getFileName().lastIndexOf('.'));
        nameFE.loadValue(BString.make(moduleName),cx);

        // Description is optional in the manifest, so an empty default is loaded when the
        // attribute is absent.
        if (root.get("description",null) != null)
        {
            descriptionFE.loadValue(BString.make(root.get("description")),cx);
        }
        else
        {
            descriptionFE.loadValue(BString.DEFAULT,cx);
        }

        vendorFE.loadValue(BString.make(root.get("vendor")),cx);
        versionFE.loadValue(BString.make(root.get("vendorVersion")),cx);
        headerLabel.setText("Module " + moduleName);

        // Edits in any of the four header editors mark the whole view modified.
        linkTo(nameFE, BWbPlugin.pluginModified, BWbView.setModified);
        linkTo(descriptionFE, BWbPlugin.pluginModified, BWbView.setModified);
        linkTo(vendorFE, BWbPlugin.pluginModified, BWbView.setModified);
        linkTo(versionFE, BWbPlugin.pluginModified, BWbView.setModified);

        // Only the types tab gets the module name, and only the files tab gets the archive, whose
        // entries it can list.
        typesFE.loadValue(root,moduleName,cx);
        dependenciesFE.loadValue(root,cx);
        filesFE.loadValue(root,sjarfile,cx);

        BGridPane buttonGrid = new BGridPane();
        buttonBorderPane.setContent(buttonGrid);
        buttonGrid.setColumnGap(20d);

        // If the shell or its commands cannot be obtained, the error is only printed and the view
        // loads without buttons.
        try
        {
            buttonGrid.add(null,BButton.make(BNiagaraWbShell.getWbShell(this).getSaveCommand()));
            buttonGrid.add(null,BButton.make(BNiagaraWbShell.getWbShell(this).getRefreshCommand()));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The superclass load runs last, after every widget holds the new value.
        super.doLoadValue(obj, cx);
    }


    public void doUpdateXml(BWidgetEvent event, Context cx)
    {
        try
        {
            // Only name and description go into root here. Vendor and version are written only in
            // doSaveValue.
            String moduleName = nameFE.saveValue().toString(cx);
            root.setAttr("name",moduleName);
            root.setAttr("description",descriptionFE.saveValue().toString(cx));

            // Errors from either tab are printed and not rethrown, so a tab switch never fails.
            typesFE.saveValue(cx);
            dependenciesFE.updateDependencies();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Save the value from the widgets to the object and sjar file.
     */
    protected BObject doSaveValue(BObject obj, Context cx)
            throws CannotSaveException, Exception
    {
        // This name is also written into the manifest and gives the target archive its file name.
        String moduleName = nameFE.saveValue().toString(cx);

        root.setAttr("name",moduleName);
        root.setAttr("description",descriptionFE.saveValue().toString(cx));
        root.setAttr("vendor",vendorFE.saveValue().toString(cx));
        root.setAttr("bajaVersion","1.0");
        // An existing preferredSymbol is kept; when absent, it defaults to the module name.
        root.setAttr("preferredSymbol",root.get("preferredSymbol",moduleName));
        root.setAttr("bajaVersion","1.0");
        root.setAttr("synthetic","true");
        // buildDate and buildMillis come from two separate calls to now(), so they can differ
        // slightly.
        root.setAttr("buildDate",BAbsTime.now().toString(cx));
        root.setAttr("buildMillis",Long.toString(BAbsTime.now().getMillis()));
        root.setAttr("buildHost",Sys.getHostName());

        typesFE.saveValue(cx);
        doUpdateXml(null,cx);

        // When the version field was not edited, the user is offered the current vendorVersion to
        // change. The typed text is applied to root and the version editor only when the dialog
        // returns 4; otherwise vendorVersion stays unchanged.
        if (!versionFE.isModified())
        {
            BGridPane pane = new BGridPane(1);
            pane.add(null, new BLabel("Would you like to update the module version?"));
            BTextField field;
            pane.add(null, field = new BTextField(root.get("vendorVersion"),10));

            int result = BOptionDialog.open(this,"Module Version",pane,12,BOptionDialog.QUESTION_ICON);

            if (result == 4)
            {
                root.setAttr("vendorVersion", field.getText());
                versionFE.loadValue(BString.make(field.getText()),cx);
            }
        }
        else
        {
            root.setAttr("vendorVersion",versionFE.saveValue().toString(cx));
        }

        // create the new sjar
        String sourceFileName = BFileSystem.INSTANCE.pathToLocalFile(((BZipFile)obj).getFilePath()).getAbsolutePath();
        String targetFileName = BFileSystem.INSTANCE.pathToLocalFile(((BZipFile)obj).getFilePath().getParent().merge(moduleName + ".sjar")).getAbsolutePath();

        File targetFile = new File(targetFileName);
        File sourceFile = new File(sourceFileName);

        // With an unchanged name, source and target are the same file. The original is copied to
        // "<name>.old" and read from there, so the target can be overwritten, and the backup is
        // deleted afterwards.
        if (sourceFileName.equals(targetFileName))
        {
            File backupFile = new File(sourceFileName + ".old");

            try (FileInputStream sourceIn = new FileInputStream(sourceFile);
                 FileOutputStream oldFileOutputStream = new FileOutputStream(backupFile))
            {
                BajaFileUtil.pipe(sourceIn, oldFileOutputStream);
            }
            sourceFile = backupFile;
        }
        else
        {
            // After a rename, the view's open archive is closed before its file is read and later
            // deleted.
            BZipFile zipFile = (BZipFile)getCurrentValue();

            if (zipFile != null)
            {
                zipFile.close();
            }

            sourceFile = new File(sourceFileName);
        }

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(targetFile));
             ZipFile in = new ZipFile(sourceFile))
        {
            // The rebuilt manifest is always the first entry of the new archive.
            out.putNextEntry(new ZipEntry("META-INF/module.xml"));

            XWriter writer = new XWriter(out);
            root.write(writer);
            writer.flush();

            SyntheticModuleFilesTab.AddEntry[] addedFiles = filesFE.getAdded();
            BZipFileEntry[] deletedFiles = filesFE.getDeleted();

            Enumeration entries = in.entries();

            while (entries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry)entries.nextElement();

                // The old manifest, under either letter case, and every .class entry are left out
                // of the copy.
                if (entry.getName().equalsIgnoreCase("meta-inf/module.xml") || entry.getName().endsWith(".class"))
                {
                    continue;
                }

                boolean deleted = false;
                for (int i = 0; i < deletedFiles.length; i++)
                {
                    // Entry names are compared with each file path string after its first five
                    // characters are dropped.
                    if (entry.getName().equals(deletedFiles[i].getFilePath().toString().substring(5)))
                    {
                        deleted = true;
                        break;
                    }
                }

                // An old entry with the same name as an added file is skipped, so the added file
                // replaces it rather than being written twice.
                for (int i = 0; i < addedFiles.length; i++)
                {
                    if (entry.getName().equals(addedFiles[i].entry.getFilePath().toString().substring(5)))
                    {
                        deleted = true;
                        break;
                    }
                }

                if (deleted) continue;

                // Copied entries reuse the original ZipEntry, so their names and metadata carry
                // over.
                out.putNextEntry(entry);
                BajaFileUtil.pipe(in.getInputStream(entry), out);
            }

            for (int i = 0; i < addedFiles.length; i++)
            {
                // Added files are appended after all kept entries and read from their own source
                // files.
                out.putNextEntry(addedFiles[i].entry.getZipEntry());
                try (InputStream addedIn = addedFiles[i].file.getInputStream())
                {
                    BajaFileUtil.pipe(addedIn, out);
                }
            }
        }

        try
        {
            // Both streams are closed above, before the source is deleted, since the reader holds
            // it open. A failed delete is only printed, and the save still completes.
            if (sourceFile.delete()==false)
            {
                throw new Exception("Unable to remove source file: " + sourceFile.getAbsolutePath());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The superclass result is returned only after the new archive is fully written.
        return super.doSaveValue(obj, cx);
    }


    /**
     * Closes the archive of the current value when the view is deactivated.
     */
    public void deactivated()
    {
        BZipFile zipFile = (BZipFile)getCurrentValue();

        if (zipFile != null)
        {
            zipFile.close();
        }
    }


    /**
     * Only the types tab is refreshed by this action.
     */
    public void doUpdateTabs()
    {
        typesFE.updateTabs();
    }


    /**
     * root is set by doLoadValue and is null until then.
     */
    XElem root;

    SyntheticModuleTypesTab typesFE;
    SyntheticModuleDependenciesTab dependenciesFE;
    SyntheticModuleFilesTab filesFE;

    BTabbedPane tabbedPane;

    BLabel headerLabel;
    /**
     * These four editors hold the manifest's header attributes, and nameFE also decides the
     * archive file name on save.
     */
    BStringFE nameFE;
    BStringFE descriptionFE;
    BStringFE vendorFE;
    BStringFE versionFE;
    BBorderPane buttonBorderPane;
}
