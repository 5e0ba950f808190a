/*
 * Shows a data recovery configuration as a two-column grid of labelled editors and writes edited
 * values back onto it. doLoadValue builds a new grid on every load, fills each editor from the
 * config, starts everything read-only, routes each editor's modified event to setModified, and
 * then subscribes to the config's component events so later property changes refresh the matching
 * editor. doSaveValue copies the same six editors back onto the config, doSetReadonly switches
 * them together, and deactivated drops the widget references, which is why handleComponentEvent
 * null-checks each one. A nested command opens a directory chooser and writes the chosen path into
 * one of the two directory text fields.
 */
package com.tridium.platDataRecovery.ui;

import com.tridium.platDataRecovery.config.BDataRecoveryConfig;
import com.tridium.platDataRecovery.config.BDataRecoveryFullPolicy;
import com.tridium.platDataRecovery.config.BDataRecoveryPersistenceCapacity;
import com.tridium.ui.theme.Theme;
import com.tridium.util.ObjectUtil;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.file.BDirectoryChooser;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BDataRecoveryConfigEditor: <br>
 * A {@link BWbComponentView} for the {@link BDataRecoveryConfig}
 *
 */
public class BDataRecoveryConfigEditor
  extends BWbComponentView
{
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDataRecoveryConfigEditor.class);

  public BDataRecoveryConfigEditor()
  {
    // Automatic registration is turned off because doLoadValue registers explicitly on the loaded
    // config, after every editor field has been assigned.
    autoRegisterForComponentEvents = false;
  }

  public void deactivated()
  {
    super.deactivated();
    // After these fields are cleared, handleComponentEvent skips the matching editors. doSaveValue
    // and doSetReadonly use the fields without null checks, so they depend on doLoadValue having
    // run since the last deactivation.
    totalDataRecoverySizeFE = null;
    numberDataRecoveryBlocksFE = null;
    activeDirectoryFE = null;
    activeDirButton = null;
    persistentDirectoryFE = null;
    persistentDirButton = null;
    activeFullPolicyFE = null;
    persistentCapacityFE = null;
  }

