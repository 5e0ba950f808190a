package javax.baja.tagdictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.tagdictionary.condition.BBooleanFilter;

import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.NotRunningException;
import javax.baja.sys.Sys;
import javax.baja.tag.Id;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A smart dictionary's rule implies its tags on the components its condition matches. */
class BSmartTagDictionaryTest
{
  @AfterEach
  void cleanUp()
  {
    for (String name : new String[] { "tdsTest", "tdsA", "tdsB" })
      if (Sys.getStation().get(name) != null) Sys.getStation().remove(name);
    if (Sys.getStation().getServices().get("tdsTest") != null) Sys.getStation().getServices().remove("tdsTest");
  }

  private BTagDictionaryService addService()
  {
    BTagDictionaryService service = new BTagDictionaryService();
    Sys.getStation().getServices().add("tdsTest", service);
    return service;
  }

  @Test
  void ruleImpliesTagOnMatchingComponentOnly()
  {
    BTagDictionaryService service = addService();
    BSmartTagDictionary dict = new BSmartTagDictionary("d");
    service.add("demo", dict);
    dict.getTagDefinitions().add("hot", new BSimpleTagInfo());
    BTagRule rule = new BTagRule(new BBooleanFilter("d:warm and not d:cold"));
    rule.getTagList().add("hot", new BSimpleTagInfo());
    dict.getTagRules().add("hotRule", rule);

    BComponent a = new BFolder(), b = new BFolder();
    Sys.getStation().add("tdsA", a);
    Sys.getStation().add("tdsB", b);
    a.add("d$3awarm", BMarker.MARKER);
    b.add("d$3awarm", BMarker.MARKER);
    b.add("d$3acold", BMarker.MARKER);

    assertEquals(BMarker.MARKER, a.tags().get(Id.newId("d:hot")).orElse(null));
    assertFalse(b.tags().contains(Id.newId("d:hot")));
    assertEquals(1, dict.getValidTags(a).size());
  }

  @Test
  void emptyOrSharedNamespaceFaults()
  {
    BTagDictionaryService service = addService();
    service.add("first", new BTagDictionary("x"));
    BTagDictionary empty = new BTagDictionary();
    service.add("empty", empty);
    assertTrue(empty.getStatus().isFault());
    assertEquals("namespace cannot be empty", empty.getFaultCause());
    assertThrows(NotRunningException.class, empty::getTags);

    empty.setNamespace("x");
    assertTrue(empty.getFaultCause().startsWith("namespace: x must be unique"), empty.getFaultCause());
    empty.setNamespace("y");
    assertTrue(empty.isOperational());

    service.setStatus(javax.baja.status.BStatus.fault);
    service.setFaultCause("service broken");
    BTagDictionary late = new BTagDictionary("z");
    service.add("late", late);
    assertEquals("service broken", late.getFaultCause());
    assertFalse(late.isOperational());
  }

  @Test
  void namespaceSetWhileStoppedClearsTheFaultAtTheNextStart()
  {
    BTagDictionaryService service = addService();
    BTagDictionary dict = new BTagDictionary();
    service.add("dict", dict);
    service.remove("dict");
    dict.setNamespace("w");
    service.add("dict", dict);
    assertTrue(dict.isOperational(), dict.getStatus() + " " + dict.getFaultCause());
  }

  @Test
  void aTagNamedWithAnEscapedCharacterHasTheUnescapedName()
  {
    BTagDictionary dict = new BTagDictionary("d");
    addService().add("dict", dict);
    dict.getTagDefinitions().add("co2$2dlevel", new BSimpleTagInfo());
    assertEquals(Id.newId("d:co2-level"), ((BTagInfo)dict.getTagDefinitions().get("co2$2dlevel")).getTagId());
  }
}
