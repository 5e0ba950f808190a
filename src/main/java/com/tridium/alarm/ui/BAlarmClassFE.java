/*
 * Supplies the choices for an alarm class picker. list loads the alarm service, which may throw,
 * then walks it recursively. At each level the direct BAlarmClass children are collected first,
 * followed by the results from each BAlarmClassFolder child in order. For example, a service
 * holding class A and a folder with class B yields [A, B].
 */
package com.tridium.alarm.ui;

import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmClassFolder;
import javax.baja.alarm.BAlarmService;
import javax.baja.nre.util.Array;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmClassFE is the Alarm Class Field Editor.  Browse and
 * find alarm classes from the alarm service.
 *
 */
public class BAlarmClassFE
  extends BComponentNamePickerFE
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassFE.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

//////////////////////////////////////////////////////////////////
// Override
//////////////////////////////////////////////////////////////////
    
  public BComponent[] list()
    throws Exception
  {
    BComponent service = loadService(BAlarmService.TYPE);  // may throw
    return loadFromFolder(service);
  }
  
  private BComponent[] loadFromFolder(BComponent folder)
  {
    Array<BComponent> alarmClasses = new Array<BComponent>(BComponent.class);
    
    // The folder is leased before its children are read.
    folder.lease();
    BComponent[] direct = folder.getChildren(BAlarmClass.class);
    
    for (BComponent aDirect : direct) {
      alarmClasses.add(aDirect);
    }
    
      
    BAlarmClassFolder[] folders = folder.getChildren(BAlarmClassFolder.class);
    // Results from each subfolder are appended after this level's direct classes, which gives a
    // depth-first order.
    for (int j = 0; j < folders.length; j++)
    {
      loadFromFolder(folders[j]);
      
      BComponent[] indirect = loadFromFolder(folders[j]);
      
      for (BComponent anIndirect : indirect) {
        alarmClasses.add(anIndirect);
      }
    }
    
    // The growable list is returned as an array sized to its contents.
    return alarmClasses.trim();
  }
    
}