////////////////////////////////////////////////////////////////
// Attachment Callbacks
////////////////////////////////////////////////////////////////
  protected final void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BDataRecoveryConfig currentConfig = (BDataRecoveryConfig) value;
      
    // Leases the config to depth 3 before any of its properties are read below.
    currentConfig.lease(3);

    // Config Pane
    BGridPane configPane = new BGridPane(2);
    // Column 0 holds labels and column 1 holds editors. Stretching column 1 lets the editor column
    // take the spare width.
    configPane.setValign(BValign.top);
    configPane.setHalign(BHalign.left);
    configPane.setColumnAlign(BHalign.fill);
    configPane.setStretchColumn(1);
    configPane.setColumnGap(10);
    configPane.setRowGap(6);
    configPane.setColorRows(false);

    // The field is assigned inside the call, so it refers to the editor itself and not to the
    // left-aligned wrapper pane that goes into the grid.
    addLabelWidgetPair(configPane, text("config.totalSize.label"), left(totalDataRecoverySizeFE = new BIntegerFE()), true);
    // Passing the property's slot facets lets the editor format the value the same way the
    // property is defined.
    totalDataRecoverySizeFE.loadValue(BInteger.make(currentConfig.getDataRecoverySize()),
      currentConfig.getSlotFacets(BDataRecoveryConfig.dataRecoverySize));
    totalDataRecoverySizeFE.setReadonly(true);
    // Any edit in this field editor calls the view's setModified, which marks the view as changed
    // so that a save can follow.
    linkTo(null, totalDataRecoverySizeFE, BIntegerFE.pluginModified, setModified);

    addLabelWidgetPair(configPane, text("config.numberBlocks.label"), left(numberDataRecoveryBlocksFE = new BIntegerFE()), true);
    numberDataRecoveryBlocksFE.loadValue(BInteger.make(currentConfig.getNumberBlocks()),
      currentConfig.getSlotFacets(BDataRecoveryConfig.numberBlocks));
    numberDataRecoveryBlocksFE.setReadonly(true);
    linkTo(null, numberDataRecoveryBlocksFE, BIntegerFE.pluginModified, setModified);

    // The text field is 30 columns wide. The browse command gets this same instance so it can
    // write the chosen path into it.
    activeDirectoryFE = new BTextField("", 30);
    activeDirButton = new BButton(new BrowseDataRecoveryDirectory(this, activeDirectoryFE));
    activeDirButton.setButtonStyle(BButtonStyle.toolBar);
    BGridPane activeDir = new BGridPane(2);
    activeDir.add(null, activeDirectoryFE);
    activeDir.add(null, activeDirButton);
    addLabelWidgetPair(configPane, text("config.activeDirectory.label"), left(activeDir), true);
    activeDirectoryFE.setText(currentConfig.getActiveDirectory());
    // The field and its button start disabled. Only doSetReadonly(false) makes them editable.
    activeDirectoryFE.setEditable(false);
    activeDirButton.setEnabled(false);
    linkTo(null, activeDirectoryFE, BTextField.textModified, setModified);

    persistentDirectoryFE = new BTextField("", 30);
    persistentDirButton = new BButton(new BrowseDataRecoveryDirectory(this, persistentDirectoryFE));
    persistentDirButton.setButtonStyle(BButtonStyle.toolBar);
    BGridPane persistentDir = new BGridPane(2);
    persistentDir.add(null, persistentDirectoryFE);
    persistentDir.add(null, persistentDirButton);
    addLabelWidgetPair(configPane, text("config.persistentDirectory.label"), left(persistentDir), true);
    persistentDirectoryFE.setText(currentConfig.getPersistentDirectory());
    persistentDirectoryFE.setEditable(false);
    persistentDirButton.setEnabled(false);
    linkTo(null, persistentDirectoryFE, BTextField.textModified, setModified);

    addLabelWidgetPair(configPane, text("config.fullPolicy.label"), left(activeFullPolicyFE = new BFrozenEnumFE()), true);
    activeFullPolicyFE.loadValue(currentConfig.getActiveFullPolicy(), currentConfig.getSlotFacets(BDataRecoveryConfig.activeFullPolicy));
    activeFullPolicyFE.setReadonly(true);
    linkTo(null, activeFullPolicyFE, BBooleanFE.pluginModified, setModified);

    addLabelWidgetPair(configPane, text("config.storageCapacity.label"), left(persistentCapacityFE = new BDataRecoveryPersistenceCapacityFE()), true);
    persistentCapacityFE.loadValue(currentConfig.getPersistentStorageCapacity(), currentConfig.getSlotFacets(BDataRecoveryConfig.persistentStorageCapacity));
    persistentCapacityFE.setReadonly(true);
    linkTo(null, persistentCapacityFE, BDataRecoveryPersistenceCapacityFE.pluginModified, setModified);

    // Integer.MAX_VALUE is passed as the depth. setContent runs after registration, so the whole
    // grid is shown in one step.
    registerForComponentEvents(currentConfig, Integer.MAX_VALUE);
    setContent(configPane);
  }

  protected final BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // The config passed in is changed in place and then returned. No copy is made.
    BDataRecoveryConfig dataRecoveryConfig = (BDataRecoveryConfig) value;

    int tempIntValue = ((BInteger) totalDataRecoverySizeFE.saveValue(cx)).getInt();
    dataRecoveryConfig.setDataRecoverySize(tempIntValue);


    tempIntValue = ((BInteger) numberDataRecoveryBlocksFE.saveValue(cx)).getInt();
    dataRecoveryConfig.setNumberBlocks(tempIntValue);

    // Directory text is saved exactly as typed. Only the event path trims it.
    String tempStringValue = activeDirectoryFE.getText();
    dataRecoveryConfig.setActiveDirectory(tempStringValue);

    tempStringValue = persistentDirectoryFE.getText();
    dataRecoveryConfig.setPersistentDirectory(tempStringValue);

    BDataRecoveryFullPolicy tempFullPolicy = (BDataRecoveryFullPolicy)activeFullPolicyFE.saveValue(cx);
    dataRecoveryConfig.setActiveFullPolicy(tempFullPolicy);

    BDataRecoveryPersistenceCapacity tempCapacity = (BDataRecoveryPersistenceCapacity)persistentCapacityFE.saveValue(cx);
    dataRecoveryConfig.setPersistentStorageCapacity(tempCapacity);


    return dataRecoveryConfig;
  }


  /**
   * Field editors take setReadonly directly. Text fields need both enabled and editable, and
   * buttons need enabled. For example, readonly=false gives enabled=true, which unlocks both
   * directory fields and their browse buttons.
   */
  public final void doSetReadonly(boolean readonly) {
    boolean enabled = !readonly;
    totalDataRecoverySizeFE.setReadonly(readonly);
    numberDataRecoveryBlocksFE.setReadonly(readonly);
    activeDirectoryFE.setEnabled(enabled);
    activeDirectoryFE.setEditable(enabled);
    activeDirButton.setEnabled(enabled);
    persistentDirectoryFE.setEnabled(enabled);
    persistentDirectoryFE.setEditable(enabled);
    persistentDirButton.setEnabled(enabled);
    activeFullPolicyFE.setReadonly(readonly);
    persistentCapacityFE.setReadonly(readonly);
  }

