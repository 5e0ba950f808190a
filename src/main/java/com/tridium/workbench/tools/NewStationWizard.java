/*
 * Drives a two-step wizard that builds a new station from a chosen station template. The first
 * step collects a station name under ~stations and one template row. The second step lists the
 * template's admin users for a password reset, shows editors for the template's configuration
 * properties and offers a final action. Entering the second step builds a working copy in a
 * temporary sibling directory (config.bog plus station, px, image and subtemplate files), and
 * finish() writes the edited config back, moves that directory onto the target name and runs the
 * selected final command. The steps share the wizard's template list, admin user list and
 * changed-user names, and currentStep decides whether back() and next() act; cancel() closes and
 * deletes any working copy.
 */
package com.tridium.workbench.tools;

import com.tridium.file.types.bog.BBogFile;
import com.tridium.file.types.bog.BBogSpace;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.template.BTemplateConfig;
import com.tridium.template.file.BINtplFile;
import com.tridium.template.file.PxFileRef;
import com.tridium.template.manifest.TemplateManifest;
import com.tridium.ui.theme.Theme;
import com.tridium.ui.theme.custom.nss.StyleUtils;
import com.tridium.ui.util.LabelUtil;
import com.tridium.ui.util.ValidatingTextController;
import com.tridium.util.CompUtil;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.auth.BCnxHandler;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BPasswordFE;
import com.tridium.workbench.shell.BNiagaraWbShell;

import java.io.BufferedOutputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.BPxView;
import javax.baja.category.BCategoryMask;
import javax.baja.data.BIDataValue;
import javax.baja.file.BDataFile;
import javax.baja.file.BDirectory;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIDeployable;
import javax.baja.file.BIFile;
import javax.baja.file.BITemplate;
import javax.baja.file.FilePath;
import javax.baja.file.types.image.BImageFile;
import javax.baja.gx.BImage;
import javax.baja.gx.BSize;
import javax.baja.gx.Size;
import javax.baja.io.ValueDocEncoder;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.security.BPbkdf2HmacSha256PasswordEncoder;
import javax.baja.space.Mark;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandEvent;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BCanvasPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.text.TextModel;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.user.BPasswordStrength;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BServiceContainer;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.util.BNotifyPane;

/**
 * A wizard which steps through the various parts of a new station creation process.
 * 
 *      Steps:
 *      name, location and template
 *      admin passwords, template configuration and final action
 *
 */
public final class NewStationWizard extends WizardModel
{

///////////////////////////////////////////////////////////////////////////////////////////
// Static Methods
///////////////////////////////////////////////////////////////////////////////////////////
  
  public static void open(BNiagaraWbShell shell)
  {
    // Constructing the wizard builds both steps up front, so when no station templates exist the
    // first step's constructor throws and BWizard.open is never reached.
    NewStationWizard wiz = new NewStationWizard(shell);
    BWizard.open(shell, wiz);
  }
  
///////////////////////////////////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   * Create all of the steps.
   */
  private NewStationWizard(BNiagaraWbShell shell)
  {
    // The shell has to be stored first, because DeleteExistingStation and every final-action
    // command read shell or shell.getContext() while the steps are being built.
    this.shell = shell;
    // Building this step fills the shared templates list and throws when it stays empty.
    nameAndTemplateStep = this.new NameAndTemplateStep();
    // back() and next() compare currentStep against the two step objects, so it must be set before
    // any navigation call reaches them.
    currentStep = nameAndTemplateStep; // the wizard will show this step.
    // Its constructor scans the local host's child sessions once, so the platform final actions
    // reflect the sessions that were open when the wizard was created.
    stationConfigStep = this.new StationConfigStep();
  }
  
///////////////////////////////////////////////////////////////////////////////////////////
// Step class
///////////////////////////////////////////////////////////////////////////////////////////
  
  private abstract class Step
  {
    public abstract void enter();  // hook to initialize the step
    public abstract boolean validate(); // hook to validate the step before leaving (returns success)
  }

///////////////////////////////////////////////////////////////////////////////////////////
// NameAndTemplateStep class
///////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * This is the first visible step, which prompts the user for the station name & directory
   * and the station template to use.
   * 
   */
  public class NameAndTemplateStep extends Step
  {
    /**
     * Fills the shared templates list, then builds the name field, directory readout,
     * delete-existing prompt and template table under a wizard header, and stores the assembled
     * pane in content for enter() to show.
     */
    public NameAndTemplateStep()
    {
      // Templates are appended to the wizard-level list that StationTemplateModel and
      // getSelectedStationTemplate both index by row, so table row i is always templates.get(i).
      Collections.addAll(templates, NewStationUtil.getNewStationTemplates());
      if (templates.isEmpty())
      {
        // Stopping here keeps the wizard from opening with an empty template table, where the row
        // 0 preselected below would not exist.
        throw new LocalizableRuntimeException("wbutil", "newStation.noTemplates");
      }
      
      // The prompt starts hidden and set to no; stationNameTextFieldUpdated shows it once a
      // directory with the typed name is found.
      deleteExistingStation = new DeleteExistingStation();
      
      stationNameTextField = new BTextField("", 20);
      stationNameTextField.setModel(
        new TextModel()
        {
          // Every edit recomputes the Next button state, the directory readout and the
          // delete-existing prompt through stationNameTextFieldUpdated.
          protected void textModified() { stationNameTextFieldUpdated(); }
        });
      
      stationNameTextField.
        setController(
          ValidatingTextController.make(
            text ->
            {
              // An edit is accepted when the resulting text is empty, or is at most 32 characters
              // and a valid slot name; a 33-character name is refused, while clearing the field is
              // always allowed.
              return text == null ||
                    text.length() == 0 ||
                    (text.length() <= 32 && SlotPath.isValidName(text));
            }));
      
      // Readout of the station directory as a local filesystem path; with the field still empty it
      // shows the ~stations directory itself.
      stationDirTextField =
        new BTextField(toLocal(getStationPath(stationNameTextField.getText())), 50, false);

      BFlowPane nameFlow = new BFlowPane(BHalign.left);
      nameFlow.add(null, stationNameTextField);
      nameFlow.add(null, new BLabel("   "));
      nameFlow.add(null, errorLabel = new BLabel("", BHalign.left));
      // validate() writes its messages into this label, styled with the 'error' class.
      StyleUtils.addStyleClass(errorLabel,"error");


      // A one-column grid stacks the labels and widgets vertically in the order they are added.
      BGridPane fieldEditorsGrid = new BGridPane(1);
      fieldEditorsGrid.setHalign(BHalign.left);
            fieldEditorsGrid.setValign(BValign.top);
      fieldEditorsGrid.add(null, new BLabel(LEXICON.getText("newStation.stationName")));
      fieldEditorsGrid.add(null, nameFlow);
      fieldEditorsGrid.add(null, new BLabel(LEXICON.getText("newStation.stationDir")));
      fieldEditorsGrid.add(null, stationDirTextField);
      // The delete-existing row sits between the directory readout and the template list;
      // setVisible relays it out so the grid adjusts when it appears or hides.
      fieldEditorsGrid.add(null, deleteExistingStation.content());
      BCanvasPane spacer = new BCanvasPane();
      // A 10-pixel-high empty canvas separates the station fields from the template list.
      spacer.setViewSize(BSize.make(0, 10));
      fieldEditorsGrid.add(null, spacer);
      fieldEditorsGrid.add(null, new BLabel(LEXICON.getText("newStation.templates")));
      
      stationTemplateTable = new BTable(new StationTemplateModel());
      // Single selection means getSelectedStationTemplate can match at most one row.
      stationTemplateTable.setMultipleSelection(false);
      stationTemplateTable.getSelection().select(0);
      // Row 0 is preselected, so the selection flag starts true; the constructor already
      // guaranteed that row exists.
      isStationSelected = true;
      
      BEdgePane fieldsAboveButtonsEdge = new BEdgePane();
      fieldsAboveButtonsEdge.setTop(fieldEditorsGrid);
      // The template table takes the centre of the edge pane, so it gets the remaining height and
      // scrolls inside its scroll pane.
      fieldsAboveButtonsEdge.setCenter(new BScrollPane(stationTemplateTable));
      
      // header above the fields and the template table
      BEdgePane outerEdge = new BEdgePane();
      outerEdge.setTop(new BWizardHeader(BANNER, getTitle()));
      outerEdge.setCenter(new BBorderPane(fieldsAboveButtonsEdge, 10, 10, 10, 10));
      
      // subscribe the table for selection modified events
      Subscriber sub = new Subscriber()
      {
        // The table reports selection changes as component events on the selectionModified slot;
        // forwarding them lets the model recompute isStationSelected and the Next button.
        public void event(BComponentEvent event)
        {
          if (event.getSlot().equals(BTable.selectionModified))
          {
            ((StationTemplateModel)stationTemplateTable.getModel()).selectionModified();
          }
        }};
        sub.subscribe(stationTemplateTable);
      
      // Set the content.
      content = outerEdge;
    }
    
///////////////////////////////////////////////////////////////////////////////////////////
// NameAndTemplateStep public api
///////////////////////////////////////////////////////////////////////////////////////////
    
