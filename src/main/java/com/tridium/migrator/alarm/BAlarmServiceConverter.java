/*
 * Migrates alarm services in a bog document to alarmOrion:OrionAlarmService in two passes.
 * convertXElem first edits the raw XML: it strips any capacity property, re-adds it under
 * alarmDbConfig for alarm:AlarmService, and renames and retypes an RdbAlarmService while keeping
 * its driver child as a String. After decoding, convertComplex adds an Orion service to the
 * service container if none exists. It also turns that saved driver name into a database ord under
 * the first RDB network found. newTypeSpec maps the RDB type name to the Orion one to match.
 */
package com.tridium.migrator.alarm;

import com.tridium.migrator.baja.BRestrictedServiceConverter;
import com.tridium.orion.BOrionService;

import java.util.ArrayList;
import java.util.List;

import javax.baja.alarmOrion.BOrionAlarmService;
import javax.baja.driver.BDriverContainer;
import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BServiceContainer;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * BAlarmServiceConverter converts alarm services
 * to alarmOrion:OrionAlarmService
 *
 */
@NiagaraType
@SuppressWarnings("unused")
public class BAlarmServiceConverter extends BComponent implements BIBogElementConverter
{
   @Override
   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BAlarmServiceConverter.class);

   /**
    * The type names returned by getConvertTypes, which select the elements this converter handles.
    */
   private static final List<String> convertTypes = new ArrayList<>();
   static
   {
      convertTypes.add("alarm:AlarmService");
      convertTypes.add("alarmOrion:OrionAlarmService");
      convertTypes.add("alarmRdb:RdbAlarmService");
   }

   @Override
   public List<String> getConvertTypes()
   {
      return convertTypes;
   }

   @Override
   public XElem convertXElem(XElem x, String typeName, Version sourceVersion)
   {
      // extract slot capacity...
      int originalCapacity = 500;
      // Each capacity property is removed from the element. If several exist, the last one's value
      // wins, and a missing v attribute falls back to 500.
      for (XElem xlm : x.elems("p"))
      {
         String n = xlm.get("n", "");
         if (n.equals("capacity"))
         {
            originalCapacity = xlm.geti("v", 500);
            x.removeContent(xlm);
         }
      }

      // Only the plain alarm service gets its capacity back. For example, capacity 2000 becomes
      // alarmDbConfig/capacity with v "2000", while the other two types lose the extracted value.
      if (typeName.equals("alarm:AlarmService"))
      {
         XElem dbConfig = new XElem("p");
         dbConfig.setAttr("n", "alarmDbConfig");
         XElem capacity = new XElem("p");
         capacity.setAttr("n", "capacity");
         capacity.setAttr("v", originalCapacity + "");
         dbConfig.addContent(capacity);
         x.addContent(dbConfig);
      }

      if (typeName.equals("alarmRdb:RdbAlarmService"))
      {
         x.setAttr("n", "OrionAlarmService");
         x.setAttr("m", "alarmOrion=alarmOrion");
         x.setAttr("t", "alarmOrion:OrionAlarmService");
         log.info("Changing RdbAlarmService to alarmOrion:OrionAlarmService");

         // keep the driver slot as a String; convertComplex later treats it as the
         // child name of a driver under the first RDB network found and builds the database ord
         XElem[] children = x.elems();
         for (XElem child : children)
         {
            if (child.attrValue(child.attrIndex("n")).equals("driver"))
            {
               child.setAttr("t", "b:String");
            }
         }
      }
      return x;
   }

   @Override
   public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion) throws Exception
   {
      // Called for every element before the type filter below, so non-Orion results are checked
      // too.
      BRestrictedServiceConverter.checkRestrictedService(root, toConvert);

      if (!(toConvert instanceof BOrionAlarmService))
         return;

      BOrionAlarmService oas = (BOrionAlarmService)toConvert;
      // The cast requires the service to sit directly in a service container, or a
      // ClassCastException is thrown.
      BServiceContainer services = (BServiceContainer)toConvert.getParent();
      // An Orion service is added only if none exists yet; the database ord is set either way.
      if (services.getChildren(BOrionService.class).length == 0)
         services.add("OrionService", new BOrionService());

      BValue v = oas.get("driver");
      // No driver slot means the element was not an RDB service rewritten by convertXElem, so no
      // ord is set.
      if (v == null)
         return;
      String driver = v.toString();
      // Removed before the network lookup, so the driver name is dropped even when no RDB network
      // is found and no ord results.
      oas.remove("driver");

      // find an RDB network
      BDriverContainer dc = (BDriverContainer)root.get("Drivers");
      if (dc == null)
         return;

      BRdbmsNetwork[] rdNets = dc.getChildren(BRdbmsNetwork.class);
      if (rdNets.length == 0)
         return;

      // For example, network "RdbNet" and driver "MyDb" give station:|slot:/Drivers/RdbNet/MyDb.
      oas.setDatabase(BOrd.make("station:|slot:/Drivers/" + rdNets[0].getName() + "/" + driver));
   }

   @Override
   public BValue newInstance(String moduleName, String typeName)
   {
      return (BValue)BTypeSpec.make(moduleName, typeName).getInstance();
   }

   @Override
   public String newTypeSpec(String typeSpecName)
   {
      // Only the RDB alarm type is remapped, and every other spec passes through unchanged.
      if (typeSpecName.equals("alarmRdb:RdbAlarmService"))
      {
         return  "alarmOrion:OrionAlarmService";
      }

      return typeSpecName;
   }

}
