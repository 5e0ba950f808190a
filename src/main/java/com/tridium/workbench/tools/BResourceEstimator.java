/*
 * Workbench view that estimates a station's resource usage from counts the user types in.
 * doLoadValue ignores the loaded value and builds a three-column grid in which each row holds a
 * label, an editor and that row's total. Every editor, every drop-down and the Calculate button is
 * linked to the calculate action, which the framework routes to doCalculate. doCalculate reads all
 * the editors, converts them into resource units with fixed unit constants, and writes each row
 * total and the grand total through ResourceReport.rustr. The two methods share the editor and
 * label fields, so doCalculate depends on doLoadValue having built the view first.
 */
package com.tridium.workbench.tools;

import com.tridium.sys.resource.ResourceReport;
import com.tridium.workbench.fieldeditors.BIntegerFE;

import javax.baja.gx.BInsets;
import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BButton;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.view.BWbView;

public class BResourceEstimator
  extends BWbView
{
  /**
   * Action with no flags and no argument. Invoking it runs doCalculate, so any linked change
   * recomputes every total.
   */
  public static final Action calculate = newAction(0, null);

  public void calculate()
  {
    invoke(calculate, null, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * @return the Type for this class.
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BResourceEstimator.class);
  
////////////////////////////////////////////////////////////////
// BWbView
////////////////////////////////////////////////////////////////
  public void doLoadValue(BObject value, Context cx)
    throws Exception
  {

    // Create the entry grid
    BGridPane entryPane = new BGridPane(3);

    entryPane.setHalign(BHalign.left);
    entryPane.setValign(BValign.top);

    entryPane.setColorRows(true);
    // Column 1 holds the editors, so it takes any spare width, while columns 0 and 2 hold labels
    // and totals.
    entryPane.setStretchColumn(1); 
    entryPane.setColumnGap(8);

    //Logicize Size Row
    multiplierSize  = new BListDropDown();
    BList list = multiplierSize.getList();

    // Add an entry to the drop down for each multiplier with its percentage
    list.addItem(lexicon.getText("resourceEstimator.none")+ " (" + NONE + "%)");
    list.addItem(lexicon.getText("resourceEstimator.small")+ " (" + SMALL + "%)");
    list.addItem(lexicon.getText("resourceEstimator.medium")+ " (" + MEDIUM + "%)");
    list.addItem(lexicon.getText("resourceEstimator.large")+ " (" + LARGE + "%)");

    // The item order must match the switch in doCalculate: index 0 is none, 1 small, 2 medium and
    // 3 large. Index 2 starts the view at Medium, the same value doCalculate falls back to.
    multiplierSize.setSelectedIndex(2);
    // A new multiplier choice recalculates at once, without waiting for the button.
    linkTo(multiplierSize,BListDropDown.listActionPerformed,calculate);

    entryPane.add("logicizeLbl", new BLabel(lexicon.getText("resourceEstimator.addMultiplier")));

    entryPane.add("logicSizeFE",multiplierSize);

    // The multiplier row has no total of its own, so an empty label fills the third column and
    // keeps the grid three cells wide.
    entryPane.add("logicSizeTotal",new BLabel());

    
    // Each call adds one full grid row. The rule text is plain display text written apart from the
    // unit constants, so a change to DN_UNIT, D_UNIT, PP_UNIT or PC_UNIT needs the matching string
    // changed as well.
    addIntFieldEditor(entryPane,
                      deviceNetworks,
                      "resourceEstimator.deviceNetworks", "x 100,000 + " + lexicon.getText("resourceEstimator.multiplier"),
                      deviceNetworksTotal);
    addIntFieldEditor(entryPane,
                      devices,
                      "resourceEstimator.devices", "x 5000 + " + lexicon.getText("resourceEstimator.multiplier"),
                      devicesTotal);
    addIntFieldEditor(entryPane,
                      proxyPoints,
                      "resourceEstimator.proxyPoints", "x 250 + " + lexicon.getText("resourceEstimator.multiplier"),
                      proxyPointsTotal);
    addIntFieldEditor(entryPane,
                      programComponents,
                      "resourceEstimator.programComponents", "x 3000 + " + lexicon.getText("resourceEstimator.multiplier"),
                      programComponentsTotal);

    addHistorySection(entryPane);

    // The rule reads 'x 1' because doCalculate adds the entered alarm capacity as it stands, with
    // no unit and no multiplier.
    addIntFieldEditor(entryPane,
                      alarmDbSize,
                      "resourceEstimator.alarmDbCapacity", "x 1",
                      alarmDbTotal);

    // calculate button
    calcCommand = new Command(this,
                                    lexicon.module,
                                    "resourceEstimator.calculate")
    {
      // The button runs the same action as an editor change, so there is only one calculation
      // path.
      public CommandArtifact doInvoke()
        throws Exception
      {
        calculate();
        return null;
      }
    };
    BButton calcBtn = new BButton(calcCommand);
    
    // Resource Usage Results
    result = new BLabel(ResourceReport.rustr(0));

    // Six empty cells make two blank spacer rows in the three-column grid. The trailing '?' in
    // each name lets the framework generate a unique name, so the repeated names do not clash.
    entryPane.add("blank?", new BLabel());
    entryPane.add("blank?", new BLabel());
    entryPane.add("blank?", new BLabel());
    entryPane.add("blank?", new BLabel());
    entryPane.add("blank?", new BLabel());
    entryPane.add("blank?", new BLabel());

    // Next come a row of total label, gap and grand total, then a row with the button in the third
    // column. The cell count must stay a multiple of three, or every later cell shifts.
    entryPane.add("ruLabel", new BLabel(lexicon.getText("resourceEstimator.total")));
    entryPane.add("blank?", new BLabel());
    entryPane.add("ru", result);
    entryPane.add("blank?", new BLabel());
    entryPane.add("blank?", new BLabel());

    entryPane.add("calc", new BBorderPane(calcBtn));

    // A solid border frames the grid, and an inset border with default insets pads it from the
    // edges of the view.
    setContent(new BBorderPane(new BBorderPane(entryPane, BBorder.solid), BBorder.inset, BInsets.DEFAULT));

  }

  /**
   * Adds one three-cell row: the label looked up from the lexicon key, a two-column sub-grid of
   * editor and rule text, and the total label. The editor starts at 0 and its actionPerformed is
   * linked to calculate. The total starts as the zero-unit string, so the row shows a value before
   * any calculation.
   */
  private void addIntFieldEditor(BGridPane gp, BIntegerFE fe, String label, String rule, 
                                 BLabel totalFE)
  {
    fe.loadValue(BInteger.make(0));
    linkTo(fe,BWbPlugin.actionPerformed,calculate);    
    gp.add("lbl?", new BLabel(lexicon.getText(label)));
    BGridPane gp2 = new BGridPane(2);
    gp2.add("fe?", fe);
    gp2.add("rule?", new BLabel(rule));
    gp.add("gp?", gp2);
    totalFE.setText(ResourceReport.rustr(0));
    gp.add("total?", totalFE);
  }

  /**
   * Adds a header row (label, formula text, empty cell), then one row for each of the five history
   * configurations. Each row is bound to its own count, capacity, size and total fields.
   */
  private void addHistorySection(BGridPane gp)
  {
    String rule = lexicon.getText("resourceEstimator.history.count") + " * (250 + " +
        lexicon.getText("resourceEstimator.history.size") + "/10)";

    gp.add("lbl?", new BLabel(lexicon.getText("resourceEstimator.histories")));
    gp.add("rule?", new BLabel(rule));
    gp.add("lbl?", new BLabel());

    addHistoryFieldEditor(gp, lexicon.getText("resourceEstimator.history.cfg") + " 1", histCfg1Count, histCfg1Capacity, histCfg1Size, histCfg1Total);
    addHistoryFieldEditor(gp, lexicon.getText("resourceEstimator.history.cfg") + " 2", histCfg2Count, histCfg2Capacity, histCfg2Size, histCfg2Total);
    addHistoryFieldEditor(gp, lexicon.getText("resourceEstimator.history.cfg") + " 3", histCfg3Count, histCfg3Capacity, histCfg3Size, histCfg3Total);
    addHistoryFieldEditor(gp, lexicon.getText("resourceEstimator.history.cfg") + " 4", histCfg4Count, histCfg4Capacity, histCfg4Size, histCfg4Total);
    addHistoryFieldEditor(gp, lexicon.getText("resourceEstimator.history.cfg") + " 5", histCfg5Count, histCfg5Capacity, histCfg5Size, histCfg5Total);
  }

  /**
   * Builds one history row from an indented label, a six-cell sub-grid of count, capacity and size
   * with their labels, and the row total. All three inputs are linked to calculate.
   */
  private void addHistoryFieldEditor(BGridPane gp, String label,
                                     BIntegerFE countFE,
                                     BListDropDown capacityFE,
                                     BIntegerFE sizeFE,
                                     BLabel totalFE)
  {
    BList list = capacityFE.getList();
    list.addItem(lexicon.getText("resourceEstimator.history.capacity.recordCount"));
    list.addItem(lexicon.getText("resourceEstimator.history.capacity.unlimited"));
    // Index 0 means the size field gives the record count, and doCalculate treats any other index
    // as HIST_UNLIMITED, so these two items must stay in this order.
    capacityFE.setSelectedIndex(0);
    linkTo(capacityFE,BListDropDown.listActionPerformed,calculate);

    BGridPane historyPane = new BGridPane(6);
    historyPane.setColumnGap(8);
    historyPane.add("ctLbl?", new BLabel(lexicon.getText("resourceEstimator.history.count")));
    countFE.loadValue(BInteger.make(0));
    linkTo(countFE,BWbPlugin.actionPerformed,calculate);    
    historyPane.add("ct?", countFE);
    historyPane.add("capLbl?", new BLabel(lexicon.getText("resourceEstimator.history.capacity")));
    historyPane.add("cap?", capacityFE);
    historyPane.add("szLbl?", new BLabel(lexicon.getText("resourceEstimator.history.size")));
    sizeFE.loadValue(BInteger.make(0));
    linkTo(sizeFE,BWbPlugin.actionPerformed,calculate);    
    historyPane.add("sz?", sizeFE);
    gp.add("lbl?", new BLabel("     " + lexicon.getText(label)));
    totalFE.setText(ResourceReport.rustr(0));
    gp.add("ed?", historyPane);
    gp.add("total?", totalFE);
  }

  /**
   * Runs as the body of the calculate action. It reads every editor, writes each row's total and
   * then writes their sum into result. multiplierSize and result exist only after doLoadValue has
   * run.
   */
  public void doCalculate()
    throws Exception
  {
    // determine multiplier
    int multIndx = multiplierSize.getSelectedIndex();
    int multSize = MEDIUM;    // default to Medium
    // There is no default branch, so an index outside 0..3, such as no selection, keeps the Medium
    // value set just above.
    switch ( multIndx ) {
      case 0:
        multSize = NONE;
        break;
      case 1:
        multSize = SMALL;
        break;
      case 2:
        multSize = MEDIUM;
        break;
      case 3:
        multSize = LARGE;
    }

    // Calculate the number of Proxy Points
    int ppTot = PP_UNIT * ((BInteger)proxyPoints.saveValue()).getInt();
    // The percentage is added with integer division. For example, 10 proxy points at Medium give
    // 10*250 = 2500, plus 2500*30/100 = 750, for 3250.
    ppTot = ppTot + (ppTot * multSize / 100);
    proxyPointsTotal.setText(ResourceReport.rustr(ppTot));

    // Calculate the number of Program Components
    int pcTot = PC_UNIT * ((BInteger)programComponents.saveValue()).getInt();
    pcTot = pcTot + (pcTot * multSize / 100);
    programComponentsTotal.setText(ResourceReport.rustr(pcTot));

    // Calculate the number of Device Networks
    int devNetTot = DN_UNIT * ((BInteger)deviceNetworks.saveValue()).getInt();
    devNetTot = devNetTot + (devNetTot * multSize / 100);
    deviceNetworksTotal.setText(ResourceReport.rustr(devNetTot));

    // Calculate the number for Devices
    int devTot = D_UNIT * ((BInteger)devices.saveValue()).getInt();
    devTot = devTot + (devTot * multSize / 100);
    devicesTotal.setText(ResourceReport.rustr(devTot));

    // Alarm DB Size is simple
    int alarmTot = ((BInteger)alarmDbSize.saveValue()).getInt();
    alarmDbTotal.setText(ResourceReport.rustr(alarmTot));

    // A record-count capacity uses the entered size, and any other capacity choice uses
    // HIST_UNLIMITED. The cap below means an entered size above HIST_UNLIMITED costs no more than
    // unlimited.
    int cfg1Size = (histCfg1Capacity.getSelectedIndex() == 0 ? ((BInteger)histCfg1Size.saveValue()).getInt() : HIST_UNLIMITED);
    if (cfg1Size > HIST_UNLIMITED) {
      cfg1Size = HIST_UNLIMITED;
    }
    // The size adds one unit per HIST_DIVISOR records, using integer division. For example, count
    // 20 with size 500 gives 20*(250 + 50) = 6000, and the same count at unlimited gives 20*(250 +
    // 10000) = 205000.
    int cfg1Total = ((BInteger)histCfg1Count.saveValue()).getInt() * (HIST_FIXED + (cfg1Size / HIST_DIVISOR));
    histCfg1Total.setText(ResourceReport.rustr(cfg1Total));

    // Configurations 2 to 5 repeat the same steps with their own fields.
    int cfg2Size = (histCfg2Capacity.getSelectedIndex() == 0 ? ((BInteger)histCfg2Size.saveValue()).getInt() : HIST_UNLIMITED);
    if (cfg2Size > HIST_UNLIMITED) {
      cfg2Size = HIST_UNLIMITED;
    }
    int cfg2Total = ((BInteger)histCfg2Count.saveValue()).getInt() * (HIST_FIXED + (cfg2Size / HIST_DIVISOR));
    histCfg2Total.setText(ResourceReport.rustr(cfg2Total));

    int cfg3Size = (histCfg3Capacity.getSelectedIndex() == 0 ? ((BInteger)histCfg3Size.saveValue()).getInt() : HIST_UNLIMITED);
    if (cfg3Size > HIST_UNLIMITED) {
      cfg3Size = HIST_UNLIMITED;
    }
    int cfg3Total = ((BInteger)histCfg3Count.saveValue()).getInt() * (HIST_FIXED + (cfg3Size / HIST_DIVISOR));
    histCfg3Total.setText(ResourceReport.rustr(cfg3Total));

    int cfg4Size = (histCfg4Capacity.getSelectedIndex() == 0 ? ((BInteger)histCfg4Size.saveValue()).getInt() : HIST_UNLIMITED);
    if (cfg4Size > HIST_UNLIMITED) {
      cfg4Size = HIST_UNLIMITED;
    }
    int cfg4Total = ((BInteger)histCfg4Count.saveValue()).getInt() * (HIST_FIXED + (cfg4Size / HIST_DIVISOR));
    histCfg4Total.setText(ResourceReport.rustr(cfg4Total));

    int cfg5Size = (histCfg5Capacity.getSelectedIndex() == 0 ? ((BInteger)histCfg5Size.saveValue()).getInt() : HIST_UNLIMITED);
    if (cfg5Size > HIST_UNLIMITED) {
      cfg5Size = HIST_UNLIMITED;
    }
    int cfg5Total = ((BInteger)histCfg5Count.saveValue()).getInt() * (HIST_FIXED + (cfg5Size / HIST_DIVISOR));
    histCfg5Total.setText(ResourceReport.rustr(cfg5Total));

    // Only proxy points, program components, device networks and devices carry the multiplier; the
    // alarm and history totals are added unchanged.
    int total = alarmTot + ppTot + pcTot + devNetTot + devTot +
                cfg1Total + cfg2Total + cfg3Total + cfg4Total + cfg5Total;
    result.setText(ResourceReport.rustr(total));
  }

  BIntegerFE alarmDbSize = new BIntegerFE();
  BLabel alarmDbTotal = new BLabel();
  BIntegerFE histCfg1Count = new BIntegerFE();
  BIntegerFE histCfg2Count = new BIntegerFE();
  BIntegerFE histCfg3Count = new BIntegerFE();
  BIntegerFE histCfg4Count = new BIntegerFE();
  BIntegerFE histCfg5Count = new BIntegerFE();
  BListDropDown histCfg1Capacity = new BListDropDown();
  BListDropDown histCfg2Capacity = new BListDropDown();
  BListDropDown histCfg3Capacity = new BListDropDown();
  BListDropDown histCfg4Capacity = new BListDropDown();
  BListDropDown histCfg5Capacity = new BListDropDown();
  BIntegerFE histCfg1Size = new BIntegerFE();
  BIntegerFE histCfg2Size = new BIntegerFE();
  BIntegerFE histCfg3Size = new BIntegerFE();
  BIntegerFE histCfg4Size = new BIntegerFE();
  BIntegerFE histCfg5Size = new BIntegerFE();
  BLabel histCfg1Total = new BLabel();
  BLabel histCfg2Total = new BLabel();
  BLabel histCfg3Total = new BLabel();
  BLabel histCfg4Total = new BLabel();
  BLabel histCfg5Total = new BLabel();
  BIntegerFE componentCount = new BIntegerFE();
  BIntegerFE deviceNetworks = new BIntegerFE();
  BIntegerFE devices = new BIntegerFE();
  BIntegerFE proxyPoints = new BIntegerFE();
  BIntegerFE programComponents = new BIntegerFE();
  BLabel componentTotal = new BLabel();
  BLabel deviceNetworksTotal = new BLabel();
  BLabel devicesTotal = new BLabel();
  BLabel proxyPointsTotal = new BLabel();
  BLabel programComponentsTotal = new BLabel();

  /**
   * These three fields are created in doLoadValue and are null until it runs.
   */
  BListDropDown multiplierSize;
  BLabel result;
  Command calcCommand;

  // Multiplier percentages
  public static final int NONE = 0;
  /**
   * Percentages added on top of the base units. The drop-down shows them and doCalculate picks one
   * by index.
   */
  public static final int SMALL = 10;
  public static final int MEDIUM = 30;
  public static final int LARGE = 50;

  // Resource units per item
  private static final int PP_UNIT = 250;
  private static final int PC_UNIT = 3000;
  private static final int DN_UNIT = 100000;
  private static final int D_UNIT = 5000;

  // History estimate: count * (HIST_FIXED + size / HIST_DIVISOR), size capped at HIST_UNLIMITED
  private static final int HIST_FIXED = 250;
  private static final int HIST_DIVISOR = 10;
  /**
   * Serves both as the size for an unlimited capacity and as the upper cap on an entered size.
   */
  private static final int HIST_UNLIMITED = 100000;

  /**
   * Supplies the resourceEstimator.* label and item texts, and its module backs the calculate
   * command.
   */
  public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BResourceEstimator.class);
}