    public void stationNameTextFieldUpdated()
    {
      // Called from the text model on each edit and from enter(), so derived state is refreshed
      // both while typing and when the step is shown again.
      String text = stationNameTextField.getText();
      // The Next button is only touched once the model is attached to a wizard, since getWizard()
      // can be null before that.
      if (getWizard() != null)
      {
        // set a valid state into the next button
        isNameEntered = (SlotPath.isValidName(text) && text.length() <= 32);
        getWizard().setNextEnabled(isNameEntered && isStationSelected);       
      }
      
      // The readout follows the name, e.g. 'Plant1' shows the local path of ~stations/Plant1, and
      // an empty name shows ~stations.
      stationDirTextField.setText(toLocal(getStationPath(text)));
      
      boolean stationExists = false;
      // Existing stations are found by listing ~stations and comparing entry names
      // case-insensitively, so typing 'plant1' flags an existing 'Plant1' directory.
      if (text.length() > 0)
      {
        // getStationPath(null) is the ~stations root; when it is missing no station can exist and
        // the prompt stays hidden.
        BDirectory f = (BDirectory)BFileSystem.INSTANCE.findFile(getStationPath(null));
        if (f != null)
        {
          BIFile[] kids = f.listFiles();
          for (BIFile kid: kids)
          {
            if (kid.getFileName().equalsIgnoreCase(text))
            {
              stationExists = true;
              break;
            }
          }
        }
      }
      
      // A match names the station in the prompt and shows it; otherwise the prompt hides and any
      // earlier error text is cleared with it.
      if (text.length() > 0 && stationExists)
      {
        deleteExistingStation.setStationName(text);
        deleteExistingStation.setVisible(true);
      }
      else
      {
        deleteExistingStation.setVisible(false);
        errorLabel.setText("");
      }    
    }
///////////////////////////////////////////////////////////////////////////////////////////
// Step Implementation
///////////////////////////////////////////////////////////////////////////////////////////
    
    public void enter()
    {
      // Shows the first step: clears old errors, refreshes all derived state from the current
      // name, installs content in the wizard and marks this step current.
      errorLabel.setText("");
      stationNameTextFieldUpdated();
      String text = stationNameTextField.getText();
      // The update state is 2 when the current name passes the validity test and 0 otherwise, so a
      // first open with an empty field passes 0 and a return via back() with a valid name passes
      // 2.
      int modState = (SlotPath.isValidName(text) && text.length() <= 32) ? 2 : 0;
      update(content, modState);
      // Next becomes the default button, so pressing Enter in the name field moves on.
      getWizard().setNextAsDefault();
      stationNameTextField.requestFocus();
      // back() and next() check this value to decide whether they act.
      currentStep = this;
    }
    
    public boolean validate() 
    {
      // Checks run in order and the first failure writes its message and returns false: an
      // existing station not confirmed for deletion, then an empty name, then no selected
      // template.
      errorLabel.setText("");
      // A visible prompt means a directory with this name exists; leaving the step requires the
      // yes answer, and finish() then deletes that directory before moving the new one in.
      if (deleteExistingStation.isVisible() && !deleteExistingStation.isSelected())
      {
        errorLabel.setText(LEXICON.getText("newStation.stationExists"));
        return false;
      }      
      else if (nameAndTemplateStep.stationNameTextField.getText().length() == 0)
      {
        errorLabel.setText(LEXICON.getText("newStation.emptyStationName"));
        return false;
      }
      if (nameAndTemplateStep.getSelectedStationTemplate() == null)
      {
        errorLabel.setText(LEXICON.getText("newStation.noTemplateSelected"));
        return false;
      }
      
      return true;
    }

///////////////////////////////////////////////////////////////////////////////////////////
// Public Api
///////////////////////////////////////////////////////////////////////////////////////////
    
    public BIFile getSelectedStationTemplate()
    {
      // Scans rows in order and returns the first selected template, or null when nothing is
      // selected.
      BIFile selectedTemplate = null;
      
      // The selection comes from the table's model, whose row indices match the templates list.
      TableSelection selection =
        (TableSelection)stationTemplateTable.getModel().getSelection();
      
      for(int i = 0;i < templates.size();i++)
        if (selection.isSelected(i)) 
        {
          selectedTemplate = templates.get(i);
          break;
        }

      return selectedTemplate;
    }

///////////////////////////////////////////////////////////////////////////////////////////
//Fields 
///////////////////////////////////////////////////////////////////////////////////////////
    
    public BTextField stationNameTextField;
    public BTextField stationDirTextField;
    public BWidget content;
    public BTable stationTemplateTable;
    /**
     * isStationSelected and isNameEntered are combined for the Next button; each is updated by its
     * own listener (table selection and text model), so either event can re-enable Next.
     */
    public boolean isStationSelected = false;
    public boolean isNameEntered = false;
    public BLabel errorLabel;
    /**
     * Prompt row asking whether an existing station with the typed name may be deleted.
     */
    public DeleteExistingStation deleteExistingStation;
  }
  
///////////////////////////////////////////////////////////////////////////////////////////
// DeleteExistingStation class
///////////////////////////////////////////////////////////////////////////////////////////
  public class DeleteExistingStation
  {
    /**
     * Builds a flow row holding a warning label and a boolean editor that shows yes/no texts,
     * starting hidden and set to no.
     */
    public DeleteExistingStation()
    {
      content = new BFlowPane(BHalign.left);      
      content.add(null, label = new BLabel(""));
        StyleUtils.addStyleClass(label,"warning");
      content.add(null, fieldEditor = new BBooleanFE());
      // The 'bajaui' lexicon supplies the yes and no words in the shell's locale.
      Lexicon lexicon = Lexicon.make("bajaui", shell.getContext());
      
      // The trueText and falseText facets make the boolean editor label its two values with those
      // yes and no texts.
      BFacets facets =
        BFacets.make(new String[] { "trueText", "falseText" },
                     new BIDataValue[] { BString.make(lexicon.getText("dialog.yes")),
                                         BString.make(lexicon.getText("dialog.no")) });
      // Kept so every setSelected call reloads the editor with the same yes/no facets.
      facetsContext = new BasicContext(shell.getContext(), facets);
      
      setVisible(false);
      setSelected(false);
    }
///////////////////////////////////////////////////////////////////////////////////////////
// DeleteExisitingStation public api
///////////////////////////////////////////////////////////////////////////////////////////

    public void setVisible(boolean value)
    {
      content.setVisible(value);
      // relayoutSync lays the row out at once, so showing or hiding it takes effect before the
      // next user action.
      content.relayoutSync();
    }
    
    public boolean isVisible()
    {
      return content.isVisible();
    }
    
    public void setSelected(boolean value)
    {
      // The editor itself holds the answer; isSelected reads it back through saveValue rather than
      // from a field.
      fieldEditor.loadValue(BBoolean.make(value), facetsContext);
    }
    
