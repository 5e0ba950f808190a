package com.tridium.workbench.tools;

import com.tridium.gx.micro.awt.MicroFontWriter;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import java.awt.GraphicsEnvironment;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;

/**
 * Wizard uses MicroFontWriter to generate font files for a user defined system
 * font to be used with embedded devices (microEngine, JACE, IoTDevice, etc.)
 */
public class EmbeddedDeviceFontWizard
        extends WizardModel
{
    /**
     * Owner for dialogs, the directory chooser and the toggle commands.
     */
    private BWbShell wbShell;

    // localized text
    private Lexicon lexicon;

    // widgets for both steps in wizard
    private BWidget step1;
    private BWidget step2;

    // keeps track of the current step of the wizard
    private int currentStep;

    // objects associated with step 1 of the wizard
    private BTextField fontOutputFilePathTextField;
    private BListDropDown systemFontDropDown;
    private BTextField systemFontSizes;
    private BCheckBox plainCheckBox;
    private BCheckBox boldCheckBox;
    private BCheckBox italicCheckBox;
    private BCheckBox boldItalicCheckBox;
    private BRadioButton allCodePointsRadioButton;
    private BRadioButton someCodePointsRadioButton;
    private BIntegerFE numCodePoints;
    private ToggleCommand someCodePoints;
    private ToggleCommand allCodePoints;

    /**
     * The directory fonts are written to; it is changed only by the chooser, and typed edits to
     * the text field are not read back.
     */
    private FilePath fontOutputFilePath;

    public EmbeddedDeviceFontWizard(BWbShell wbShell)
    {
        this.wbShell = wbShell;
        this.lexicon = Lexicon.make(EmbeddedDeviceFontWizard.class);
    }

    public static void open(BWbShell wbShell)
    {
        EmbeddedDeviceFontWizard wizard = new EmbeddedDeviceFontWizard(wbShell);
        BWizard.open(wbShell, wizard);
    }

    @Override
    public Size getPreferredSizeOfSteps()
    {
        // Fixed size shared by both steps so the dialog does not resize when switching pages.
        return new Size(550, 450);
    }

    @Override
    public String getTitle()
    {
        return lexicon.getText("embeddedDeviceFontWizard.title");
    }

    @Override
    public void init()
    {
        // Both pages are built up front; step 2 depends on nothing entered in step 1.
        makeStep1();
        makeStep2();

        update(step1, 2);
        // currentStep is counted from 1.
        currentStep = 1;
    }

    @Override
    public void back()
    {
        // There are only two pages, so going back always shows step 1.
        update(step1, 2);
        --currentStep;
    }

    @Override
    public void next()
    {
        // validate inputs and generate the font files
        // if there is a validation error, stay on the first step
        if (!validateInputs() || !createMicroFonts())
        {
            // On a failed validation or write the counter is moved while the view stays on step 1.
            ++currentStep;
            return;
        }

        // Step 2 is shown only after the font files were generated.
        update(step2, 5);
    }

    private void makeStep1()
    {
        // info label
        BLabel infoLabel = new BLabel();
        infoLabel.setHalign(BHalign.make(0));
        infoLabel.setText(lexicon.getText("embeddedDeviceFontWizard.step1Info"));

        BGridPane infoLabelGridPane = new BGridPane(1);
        infoLabelGridPane.add(null, infoLabel);

        // output directory text box and label
        BLabel fontOutputDirectoryLabel = new BLabel(
                lexicon.getText("embeddedDeviceFontWizard.fontOutputDirectoryInstructions"));

        BGridPane fontOutputDirectoryLabelGridPane = new BGridPane(1);
        fontOutputDirectoryLabelGridPane.add(null, fontOutputDirectoryLabel);

        // set default output directory to be microFont/ under the shared user home
        fontOutputFilePath = BFileSystem.INSTANCE.localFileToPath(
                Sys.getNiagaraSharedUserHome().toPath().resolve("microFont/").toFile());

        fontOutputFilePathTextField = new BTextField(fontOutputFilePath.toString(), 60);

        // create a button to open a BFileChooser to pick the output directory
        FileChooser fileChooser = new FileChooser(wbShell);

        BButton openFileChooserButton = new BButton(fileChooser);
        openFileChooserButton.setButtonStyle(BButtonStyle.toolBar);

        // add the text box and the file chooser button to a BGridPane
        BGridPane fontOutputDirectoryGridPane = new BGridPane(2);
        fontOutputDirectoryGridPane.add(null, fontOutputFilePathTextField);
        fontOutputDirectoryGridPane.add(null, openFileChooserButton);

        // select system font label, and drop down
        BLabel systemFontDropDownLabel = new BLabel(
                lexicon.getText("embeddedDeviceFontWizard.systemFontDropDownInstructions"));

        BGridPane systemFontDropDownLabelGridPane = new BGridPane(1);
        systemFontDropDownLabelGridPane.add(null, systemFontDropDownLabel);

        // get all available system fonts
        String[] systemFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

        systemFontDropDown = new BListDropDown();

        // add system fonts to the drop down
        for (String systemFont : systemFonts)
        {
            systemFontDropDown.getList().addItem(systemFont);
        }

        // Preselects a localized default font name; if no installed family matches, the index may
        // stay -1 and validateInputs rejects it.
        systemFontDropDown.setSelectedItem(lexicon.getText("embeddedDeviceFontWizard.systemFontDropDownSelectedItem"));

        BGridPane systemFontDropDownGridPane = new BGridPane(1);
        systemFontDropDownGridPane.add(null, systemFontDropDown);

        // system font sizes label and text box
        BLabel systemFontSizesLabel = new BLabel(
                lexicon.getText("embeddedDeviceFontWizard.systemFontSizesInstructions"));

        BGridPane systemFontSizesLabelGridPane = new BGridPane(1);
        systemFontSizesLabelGridPane.add(null, systemFontSizesLabel);

        // The localized default must be a comma-separated integer list, or validation fails before
        // the user edits it.
        systemFontSizes = new BTextField(lexicon.getText("embeddedDeviceFontWizard.sizes"), 60);

        BGridPane systemFontSizesGridPane = new BGridPane(1);
        systemFontSizesGridPane.add(null, systemFontSizes);

        // system font style label and check boxes
        BLabel systemFontStyleLabel = new BLabel(
                lexicon.getText("embeddedDeviceFontWizard.systemFontStyleInstructions"));

        BGridPane systemFontStylesLabelGridPane = new BGridPane(1);
        systemFontStylesLabelGridPane.add(null, systemFontStyleLabel);

        plainCheckBox = new BCheckBox(lexicon.getText("embeddedDeviceFontWizard.plain"));
        boldCheckBox = new BCheckBox(lexicon.getText("embeddedDeviceFontWizard.bold"));
        italicCheckBox = new BCheckBox(lexicon.getText("embeddedDeviceFontWizard.italic"));
        boldItalicCheckBox = new BCheckBox(lexicon.getText("embeddedDeviceFontWizard.boldItalic"));

        // set the plain check box to always be selected initially
        plainCheckBox.setSelected(true);

        // add the four style check boxes to a BGridPane
        BGridPane systemFontStylesGridPane = new BGridPane(4);
        systemFontStylesGridPane.add(null, plainCheckBox);
        systemFontStylesGridPane.add(null, boldCheckBox);
        systemFontStylesGridPane.add(null, italicCheckBox);
        systemFontStylesGridPane.add(null, boldItalicCheckBox);

        // system font number of code points label and radio buttons, int field, and character label
        BLabel systemFontCodePointsRadioButtonLabel = new BLabel(
                lexicon.getText("embeddedDeviceFontWizard.systemFontCodePointsRadioButtonInstructions"));

        BGridPane systemFontCodePointsRadioButtonLabelGridPane = new BGridPane(1);
        systemFontCodePointsRadioButtonLabelGridPane.add(null, systemFontCodePointsRadioButtonLabel);

        someCodePoints = new ToggleCommand(wbShell, lexicon.getText("embeddedDeviceFontWizard.someCharacters"));
        allCodePoints = new ToggleCommand(wbShell, lexicon.getText("embeddedDeviceFontWizard.allCharacters"));

        someCodePointsRadioButton = new BRadioButton(someCodePoints);
        allCodePointsRadioButton = new BRadioButton(allCodePoints);

        // add radio buttons to a BGridPane
        BGridPane systemFontCodePointsRadioButtonsGridPane = new BGridPane(2);
        systemFontCodePointsRadioButtonsGridPane.add(null, someCodePointsRadioButton);
        systemFontCodePointsRadioButtonsGridPane.add(null, allCodePointsRadioButton);

        BLabel theFirstLabel = new BLabel(
                lexicon.getText("embeddedDeviceFontWizard.theFirst"));

        BLabel charactersLabel = new BLabel(
                lexicon.getText("embeddedDeviceFontWizard.characters"));

        numCodePoints = new BIntegerFE();
        // 256 is the default and minimum; 65536 is the maximum enforced when saveValue runs in
        // validateInputs.
        numCodePoints.loadValue(
                BInteger.make(256),
                BFacets.make("min", BInteger.make(256), "max", BInteger.make(65536))
        );

        BGridPane systemFontNumCodePointsGridPane = new BGridPane(3);
        systemFontNumCodePointsGridPane.add(null, theFirstLabel);
        systemFontNumCodePointsGridPane.add(null, numCodePoints);
        systemFontNumCodePointsGridPane.add(null, charactersLabel);

        // add radio buttons to the radioButtonGroup so they act like a radio button set
        RadioButtonGroup<ToggleCommand> radioButtonGroup = new RadioButtonGroup<>();
        // Grouping makes the two toggles mutually exclusive and drives the enabling of
        // numCodePoints.
        radioButtonGroup.add(someCodePoints);
        radioButtonGroup.add(allCodePoints);

        // add all widgets and labels to a main BGridPane
        BGridPane gridPane = new BGridPane(1);
        gridPane.setRowGap(10);
        gridPane.add(null, infoLabelGridPane);
        gridPane.add(null, fontOutputDirectoryLabelGridPane);
        gridPane.add(null, fontOutputDirectoryGridPane);
        gridPane.add(null, systemFontDropDownLabelGridPane);
        gridPane.add(null, systemFontDropDownGridPane);
        gridPane.add(null, systemFontSizesLabelGridPane);
        gridPane.add(null, systemFontSizesGridPane);
        gridPane.add(null, systemFontStylesLabelGridPane);
        gridPane.add(null, systemFontStylesGridPane);
        gridPane.add(null, systemFontCodePointsRadioButtonLabelGridPane);
        gridPane.add(null, systemFontCodePointsRadioButtonsGridPane);
        gridPane.add(null, systemFontNumCodePointsGridPane);

        // create the final step 1 edge pane using the main BGridPane that has all the widgets
        BEdgePane edgePane = new BEdgePane();
        // Header reads "one of two" to match the two-page flow.
        edgePane.setTop(new BWizardHeader(null, getTitle(),
                lexicon.getText("embeddedDeviceFontWizard.oneOfTwo")));
        edgePane.setCenter(new BBorderPane(gridPane, 10, 10, 10, 10));

        step1 = edgePane;
    }

    private void makeStep2()
    {
        // create a text editor for instruction for step 2
        BTextEditor infoEditor = new BTextEditor();
        infoEditor.setEditable(false);
        infoEditor.setText(lexicon.getText("embeddedDeviceFontWizard.step2Info"));

        // create to BWizardHeader like in step 1 and load for step 2 displaying 'two of two'
        BEdgePane edgePane = new BEdgePane();
        edgePane.setTop(new BWizardHeader(
                null,
                getTitle(),
                lexicon.getText("embeddedDeviceFontWizard.twoOfTwo"))
        );
        edgePane.setCenter(new BBorderPane(infoEditor, 10, 10, 10, 10));

        step2 = edgePane;
    }

    /**
     * Validates user inputs on the first step of the wizard
     *
     * @return boolean of whether the inputs are valid or not
     */
    private boolean validateInputs()
    {
        // check that a font name has been selected
        if (systemFontDropDown.getSelectedIndex() == -1)
        {
            // -1 means nothing is selected in the drop down.
            BDialog.error(wbShell, lexicon.getText("embeddedDeviceFontWizard.fontNameError"));
            return false;
        }

        // check that the entered font sizes can be parsed
        if (getFontSizes() == null)
        {
            // getFontSizes also rewrites the field with its spaces removed, so a failed check
            // leaves the field compacted.
            BDialog.error(wbShell, lexicon.getText("embeddedDeviceFontWizard.fontSizeError"));
            return false;
        }

        // check that at least one font style has been selected
        if (!plainCheckBox.isSelected() &&
                !boldCheckBox.isSelected() &&
                !italicCheckBox.isSelected() &&
                !boldItalicCheckBox.isSelected())
        {
            BDialog.error(wbShell, lexicon.getText("embeddedDeviceFontWizard.fontStyleError"));
            return false;
        }

        // check that the number of code points is between 256 and 65536
        try
        {
            // saveValue applies the min and max facets; a value outside 256..65536 or one that
            // does not parse throws.
            numCodePoints.saveValue();
        }
        catch (Exception ex)
        {
            BDialog.error(wbShell, lexicon.getText("embeddedDeviceFontWizard.numberOfCharactersError"));
            return false;
        }

        return true;
    }

    /**
     * Generates the font files of the system font in the user's specified output directory
     *
     * @return boolean of whether or not generating the files was successful
     */
    private boolean createMicroFonts()
    {
        // Called only after validateInputs succeeded, so a font name, sizes and at least one style
        // are present.
        MicroFontWriter mfw = new MicroFontWriter();

        // call the method that does the work, parsing all the inputs and passing them into the method
        mfw.generateFontFiles(
                BFileSystem.INSTANCE.pathToLocalFile(fontOutputFilePath).toPath(),
                systemFontDropDown.getSelectedItem().toString(),
                getFontSizes(),
                plainCheckBox.isSelected(),
                boldCheckBox.isSelected(),
                italicCheckBox.isSelected(),
                boldItalicCheckBox.isSelected(),
                allCodePointsRadioButton.isSelected() ? 65535 : Integer.parseInt(numCodePoints.getCurrentValue().toString()) - 1
        );

        // Always true; any failure inside generateFontFiles is not turned into false here.
        return true;
    }

    /**
     * Returns an integer array of the font sizes entered in systemFontSizes
     *
     * @return integer array of the font sizes entered by the user, or null if one can't be parsed
     */
    private int[] getFontSizes()
    {
        // Only NumberFormatException is caught; an empty entry such as "12,,14" gives "" and fails
        // the parse, returning null.
        try
        {
            // remove unnecessary white space
            systemFontSizes.setText(systemFontSizes.getText().trim().replace(" ", ""));

            // split the string by comma
            String[] fontSizeStrings = systemFontSizes.getText().split(",");

            // One slot per comma-separated part: "8, 12,16" becomes "8,12,16" and then {8, 12,
            // 16}.
            int[] fontSizes = new int[fontSizeStrings.length];

            // convert each string into an int
            for (int i = 0; i < fontSizes.length; ++i)
            {
                fontSizes[i] = Integer.parseInt(fontSizeStrings[i]);
            }

            return fontSizes;
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    /**
     * Command for opening the BDirectoryChooser to set the output directory
     */
    private class FileChooser extends Command
    {
        /**
         * The icon ord comes from the lexicon, so a missing key affects only the button image.
         */
        private BImage openIcon = BImage.make(lexicon.getText("embeddedDeviceFontWizard.openIcon"));

        public FileChooser(BWidget owner)
        {
            super(owner, "");
        }

        @Override
        public BImage getIcon()
        {
            return openIcon;
        }

        public String getText()
        {
            // No text, so the toolbar button shows the icon only.
            return null;
        }

        @Override
        public CommandArtifact doInvoke()
        {
            BDirectoryChooser chooser = BDirectoryChooser.make(getOwner());

            // A null ord means the chooser was cancelled; the current path is kept.
            BOrd ord = chooser.show();

            if (ord != null)
            {
                // Assumes the chosen ord resolves to a BIFile; the text field is refreshed so it
                // shows the new path.
                fontOutputFilePath = ((BIFile) ord.get()).getFilePath();
                fontOutputFilePathTextField.setText(fontOutputFilePath.toString());
            }

            return null;
        }
    }

    /**
     * Group of radio buttons that enables the numCodePoints widget only when someCodePoints is selected
     */
    private class RadioButtonGroup<T extends ToggleCommand> extends ToggleCommandGroup<T>
    {
        @Override
        public void selected(ToggleCommand toggleCommand)
        {
            // Only the "some characters" choice uses the count, so the field is disabled for
            // "all".
            numCodePoints.setEnabled(toggleCommand == someCodePoints);
        }
    }
}
