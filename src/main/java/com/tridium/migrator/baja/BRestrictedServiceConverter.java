package com.tridium.migrator.baja;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.baja.io.ValueDocDecoder;
import javax.baja.migration.BIBogElementConverter;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.Mark;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BIRestrictedComponent;
import javax.baja.util.BServiceContainer;
import javax.baja.util.Version;

/**
 * This BogElementConverter transfers instances
 * of types that implement BIRestrictedComponent to
 * a new slot under the station's Services container.
 *
 *
 */
@NiagaraType
@SuppressWarnings("unused")
public class BRestrictedServiceConverter extends BComponent implements BIBogElementConverter
{
   @Override
   public Type getType()
   {
      return TYPE;
   }

   public static final Type TYPE = Sys.loadType(BRestrictedServiceConverter.class);

   private static final List<String> convertTypes = new ArrayList<>();
   static
   {
      convertTypes.add("history:AuditHistoryService");
      convertTypes.add("baja:AuthenticationService");
      convertTypes.add("backup:BackupService");
      convertTypes.add("batchJob:BatchJobService");
      convertTypes.add("box:BoxService");
      convertTypes.add("baja:CategoryService");
      convertTypes.add("email:EmailService");
      convertTypes.add("event:EventService");
      convertTypes.add("hierarchy:HierarchyService");
      convertTypes.add("net:HttpProxyService");
      convertTypes.add("baja:JobService");
      convertTypes.add("workbench:KioskService");
      convertTypes.add("baja:LoggingService");
      convertTypes.add("onCall:OnCallService");
      convertTypes.add("orion:OrionService");
      convertTypes.add("platform:PlatformServiceContainer");
      convertTypes.add("program:ProgramService");
      convertTypes.add("report:ReportService");
      convertTypes.add("baja:RoleService");
      convertTypes.add("systemMonitor:SystemMonitorService");
      convertTypes.add("tagdictionary:TagDictionaryService");
      convertTypes.add("template:TemplateService");
      // alarmRdb services are not listed; they are migrated to alarmOrion
   }

   @Override
   public List<String> getConvertTypes()
   {
      return convertTypes;
   }

   @Override
   public void convertComplex(BComponent root, ValueDocDecoder.ITypeResolver resolver, BComplex toConvert, Version sourceVersion) throws Exception
   {
      checkRestrictedService(root, toConvert);
   }

   public static void checkRestrictedService(BComponent root, BComplex toConvert)
   {
      // Acts only when loading a whole station and only on restricted components; other roots and
      // types pass unchanged.
      if (!root.getType().is(BStation.TYPE) || !toConvert.getType().is(BIRestrictedComponent.TYPE))
         return;

      // verify the parent slot is not already a service container.
      // could be just bad luck that one of these services also implements
      // BIRestrictedComponent so don't make any changes.
      BComponent parent = toConvert.getParent().asComponent();
      // Already under a service container; moving it again would be wrong, so leave it.
      if (parent.getType().is(BServiceContainer.TYPE))
         return;

      // Kept outside the try so the failure log can name the path; it stays null if the failure is
      // in toDisplayPathString.
      String pathString = null;
      try
      {
         // we want to move the component out of it's place and into the station's services
         pathString = toConvert.asComponent().toDisplayPathString(null);
         Property prop = toConvert.getPropertyInParent();
         String propName = prop.getName();

         // cache the slot customization here to reapply it after the move
         int slotFlags = parent.getFlags(prop);
         BFacets slotFacets = parent.getSlotFacets(prop);
         BFormat displayNameFormat = parent.getDisplayNameFormat(prop);

         BObject[] vals = new BObject[] {(BObject)toConvert};
         String[] propNames = new String[] {prop.getName()};
         BServiceContainer services = ((BStation)root).getServices();
         Mark m = new Mark(vals, propNames);

         // After the move the property is looked up by its old name; this assumes the move kept
         // the name.
         m.moveTo(services, null);

         // now reapply the original slot flags, facets and display name...
         Property newProp = services.getProperty(propName);
         services.setFlags(newProp, slotFlags);
         services.setFacets(newProp, slotFacets);
         // Display name is reapplied only if one was set; flags and facets are always copied.
         if (displayNameFormat != null)
            services.setDisplayName(newProp, displayNameFormat, null);
         log.warning("Moved the service at '" + pathString + "' to a new location under the station's Services container.");
      }
      catch(Throwable t)
      {
         log.log(Level.SEVERE, "Failed to move the service at '" + pathString + "' to a new location under the station's Services container. " +
                               "The service will be removed when the station is started.", t);
      }
   }
}
