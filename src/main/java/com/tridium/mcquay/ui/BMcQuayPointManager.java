/*
 * Provides the Workbench point manager for McQuay driver points, pairing a model with a controller
 * that keeps the default commands. The model offers five point types, and when it builds a new
 * point it attaches a proxy extension chosen by the kind of the point's status value. The table's
 * columns are instance fields gathered into the cols array, which the inner Model reads through
 * makeColumns. The nested McQuayRegEnum column shows and edits the enum type of enum proxy
 * extensions and stays blank and uneditable for other points.
 */
package com.tridium.mcquay.ui;

import com.tridium.mcquay.enums.BMcQuayMainEnum;
import com.tridium.mcquay.point.BMcQuayAI;
import com.tridium.mcquay.point.BMcQuayAO;
import com.tridium.mcquay.point.BMcQuayAnalogProxyExt;
import com.tridium.mcquay.point.BMcQuayBI;
import com.tridium.mcquay.point.BMcQuayBO;
import com.tridium.mcquay.point.BMcQuayBooleanProxyExt;
import com.tridium.mcquay.point.BMcQuayEnum;
import com.tridium.mcquay.point.BMcQuayEnumProxyExt;
import com.tridium.mcquay.point.BMcQuayProxyExt;

import javax.baja.control.BControlPoint;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.ui.point.BPointManager;
import javax.baja.driver.ui.point.PointController;
import javax.baja.driver.ui.point.PointModel;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Base point manager for all Mcquay drivers.
 *
 */
public class BMcQuayPointManager extends BPointManager
{

   public javax.baja.sys.Type getType() { return TYPE; }

   public static final javax.baja.sys.Type TYPE = Sys.loadType(BMcQuayPointManager.class);

   /**
    * Model and Controller are inner classes, so each one reads the column fields of the manager
    * instance that built it.
    */
   protected MgrModel makeModel() { return new Model(this); }

   protected MgrController makeController() { return new Controller(this); }

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

   class Model extends PointModel
   {
      Model(BPointManager mgr) { super(mgr); }

      /**
       * Returns the outer manager's cols array, so the table's column order is the order of that
       * field's initializer.
       */
      protected MgrColumn[] makeColumns() { return cols; }

      /**
       * Each entry is a type the user can add, and newInstance later receives one of these
       * entries.
       */
      public MgrTypeInfo[] getNewTypes()
        {
           return new MgrTypeInfo[]
              {
                 MgrTypeInfo.make( BMcQuayAI.TYPE),
                 MgrTypeInfo.make( BMcQuayAO.TYPE),

                 MgrTypeInfo.make( BMcQuayBI.TYPE),
                 MgrTypeInfo.make( BMcQuayBO.TYPE),
                 
                 MgrTypeInfo.make( BMcQuayEnum.TYPE),
              };
        }

      public BComponent newInstance(MgrTypeInfo type) throws Exception
        {
           // This extension gets its enum type set for enum points and is attached to enum points
           // by the branch below.
           BMcQuayEnumProxyExt pe=new BMcQuayEnumProxyExt();
           // The type is compared by MgrTypeInfo equality against a freshly made entry for
           // BMcQuayEnum. Only that type gets McquayCurrentAlarm as its enum type before the
           // extension is attached.
           if (type.equals(MgrTypeInfo.make(BMcQuayEnum.TYPE)))
              pe.setEnumType(BMcQuayMainEnum.McquayCurrentAlarm);
           BControlPoint pt = (BControlPoint)type.newInstance();
           // The status value of the new point picks its extension. A point whose value is not
           // numeric, boolean or enum keeps the proxy extension its type already gives it.
           BStatusValue statusVal = pt.getStatusValue();
                      
           // pick the proxy extension matching the point's value kind
           if (statusVal instanceof BStatusNumeric)
           {
              pt.setProxyExt(new BMcQuayAnalogProxyExt());
           }
           else if(statusVal instanceof BStatusBoolean) 
           {
              pt.setProxyExt(new BMcQuayBooleanProxyExt());
           }
           else if(statusVal instanceof BStatusEnum)
           {
              // Enum-valued points receive pe. Its enum type was set only when the type was
              // BMcQuayEnum, so any other enum-valued type keeps the extension's own default.
              pt.setProxyExt(pe);
           }
           return pt;
        }
   }

////////////////////////////////////////////////////////////////
// Controller
////////////////////////////////////////////////////////////////

   // Using all default
   class Controller extends PointController
   {
      Controller(BPointManager mgr) { super(mgr); }
      @Override
      public void updateCommands()
      {
         super.updateCommands();
      }
   }