    public void setStationName(String stationName)
    {
      // The lexicon message receives the station name as its only argument.
      setText(LEXICON.getText("newStation.deleteExisting", new Object[]{stationName}));
    }
    
    public void setText(String value)
    {
      label.setText(value);
    }
    
    public boolean isSelected()
    {
      try
      {
        // saveValue yields the editor's current BBoolean; checked exceptions are wrapped in
        // BajaRuntimeException so callers need no throws clause.
        return ((BBoolean)fieldEditor.saveValue(shell.getContext())).getBoolean();
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }
    }
    
    public BWidget content()
    {
      return content;
    }
    
///////////////////////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////////////////////   
    public BBooleanFE fieldEditor;
    public BLabel label;
    public BFlowPane content;
    public Context facetsContext;
  }
  
  /**
   * Each final action appears as a radio button bound to its ToggleCommand; adding the commands to
   * finalActionsGroup groups those buttons so one is selected at a time.
   */
  private static BWidget radioWidget(ToggleCommand command)
  {
    return new BRadioButton(command);
  }

///////////////////////////////////////////////////////////////////////////////////////////
// StationConfigStep
///////////////////////////////////////////////////////////////////////////////////////////
  
  /**
   * This is the last step.  
   */
  public class StationConfigStep extends Step
  {
    /**
     * Builds the admin-user table with its Set Password dialog, the scrollable template-config
     * grid and the final-action radio buttons under a wizard header; enter() fills the user list
     * and config grid later.
     */
    public StationConfigStep()
    {
      // errorLabel sits inside the password dialog and also receives validate()'s structure and
      // config messages, while stationConfigErrorLabel sits under the admin table for the
      // must-reset message.
      errorLabel = new BLabel("", BHalign.left);
      stationConfigErrorLabel = new BLabel("", BHalign.left);
     
      StyleUtils.addStyleClass(errorLabel,"error");
      StyleUtils.addStyleClass(stationConfigErrorLabel, "error");
      // lblResetPass is created by its field initializer, which runs before this constructor body,
      // so it can be styled here.
      StyleUtils.addStyleClass(lblResetPass, "strong");
      
      ToggleCommand cmd;
      BGridPane finalActionsGrid = new BGridPane(1);
      finalActionsGrid.setHalign(BHalign.left);
      
      // create a command group and group the radio buttons
      finalActionsGroup = new ToggleCommandGroup();

      finalActionsGrid.add(null, new BLabel(LEXICON.getText("newStation.finishHeader")));
      // The local-bog action comes first and selects itself in its constructor, so it is the
      // default final action.
      finalActionsGrid.
        add(null, radioWidget(cmd = new OpenLocalBogFinishCommand()));
      finalActionsGroup.add(cmd);

      // One platform action is added for each daemon session open on the local host; the 'open new
      // platform session' action is offered only when none is open.
      boolean anyDaemonSessions = false;
      BISession[] localSessions = BLocalHost.INSTANCE.getChildSessions();
      for(BISession localSession: localSessions)
        if (localSession instanceof BDaemonSession)
        {
          anyDaemonSessions = true;
          finalActionsGrid.
            add(
              null,
              radioWidget(cmd = new SessionFinishCommand((BDaemonSession)localSession)));
          finalActionsGroup.add(cmd);
        }
      if (!anyDaemonSessions)
      {
        finalActionsGrid.
          add(
            null,
            radioWidget(cmd = new OpenNewPlatformFinishCommand()));
        finalActionsGroup.add(cmd);
      }
      
      // The no-action choice is always the last radio button.
      finalActionsGrid.
        add(null, radioWidget(cmd = new NoFinishCommand()));
      finalActionsGroup.add(cmd);

      // Starts empty; enter() fills it with a label and an editor for each editable
      // template-config property.
      templateConfigGrid = new BGridPane(1);
      templateConfigGrid.setHalign(BHalign.left);
      templateConfigGrid.setValign(BValign.top);
      
      BEdgePane headerEdge = new BEdgePane();
      BEdgePane topGrid = new BEdgePane();
      BEdgePane outerEdge = new BEdgePane();
      BGridPane resetPassGrid = new BGridPane(1);
      BGridPane resetPassEditors = new BGridPane(1);
      
      // header above the rest of the step
      headerEdge.setTop(new BWizardHeader(BANNER, getTitle()));
      headerEdge.setCenter(outerEdge);

      // top third edge pane
      outerEdge.setTop(new BBorderPane(topGrid, 10, 10, 5, 10));
      
      // user admin table
      adminUsersTable =  new BTable(new AdminUsersModel());
      adminUsersTable.setMultipleSelection(false);
      adminUsersTable.getSelection().select(0);
      isUserSelected = true;
      // Both password editors start empty; the dialog loop clears them again after each OK
      // attempt.
      adminPass0 = new BPasswordFE();
      adminPass1 = new BPasswordFE();
      adminPass0.loadValue(BPassword.make(""));
      adminPass1.loadValue(BPassword.make(""));
      resetPassEditors.add(null, lblResetPass);
      resetPassEditors.add(null, new BLabel(" "));
      LabelUtil.addLabelWidgetPair(
        resetPassEditors,
        LEXICON.getText("newStation.adminPasswordShort"),
        adminPass0);
      LabelUtil.addLabelWidgetPair(
        resetPassEditors,
        LEXICON.getText("newStation.adminPasswordConfirmShort"),
        adminPass1);
      
      resetPassGrid.add(null, resetPassEditors);
      resetPassGrid.add(null, errorLabel);
      resetPassGrid.add(null, new BLabel(" "));
      
      btnSetPassword = new BButton(
        LEXICON.getText("newStation.adminPasswordSetPassword"))
          {
            // Opens a modal OK/Cancel dialog over resetPassGrid for the selected admin user and
            // repeats it until the entered pair validates and the password is written into the
            // working copy, or the user cancels.
            public void doInvokeAction(CommandEvent event)
            {
              int row = adminUsersTable.getSelection().getRow();
              // Guards against no selection (row -1) and against a preselected row 0 while
              // adminUsers is still empty.
              if (row < 0 || row >= adminUsers.size())
                return;
              boolean validated = false;
              BUser user = adminUsers.get(row);
              // The dialog's heading names the user whose password is being reset.
              lblResetPass.setText(
                LEXICON.getText("newStation.adminPasswordReset",
                  new Object[] { user.getName() }));
              do
              {
                // 3 = ok and cancel buttons; 1 = ok, 2 = cancel
                int result = BDialog.open(topGrid, LEXICON.getText(
                  "newStation.adminPasswordSetPassword", new Object[] { user.getName() }),
                    resetPassGrid, 3);
                if (result == 1)
                {
                  // On failure validateCredentials leaves its message in errorLabel, which stays
                  // visible when the dialog reopens on the next pass.
                  if (validateCredentials())
                  {
                    try
                    {
                      // The password is written into the temporary config.bog; isPasswordReset
                      // then lets validate() pass and addUserToLabel marks the user's row.
                      newPass = (BPassword)adminPass0.saveValue();
                      setPassword(user, newPass);
                      stationConfigErrorLabel.setText("");
                      isPasswordReset = true;
                      addUserToLabel(user);
                    }
                    catch (Exception e)
                    {
                      System.out.println(e);
                    }
                    validated = true;
                  }
                }
                else if (result == 2)
                  break;
                // Reached after every OK, accepted or not, so the next dialog pass or the next
                // user starts with empty editors.
                adminPass0.loadValue(BPassword.make(""));
                adminPass1.loadValue(BPassword.make(""));
              } while (!validated);
              // Clears the last validation message so it does not show when the dialog is next
              // opened.
              errorLabel.setText("");
            }
          };
      btnSetPassword.setEnabled(true);
      BEdgePane adminUserGrid = new BEdgePane();
      adminUserGrid.setCenter(new BScrollPane(adminUsersTable));
      BGridPane setPassGrid = new BGridPane(1);
      BGridPane readoutGrid = new BGridPane(1);
      readoutGrid.setHalign(BHalign.left);
     
      setPassGrid.add(null, btnSetPassword);
      setPassGrid.setHalign(BHalign.left);
      
      adminUserGrid.setBottom(setPassGrid);
      
      readoutGrid.add(null, stationConfigErrorLabel);
      
      // The top region holds the admin table with its Set Password button, and the must-reset
      // readout below it.
      topGrid.setCenter(new BBorderPane(adminUserGrid, 10, 10, 10, 10));
      topGrid.setBottom(readoutGrid);

      // bottom two thirds
      BScrollPane scrollPane = new BScrollPane(templateConfigGrid);
      // The config editors scroll vertically when needed, over the theme's scroll-pane control
      // background.
      scrollPane.setVpolicy(BScrollBarPolicy.asNeeded);
      scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
      scrollPane.setViewportBackground(Theme.scrollPane().getControlBackground(scrollPane));
      outerEdge.setCenter(new BBorderPane(scrollPane, 0, 0, 0, 10));
      
      // Final Actions pane
      headerEdge.setBottom(new BBorderPane(finalActionsGrid, 10, 10, 10, 10));
      
      // Set the content.
      content = headerEdge;
    }

