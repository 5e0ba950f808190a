/*
 * Builds a workbench editor that shows one value editor per Niagara station in a two-column grid,
 * with a station-name label on the left and an editor named after that station on the right.
 * doLoadValue asks the parent dialog's network for its batch devices and seeds every row with the
 * same value. loadByStationValues instead rebuilds the grid from a step's stored target value
 * list, one row per dynamic property. The grid and a list of entry names in row order are kept in
 * fields and exposed package-privately so other code can look up each station's editor by name.
 */
package com.tridium.provisioningNiagara.ui.component;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.provisioningNiagara.BNiagaraNetworkBatchAgent;
import com.tridium.provisioningNiagara.component.BSetPropertyJobStep;
import com.tridium.ui.theme.Theme;

import java.util.ArrayList;
import java.util.List;

import javax.baja.driver.BDevice;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * This class is used to set the properties in a Job Target 
 * which is a list of Niagara Stations.
 * 
 */
@NiagaraType
public class BSetPropertyByStationEditor extends BWbEditor
{

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetPropertyByStationEditor.class);

////////////////////////////////////////////////////////////////
// BSetPropertyByStationEditor
////////////////////////////////////////////////////////////////
/**
 * This is the constructor.
 */
public BSetPropertyByStationEditor()
{
  // Passes a null parent; doLoadValue reads parentEditor.parentDialog, so it needs an instance
  // made with the other constructor.
  this(null);
}  

/**
 * This is the constructor.
 */
public BSetPropertyByStationEditor(BSetPropertyStepEditor parentEditor)
{
  this.parentEditor = parentEditor;   
}  

protected void doLoadValue(BObject value, Context cx) throws Exception
{
  // The loaded object must be a BValue, or this cast throws.
  BValue propertyValue = (BValue)value;
  // A fresh list on each load keeps names from an earlier load out of the result.
  fieldEditorEntryNames = new ArrayList<String>();
  
  //build a table for the names and property fields
  gridPane = new BGridPane(2);
  gridPane.setRowGap(10.0);
  gridPane.setColumnGap(10.0);
  gridPane.setColorRows(true);
  
  // The parent's dialog must be a BSetPropertyStepDialog; it supplies the network the stations
  // come from.
  BSetPropertyStepDialog dialog = (BSetPropertyStepDialog)parentEditor.parentDialog;
  BNiagaraNetwork network = dialog.getNetworkExt().getNetwork();
  //temporarily lease it to get the stations,so that it can be used for getting property values from stations
  network.lease(2);
  BDevice[] devices = BNiagaraNetworkBatchAgent.INSTANCE.listBatchDevices(network);
  // With no stations, a warning label becomes the whole content and the name list stays empty.
  if (devices.length == 0)
  {
    // Print a warning
    BLabel label = new BLabel(BImage.make(BIcon.std("warning.png")), LEX.getText("SetPropertyByStationEditor.noStations"));
    setContent(label);
    return;
  }
  for (BDevice device : devices)
  {
    String deviceName = device.getDisplayName(cx);
    gridPane.add(null, new BLabel(deviceName));
    // Each station gets its own editor, but all are built from the same value, so every row starts
    // out equal.
    BWbEditor valueEditor = BWbFieldEditor.makeFor(propertyValue, cx);
    valueEditor.loadValue(propertyValue);
    // The editor is added under the station's display name, which is also recorded in
    // fieldEditorEntryNames for lookup.
    gridPane.add(deviceName, valueEditor);
    fieldEditorEntryNames.add(deviceName);
  }
  
  gridPane.computePreferredSize();
  BScrollPane scrollPane = new BScrollPane(new BBorderPane(gridPane, BBorder.inset, BInsets.make(0.0, 0.0, 0.0, 0.0)));
  scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
  scrollPane.setViewportBackground(Theme.scrollPane().getControlBackground());

  BConstrainedPane cpane = new BConstrainedPane(scrollPane);
  cpane.setMaxWidth(MULTI_TARGET_EDITOR_MAX_WIDTH);
  // For a grid whose preferred width is 300, this requests a fixed size of 350 by 200, with the
  // maximum width set to 600.
  cpane.setFixedSize(gridPane.getPreferredWidth() + MULTI_TARGET_EDITOR_WIDTH_BUFFER, MULTI_TARGET_EDITOR_HEIGHT);
  
  BEdgePane byStationPane = new BEdgePane();
  byStationPane.setTop(new BLabel(LEX.getText("SetPropertyByStationEditor.instruction"))); 
  byStationPane.setCenter(cpane);  
  setContent(byStationPane);
}

/**
 * Loads values from the BVector list into the table.
 */
public void loadByStationValues(BSetPropertyJobStep step, Context cx)
{
  // Each dynamic property name is treated as a station name and its value as that station's value.
  Property[] byStationProperties = step.getTargetValueList().getDynamicPropertiesArray();
  // The table is built here, as doLoadValue does not run for a step loaded this way.
  fieldEditorEntryNames = new ArrayList<String>();
  gridPane = new BGridPane(2);
  // Load values from list
  if ((byStationProperties != null) && (byStationProperties.length > 0))
  {
    for (Property p : byStationProperties)
    {
      String deviceName = p.getName();
      BValue value = step.getTargetValueList().get(deviceName);
      BWbEditor valueEditor = BWbFieldEditor.makeFor(value, cx);
      valueEditor.loadValue(value);
      gridPane.add(null, new BLabel(deviceName));
      gridPane.add(deviceName, valueEditor);
      fieldEditorEntryNames.add(deviceName);
    }
  }
  // Unlike doLoadValue, the grid is shown directly, without the scroll pane, size limits or
  // instruction label.
  setContent(gridPane);
}

/**
 * Returns the live grid, which is null until one of the load methods has run.
 */
BGridPane getGridPane()
{
  return gridPane;
}

List<String> getFieldEditorEntryNames()
{
  return fieldEditorEntryNames;
}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

private final BSetPropertyStepEditor parentEditor;
private BGridPane gridPane;
/**
 * Holds one name per editor row, in the same order as the rows were added.
 */
private List<String> fieldEditorEntryNames;

private static final Lexicon LEX = Lexicon.make("provisioningNiagara");
private static final int MULTI_TARGET_EDITOR_WIDTH_BUFFER = 50;
private static final int MULTI_TARGET_EDITOR_MAX_WIDTH = 600;
private static final int MULTI_TARGET_EDITOR_HEIGHT = 200;
}
