/*
 * This abstract learn side of a schedule manager shows discovered schedule and calendar objects.
 * When a discovery job completes, its BDiscoverySchedule children become the table roots and are
 * kept in lastLearn, which ScheduleState copies when saving and restores later. Five fixed
 * property columns show each object's name, id, schedule type, data type and description.
 */
package com.tridium.bacnet.ui.schedule;

import com.tridium.bacnet.job.BDiscoverySchedule;

import javax.baja.gx.BImage;
import javax.baja.job.BJob;
import javax.baja.sys.BIcon;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * MgrLearn implementation.
 *
 */
public abstract class ScheduleLearn extends MgrLearn
{
  public ScheduleLearn(BAbstractManager manager)
  {
    super(manager);
  }

  /**
   * Every row object is treated as a BDiscoverySchedule; any other object throws a
   * ClassCastException here.
   */
  protected BDiscoverySchedule disc(Object o) { return (BDiscoverySchedule)o; }

  public BImage getIcon(Object d)
  {
    // object type 6 is a calendar
    return disc(d).getObjectId().getObjectType() == 6 ? ScheduleLearn.calIcon : ScheduleLearn.schedIcon ;
  }

  protected MgrColumn[] makeColumns()
  {
    return dcols;
  }

  public void jobComplete(BJob job)
  {
      // The job is leased before its discovered children are read.
      job.lease(1);
      lastLearn = (BDiscoverySchedule[])job.getChildren( BDiscoverySchedule.class);
      updateRoots( lastLearn);
  }
  
  static Lexicon lex = UiLexicon.makeUiLexicon(ScheduleLearn.class);
  static BImage schedIcon = BImage.make(BIcon.std("schedule.png"));
  static BImage calIcon = BImage.make(BIcon.std("calendar.png"));
  /**
   * lastLearn holds the last discovery result so the saved manager state can restore the rows.
   */
  BDiscoverySchedule[] lastLearn;
  int idNdx;

  static String lexName        = lex.getText("learn.objectName");
  static String lexObjectId    = lex.getText("learn.objectId");
  static String lexSchedType   = lex.getText("scheduleManager.schedType");
  static String lexDataType    = lex.getText("scheduleManager.dataType");
  static String lexDescription = lex.getText("scheduleManager.description");

  MgrColumn dcolName         = new MgrColumn.Prop(lexName, BDiscoverySchedule.objectName, 0);
  MgrColumn dcolObjectId     = new MgrColumn.Prop(lexObjectId, BDiscoverySchedule.objectId, 0);
  MgrColumn dcolScheduleType = new MgrColumn.Prop(lexSchedType, BDiscoverySchedule.scheduleType, 0);
  MgrColumn dcolDataType     = new MgrColumn.Prop(lexDataType, BDiscoverySchedule.dataType, 0);
  MgrColumn dcolDescription  = new MgrColumn.Prop(lexDescription, BDiscoverySchedule.description, 0);

  /**
   * The array order is the column order in the table.
   */
  MgrColumn[] dcols = new MgrColumn[]
    {
      dcolName,
      dcolObjectId,
      dcolScheduleType,
      dcolDataType,
      dcolDescription,
    };
}