    /**
     * Records the username once so AdminUsersModel's third column shows the yes text for it;
     * resetting the same user twice leaves a single entry.
     */
    private void addUserToLabel(BUser user)
    {
      if (changedUsers.contains(user.getUsername()) == false)
        changedUsers.add(user.getUsername());
    }

    /**
     * Opens the temporary config.bog as a bog space and replaces the named user's authenticator
     * under the first user service of the first service container.
     */
    private void setPassword(BUser user, BPassword pass)
    {
      // stationFile exists by the time the button can be pressed, because enter() builds it before
      // this step's content is shown.
      BBogSpace space = (BBogSpace)stationFile.open();
      BStation station = (BStation)space.getRootComponent();
      BServiceContainer[] serviceContainers = station.getChildren(BServiceContainer.class);
      BUserService[] userServices =
        serviceContainers[0].getChildren(BUserService.class);
      
      // The authenticator is built from the plain value of the password just saved in newPass,
      // read inside a privileged block, with the PBKDF2-HMAC-SHA256 encoding type.
      userServices[0].get(user.getName()).asComplex().set("authenticator",
        new BPasswordAuthenticator(BPassword.make(AccessController.doPrivileged(
          (PrivilegedAction<String>) newPass::getValue),
            BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE)));
    }

///////////////////////////////////////////////////////////////////////////////////////////
// Step Implementation
///////////////////////////////////////////////////////////////////////////////////////////

