/*
 * Checks that a tag's data policy is found through a dictionary held by a station service, and
 * that the station refuses a tag group monitor.
 */
package javax.baja.tagdictionary.data;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BSimpleTagInfo;
import javax.baja.tagdictionary.BTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A tag's data policy is found through the service; the deprecated monitor cannot be added. */
class BDataPolicyTest
{
  @AfterEach
  void cleanUp()
  {
    if (Sys.getStation().getServices().get("dpTest") != null) Sys.getStation().getServices().remove("dpTest");
    if (Sys.getStation().get("dpComp") != null) Sys.getStation().remove("dpComp");
  }

  @Test
  void dataPolicyOfATagComesFromItsDefinition()
  {
    BTagDictionaryService service = new BTagDictionaryService();
    Sys.getStation().getServices().add("dpTest", service);
    BTagDictionary dict = new BTagDictionary("p");
    service.add("p", dict);
    BSimpleTagInfo info = new BSimpleTagInfo();
    dict.getTagDefinitions().add("kept", info);
    BDataPolicy policy = new BDataPolicy();
    // The policy is added to the tag's definition under dp_ plus the tag name. The lookup below
    // must return this same instance for p:kept.
    info.add("dp_kept", policy);
    BFolder comp = new BFolder();
    Sys.getStation().add("dpComp", comp);

    assertSame(policy, BDataPolicy.getDataPolicyForTag(comp, Id.newId("p:kept")).orElse(null));
    // p:other has no definition in dictionary p, so the lookup gives an empty result rather than a
    // default policy.
    assertFalse(BDataPolicy.getDataPolicyForTag(comp, Id.newId("p:other")).isPresent());
  }

  @Test
  void tagGroupMonitorCannotBeAddedToAStation()
  {
    // Adding the monitor must throw. cleanUp removes dpComp only if it exists, so this test leaves
    // nothing behind either way.
    assertThrows(BajaRuntimeException.class, () -> Sys.getStation().add("dpComp", new BTagGroupMonitor()));
  }
}
