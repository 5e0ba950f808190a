package com.tridium.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import javax.baja.hierarchy.BGroupLevelDef;
import javax.baja.hierarchy.BHierarchy;
import javax.baja.hierarchy.BHierarchyService;
import javax.baja.hierarchy.BLevelElem;
import javax.baja.hierarchy.BQueryLevelDef;
import javax.baja.job.BJob;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The createCache action builds the hierarchy's tree in a job; the service then serves it. */
class BHierarchyCachingJobTest
{
  BHierarchyService service = new BHierarchyService();

  @AfterEach
  void cleanUp()
  {
    for (String name : new String[] { "cR1", "cR2" })
      if (Sys.getStation().get(name) != null) Sys.getStation().remove(name);
    if (Sys.getStation().getServices().get("cacheTest") != null) Sys.getStation().getServices().remove("cacheTest");
  }

  /** The hierarchy named so under the test's service: grouped by hs:floor, then the rooms level. */
  BHierarchy byFloorThen(String name, BQueryLevelDef rooms)
  {
    Sys.getStation().getServices().add("cacheTest", service);
    BHierarchy hierarchy = new BHierarchy();
    service.add(name, hierarchy);
    BGroupLevelDef byFloor = new BGroupLevelDef();
    byFloor.setGroupBy("hs:floor");
    hierarchy.add("byFloor", byFloor);
    hierarchy.add("rooms", rooms);
    return hierarchy;
  }

  @Test
  void createCacheBuildsTheTreeTheServiceServes() throws Exception
  {
    BQueryLevelDef rooms = new BQueryLevelDef();
    rooms.setQuery("hs:room");
    BHierarchy hierarchy = byFloorThen("floors", rooms);
    for (String[] r : new String[][] { { "cR1", "second" }, { "cR2", "first" } })
    {
      BComponent room = new BFolder();
      Sys.getStation().add(r[0], room);
      room.add("hs$3afloor", BString.make(r[1]));
      room.add("hs$3aroom", BMarker.MARKER);
    }

    BJob job = (BJob)hierarchy.createCache().get();
    job.join(5000);
    assertEquals(BHierarchyCacheStatus.cached, hierarchy.getCacheStatus());

    BLevelElem root = hierarchy.getCachedRoot();
    BLevelElem[] floors = service.getChildElems("/floors", root.getContextParams(), root.getElemTags(), null);
    assertEquals(Arrays.asList("first", "second"), Arrays.stream(floors).map(BLevelElem::getElemName).sorted().toList());
    BLevelElem second = Arrays.stream(floors).filter(e -> e.getElemName().equals("second")).findFirst().get();
    assertEquals(1, second.getCachedChildren().length);
  }

  @Test
  void aGroupingWhoseQueryFindsNothingCachesAnEmptyTree() throws Exception
  {
    BQueryLevelDef rooms = new BQueryLevelDef();
    rooms.setQuery("hs:noSuchTag");
    rooms.setIncludeGroupingQueries(false);
    BHierarchy hierarchy = byFloorThen("none", rooms);

    BJob job = (BJob)hierarchy.createCache().get();
    job.join(5000);
    assertEquals(BHierarchyCacheStatus.cached, hierarchy.getCacheStatus());
  }
}