    public void enter()  // hook to initialize the step
    {
      // Builds, or reuses, the working copy for the current name and template, then shows this
      // step.
      errorLabel.setText("");
      // we have to copy the contents over to the temp directory to 
      // show them
      try
      {
        String stationName = nameAndTemplateStep.stationNameTextField.getText();
        // The working copy lives under a sibling directory named with a "Temp" suffix, e.g.
        // "Plant1" is built in ~stations/Plant1Temp, and finish() moves it to ~stations/Plant1.
        // When that directory already belongs to another station, a numbered suffix is used.
        String stationNameTemp = stationName + "Temp";
        // For 'Plant1', if ~stations/Plant1Temp exists and is not the copy this wizard built last
        // time, Plant1Temp1 is tried, then Plant1Temp2, and so on; a directory whose config.bog
        // equals lastStationConfigPath is reused.
        for (int n = 1; BFileSystem.INSTANCE.findFile(getStationPath(stationNameTemp)) != null &&
             !getStationPath(stationNameTemp).merge("config.bog").equals(lastStationConfigPath); n++)
        {
          stationNameTemp = stationName + "Temp" + n;
        }
        // The selected template row is used as an ntpl file for its base component, manifest and
        // bundled files.
        BINtplFile ntpl = (BINtplFile)nameAndTemplateStep.getSelectedStationTemplate();
        FilePath stationConfigPath = getStationPath(stationNameTemp).merge("config.bog");

        // The copy is rebuilt only when the config path or template differs from the last build,
        // so going back and forward with the same name and template keeps reset passwords and
        // edited values.
        if (!stationConfigPath.equals(lastStationConfigPath) ||
            !ntpl.getFilePath().equals(lastSelectedTemplatePath))
        {
          lastSelectedTemplatePath = ntpl.getFilePath();
          lastStationConfigPath = stationConfigPath;
          // A rebuild discards earlier password resets, so the user has to reset a password again
          // before finish() succeeds.
          changedUsers.clear();
          isPasswordReset = false;
          // The previous working copy is closed and its whole directory deleted before the new one
          // is built.
          if (stationFile != null)
          {
            stationFile.close();
            BFileSystem.INSTANCE.delete(stationFile.getFilePath().getParent());
            stationFile = null;
          }

          // the template's base component is the new station
          BStation station = (BStation)ntpl.getBaseComponent();

          // The category mask and the real station name, not the Temp directory name, are stamped
          // onto the template's root before it is encoded.
          station.setCategoryMask(BCategoryMask.make("1"), null);
          station.setStationName(stationName);
          // Users are read from the first user service of the first service container; a template
          // lacking either lists no users.
          BServiceContainer[] serviceContainers = station.getChildren(BServiceContainer.class);
          BUserService[] userServices = serviceContainers.length == 0 ? new BUserService[0] :
            serviceContainers[0].getChildren(BUserService.class);
          BUser[] userList = userServices.length == 0 ? new BUser[0] :
            userServices[0].getChildren(BUser.class);
          adminUsers.clear();
          // Role ids come back as a Set, so a user with the 'admin' id is added exactly once and
          // users without it are left out.
          for (BUser user : userList)
          {
            Set<String> roles =  user.getRoleIds();
            for (String role : roles)
            {
              if (role.equals("admin"))
              {
                adminUsers.add(user);
              }
            }
          }

          // The manifest is taken before ntpl.close() and drives the subtemplate loop after it.
          TemplateManifest tm = ntpl.getTemplateManifest();

          FilePath stationPath = getStationPath(stationNameTemp);
          // Px, image and subtemplate files all go under the working copy's shared directory.
          FilePath fp = stationPath.merge("shared");

          // When the template bundles station files they are copied with their relative layout and
          // the template's own px and image files are not copied separately; subtemplate files are
          // copied in both cases.
          boolean stationFilesFound = copyStationFiles(ntpl, stationPath);
          if (!stationFilesFound)
          {
            copyPxFiles(ntpl, fp, false);
            copyImageFiles(ntpl, fp, false);
          }

          ntpl.close();
          for (Iterator iterator = tm.subtemplates.iterator(); iterator.hasNext(); )
          {
            // Each subtemplate's location and file ords lose their 'slot:' and 'file:' prefixes,
            // e.g. 'slot:/Drivers/Ahu' becomes the slot path /Drivers/Ahu.
            Object subtemplateObject = iterator.next();

            TemplateManifest.Subtemplate subtemplate = (TemplateManifest.Subtemplate)subtemplateObject;
            String stFileOrd = subtemplate.ntplFileOrd;
            String stLocation = subtemplate.locationOrd;
            if (stLocation.startsWith("slot:"))
            {
              stLocation = stLocation.substring(5);
            }
            SlotPath stSlotPath = new SlotPath(stLocation);
            if (stFileOrd.startsWith("file:"))
            {
              stFileOrd = stFileOrd.substring(5);
            }
            FilePath filePath = new FilePath(stFileOrd);


            // A subtemplate whose file is missing or is not an ntpl file is skipped entirely.
            BIFile file = BFileSystem.INSTANCE.findFile(filePath);
            if (file instanceof BINtplFile)
            {
              BINtplFile ntplFile = (BINtplFile)file;
              copyPxFiles(ntplFile, fp, true);
              copyImageFiles(ntplFile, fp, true);
              ((BINtplFile)file).close();
              // have to copy the actual subtemplate zip file as well.
              copyNtplFile(ntplFile, fp);
              // Each px view under the subtemplate's root is repointed into
              // ^px/deploy/<subtemplate base name>/, keeping only the file name, e.g. a view on
              // file:^px/Ahu.px under base 'Ahu' becomes ^px/deploy/Ahu/Ahu.px.
              BComponent stRoot = getSubtemplateRoot(station, stSlotPath);
              if (stRoot != null)
              {
                FilePath pxpath = new FilePath(
                  "^px/deploy/" + ntplFile.getBaseComponent().getName());
                // search for px Views in the base component
                BPxView[] pxViews = CompUtil.getDescendants(stRoot, BPxView.class);
                for(BPxView pxView: pxViews)
                {
                  String pxOrdString = pxView.getPxFile().toString();
                  int i = pxOrdString.lastIndexOf('/');
                  String pxFileName = pxOrdString.substring(i + 1);
                  FilePath newPxpath = pxpath.merge(pxFileName);
                  pxView.setPxFile(BOrd.make(newPxpath));
                }
              }
            }
          }

          // create a new temp config bog in the station directory
          stationFile = (BBogFile)BFileSystem.INSTANCE.makeFile(stationConfigPath);

          // The station is written zipped in value-document form; closing the encoder flushes the
          // buffered stream before setPassword, validate() or saveTemplateConfig open the file.
          ValueDocEncoder encoder = new ValueDocEncoder(new BufferedOutputStream(stationFile.getOutputStream()));
          encoder.setZipped(true);
          encoder.encodeDocument(station);
          encoder.close();
          
          // The template configuration attached to the in-memory root decides which properties get
          // editors.
          templateConfig = BTemplateConfig.getConfigForRoot(station);

          // Editors are rebuilt from scratch; the LinkedHashMap keeps property order, so
          // validate() reports failures in display order and focus goes to the first editor.
          templateConfigGrid.removeAll();
          templateConfigFieldEditors.clear();
          SlotCursor<Property> cursor = templateConfig.getProperties();
          while (cursor.next())
          {
            // Frozen properties, displayNames and ConfigBinding-typed properties are not offered
            // for editing.
            if (cursor.property().isFrozen() ||
                cursor.property().getName().equals("displayNames") ||
                cursor.property().getType().getTypeName().equals("ConfigBinding"))
            {
              continue;
            }
            Context feContext =
              new BasicContext(
                shell.getContext(),
                templateConfig.getSlotFacets(cursor.property()));

            // Each editor works on a copy of the value, and saveTemplateConfig writes the edited
            // values back into the config.
            BValue value = templateConfig.get(cursor.property()).newCopy(true);
            BWbFieldEditor fieldEditor = BWbFieldEditor.makeFor(value, feContext, shell);
            // A property without an available editor is logged under 'wbutil' and skipped, so it
            // keeps its template value.
            if (fieldEditor == null)
            {
              Logger.getLogger("wbutil").
                log(Level.WARNING,
                    "No field editor available for " +
                    templateConfig.getDisplayName(cursor.property(),
                        shell.getContext()));
              continue;
            }
            // PropertySheetFE editors get no separate name label above them.
            if (!fieldEditor.getType().getTypeName().equals("PropertySheetFE")) {
              templateConfigGrid.add(null, new BLabel(
                templateConfig.getDisplayName(cursor.property(), shell.getContext())));
            }

            templateConfigGrid.add(null, fieldEditor);
            templateConfigFieldEditors.put(cursor.property(), fieldEditor);
            fieldEditor.loadValue(value, feContext);
          }
        }
        
        currentStep = this;

        // This step's content replaces the first step's in the wizard.
        update(content, 5);

        // Focus goes to the first config editor when there is one.
        if (!templateConfigFieldEditors.isEmpty())
        {
            templateConfigFieldEditors.values().stream().findFirst().get().requestFocus();
        }
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }

    /**
     * Walks the slot path's names from the second one down from station, e.g. names [Station,
     * Drivers, Ahu] resolve to station's Drivers then its Ahu child; fewer than two names give
     * null, and a missing slot or non-component on the way is printed and yields null.
     */
    private BComponent getSubtemplateRoot(BComponent station, SlotPath templateRoot)
    {
      String[] names = templateRoot.getNames();
      
      // if length is < 2, then it's undefined.
      if (names.length < 2)
      {
        return null;
      }
      try
      {
        // skip first name
        BComponent component = station;
        for (int i = 1; i < names.length; i++)
        {
          component = component.get(names[i]).asComponent();
        }
        return component;
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return null;
      }
    }

    /**
     * Copies the subtemplate's ntpl file into shared/template/<vendor>/, skipping it when the file
     * found there equals the source and deleting a differing one first.
     */
    private void copyNtplFile(BINtplFile ntpl, FilePath fp)
      throws Exception
    {
      BIFile file = (BIFile)ntpl;
      TemplateManifest tm = ntpl.getTemplateManifest();
      FilePath path = fp.merge("template/" + tm.vendor);
      FilePath filePath = path.merge(file.getFileName());
      BIFile existingFile = BFileSystem.INSTANCE.findFile(filePath);
      if (existingFile != null)
      {
        if (existingFile.equals(file))
        {
          // skip - files are the same
          return;
        }
        else
        {
          // delete the old file
          BFileSystem.INSTANCE.delete(filePath, shell.getContext());
        }
      }

      BDirectory imDir = BFileSystem.INSTANCE.makeDir(path, shell.getContext());
      Mark mark = new Mark((BObject)file, file.getFileName());
      mark.copyTo(imDir, shell.getContext());
    }
    

    /**
     * Copies each px file to shared/px, or shared/px/deploy/<base name> for a subtemplate, unless
     * the manifest lists a px resource for it, in which case the resource's source directory under
     * shared is used.
     */
    private void copyPxFiles(BINtplFile ntpl, FilePath fp, boolean isSubTemplate)
      throws Exception
    {
      TemplateManifest tm = ntpl.getTemplateManifest();
      String path = isSubTemplate ?
        "px/deploy/" +  ntpl.getBaseComponent().getName():
        "px";
      FilePath pxpath = fp.merge(path);

      // grab a list of the px files
      PxFileRef[] pxFiles = ntpl.getPxFiles();
      for (PxFileRef pxFileRef : pxFiles)
      {
        // get the resource from the manifest
        TemplateManifest.Resource pxResource = tm.getResource(pxFileRef.getPxName(), "px");
        if (pxResource != null)
        {
          // use the resource's parent dir as a new px destination
          String pxOrd = pxResource.sourceOrd;
          // With sourceOrd 'file:^px/floor/Main.px' and name 'Main.px', stripping gives
          // 'px/floor', so the file lands in shared/px/floor; a stripped ord equal to the name
          // puts it directly in shared.
          pxOrd = pxOrd.replace("file:^", "");
          if (pxOrd.equals(pxResource.name))
          {
            pxOrd = "";
          }
          else
          {
            pxOrd = pxOrd.replace("/" + pxResource.name, "");
          }
          // pxpath is not reset per file, so a later file without a manifest resource goes to the
          // directory the previous resource chose.
          pxpath = fp.merge(pxOrd);
        }

        // copy them to the new base component's px directory
        copyFile(pxFileRef.getPxFile(), "px", pxpath, tm);
      }
    }

    /**
     * Copies each px image file, by default to shared/px for a template or
     * shared/images/deploy/<base name> for a subtemplate, or to the directory derived from its
     * 'image' manifest resource the same way as copyPxFiles.
     */
    private void copyImageFiles(BINtplFile ntpl, FilePath fp, boolean isSubTemplate)
      throws Exception
    {
      TemplateManifest tm = ntpl.getTemplateManifest();
      String path = isSubTemplate ? "images/deploy/" +  ntpl.getBaseComponent().getName():
        "px";
      FilePath pxpath = fp.merge(path);
      BImageFile[] imageFiles = ntpl.getPxImageFiles();
      for (BImageFile image : imageFiles)
      {
        // get the resource from the manifest
        TemplateManifest.Resource imageResource = tm.getResource(image.getFileName(), "image");
        if (imageResource != null)
        {
          // use the resource's parent dir as a new px destination
          String pxOrd = imageResource.sourceOrd;
          pxOrd = pxOrd.replace("file:^", "");
          if (pxOrd.equals(imageResource.name))
          {
            pxOrd = "";
          }
          else
          {
            pxOrd = pxOrd.replace("/" + imageResource.name, "");
          }
          pxpath = fp.merge(pxOrd);
        }
        copyFile(image, "image", pxpath, ntpl.getTemplateManifest());
      }
    }

    /**
     * Returns false without copying when the template has no station files; otherwise mirrors each
     * file under the station directory at its relative path and returns true.
     */
    private boolean copyStationFiles(BINtplFile ntpl, FilePath fp)
      throws Exception
    {
      BDataFile[] stationFiles =  ntpl.getStationFiles();

      if (stationFiles == null || stationFiles.length == 0)
        return false;

      // copy each of the station files
      for (BDataFile dFile : stationFiles)
      {
        // The parent path body is cut after its first ':', e.g. 'x:/config/px' gives '/config/px';
        // with no ':' indexOf is -1 and the whole body is kept.
        String relativeDirPath = dFile.getFilePath().getParent().getBody();

        // drop everything up to and including the first ':'
        relativeDirPath = relativeDirPath.substring(relativeDirPath.indexOf(':') + 1);
        FilePath fullDirPath = fp.merge(relativeDirPath);
        FilePath fullFilePath = fullDirPath.merge(dFile.getFileName());

        BIFile existingFile = BFileSystem.INSTANCE.findFile(fullFilePath);
        if (existingFile != null)
        {
          if (existingFile.equals(dFile))
          {
            // skip - files are the same
            continue;
          }
          else
          {
            // delete the old file
            BFileSystem.INSTANCE.delete(fullFilePath, shell.getContext());
            // Clearing existingFile sends the deleted case into the copy branch below.
            existingFile = null;
          }
        }
        if (existingFile == null)
        {
          // copy them to the new station's dir
          BDirectory dir = BFileSystem.INSTANCE.makeDir(fullDirPath, shell.getContext());
          Mark mark = new Mark(dFile, dFile.getFileName());
          mark.copyTo(dir, shell.getContext());
        }
      }
      return true;
    }
    

    /**
     * Copies one file into fp, deleting a differing file already at the destination first; the
     * copy itself happens only when the manifest resource of fileType has a sourceOrd starting
     * with 'file:^'.
     */
    private void copyFile(BIFile file, String fileType, FilePath fp, TemplateManifest tm)
      throws Exception
    {
      FilePath filePath = fp.merge(file.getFileName());
      BIFile existingFile = BFileSystem.INSTANCE.findFile(filePath);
      if (existingFile != null)
      {
        if (existingFile.equals(file))
        {
          // skip - files are the same
          return;
        }
        else
        {
          // delete the old file
          BFileSystem.INSTANCE.delete(filePath, shell.getContext());
        }
      }

      TemplateManifest.Resource res =
        tm.getResource(file.getFileName(), fileType);

      // copy only the files found in the tpl
      if (res != null && res.sourceOrd.startsWith("file:^"))
      {
        // copy them to the new base component's px directory
        BDirectory imDir = BFileSystem.INSTANCE.makeDir(fp, shell.getContext());
        Mark mark = new Mark((BObject)file, file.getFileName());
        mark.copyTo(imDir, shell.getContext());
      }
    }

    /**
     * Validates the entered admin password and its confirmation.
     */
    public boolean validateCredentials()
    {
      // Checks in order that both editors yield a value, that the two values match exactly, that
      // the default strength rule accepts the password, and that it differs from the station name
      // ignoring case, e.g. station 'Plant1' rejects 'PLANT1'.
      BPassword password0;
      BPassword password1;
      try
      {
        password0 = (BPassword) adminPass0.saveValue();
        password1 = (BPassword) adminPass1.saveValue();
      }
      catch (Throwable e)
      {
        // An editor that cannot produce a value fails validation without setting a message.
        return false;
      }
      // Both plain values are read in privileged blocks before the exact comparison.
      if (!AccessController.doPrivileged((PrivilegedAction<String>)
        password0::getValue).equals(AccessController.doPrivileged(
          (PrivilegedAction<String>)password1::getValue)))
      {
        errorLabel.setText(LEXICON.getText("newStation.adminPasswordMismatch"));
        return false;
      }
      try
      {
        String password = AccessController.doPrivileged(
          (PrivilegedAction<String>)password0::getValue);
        // Strength failures surface as exceptions whose message the catch below puts in
        // errorLabel.
        BPasswordStrength.DEFAULT.isPasswordValid(password);
        
        if (AccessController.doPrivileged((PrivilegedAction<String>)password0::getValue).equalsIgnoreCase(
          nameAndTemplateStep.stationNameTextField.getText()))
        {
          // do not allow matching station name
          errorLabel.setText(
            Lexicon.make("baja").getText("user.strongPassword.matchStation"));
          return false;
        }
      }
      catch (Exception e)
      {
        errorLabel.setText(e.getMessage());
        return false;
      }
      return true;
    }

    /**
     * Called by finish(): requires a password reset since the last rebuild, a service container
     * holding a user service in the working copy, and every config editor to save without error.
     */
    public boolean validate()
    {
      errorLabel.setText("");
      if (isPasswordReset == false)
      {
        stationConfigErrorLabel.setText(LEXICON.getText("newStation.adminPasswordMustReset"));
        return false;
      }
      // The written config.bog is reopened so its structure is checked as it will be moved.
      BBogSpace space = (BBogSpace)stationFile.open();
      BStation station = (BStation)space.getRootComponent();
        
      BServiceContainer[] serviceContainers = station.getChildren(BServiceContainer.class);
      if (serviceContainers == null || serviceContainers.length == 0)
      {
        errorLabel.setText(LEXICON.getText("newStation.invalidTemplateFile.noServiceContainer"));
        return false;
      }
      BUserService[] userServices =
        serviceContainers[0].getChildren(BUserService.class);
      if (userServices == null || userServices.length == 0)
      {
        errorLabel.setText(LEXICON.getText("newStation.invalidTemplateFile.noUserService"));
        return false;
      }

      // validate the template config stuff
      for(Map.Entry<Property, BWbFieldEditor> templateConfigEntry: templateConfigFieldEditors.entrySet())
      {
        BWbFieldEditor fieldEditor = templateConfigEntry.getValue();
        try
        {
          fieldEditor.saveValue(shell.getContext());
        }
        catch (Exception e)
        {
          fieldEditor.setModified();
          errorLabel.setText(
            templateConfig.getDisplayName(templateConfigEntry.getKey(), shell.getContext())
            + " : " + e.getLocalizedMessage());
          return false;
        }
      }
      return true;
    }

    /**
     * Writes each editor's value into the template config of the station opened from config.bog,
     * removes that config from the root and saves the file; any failure becomes a
     * LocalizableRuntimeException.
     */
    void saveTemplateConfig()
    {
      BBogSpace space = (BBogSpace)stationFile.open();
      BStation station = (BStation)space.getRootComponent();
      // The config is re-read from the opened space, because the one enter() used belongs to the
      // template's in-memory station.
      templateConfig = BTemplateConfig.getConfigForRoot(station);
      for(Map.Entry<Property, BWbFieldEditor> editorEntry: templateConfigFieldEditors.entrySet())
      {
        try
        {
          templateConfig.set(
            editorEntry.getKey().getName(),
            (BValue)editorEntry.getValue().saveValue(shell.getContext()));
        }
        catch (Exception e)
        {
          throw new LocalizableRuntimeException("wbutil", "newStation.saveError.saveTemplateConfig", e);
        }
      }
      // Removing the config before saving leaves no template config in the finished station.
      BTemplateConfig.removeConfigFromRoot(station);
      try
      {
        stationFile.save();
      }
      catch (Exception e)
      {
        throw new LocalizableRuntimeException("wbutil", "newStation.saveError.saveStationFile", e);
      }
    }

    /**
     * The template and config path of the last built working copy; enter() rebuilds only when
     * either changes.
     */
    private FilePath lastSelectedTemplatePath = null;
    private FilePath lastStationConfigPath = null;
    /**
     * Handle on the working copy's config.bog, null until enter() first builds one; its parent
     * directory is what finish() moves and cancel() deletes.
     */
    private BBogFile stationFile = null;
    private BWidget content;
    private BGridPane templateConfigGrid;
    private BTemplateConfig templateConfig;
    private BButton btnSetPassword;
    private BTable adminUsersTable;
    public boolean isUserSelected = false;
    /**
     * Set by a successful password reset and cleared on each rebuild; validate() refuses to finish
     * while it is false.
     */
    private boolean isPasswordReset = false;
    private BPasswordFE adminPass0;
    private BPasswordFE adminPass1;
    private BPassword newPass;
    private BLabel errorLabel;
    private BLabel stationConfigErrorLabel;
    private BLabel lblResetPass = new BLabel("");
    /**
     * Holds the final-action commands; finish() runs whichever one is selected.
     */
    private final ToggleCommandGroup<ToggleCommand> finalActionsGroup;
    /**
     * Property-to-editor map, insertion ordered, rebuilt by enter() and read by validate() and
     * saveTemplateConfig.
     */
    private final Map<Property, BWbFieldEditor> templateConfigFieldEditors =
      new LinkedHashMap<Property, BWbFieldEditor>();

  }  
  
///////////////////////////////////////////////////////////////////////////////////////////
// Path Utilities
///////////////////////////////////////////////////////////////////////////////////////////
  
