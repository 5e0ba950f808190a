package javax.baja.hierarchy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import com.tridium.tagdictionary.condition.BAnd;
import com.tridium.tagdictionary.condition.BBooleanFilter;
import com.tridium.tagdictionary.condition.BHasAncestor;
import com.tridium.tagdictionary.condition.BHasRelation;

import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BSimpleTagInfo;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.tagdictionary.BTagRuleCondition;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A group level has one element per distinct tag value; the next level narrows to its group. */
class BGroupLevelDefTest
{
  @AfterEach
  void cleanUp()
  {
    for (String name : new String[] { "hR1", "hR2", "hR3" })
      if (Sys.getStation().get(name) != null) Sys.getStation().remove(name);
    for (String name : new String[] { "hierTest", "hierTags" })
      if (Sys.getStation().getServices().get(name) != null) Sys.getStation().getServices().remove(name);
  }

  private static BComponent room(String name, String floor)
  {
    BComponent room = new BFolder();
    Sys.getStation().add(name, room);
    room.add("hs$3afloor", BString.make(floor));
    room.add("hs$3aroom", BMarker.MARKER);
    return room;
  }

  /** A hierarchy of the level grouping by the tag, then the one listing the entities of the query. */
  private static BGroupLevelDef groupBy(String tag, String query)
  {
    BHierarchyService service = new BHierarchyService();
    Sys.getStation().getServices().add("hierTest", service);
    BHierarchy hierarchy = new BHierarchy();
    service.add("floors", hierarchy);
    BGroupLevelDef byFloor = new BGroupLevelDef();
    byFloor.setGroupBy(tag);
    hierarchy.add("byFloor", byFloor);
    BQueryLevelDef rooms = new BQueryLevelDef();
    rooms.setQuery(query);
    hierarchy.add("rooms", rooms);
    return byFloor;
  }

  @Test
  void groupsByTagValueThenListsTheGroupsEntities()
  {
    BGroupLevelDef byFloor = groupBy("hs:floor", "hs:room");
    BHierarchyService service = (BHierarchyService)Sys.getStation().getServices().get("hierTest");
    room("hR1", "second");
    room("hR2", "first");
    room("hR3", "second");

    BLevelElem[] floors = byFloor.getElements(null, null);
    assertEquals(Arrays.asList("first", "second"), Arrays.stream(floors).map(BLevelElem::getElemName).toList());

    BLevelElem second = floors[1];
    BLevelElem[] inSecond = service.getChildElems("/floors/second", second.getContextParams(), second.getElemTags(), null);
    assertEquals(Arrays.asList("slot:/hR1", "slot:/hR3"), Arrays.stream(inSecond).map(BLevelElem::getElemName).toList());
  }

  /** Smart tag rules that read relations and ancestors: each component's implied tags are worked out once a query. */
  @Test
  void groupsWithinTheTimeoutWhereTagRulesReadAncestorsAndRelations()
  {
    BTagDictionaryService tags = new BTagDictionaryService();
    Sys.getStation().getServices().add("hierTags", tags);
    BSmartTagDictionary fac = new BSmartTagDictionary("fac");
    tags.add("fac", fac);
    rule(fac, "fed", new BHasRelation(Id.newId("fac:feeds"), "fac:chiller"));
    rule(fac, "zoned", new BHasAncestor("fac:zone"));
    BAnd both = new BAnd();
    both.add("a", new BHasAncestor("fac:site"));
    both.add("b", new BBooleanFilter("fac:wing"));
    rule(fac, "sited", both);
    room("hR1", "unused").add("fac$3awing", BString.make("East"));

    BLevelElem[] wings = groupBy("fac:wing", "fac:wing").getElements(null, null);
    assertEquals(Arrays.asList("East"), Arrays.stream(wings).map(BLevelElem::getElemName).toList());
  }

  private static void rule(BSmartTagDictionary dictionary, String tag, BTagRuleCondition condition)
  {
    BTagRule rule = new BTagRule(condition);
    rule.getTagList().add(tag, new BSimpleTagInfo());
    dictionary.getTagRules().add(tag, rule);
  }
}
