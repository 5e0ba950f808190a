/*
 * Collects point information for every component of an ACE device's app. It asks the device to
 * save its app, reads back the saved "app.ace" file, decodes it against the catalog and builds a
 * component tree. The tree is walked depth first, reporting each component's id, kit-qualified
 * type name, dotted path and enum ranges to the collector. Link targets are marked last, on
 * entries the walk already created.
 */
package com.tridium.ace.point;

import com.tridium.ace.BAceDevice;
import com.tridium.ace.app.App;
import com.tridium.ace.app.Link;
import com.tridium.ace.component.BAceComponent;
import com.tridium.ace.json.JAppReader;
import com.tridium.ace.kit.Catalog;
import com.tridium.ace.sys.BAceApp;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.baja.nre.util.IntHashMap;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;

public class AcePointGatherer
  extends BasePointGatherer
{

  public AcePointGatherer(BAceDevice dev, Catalog catalog)
  {
    super(catalog);
    this.dev = dev;
  }
  
  @Override
  public void gatherAllAppComponents(ComponentCollector collector)
    throws Exception
  {
    byte[] appEmb = null;
    // Save and read happen inside the device lock, so no other holder of that lock runs between
    // them.
    synchronized (dev.lock)
    {
      if (!dev.implSaveApp()) throw new BajaRuntimeException("Can't save app");
      appEmb = dev.implReadFile("app.ace");
      if (appEmb == null) throw new BajaRuntimeException("Can't read app.ace");
    }

    JAppReader aceAppReader = new JAppReader(true);
    App app = aceAppReader.decode(new ByteArrayInputStream(appEmb), catalog);
    
    Map<Integer, BAceComponent> aceComponents = new HashMap<Integer, BAceComponent>();
    BAceApp aceApp = aceAppReader.buildComponentTree(app, aceComponents, catalog);
    
    String missingModules = aceAppReader.verifyTypes();
    // The verifyTypes result is recorded only when it is longer than one character.
    if (missingModules.length() > 1) dev.getPoints().setUnloadedModules(missingModules);
    
    gatherChildAppComponents(collector, aceApp, null);
    
    for (Link lnk : app.getLinks())
    {
      // This cast requires the collector to be a DevicePointDescriptions.
      AppComponentPoints acp = ((DevicePointDescriptions)collector).getAppComponent(lnk.getToComponentId());  
      acp.setLinkTarget(lnk.getToSlotName());
    }
  }
  
  private void gatherChildAppComponents(ComponentCollector collector, BAceComponent parent, String parentFullName)
  {
    for (BAceComponent child : parent.getChildren(BAceComponent.class))
    {
      int childId = child.getObjectId();
      String typeName = child.getAceKitName() + "::" + child.getAceTypeName();
      // A null parent name keeps top-level names free of a leading dot: a child "b" under "a"
      // becomes "a.b".
      String fullName = (parentFullName == null? "" : parentFullName + ".") + child.getName();

      collector.foundAppComponentId(childId);
      collector.foundAppComponentTypeName(childId, typeName);
      collector.foundAppComponentFullName(childId, fullName);
      
      gatherComponentEnumRange(collector, child);
      
      // Kit points are gathered once per type name, however many components share that type.
      if (!collector.hasKitComponent(typeName))
        gatherKitComponentPoints(collector, typeName);

      gatherChildAppComponents(collector, child, fullName);
    }     
  }

  private void gatherComponentEnumRange(ComponentCollector collector, BAceComponent comp)
  {
    // Components without enum range properties report nothing.
    if (comp.getEnumRangeProps() == null) return;
    for (IntHashMap.Iterator iterator = comp.getEnumRangeProps().iterator(); iterator.hasNext();)
    {
      BValue val = (BValue) iterator.next();
      int pId = iterator.key();
      collector.foundAppComponentSlotEnumRange(comp.getObjectId(), pId, val);
    }
  }

  private final BAceDevice dev;
}
