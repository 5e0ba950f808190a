package com.tridium.provisioningNiagara.ui.component;

import com.tridium.provisioningNiagara.component.BSetPropertyJobStep;
import com.tridium.ui.theme.Theme;
import com.tridium.workbench.fieldeditors.BBooleanFE;
import com.tridium.workbench.fieldeditors.BOrdFE;
import com.tridium.workbench.fieldeditors.BStringFE;
import com.tridium.workbench.fieldeditors.BTypeSpecFE;

import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * This is the field editor used in the BSetPropertyStepDialog.
 * 
 */
@NiagaraType
@NiagaraAction(
  name="typeModified",
  parameterType="BWidgetEvent",
  defaultValue="new BWidgetEvent()"
)
public class BSetPropertyStepEditor extends BWbEditor
{
  /**
   * Slot for the <code>typeModified</code> action.
   * The action is fired when user modifies the type in the
   * value editor, this event is used as a trigger for buiding
   * the new value editor.
   * @see com.tridium.provisioningNiagara.ui.component.BSetPropertyStepEditor#typeModified
   */
  public static final Action typeModified = newAction(0, new BWidgetEvent(), null);

  /**
   * Invoke the <code>typeModified</code> action.
   * The action is fired when user modifies the type in the
   * value editor, this event is used as a trigger for buiding
   * the new value editor.
   * @see com.tridium.provisioningNiagara.ui.component.BSetPropertyStepEditor#typeModified
   */
  public void typeModified(BWidgetEvent parameter) { invoke(typeModified, parameter, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetPropertyStepEditor.class);

////////////////////////////////////////////////////////////////
// BSetPropertyStepEditor
////////////////////////////////////////////////////////////////

  /**
   * This is the constructor.
   */
  public BSetPropertyStepEditor()
  {
    this(null);
  }  
  
  /**
   * This is the constructor.
   */
  public BSetPropertyStepEditor(BDialog parentDialog)
  {
    this.parentDialog = parentDialog;

    targetEditor = new BOrdFE();
    nameEditor = new BStringFE();
    typeEditor = new BTypeSpecFE();
    addIfMissingEditor  =new BBooleanFE();
    multipleTargetEditor = new BBooleanFE();
    
    BGridPane grid = new BGridPane(2);
    grid.add(null, new BLabel(LEX.getText("SetPropertyStepEditor.target")));
    grid.add(null, targetEditor);
    grid.add(null, new BLabel(LEX.getText("SetPropertyStepEditor.name")));
    grid.add(null, nameEditor);
    grid.add(null, new BLabel(LEX.getText("SetPropertyStepEditor.type")));
    grid.add(null, typeEditor);
    grid.add(null, new BLabel(LEX.getText("SetPropertyStepEditor.addIfMissing")));
    grid.add(null, addIfMissingEditor);
    grid.add(null, new BLabel(LEX.getText("SetPropertyStepEditor.multipleTarget")));
    grid.add(null, multipleTargetEditor);  

    // Type and multi-target changes both fire typeModified so the value editor is rebuilt; the
    // type editor is also linked to setModified so the change marks the editor modified.
    linkTo("linkA", typeEditor, BWbPlugin.setModified, typeModified);
    linkTo("linkB", targetEditor, BWbPlugin.setModified, setModified);
    linkTo("linkC", nameEditor, BWbPlugin.setModified, setModified);
    linkTo("linkD", typeEditor, BWbPlugin.setModified, setModified);
    linkTo("linkE", addIfMissingEditor, BWbPlugin.setModified, setModified);
    linkTo("linkG", multipleTargetEditor, BWbPlugin.setModified, typeModified);

    
    content = new BEdgePane();  
    content.setTop(grid);
    
    editorPane = new BBorderPane();  
    editorPane.setPadding(BInsets.make(0.0, 0.0, 0.0, 0.0));
    BGridPane editorGrid = new BGridPane(1);
    editorGrid.setHalign(BHalign.left);
    editorGrid.setValign(BValign.top);
    editorGrid.add(null, editorPane);
    BScrollPane scrollPane = new BScrollPane(new BBorderPane(editorGrid, LEX.getText("SetPropertyStepEditor.value")));
    scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scrollPane.setViewportBackground(Theme.scrollPane().getControlBackground());

    content.setCenter(scrollPane);
    
    setContent(content);

  }

  /**
   * This method is to update the size of the dialog,this method is supposed to be
   * called every time the parent dialog window's property values are changed.
   */
  private void updateSize()
  {
    if (parentDialog!=null)
    {
      parentDialog.computePreferredSize();
      parentDialog.setSize(parentDialog.getPreferredWidth(),parentDialog.getPreferredHeight());
      parentDialog.setBoundsCenteredOnOwner();
    }
  }

  /**
   * Initializes the editor to the values from the step object.
   */
  @Override
  protected void doLoadValue(BObject value, Context cx) throws Exception
  {
    // The facets restrict type choices to BValue types and hide interfaces in the type editor.
    cx = new BasicContext(cx, BFacets.make(BFacets.make("targetType", BValue.TYPE.toString()), "showInterface", BBoolean.FALSE));
    BSetPropertyJobStep step = (BSetPropertyJobStep)value;
    targetEditor.loadValue(step.getTarget());
    nameEditor.loadValue(step.get(BSetPropertyJobStep.propertyName), cx);
    addIfMissingEditor.loadValue(BBoolean.make(step.getAddIfMissing()), cx);
    // The step's initialized value decides both the type shown and the starting value of the value
    // editor.
    propertyValue = step.getInitializedValue();
    typeEditor.loadValue(propertyValue.getType().getTypeSpec(), cx);
    isMultipleTarget = BBoolean.make(step.getMultiTarget());
    multipleTargetEditor.loadValue(isMultipleTarget,cx);
    
    //use a BSetPropertyByStationEditor which
    //displays values for the property targets.
    if (isMultipleTarget.getBoolean())
    {
      BSetPropertyByStationEditor editor = new BSetPropertyByStationEditor(this);
      //load by station target values from the BVector list in step object of current job
      BVector targetValues = (BVector)step.get(BSetPropertyJobStep.targetValueList);
      // A step that already has per-station values shows them; otherwise the single value is
      // copied into every device row.
      if (targetValues.getDynamicPropertiesArray().length > 0)
      {
        editor.loadByStationValues(step, cx);
      }
      else
      {
        editor.loadValue(propertyValue, cx);
      }
      valueEditor = editor;
      linkTo("linkF", valueEditor, BWbPlugin.setModified, setModified);
    }
    else{
      // Create the value editor
      valueEditor = BWbFieldEditor.makeFor(propertyValue);
      valueEditor.loadValue(propertyValue, cx);
      linkTo("linkF", valueEditor, BWbPlugin.setModified, setModified);
    }
    
    editorPane.setContent(valueEditor);
    updateSize();
  }
  
  /**
   * This action is handler for when a different type in type editor is
   * selected by the user.  It updates the editor to display the new editor for that type.
   */
  public void doTypeModified(BWidgetEvent event) throws Exception
  {
    // Compares against the remembered type and multi-target flag, so the editor is only rebuilt
    // when one of them really changes and typed values are kept otherwise.
    BBoolean multipleTargetSelection = (BBoolean)multipleTargetEditor.saveValue();
    Type type = ((BTypeSpec)typeEditor.saveValue()).getResolvedType();

    if (!type.equals(propertyValue.getType()) ||
        (multipleTargetSelection != null && !multipleTargetSelection.equals(isMultipleTarget)))
    {
      isMultipleTarget = multipleTargetSelection;
      // Get the default value from the type
      propertyValue = (BValue)type.getInstance();
      //use a by station editor for multiple targets
      if (isMultipleTarget.getBoolean())
        valueEditor = new BSetPropertyByStationEditor(this);
      else
        // Create the value editor
        valueEditor = BWbFieldEditor.makeFor(propertyValue);

      // Initialize with the value
      valueEditor.loadValue(propertyValue);
      
      // Re-link the delegate
      remove("linkF");
      linkTo("linkF", valueEditor, BWbPlugin.setModified, setModified);
      
      // Resize dialog as new editor may be larger
      editorPane.setContent(valueEditor);
      updateSize();
    }
  }  
  
  /**
   * Saves the editor's settings to the step.
   */
  @Override
  protected BObject doSaveValue(BObject value, Context cx) throws Exception
  {
    BOrd target = (BOrd)targetEditor.saveValue(cx);
    BString name = (BString)nameEditor.saveValue(cx);
    BValue propertyValue = (BValue)valueEditor.saveValue(cx);
    BBoolean addIfMissing = (BBoolean)addIfMissingEditor.saveValue(cx);
    BBoolean multipleTarget = (BBoolean)multipleTargetEditor.saveValue(cx);
    
    if (target.isNull())
    {
      throw new LocalizableException("provisioningNiagara", "SetPropertyStepEditor.error.targetRequired");
    }
    if (name.getString().isEmpty())
    {
      throw new LocalizableException("provisioningNiagara", "SetPropertyStepEditor.error.nameRequired");
    }
    
    BSetPropertyJobStep step = (BSetPropertyJobStep)value;
    step.setTarget(target);
    step.set(BSetPropertyJobStep.propertyName, name);
    // In multi-target mode the saved value comes from the by-station editor, which is used as the
    // step's initialized value.
    step.initValue(propertyValue);
    step.set(BSetPropertyJobStep.addIfMissing, addIfMissing);
    step.set(BSetPropertyJobStep.multiTarget, multipleTarget);

    // Store the per-station values for multiple targets
    if (multipleTarget.getBoolean())
      setByStationValues(step, cx);
    return step;
  }
  
  /**
   * Sets values for different target stations in a by station job.
   * Adds value editor and values only for by station job.
   */
  private void setByStationValues(BSetPropertyJobStep step, Context cx) throws Exception
  {
    //remove all previous values
    Property[] byStationProperties = step.getTargetValueList().getDynamicPropertiesArray();
    for (Property p : byStationProperties)
    {
      step.getTargetValueList().remove(p);
    }
    
    //Update and save values for the current dialog
    if ((valueEditor != null) && (valueEditor instanceof BSetPropertyByStationEditor))
    {
      for (String deviceName : ((BSetPropertyByStationEditor)valueEditor).getFieldEditorEntryNames())
      {
        //save the value from all the field editors in this by station job
        BWbEditor byStationEditor = (BWbEditor)((BSetPropertyByStationEditor)valueEditor).getGridPane().get(deviceName);
        BValue byStationValue = (BValue)byStationEditor.saveValue(cx);
        step.addByStationValue(deviceName, byStationValue);
      }
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
  
  private BWbEditor valueEditor;
  private BValue propertyValue;
  private BBoolean isMultipleTarget;
  
  private final BOrdFE targetEditor;
  private final BStringFE nameEditor;
  private final BTypeSpecFE typeEditor;
  private final BBooleanFE addIfMissingEditor;
  private final BBooleanFE multipleTargetEditor;
  private final BEdgePane content;
  private final BBorderPane editorPane;
  public final BDialog parentDialog; 
  
  private static final Lexicon LEX = Lexicon.make("provisioningNiagara");

}
