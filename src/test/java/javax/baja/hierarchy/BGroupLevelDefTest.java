/*
 * Builds a hierarchy with a group level on hs:floor followed by a query level for hs:room, puts
 * three rooms on two floors into the station, and checks both levels. Asking the service for the
 * children of one group passes that element's context params and tags, so the query level returns
 * only that floor's rooms. cleanUp removes the rooms and the service.
 */
package javax.baja.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A group level has one element per distinct tag value; the next level narrows to its group. */
class BGroupLevelDefTest
{
  @AfterEach
  void cleanUp()
  {
    // Each room is removed only if present, so a test that failed partway still cleans up.
    for (String name : new String[] { "hR1", "hR2", "hR3" })
      if (Sys.getStation().get(name) != null) Sys.getStation().remove(name);
    if (Sys.getStation().getServices().get("hierTest") != null) Sys.getStation().getServices().remove("hierTest");
  }

  private static void room(String name, String floor)
  {
    BComponent room = new BFolder();
    Sys.getStation().add(name, room);
    room.add("hs$3afloor", BString.make(floor));
    room.add("hs$3aroom", BMarker.MARKER);
  }

  @Test
  void groupsByTagValueThenListsTheGroupsEntities()
  {
    BHierarchyService service = new BHierarchyService();
    Sys.getStation().getServices().add("hierTest", service);
    BHierarchy hierarchy = new BHierarchy();
    service.add("floors", hierarchy);
    BGroupLevelDef byFloor = new BGroupLevelDef();
    byFloor.setGroupBy("hs:floor");
    hierarchy.add("byFloor", byFloor);
    BQueryLevelDef rooms = new BQueryLevelDef();
    rooms.setQuery("hs:room");
    hierarchy.add("rooms", rooms);
    room("hR1", "second");
    room("hR2", "first");
    room("hR3", "second");

    BLevelElem[] floors = byFloor.getElements(null, null);
    // Although hR1 "second" is added first, "first" comes first, and the two "second" rooms make a
    // single element.
    assertEquals(Arrays.asList("first", "second"), Arrays.stream(floors).map(BLevelElem::getElemName).toList());

    BLevelElem second = floors[1];
    // The path is the hierarchy name followed by the element name.
    BLevelElem[] inSecond = service.getChildElems("/floors/second", second.getContextParams(), second.getElemTags(), null);
    // Elements of the query level are named by the slot ords of the matching rooms; hR2 is on the
    // first floor and is left out.
    assertEquals(Arrays.asList("slot:/hR1", "slot:/hR3"), Arrays.stream(inSecond).map(BLevelElem::getElemName).toList());
  }
}