  private FilePath getStationPath(String stationName)
  {
    // Null or blank names give ~stations itself; otherwise the name is appended unchanged, e.g.
    // 'Plant1' gives ~stations/Plant1.
    FilePath stationsPath = new FilePath("~stations");
    if (stationName == null || stationName.trim().length() == 0)
      return stationsPath;
    return stationsPath.merge(stationName);
  }
  
  private static String toLocal(FilePath path)
  {
    // Resolves a station file path to the absolute path of its local file for display.
    return BFileSystem.INSTANCE.pathToLocalFile(path).getAbsolutePath();
  }
  
///////////////////////////////////////////////////////////////////////////////////////////
// Member Methods
///////////////////////////////////////////////////////////////////////////////////////////
  
  private void notifySuccess(String detailText)
  {
    // Shows a notification pane with the icon and the success message for the typed station name,
    // with detailText as a second line when it is given.
    BNotifyPane pane = new BNotifyPane();
    BGridPane notifyGrid = new BGridPane(1);
    BLabel label =
      new BLabel(
        BImage.make(
            BIcon.make(LEXICON.getText("NewStationTool.icon"))),
            LEXICON.getText("newStation.success",
            new Object[] { nameAndTemplateStep.stationNameTextField.getText() }));
    StyleUtils.addStyleClass(label,"strong");
    notifyGrid.add(null, label);
    if (detailText != null)
    {
      label = new BLabel(detailText);
    }
    notifyGrid.add(null, label);
    pane.setCenter(notifyGrid);
    pane.open(7000);
  }

///////////////////////////////////////////////////////////////////////////////////////////
// Final Action Commands
///////////////////////////////////////////////////////////////////////////////////////////
  
