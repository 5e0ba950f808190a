/*
 * A modal dialog for editing the BACnet data type and related settings of a schedule export. It
 * edits a copy of the passed-in BBacnetChangeTypeParm and keeps the original for comparison. Each
 * editor's change event is linked to an action whose handler commits the edit and re-runs the
 * matching check, and each check shows or hides a red error label by comparing values against the
 * ASN.1 tag of the chosen data type. Apply sets result 1 and Cancel or closing the window sets 2.
 * Callers then read getResult and getScheduleExport, which marks the fields that differ from the
 * original.
 */
package com.tridium.bacnet.ui.schedule;

import com.tridium.bacnet.ObjectTypeList;
import com.tridium.bacnet.asn.AsnUtil;
import com.tridium.bacnet.schedule.BBacnetChangeTypeParm;
import com.tridium.bacnet.schedule.BBacnetScheduleExport;
import com.tridium.ui.theme.Theme;

import javax.baja.bacnet.datatypes.BBacnetAny;
import javax.baja.bacnet.datatypes.BBacnetListOf;
import javax.baja.bacnet.datatypes.BBacnetObjectPropertyReference;
import javax.baja.bacnet.datatypes.BBacnetTimeValue;
import javax.baja.bacnet.datatypes.BIBacnetDataType;
import javax.baja.bacnet.util.PropertyInfo;
import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BFlowPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BChangeTypeDialog
 *
 */