////////////////////////////////////////////////////////////////
// Component Events
////////////////////////////////////////////////////////////////
  @Override
  public final void handleComponentEvent(BComponentEvent evt)
  {
    // Only property-slot events from a BDataRecoveryConfig are handled here. Every other event
    // goes to the superclass.
    if (evt.getSlot().isProperty())
    {
      if (evt.getSourceComponent() instanceof BDataRecoveryConfig)
      {
        BDataRecoveryConfig config = (BDataRecoveryConfig) evt.getSourceComponent();
        Property property = evt.getSlot().asProperty();
        // The value is read fresh from the config instead of from the event, so the editor shows
        // the property's current value.
        Object propertyValue = config.get(property);
        // Properties are compared by identity against the config's static slots. A property
        // outside these six is ignored and is not passed to super.
        if (property == BDataRecoveryConfig.dataRecoverySize)
        {
          if (totalDataRecoverySizeFE != null)
          {
            totalDataRecoverySizeFE.loadValue((BInteger)propertyValue,config.getSlotFacets(BDataRecoveryConfig.dataRecoverySize));
          }
        }
        else if (property == BDataRecoveryConfig.numberBlocks)
        {
          if (numberDataRecoveryBlocksFE != null)
          {
            numberDataRecoveryBlocksFE.loadValue((BInteger)propertyValue,config.getSlotFacets(BDataRecoveryConfig.numberBlocks));
          }
        }
        else if (property == BDataRecoveryConfig.activeDirectory)
        {
          if (activeDirectoryFE != null)
          {
            // The value is trimmed before display, so " /data " is shown as "/data".
            activeDirectoryFE.setText(propertyValue.toString().trim());
          }
        }
        else if (property == BDataRecoveryConfig.persistentDirectory)
        {
          if (persistentDirectoryFE != null)
          {
            persistentDirectoryFE.setText(propertyValue.toString().trim());
          }
        }
        else if (property == BDataRecoveryConfig.activeFullPolicy)
        {
          if (activeFullPolicyFE != null)
          {
            activeFullPolicyFE.loadValue((BDataRecoveryFullPolicy)propertyValue,config.getSlotFacets(BDataRecoveryConfig.activeFullPolicy));
          }
        }
        else if (property == BDataRecoveryConfig.persistentStorageCapacity)
        {
          if (persistentCapacityFE != null)
          {
            persistentCapacityFE.loadValue((BDataRecoveryPersistenceCapacity)propertyValue,config.getSlotFacets(BDataRecoveryConfig.persistentStorageCapacity));
          }
        }
      }
      else
      {
        super.handleComponentEvent(evt);
      }
    }
    else
    {
      super.handleComponentEvent(evt);
    }
  }