  private abstract class FinishCommand extends ToggleCommand
  {
    /**
     * finish() runs after the wizard has closed; the base version does nothing, and each final
     * action overrides it.
     */
    protected FinishCommand(Lexicon lexicon, String keyBase)
    {
      super(shell, lexicon, keyBase);
    }
    
    public FinishCommand(String label)
    {
      // Used when the label is already computed text rather than a lexicon key.
      super(shell, label, null, null, null);
    }
    
    public void finish()
    {      
    }
  }
  /**
   * This command will open the station's config.bog file to actually begin editing the station's
   * configuration.
   */
  private class OpenLocalBogFinishCommand extends FinishCommand
  {
    public OpenLocalBogFinishCommand()
    {
      super(LEXICON, "newStation.openStationBog");
      // Selecting itself makes this the default final action.
      setSelected(true);
    }
    
    /**
     * Opens the moved station's config.bog at its root slot through a bog ord on the local host,
     * and syncs the nav tree when the hyperlink produced a target.
     */
    public void finish()
    {
      notifySuccess(LEXICON.getText("newStation.openBog"));
      FilePath targetStationPath =
        getStationPath(nameAndTemplateStep.stationNameTextField.getText());
      BOrd ord =
        BOrd.make(BLocalHost.INSTANCE.getAbsoluteOrd(),
          targetStationPath.merge("config.bog"));
      ord = BOrd.make(ord,"bog:|slot:/");
      shell.hyperlink(ord);
      if (shell.getActiveOrdTarget() != null)
      {
        // refresh the tree
        shell.syncTree();
      }
    }
  }
  
  /**
   * This command only reports success to the user; the wizard has already been closed.
   */
  private class NoFinishCommand extends FinishCommand
  {
    public NoFinishCommand()
    {
      super(LEXICON, "newStation.noFinish");
    }
    
    public void finish()
    {
      // Only a success dialog naming the station is shown; the station stays in ~stations.
      BDialog.info(shell, LEXICON.getText("newStation.success", new Object[]
        { nameAndTemplateStep.stationNameTextField.getText() }));
    }
  }
  
  private class OpenNewPlatformFinishCommand extends FinishCommand
  {
    public OpenNewPlatformFinishCommand()
    {
      super(LEXICON, "newStation.newSessionFinish");
    }
    
    public void finish()
    {
      notifySuccess(LEXICON.getText("newStation.startStationCopier"));
      
      // The connect runs on a one-shot scheduled thread 2500 ms later; shutdown() still lets that
      // delayed task run and then ends the executor.
      ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
      executor.schedule(() ->
      {
        // Connects to the local host's platform using the handlers registered for the platform
        // connection type; a null active target afterwards is treated as failure.
        AuthUtil.connect(
          shell,
          BCnxHandler.getHandlersOnType(
            Sys.getType("workbench:PlatformCnxType").getTypeInfo(),
            BLocalHost.INSTANCE));
        if (shell.getActiveOrdTarget() == null)
        {
          // inform the user that the session opening failed
          BDialog.error(
            shell,
            LEXICON.getText("newStation.platformError.title"),
            LEXICON.getText("newStation.platformError.message"));
        }
        else
        {
          // The station copier view is opened with transferRemote set to the station name, e.g.
          // transferRemote=Plant1.
          shell.hyperlink(
            BOrd.make(shell.getActiveOrd(), "view:platDaemon:StationCopier?transferRemote=" +
              nameAndTemplateStep.stationNameTextField.getText()));
          if (shell.getActiveOrdTarget() == null)
          {
            // inform the user that the session opening failed
            BDialog.error(
              shell,
              LEXICON.getText("newStation.platformError.title"),
              LEXICON.getText("newStation.platformError.message"));
          }
          else
          {
            shell.syncTree();
          }
        }
      }, 2500, TimeUnit.MILLISECONDS);
      executor.shutdown();
    }
  }

  private class SessionFinishCommand extends FinishCommand
  {
    public SessionFinishCommand(BDaemonSession session)
    {
      // The label names the session as a secure platform when its type is DaemonSecureSession,
      // otherwise as a platform, followed by its address.
      super(LEXICON.getText("newStation.sessionFinish.label", new Object[]
        {
          session.getType().getTypeName().equals("DaemonSecureSession") ?
            LEXICON.getText("newStation.securePlatform") :
            LEXICON.getText("newStation.platform"),
          session.getAddressString()
        }));
      this.session = session;
    }
    
    public void finish()
    {
      notifySuccess(LEXICON.getText("newStation.startStationCopier"));
      ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
      executor.schedule(
        () ->
        {
          // Opens the station copier on this session's nav ord after the same 2500 ms delay,
          // reporting failure when no target results.
          shell.hyperlink(
            BOrd.make(session.getNavOrd(),
              "view:platDaemon:StationCopier?transferRemote=" +
                nameAndTemplateStep.stationNameTextField.getText()));
          if (shell.getActiveOrdTarget() == null)
          {
            // inform the user that the session opening failed
            BDialog.error(
              shell,
              LEXICON.getText("newStation.platformError.title"),
              LEXICON.getText("newStation.platformError.message"));
          }
          else
          {
            shell.syncTree();
          }

        }, 2500, TimeUnit.MILLISECONDS);
      executor.shutdown();
    }
    