public class BChangeTypeDialog
  extends BDialog
{
   /**
    * Each action is fired through linkTo from a widget event and handled by the matching do method
    * below, so edits are processed as framework actions.
    */
   public static final Action typeChanged = newAction(0, null);
   public void typeChanged() { invoke(typeChanged, null, null); }
   public static final Action oprChanged = newAction(0, null);
   public void oprChanged() { invoke(oprChanged, null, null); }
   public static final Action superChanged = newAction(0, null);
   public void superChanged() { invoke(superChanged, null, null); }

   public static final Action defaultChanged = newAction(0, null);
   public void defaultChanged() { invoke(defaultChanged, null, null); }
   public static final Action weeklyChanged = newAction(0, null);
   public void weeklyChanged() { invoke(weeklyChanged, null, null); }
   public static final Action exceptionChanged = newAction(0, null);
   public void exceptionChanged() { invoke(exceptionChanged, null, null); }
   /**
    * Carries the widget event so doButtonPressed can tell which of the three buttons fired.
    */
   public static final Action buttonPressed = newAction(4, new BWidgetEvent(), null);
   public void buttonPressed(BWidgetEvent ev) { invoke(buttonPressed, ev, null); }
   
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BChangeTypeDialog.class);

   /**
    * Working copy that all editors and the type dropdown change; it is what getScheduleExport
    * returns.
    */
   BBacnetChangeTypeParm wrkParam;
   /**
    * Untouched parameters, kept only to compute the changed flags in getScheduleExport.
    */
   BBacnetChangeTypeParm origParam;
   /**
    * Schedule checked by verifySuperCorrectType; it starts as the export's supervisor and is
    * replaced when a new supervisor ord is resolved.
    */
   BAbstractSchedule sch;
   /**
    * ASN.1 tag of the selected data type; every verify method compares against it.
    */
   int asnType;
   BBacnetScheduleExport base;

   /**
   * Constructor
   */
   public BChangeTypeDialog()
   {}

   /**
   * Constructor
   */
   public BChangeTypeDialog(BWidget parent, UiLexicon lex, BBacnetScheduleExport s, BBacnetChangeTypeParm params)
   {
      super(parent, lex.getText("changeType.title"), true);
      
      origParam = params;
      // Edits go to a copy so the original stays available for comparison when the dialog ends.
      wrkParam = (BBacnetChangeTypeParm)params.newCopy(true);
      base = s;

      sch = s.getSupervisor();
      asnType = AsnUtil.getAsnType(s.getDataType());

      // Read once, so the weekly and exception editors and labels exist only when these flags are
      // true; later methods test the same flags before touching them.
      hasWeekly = params.getHasWeeklySchedule();
      hasException = params.getHasExceptionSchedule();

      typeDrpDwn = new BListDropDown();
      loadTypesDD();
      // Selection is set before linkTo, so this initial value does not fire typeChanged.
      typeDrpDwn.setSelectedItem( wrkParam.getDataType());
      linkTo( typeDrpDwn, BListDropDown.listActionPerformed, typeChanged );

      defaultEditor = BWbFieldEditor.makeFor( wrkParam.getScheduleDefault());
      defaultEditor.loadValue( wrkParam.getScheduleDefault());
      linkTo( defaultEditor, BWbFieldEditor.setModified, defaultChanged);

      // the editor is made for a null ord so that an ord editor is created
      superEditor = BWbFieldEditor.makeFor( BOrd.NULL);
      superEditor.loadValue( wrkParam.getSupervisorOrd());
      linkTo( superEditor, BWbFieldEditor.setModified, superChanged);

      oprEditor = BWbFieldEditor.makeFor( wrkParam.getListOfObjectPropertyRefs());
      oprEditor.loadValue( wrkParam.getListOfObjectPropertyRefs());
      linkTo( oprEditor, BWbFieldEditor.setModified, oprChanged);

      if ( hasWeekly)
      {
         weeklyEditor = BWbFieldEditor.makeFor( wrkParam.getWeeklySchedule());
         weeklyEditor.loadValue( wrkParam.getWeeklySchedule());
         linkTo( weeklyEditor, BWbFieldEditor.setModified, weeklyChanged);
      }
      if ( hasException)
      {
         exceptionEditor = BWbFieldEditor.makeFor( wrkParam.getExceptionSchedule());
         exceptionEditor.loadValue( wrkParam.getExceptionSchedule());
         linkTo( exceptionEditor, BWbFieldEditor.setModified, exceptionChanged);
      }

      // All error labels must exist before verifyAll at the end of the constructor, because the
      // verify methods set their visibility.
      BBrush red = BBrush.makeSolid( BColor.red);
      oprErr = new BLabel( lex.getText( "changeType.objectPropertReferenceErr"));
      oprErr.setForeground( red);
      defErr = new BLabel( lex.getText( "changeType.scheduleDefaultErr"));
      defErr.setForeground( red);
      ordErr = new BLabel( lex.getText( "changeType.supervisorOrdErr"));
      ordErr.setForeground( red);
      if ( hasWeekly)
      {
         wkSchErr = new BLabel( lex.getText( "changeType.scheduleErr"));
         wkSchErr.setForeground( red);
      }
      if ( hasException)
      {
         exSchErr = new BLabel( lex.getText( "changeType.scheduleErr"));
         exSchErr.setForeground( red);
      }

      // buttons
      applyButton = new BButton(lex.getText("changeType.button.apply"));
      linkTo(applyButton, BButton.actionPerformed, buttonPressed);

      cancelButton = new BButton(lex.getText("changeType.button.cancel"));
      linkTo(cancelButton, BButton.actionPerformed, buttonPressed);

      saveButton = new BButton(lex.getText("changeType.button.save"));
      linkTo(saveButton, BButton.actionPerformed, buttonPressed);
      // Starts disabled and is enabled only after a weekly or exception schedule edit, so Save has
      // something to commit.
      saveButton.setEnabled( false);

      // Two columns: each field row is followed by a row with an empty cell and its error label,
      // which places the error under the editor.
      BGridPane editPane = new BGridPane( 2);
      editPane.add( null, new BLabel( lex.getText( "changeType.type")));
      editPane.add( null, typeDrpDwn);

      editPane.add( null, new BLabel( lex.getText( "changeType.scheduleDefault")));
      editPane.add( null, defaultEditor);
      editPane.add( null, new BLabel());
      editPane.add( null, defErr);

      editPane.add( null, new BLabel( lex.getText( "changeType.supervisorOrd")));
      editPane.add( null, superEditor);
      editPane.add( null, new BLabel());
      editPane.add( null, ordErr);

      editPane.add( null, new BLabel( lex.getText( "changeType.objPropRef")));
      editPane.add( null, oprEditor);
      editPane.add( null, new BLabel());
      editPane.add( null, oprErr);

      if ( hasWeekly)
      {
         editPane.add( null, new BLabel( lex.getText( "changeType.weeklySchedule")));
         editPane.add( null, weeklyEditor);
         editPane.add( null, new BLabel());
         editPane.add( null, wkSchErr);
      }
      if ( hasException)
      {
         editPane.add( null, new BLabel( lex.getText( "changeType.exceptionSchedule")));
         editPane.add( null, exceptionEditor);
         editPane.add( null, new BLabel());
         editPane.add( null, exSchErr);
      }
      
      BFlowPane buttonPane = new BFlowPane();
      buttonPane.setAlign(BHalign.center);

      buttonPane.add("applyButton", applyButton);
      buttonPane.add("cancelButton", cancelButton);
      buttonPane.add("saveButton", saveButton);

      BScrollPane scrollPane = new BScrollPane( new BBorderPane( editPane, 10, 10, 10, 10));
      scrollPane.setViewportBackground(Theme.widget().getControlBackground());

      BEdgePane pane = new BEdgePane();
      pane.setCenter(new BBorderPane( scrollPane));
      pane.setBottom(new BBorderPane( buttonPane));
      
      setContent(pane);
      setBoundsCenteredOnOwner();

      // Runs every check once so the error labels match the initial values before the user edits
      // anything.
      verifyAll();
   }
   
   /**
    * Sets each changed flag by comparing the working copy with the original: the type and ord with
    * equals, the other values with equivalent. The weekly and exception flags are set only when
    * those schedules are present.
    */
   public BBacnetChangeTypeParm getScheduleExport()
   {
      wrkParam.setTypeChanged( !wrkParam.getDataType().equals( origParam.getDataType()));
      wrkParam.setSuperChanged( !wrkParam.getSupervisorOrd().equals( origParam.getSupervisorOrd()));
      wrkParam.setOprChanged( !wrkParam.getListOfObjectPropertyRefs().equivalent( origParam.getListOfObjectPropertyRefs()));
      wrkParam.setSchedDefChanged( !wrkParam.getScheduleDefault().equivalent( origParam.getScheduleDefault()));
      if ( wrkParam.getHasWeeklySchedule())
      {
         wrkParam.setWeeklyChanged( !equivalentSchedules( wrkParam.getWeeklySchedule(), origParam.getWeeklySchedule()));
      }
      if ( wrkParam.getHasExceptionSchedule())
      {
         wrkParam.setExceptionChanged( !equivalentSchedules( wrkParam.getExceptionSchedule(), origParam.getExceptionSchedule()));
      }

      return wrkParam;
   }
   
   // compares the BACnet data type children of both schedules one by one
   boolean equivalentSchedules( BComponent c1, BComponent c2)
   {
      // Only children of BACnet data types are compared, and in order, so the same entries in a
      // different order count as a change.
      BIBacnetDataType[] ca1 = (BIBacnetDataType[])c1.getChildren( BIBacnetDataType.class);
      BIBacnetDataType[] ca2 = (BIBacnetDataType[])c2.getChildren( BIBacnetDataType.class);
      // A different number of entries means the schedules differ, and the element loop is skipped.
      if ( ca1.length != ca2.length)
         return false;
      for ( int i=0; i<ca1.length; i++)
         if ( !((BComplex)(Object)ca1[i]).equivalent( ca2[i]))
            return false;
      return true;
   }

   /**
   * doButtonPressed
   */
   public void doButtonPressed(BWidgetEvent ev)
   {
      // Save commits the schedule edits but keeps the dialog open.
      if (ev.getWidget().equals(saveButton))
      {
         saveButton.setEnabled( false);
         saveSchedules();
         return;
      }

      // Any other widget leaves result unchanged, still 0 if no button set it, before closing.
      if(ev.getWidget().equals(applyButton))
        result = 1;
      else if(ev.getWidget().equals(cancelButton))
        result = 2;

      close();
   }


   /**
   * windowClosing
   */
   public void windowClosing(BWindowEvent ev)
   {
      // Closing the window counts as Cancel.
      this.result = 2;
      close();
   }

   /**
   * getResult
   */
   public int getResult()
   {
      return result;
   }

   /**
    * doTypeChanged
    */
    public void doTypeChanged()
        throws Exception
    {
      String ty = (String)typeDrpDwn.getSelectedItem();
      wrkParam.setDataType( ty);
      
      // A new type changes the value every check compares against, so all fields are checked
      // again, not just the type.
      asnType = AsnUtil.getAsnType( ty);
      verifyAll();
    }
      
   /**
   * doOprChanged
   */
   public void doOprChanged()
        throws Exception
   {
      // The edit is committed before the check, which reads the editor's current value.
      oprEditor.saveValue();
      verifyOprCorrectType();
   }

   /**
   * doSuperChanged
   */
   public void doSuperChanged()
        throws Exception
   {
      BOrd ord = (BOrd)superEditor.saveValue();
      wrkParam.setSupervisorOrd( ord);
      // The ord is resolved relative to the export and cast to a schedule, so the supervisor check
      // runs against the newly chosen object.
      sch = (BAbstractSchedule)ord.resolve( base).get(); 
      verifySuperCorrectType();
   }

   /**
   * doDefaultChanged
   */
   public void doDefaultChanged()
        throws Exception
   {
      defaultEditor.saveValue();
      verifyDefaultCorrectType();
   }

   /**
   * doWeeklyChanged
   */
   public void doWeeklyChanged()
        throws Exception
   {
      // Schedule edits are not checked here; they only enable Save, and the check runs when Save
      // commits them.
      if ( !hasWeekly)
         return;
      
      saveButton.setEnabled( true);
   }

   /**
   * doExceptionChanged
   */
   public void doExceptionChanged()
        throws Exception
   {
      if ( !hasException)
         return;
      
      saveButton.setEnabled( true);
   }

   /**
    * Commits the weekly and then the exception editor, checking each one after its save attempt.
    */
   void saveSchedules()
   {
      if ( hasWeekly)
      {
         // A failed save leaves the Save button enabled, and the check that follows still runs
         // against the editor's current value, so the error label stays accurate.
         try
         {
            weeklyEditor.saveValue();
         }
         catch ( Exception e) { saveButton.setEnabled( true); }
      
         verifyWeeklyCorrectType();
      }
      if ( hasException)
      {
         try
         {
            exceptionEditor.saveValue();
         }
         catch ( Exception e) { saveButton.setEnabled( true); }
         
         verifyExceptionCorrectType();
      }
      
   }
   
   private void verifyAll()
   {
      verifySuperCorrectType();
      verifyOprCorrectType();
      verifyDefaultCorrectType();
      verifyWeeklyCorrectType();
      verifyExceptionCorrectType();
   }

   private void verifySuperCorrectType()
   {
      Type t = sch.getType();
      boolean match = false;
      // ASN.1 application tags: 1 boolean, 2 unsigned, 4 real, 7 character string, 9 enumerated
      switch ( asnType)
      {
         // Boolean type requires a boolean schedule.
         case 1:
            if (t.is(BBooleanSchedule.TYPE))
               match = true;
            break;
         // Unsigned and enumerated both require an enum schedule.
         case 2:
         case 9:
            if (t.is(BEnumSchedule.TYPE))
               match = true;
            break;
         case 4:
            if (t.is(BNumericSchedule.TYPE))
               match = true;
            break;
         // Character string accepts any supervisor schedule type.
         case 7:
            match = true;
            break;
         // Any other tag shows the ord error, so a type outside the dropdown's five is never
         // accepted.
         default:
            match = false;
            break;
      }
      ordErr.setVisible( !match);
   }

   private void verifyOprCorrectType()
   {
      // Checks every reference in the editor's current list; an empty list shows no error.
      BBacnetListOf lopr = (BBacnetListOf)oprEditor.getCurrentValue();
      boolean valid = true;
      BBacnetObjectPropertyReference[] opr = 
         (BBacnetObjectPropertyReference[])lopr.getChildren( BBacnetObjectPropertyReference.class);
      for ( int i = 0; i<opr.length; i++)
      {
         PropertyInfo pi = ObjectTypeList.getInstance().
            getPropertyInfo( opr[i].getObjectId().getObjectType(), opr[i].getPropertyId());
         // A property the object type list does not know is treated as wrong, just like a type
         // mismatch; the first failure stops the loop.
         if ( pi == null || !isValidType( pi.getAsnType()))
         {
            valid = false;
            break;
         }
      }
      oprErr.setVisible( !valid);
   }

   private void verifyDefaultCorrectType()
   {
      // The default is valid only when its chosen ASN.1 tag equals asnType; for example, a real
      // default with asnType 9 shows the error.
      defErr.setVisible( !isValidType( ((BBacnetAny)defaultEditor.getCurrentValue()).getChoice()));
   }
   
   private boolean isValidType( int choice)
   {
      // Exact tag equality, so unsigned (2) does not match enumerated (9) even though both accept
      // an enum supervisor.
      return choice == asnType;
   }

   private void verifyWeeklyCorrectType()
   {
      if ( !hasWeekly)
         return;

      // Missing when there is no weekly schedule, hence the early return above.
      wkSchErr.setVisible( !isAllValid((BComponent)weeklyEditor.getCurrentValue()));
   }

   private void verifyExceptionCorrectType()
   {
      if ( !hasException)
         return;

      exSchErr.setVisible( !isAllValid((BComponent)exceptionEditor.getCurrentValue()));
   }

   private boolean isAllValid( BComponent c)
   {
      // A time value is a leaf: its value's tag decides the result. The cast goes through Object
      // because BBacnetTimeValue is not statically a BComponent.
      if ( (Object)c instanceof BBacnetTimeValue)
      {
         return isValidType( ((BBacnetTimeValue)(Object)c).getValue().getChoice());
      }
      else
      {
         // Recurses into child components only, so a component with none counts as valid, and the
         // first invalid descendant ends the search.
         SlotCursor<Property> sc = c.getProperties();
         while( sc.nextComponent())
         {
            BComponent cp = (BComponent)sc.get();
            if ( !isAllValid( cp))
               return false;
         }
         return true;
      }
   }
   
   /**
    * Adds the five supported types in a fixed order: real, enumerated, boolean, unsigned,
    * character string. These are the only tags verifySuperCorrectType accepts.
    */
   private void loadTypesDD()
   {
      typeDrpDwn.getList().addItem( AsnUtil.getAsnTypeName(4));
      typeDrpDwn.getList().addItem( AsnUtil.getAsnTypeName(9));
      typeDrpDwn.getList().addItem( AsnUtil.getAsnTypeName(1));
      typeDrpDwn.getList().addItem( AsnUtil.getAsnTypeName(2));
      typeDrpDwn.getList().addItem( AsnUtil.getAsnTypeName(7));
   }
   
   /**
    * Zero until Apply (1) or Cancel or window close (2) sets it; getResult returns it.
    */
   int result = 0;
   boolean hasWeekly;
   boolean hasException;
   private BListDropDown typeDrpDwn;
   private BWbFieldEditor oprEditor;
   private BWbFieldEditor defaultEditor;
   private BWbFieldEditor superEditor;
   private BWbFieldEditor weeklyEditor;
   private BWbFieldEditor exceptionEditor;
   private BLabel oprErr; 
   private BLabel defErr;
   private BLabel ordErr; 
   private BLabel wkSchErr; 
   private BLabel exSchErr; 
   BButton applyButton;
   BButton cancelButton;
   BButton saveButton;  // if had any intermediate schedule saves since last apply...
}