////////////////////////////////////////////////////////////////
// BrowseDataRecoveryDirectory class
////////////////////////////////////////////////////////////////
  private static class BrowseDataRecoveryDirectory
    extends Command
  {
    /**
     * The empty label leaves the button with only its icon.
     */
    public BrowseDataRecoveryDirectory(BWidget owner, BTextField moduleDir)
    {
      super(owner, "");
      directory = moduleDir;
    }

    public BImage getIcon() { return openIcon; }
    public CommandArtifact doInvoke()
    {
      // show returns null when the chooser is cancelled, and in that case the text field keeps its
      // old value.
      BOrd file = BDirectoryChooser.make(getOwner()).show();
      if (file != null)
      {
        // The ord is split into its queries and the body of the last one becomes the text. For
        // example, "local:|file:/dir" gives "/dir".
        OrdQuery[] q = file.parse();
        directory.setText(q[q.length-1].getBody());
        directory.repaint();
      }
      // The command returns no artifact.
      return null;
    }

    /**
     * This is the text field that a successful browse overwrites. It is shared with the view that
     * created the command.
     */
    BTextField directory;
  }

////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////
  public static BLabel makeLabel(String text, boolean bold)
  {
    return makeLabel(text, bold, BHalign.left);
  }

  /**
   * A null text becomes an empty label instead of failing. Bold uses the theme's bold widget font.
   */
  public static BLabel makeLabel(String text, boolean bold, BHalign align)
  {
    BLabel result = new BLabel(text == null ? "" : text, align);
    if (bold)
    {
      result.setFont(BOLD_TEXT_FONT);
    }

    return result;
  }

  private static String text(String key)
  {
    // Keys are prefixed before lookup, so "config.totalSize.label" is read as
    // "DataRecoveryService.config.totalSize.label" from the platDataRecovery lexicon.
    return lex.getText("DataRecoveryService."+key);
  }

  private static BWidget left(BWidget content)
  {
    // Wrapping a widget in a one-column, left-aligned pane keeps it at its preferred width inside
    // the stretched grid column.
    BGridPane result = new BGridPane(1);
    result.setHalign(BHalign.left);
    result.setColumnAlign(BHalign.left);
    result.add(null, content);
    return result;
  }

  private static void addLabelWidgetPair(BGridPane grid, String text, BWidget widget, boolean bold)
  {
    // The label's slot name comes from its text: it is trimmed, cut to 10 characters, escaped for
    // slot paths, and then made unique against the slots already in the grid. For example,
    // "Persistent Directory" starts as "Persistent", and a later label with the same first ten
    // characters gets a different unique name.
    String fieldName = text.trim();
    if (fieldName.length() > 10)            // truncate really long names
    {
       fieldName = fieldName.substring(0, 10);
    }
    fieldName = ObjectUtil.generateUniqueName(SlotPath.escape(fieldName), new NameContainer(grid));

    // The named label is added first and the unnamed widget second. Adding exactly two children
    // per call keeps the label and editor columns lined up in the two-column grid.
    grid.add(fieldName, makeLabel(text, bold));
    grid.add(null, widget);
  }

  /**
   * Lets ObjectUtil test whether a candidate name is taken by looking up slots on a BComplex.
   */
  private static final class NameContainer
    implements ObjectUtil.NameContainer
  {

    public NameContainer(BComplex pComplex)
    {
      complex = pComplex;
    }

    public boolean contains(String name)
    {
      // A name counts as taken when the wrapped object already has a slot with that name.
      return complex.getSlot(name) != null;
    }

    /**
     * This is the object whose slots define which names are taken. Here it is the grid being
     * filled.
     */
    BComplex complex = null;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  private static final BFont BOLD_TEXT_FONT = Theme.widget().getBoldText();
  private static final Lexicon lex = Lexicon.make("platDataRecovery");

  /**
   * These editor references are set by doLoadValue and cleared by deactivated.
   */
  private BIntegerFE totalDataRecoverySizeFE = null;
  private BIntegerFE numberDataRecoveryBlocksFE = null;
  private BTextField activeDirectoryFE = null;
  private BButton activeDirButton = null;
  private BTextField persistentDirectoryFE = null;
  private BButton persistentDirButton = null;
  private BFrozenEnumFE activeFullPolicyFE = null;
  private BDataRecoveryPersistenceCapacityFE persistentCapacityFE = null;

  /**
   * This icon is shared by both browse buttons through BrowseDataRecoveryDirectory.getIcon.
   */
  static BImage openIcon = BImage.make("module://icons/x16/open.png");

}