   /**
     * Column for the enum type of a McQuay enum proxy extension.
     * @see BMcQuayEnumProxyExt 
     */
    public static class McQuayRegEnum
            extends MgrColumn
    {
        public McQuayRegEnum()
        {
            // Columns built from BMcQuayProxyExt properties (device facets, conversion) pass the
            // same flag value of 3.
            super("EnumType", 3);
        }

        public Object get(Object obj)
        {
            if(obj instanceof BControlPoint)
            {
                BAbstractProxyExt ext = ((BControlPoint)obj).getProxyExt();
                // Reads the ordinal as a java.lang.Integer, so the BInteger check in
                // toDisplayString does not blank it out. Any row that is not an enum point gets an
                // empty string.
                if(ext instanceof BMcQuayEnumProxyExt) return new Integer(((BMcQuayEnumProxyExt)ext).getEnumType().getOrdinal());
            }
            return (Object) "";
        }
        
        public BValue load(MgrEditRow row)
        {
           BComponent component = row.getTarget(); 
           if(component instanceof BControlPoint) 
           {
              BAbstractProxyExt ext = ((BControlPoint)component).getProxyExt();
              if(ext instanceof BMcQuayEnumProxyExt)
                 return ext.get(ext.getProperty("enumType")).newCopy(); 
           }           
           // Non-enum rows get a placeholder of 0; toDisplayString hides that placeholder by its
           // cell value.
           return BInteger.make(0);
        }

        public void save(MgrEditRow row, BValue value, Context cx)
        {
           BComponent component = row.getTarget(); 
           // Rows that are not control points or have no enum extension are skipped. This means
           // the BInteger placeholder from load never reaches the cast to BMcQuayMainEnum below.
           if(!(component instanceof BControlPoint)) return;           
           BAbstractProxyExt ext = ((BControlPoint)component).getProxyExt();
           if(!(ext instanceof BMcQuayEnumProxyExt)) return;
           ((BMcQuayEnumProxyExt)ext).setEnumType((BMcQuayMainEnum)value);
        }
        public String toDisplayString(Object row, Object cell, Context cx)
        {
           // Only the BInteger placeholder from load matches this test. Real enum values fall
           // through to the default display.
           if(cell instanceof BInteger) return "";
           return super.toDisplayString(row, cell, cx);
        }
        
        public BWbEditor toEditor(MgrEditRow rows[], int x, BWbEditor cur)
        {
           // Gives no editor for an empty selection. The loop below also gives none if even one
           // selected row lacks an enum proxy extension, so a mixed selection cannot be edited in
           // this column.
           if (rows==null || rows.length<=0) return null;

           for(int i=0; i<rows.length; ++i)
           {
              BComponent component = rows[i].getTarget(); 
              if(!(component instanceof BControlPoint)) return null;           
              BAbstractProxyExt ext = ((BControlPoint)component).getProxyExt(); 
              if(!(ext instanceof BMcQuayEnumProxyExt)) return null;           
           }

           BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
           // The property path runs from the point's proxyExt slot to enumType. The enumType
           // property is looked up on the first row's extension, which the loop above has
           // confirmed is an enum extension.
           Property[] props = new Property[] {BControlPoint.proxyExt, val.loadSlots().getProperty("enumType")};
           
           return toFieldEditor(rows, x, cur, props);

        }
        
        public void fromEditor(MgrEditRow rows[], int x, BWbEditor editor)
              throws Exception
        {
           if (rows==null || rows.length<=0) return;
           // Builds the same two-step property path as toEditor, again taken from the first row's
           // extension, before copying the editor value back into the rows.
           BComplex val = ((BControlPoint)rows[0].getTarget()).getProxyExt();
           Property[] props = new Property[] {BControlPoint.proxyExt, val.loadSlots().getProperty("enumType")};
           fromFieldEditor(rows, x, editor, props);
        }
 
    }

////////////////////////////////////////////////////////////////
// Columns
////////////////////////////////////////////////////////////////

   static Lexicon lex = Lexicon.make(BMcQuayDeviceManager.class);

   /**
    * The integer passed to each column constructor is a flag value handed to MgrColumn. Path uses
    * 2, and the value and proxy columns below use 0 to 3.
    */
   MgrColumn colPath       = new MgrColumn.Path(2);
   MgrColumn colName       = new MgrColumn.Name();
   MgrColumn colType       = new MgrColumn.Type();

   MgrColumn colToString   = new MgrColumn.ToString("Out", 0); 
    
   
   MgrColumn colEnabled    = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.enabled}, 1);
   MgrColumn colFacets     = new MgrColumn.PropPath(new Property[] {BControlPoint.facets}, 1);
   MgrColumn colTuning     = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.tuningPolicyName}, 1);
   MgrColumn colDeviceFacets = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.deviceFacets}, 3);
   MgrColumn colConversion  = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.conversion}, 3);
   MgrColumn colFaultCause  = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.faultCause}, 2);

   MgrColumn colReadValue   = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.readValue}, 2);
   MgrColumn colWriteValue   = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BProxyExt.writeValue}, 2);

   /**
    * Despite its name, this column shows the extension's registerHex property.
    */
   MgrColumn colPointName      = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BMcQuayProxyExt.registerHex}, 1);
   MgrColumn colDataLen        = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BMcQuayProxyExt.dataLenRegisters}, 1); 
   /**
    * Unlike the PropPath columns, this one needs the custom class because only enum extensions
    * have an enumType slot.
    */
   MgrColumn colRegEnum        = new McQuayRegEnum();
   MgrColumn colPollFrequency  = new MgrColumn.PropPath(new Property[] {BControlPoint.proxyExt, BMcQuayProxyExt.pollFrequency}, 1);

   
   /**
    * The McQuay register columns sit between the value column and the enabled column. The facet,
    * tuning, conversion and fault columns follow at the end.
    */
   MgrColumn[] cols =
      {
         colPath, colName, colType, colToString, 
         colPointName, colDataLen, colRegEnum, colPollFrequency, 
         colEnabled, 
         colDeviceFacets, colFacets, colTuning, colConversion, 
         colFaultCause
      };

}