    private final BDaemonSession session;
  }
  
///////////////////////////////////////////////////////////////////////////////////////////
// WizardModel impl
///////////////////////////////////////////////////////////////////////////////////////////
  
  public String getTitle()
  {
    return LEXICON.getText("newStation.title");
  }

  public Size getPreferredSizeOfSteps()
  {
    return new Size(420, 400);
  }
  
  public void init()
  {
    // The wizard starts on the first step, refreshing its state from the empty name field.
    nameAndTemplateStep.enter();
  }
  
  /**
   * Acts only from the config step; the working copy is kept, so returning with the same name and
   * template reuses it.
   */
  public void back() { if (currentStep.equals(stationConfigStep)) nameAndTemplateStep.enter(); }
  
  /**
   * Moves on only from the first step and only when its validate() passes;
   * stationConfigStep.enter() then builds the working copy.
   */
  public void next() { if (currentStep.equals(nameAndTemplateStep)) if (nameAndTemplateStep.validate()) stationConfigStep.enter(); }
  
  /**
   * Validates the config step, saves and closes config.bog, replaces any same-named station, moves
   * the working directory onto the target, closes the wizard and runs the selected final action;
   * returns false while validation fails.
   */
  public boolean finish()
  {
    if (stationConfigStep.validate())
    {
      // The config is saved and the file closed before its directory is moved.
      stationConfigStep.saveTemplateConfig();
      stationConfigStep.stationFile.close();

      FilePath targetStationPath =
        getStationPath(nameAndTemplateStep.stationNameTextField.getText());

      try {
        // A station directory matching the target name case-insensitively is deleted first; the
        // first step's validate() required the yes answer when such a directory was detected.
        BDirectory f = (BDirectory)BFileSystem.INSTANCE.findFile(getStationPath(null));
        if (f!= null)
        {
          BIFile[] kids = f.listFiles();
          for(BIFile kid: kids)
            if (kid.getFileName().equalsIgnoreCase(targetStationPath.getName()))
            {
              kid.delete();
              break;
            }
            
        }
      } catch(Exception e)
      {
        // don't worry - if we've been told to overwrite, but can't delete pre-existing,
        // we'll get an exception on the move operation below
      }
      
      try
      {
        // The whole working directory is moved onto the target, e.g. ~stations/Plant1Temp becomes
        // ~stations/Plant1.
        BFileSystem.INSTANCE.move(stationConfigStep.stationFile.getFilePath().getParent(),
          targetStationPath,
          shell.getContext());
      }
      catch (RuntimeException re)
      {
        throw re;
      }
      catch (Exception e)
      {
        throw new BajaRuntimeException(e);
      }

      // The wizard closes before the final action runs, so that action's dialogs and hyperlinks
      // act on the shell.
      getWizard().close();
      
      ((FinishCommand)stationConfigStep.finalActionsGroup.getSelected()).finish();

      return true;
    }
     return false;
  }
  public boolean cancel()
  {
    // Only a working copy built by enter() needs removing; failures of both steps are ignored and
    // cancel always returns true.
    if (stationConfigStep.stationFile != null)
    {
      try
      {
        stationConfigStep.stationFile.close();
      }
      catch (Exception e)
      {
        // ignore
      }
      try
      {
        BFileSystem.INSTANCE.delete(stationConfigStep.stationFile.getFilePath().getParent());
      }
      catch (Exception e)
      {
        // ignore
      }
    }
    return true; 
  }
  
///////////////////////////////////////////////////////////////////////////////////////////
// StationTemplateModel
///////////////////////////////////////////////////////////////////////////////////////////
  
  public class StationTemplateModel extends TableModel
  {
    public void selectionModified()
    {
      // Any selected row counts, and Next is enabled only when a valid name is also entered.
      nameAndTemplateStep.isStationSelected = (getTable().getSelection().getRow() >= 0);
      getWizard().setNextEnabled(nameAndTemplateStep.isNameEntered && nameAndTemplateStep.isStationSelected);
    }
    public int getRowCount()
    {
      return templates.size();
    }

    public int getColumnCount()
    {
      // Four columns: file name, vendor, version and description.
      return 4;
    }
    
    public String getColumnName(int col)
    {
      switch(col)
      {
        case 0:
          return LEXICON.getText("newStation.template.name");
        case 1:
          return LEXICON.getText("newStation.template.vendor");
        case 2:
          return LEXICON.getText("newStation.template.version");
        case 3:
          return LEXICON.getText("newStation.template.description");
      }
      return "";
    }

    public Object getValueAt(int row, int col)
    {
      // Rows map directly onto the templates list; the name column uses the same object's
      // deployable file name.
      BITemplate template = (BITemplate)templates.get(row);
        
      switch(col)
      {
        case 0:
          return ((BIDeployable)template).getFileName();
        case 1:
          return template.getVendor();
        case 2:
          return template.getVersion();
        case 3:
          return template.getDescription();
      }
      return "";
    }
    
    /**
     * The subject of a row is the template file itself.
     */
    public Object getSubject(int row)
    {
      return templates.get(row);
    }
  }
  
///////////////////////////////////////////////////////////////////////////////////////////
// AdminUsersModel
///////////////////////////////////////////////////////////////////////////////////////////
  
  public class AdminUsersModel extends TableModel
  {
    public void selectionModified()
    {
      // The Set Password button is re-enabled on every selection change, whatever the row.
      stationConfigStep.isUserSelected = (getTable().getSelection().getRow() >= 0);
      stationConfigStep.btnSetPassword.setEnabled(true);
    }
    public int getRowCount()
    {
      return adminUsers.size();
    }

    public int getColumnCount()
    {
      // Three columns: username, roles and whether the password was reset.
      return 3;
    }
    
    public String getColumnName(int col)
    { 
      switch(col)
      {
        case 0:
          return LEXICON.getText("newStation.username");
        case 1:
          return LEXICON.getText("newStation.role");
        case 2:
          return LEXICON.getText("newStation.adminPasswordModified");
      }
      return "";
    }

    public Object getValueAt(int row, int col)
    {
      BUser user = adminUsers.get(row);
        
      switch(col)
      {
        case 0:
          return user.getUsername();
        case 1:
          return user.getRoles();
        case 2:
          // The yes text appears once the user's name is in changedUsers, i.e. after a successful
          // reset since the last rebuild.
          return changedUsers.contains(user.getUsername()) ?
            LEXICON.getText("newStation.yes") : "";
      }
      return "";
    }
    
    public Object getSubject(int row)
    {
      // The subject of a row is the BUser itself.
      return adminUsers.get(row);
    }
  }

///////////////////////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////////////////////
  
  public static final BOrd STATION_TEMPLATE_DIR_ORD =
    BOrd.make("local:|file:~stationTemplates");
  
  /**
   * Lexicon for all of this wizard's texts, keyed by the wizard class.
   */
  private static final UiLexicon LEXICON = UiLexicon.makeUiLexicon(NewStationWizard.class);
  private static final BImage BANNER = BImage.make("module://icons/x32/newDatabase.png");
  public static final String STATION_TEMPLATE_DIR = "stationTemplates";
  private BNiagaraWbShell shell;
  private Step currentStep;
  /**
   * Filled once by the first step's constructor and never changed afterwards; its order defines
   * the template table rows.
   */
  private final List<BIFile> templates = new ArrayList<BIFile>();
  /**
   * Admin users of the current working copy, refilled by each rebuild in enter(); its order
   * defines the admin table rows.
   */
  private final List<BUser> adminUsers = new ArrayList<BUser>();
  /**
   * Usernames whose password has been reset since the last rebuild, cleared by enter().
   */
  private ArrayList<String> changedUsers = new ArrayList<String>();
  private NameAndTemplateStep nameAndTemplateStep;
  private StationConfigStep stationConfigStep;

}
