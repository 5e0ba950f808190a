/*
 * Edits a set-time job step as three choices: keep the supervisor's time, set an explicit date and
 * time zone, or apply NTP settings through a nested BNtpSettingsEditor. The three toggle panes
 * share one command group, so selecting one deselects the others. Loading picks a pane from
 * whichever field of the step is set, and saving builds a new step from whichever pane is
 * selected.
 */
package com.tridium.provisioningNiagara.ui.time;

import com.tridium.platform.ui.util.BBox;
import com.tridium.provisioningNiagara.time.BNtpSettings;
import com.tridium.provisioningNiagara.time.BSetTimeJobStep;
import com.tridium.provisioningNiagara.ui.BTogglePane;
import com.tridium.ui.util.LabelUtil;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;
import com.tridium.workbench.fieldeditors.BTimeZoneFE;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;

@NiagaraType
public class BSetTimeEditor extends BWbEditor
{
////////////////////////////////////////////////////////////////
//region Construction
////////////////////////////////////////////////////////////////

  public BSetTimeEditor()
  {
    // The supervisor choice is selected by default until a value is loaded.
    supervisorPane = new BTogglePane(LEX.getText("SetTimeStepDialog.supervisorTime"));
    supervisorPane.setCommandGroup(commandGroup);
    supervisorPane.setSelected(true);
    BAbsTime now = BAbsTime.now();
    date = new BAbsTimeFE();
    // The facets hide the time zone in this field, because the zone has its own editor.
    date.loadValue(BAbsTime.now(), TIME_FACETS);
    timeZone = new BTimeZoneFE();
    timeZone.loadValue(now.getTimeZone());
    // The preferred size is computed so the filler box below can reserve the time zone editor's
    // width in the value column.
    timeZone.computePreferredSize();
    BBox fillerBox = new BBox(timeZone.getPreferredWidth(), 0);
    BGridPane selectedInnerPane = new BGridPane(2);
    selectedInnerPane.setRowGap(5);
    selectedInnerPane.setColumnGap(5);
    selectedInnerPane.setColumnAlign(BHalign.left);
    selectedInnerPane.setStretchColumn(1);
    LabelUtil.addLabelWidgetPair(selectedInnerPane, LEX.getText("SetTimeStepDialog.dateTime"), date);
    LabelUtil.addLabelWidgetPair(selectedInnerPane, LEX.getText("SetTimeStepDialog.timeZone"), timeZone);
    // The null widget fills the label column so the filler lands under the editors.
    selectedInnerPane.add(null, new BNullWidget());
    selectedInnerPane.add(null, fillerBox);
    selectedPane = new BTogglePane(LEX.getText("SetTimeStepDialog.selectedTime"), selectedInnerPane);
    selectedPane.setCommandGroup(commandGroup);
    ntpSettingsEditor = new BNtpSettingsEditor();
    ntpPane = new BTogglePane(LEX.getText("SetTimeStepDialog.ntpTime"), ntpSettingsEditor);
    ntpPane.setCommandGroup(commandGroup);
    BGridPane allContent = new BGridPane(1);
    allContent.add(null, supervisorPane);
    allContent.add(null, selectedPane);
    allContent.add(null, ntpPane);
    allContent.setColumnAlign(BHalign.fill);
    setContent(allContent);
  }
  //endregion Construction
  ////////////////////////////////////////////////////////////////

  @Override
  protected void doLoadValue(BObject value, Context cx)
  {
    BSetTimeJobStep jobStep = (BSetTimeJobStep) value;
    // The date is checked first, so a step that has both a date and NTP settings opens on the
    // selected-time pane.
    if (jobStep.getDateTime() != BAbsTime.NULL)
    {
      date.loadValue(jobStep.getDateTime(), TIME_FACETS);
      timeZone.loadValue(jobStep.getTimeZone());
      selectedPane.setSelected(true);
    }
    else if (jobStep.getNtpSettings() != BNtpSettings.NULL)
    {
      // Calls doLoadValue directly on the nested editor, which fills its fields and server table.
      ntpSettingsEditor.doLoadValue(jobStep.getNtpSettings(), null);
      ntpPane.setSelected(true);
    }
    else
    {
      supervisorPane.setSelected(true);
    }
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // The panes are checked in order, and the NTP step is the fallback when neither of the first
    // two is selected.
    if (supervisorPane.getSelected())
    {
      return new BSetTimeJobStep();
    }
    else if (selectedPane.getSelected())
    {
      return new BSetTimeJobStep((BAbsTime) date.saveValue(), (BTimeZone) timeZone.saveValue());
    }
    else
    {
      // Null value and context are passed because the nested editor builds its result only from
      // its own fields.
      return new BSetTimeJobStep((BNtpSettings) ntpSettingsEditor.doSaveValue(null, null));
    }
  }

  //region Fields
  private final BTogglePane supervisorPane;
  private final BTogglePane selectedPane;
  private final BTogglePane ntpPane;
  private final BAbsTimeFE date;
  private final BTimeZoneFE timeZone;
  private final BNtpSettingsEditor ntpSettingsEditor;
  /**
   * One group shared by all three toggle panes, which keeps the choices mutually exclusive.
   */
  private final ToggleCommandGroup<ToggleCommand> commandGroup = new ToggleCommandGroup();
  /**
   * Shows the date and hides the zone, for both the initial load and later loads.
   */
  private static final BFacets TIME_FACETS = BFacets.make("showTimeZone", BBoolean.FALSE, "showDate", BBoolean.TRUE);
  protected static final Lexicon LEX = Lexicon.make("provisioningNiagara");
  //endregion

  ////////////////////////////////////////////////////////////////
//region Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSetTimeEditor.class);
  //endregion Type
}
