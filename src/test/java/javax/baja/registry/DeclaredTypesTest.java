package javax.baja.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.naming.BOrdScheme;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

import com.tridium.fox.sys.BFoxChannel;

import org.junit.jupiter.api.Test;

/**
 * Every ord scheme, fox channel and field editor of the project's own sources is found through the
 * registry, whatever classes happened to be loaded before: each scheme by its id, each channel among
 * the channel types, each field editor by the type spec a fieldEditor facet names.
 */
class DeclaredTypesTest
{
  @Test
  void findsEverySchemeChannelAndFieldEditorOfTheSources() throws Exception
  {
    List<Class<?>> schemes = classesOf(BOrdScheme.class), channels = classesOf(BFoxChannel.class), editors = classesOf(BWbFieldEditor.class);
    assertTrue(schemes.size() > 10 && channels.size() > 15 && editors.size() > 100, schemes + " " + channels);
    assertTrue(schemes.stream().anyMatch(c -> c.getSimpleName().equals("BMySQLScheme")), schemes.toString());

    Set<Class<?>> found = classes(BOrdScheme.TYPE);
    for (Class<?> c : schemes)
    {
      assertTrue(found.contains(c), c.getName());
      BOrdScheme scheme = (BOrdScheme)(Stream.of(c.getFields()).anyMatch(f -> f.getName().equals("INSTANCE")) ? c.getField("INSTANCE").get(null) : Sys.loadType(c).getInstance());
      assertEquals(c, BOrdScheme.lookup(scheme.getId()).getClass(), scheme.getId());
    }
    found = classes(BFoxChannel.TYPE);
    for (Class<?> c : channels) assertTrue(found.contains(c), c.getName());

    found = classes(BWbFieldEditor.TYPE);
    for (Class<?> c : editors)
    {
      assertTrue(found.contains(c), c.getName());
      if (Stream.of(c.getConstructors()).noneMatch(k -> k.getParameterCount() == 0)) continue;   // made by its callers only
      String spec = Sys.loadType(c).getTypeSpec().toString();
      assertEquals(c, BWbFieldEditor.make(BString.DEFAULT, BFacets.make(BFacets.FIELD_EDITOR, spec)).getClass(), spec);
    }
    found = classes(BHxFieldEditor.TYPE);
    for (Class<?> c : classesOf(BHxFieldEditor.class)) assertTrue(found.contains(c), c.getName());
    // a facets editor edits each value with the cell editor registered on its type
    String facets = new com.tridium.workbench.fieldeditors.facets.BFacetsEditor(
      BFacets.make("min", javax.baja.sys.BInteger.make(1), "max", javax.baja.sys.BDouble.make(2.5)), false).toTreeString();
    assertTrue(facets.contains("IntegerCE") && facets.contains("DoubleCE"), facets);
  }

  /**
   * Every view of the sources (workbench views and managers, hx views, browser views) is found in
   * the agents of the types it is for; but those that other views build, and those whose type is
   * not in the tree.
   */
  @Test
  void findsEveryViewOnTheTypesItIsFor() throws Exception
  {
    Set<String> built = Set.of("BPortalAlarmConsole", "BDaemonLogSettingsView", "BDaemonSSLSettingsView", "BEditTagManager",
      "BWebWidget", "BHxPathBar", "BHxWebWidget", "BHxHtmlPxView", "BHxFieldSheet", "BHxFilterSheet", "BHxEnumPickerView");
    Set<String> noType = Set.of("BBacnetPointManager", "BBacnetScheduleImportManager", "BManuSpecDefManager", "BMbusHistoryImportManager",
      "BMcQuayPointManager", "BModbusDeviceManager", "BModbusPointManager", "BModbusClientPointManager", "BModbusServerPointManager",
      "BModbusSlaveDeviceManager", "BOracleHistoryExportManager", "BVelocityContextElementManager", "BNavFileEditor",
      "BJsPlaygroundWidget", "BDashboardWidget", "BPropertiesWidget", "BAdvancedKrb5ConfEditor", "BBasicKrb5ConfEditor",
      "BControlPanelWidget", "BWebVideoCameraWidget", "BHTML5GridTable");
    List<Class<?>> views = new ArrayList<>(classesOf(javax.baja.workbench.view.BWbView.class));
    for (Class<?> c : classesOf(javax.baja.hx.BHxView.class))
      if (!BHxFieldEditor.class.isAssignableFrom(c) && !javax.baja.hx.px.BHxPxWidget.class.isAssignableFrom(c)) views.add(c);
    for (Class<?> c : classesOf(javax.baja.web.js.BIJavaScript.class)) if (javax.baja.web.BIFormFactorMax.class.isAssignableFrom(c)) views.add(c);
    assertTrue(views.size() > 200, "" + views.size());
    for (Class<?> c : views)
    {
      TypeInfo[] on = Sys.getRegistry().getAgentOn(Sys.loadType(c).getTypeInfo());
      boolean skipped = built.contains(c.getSimpleName()) || noType.contains(c.getSimpleName());
      assertEquals(skipped, on.length == 0, c.getName());
      for (TypeInfo t : on)
        assertTrue(Stream.of(Sys.getRegistry().getAgents(t).list()).anyMatch(a -> a.getAgentType().getType().getTypeClass() == c), c + " on " + t);
    }
  }

  /** The concrete types the registry holds that are the type or extend it. */
  private static Set<Class<?>> classes(Type base)
  {
    return Stream.of(Sys.getRegistry().getConcreteTypes(base.getTypeInfo())).map(t -> t.getType().getTypeClass()).collect(Collectors.toSet());
  }

  /** The concrete classes of src/main/java that extend the base, read from the sources (not initialized). */
  private static List<Class<?>> classesOf(Class<?> base) throws Exception
  {
    Path root = Paths.get("src/main/java");
    List<Class<?>> list = new ArrayList<>();
    try (Stream<Path> files = Files.walk(root))
    {
      for (Path f : (Iterable<Path>)files.filter(p -> p.toString().endsWith(".java"))::iterator)
      {
        String name = root.relativize(f).toString().replace('/', '.').replace('\\', '.').replaceAll("\\.java$", "");
        try
        {
          Class<?> c = Class.forName(name, false, DeclaredTypesTest.class.getClassLoader());
          if (base.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()) && !c.isInterface()) list.add(c);
        }
        catch (ClassNotFoundException | LinkageError outOfTheBuild) {}
      }
    }
    return list;
  }
}
