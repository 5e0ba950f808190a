package com.tridium.workbench.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.ToIntFunction;

import javax.baja.sys.BComponent;
import javax.baja.sys.BMarker;
import javax.baja.sys.BRelation;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BSimpleTagInfo;
import javax.baja.tagdictionary.BSmartTagDictionary;
import javax.baja.tagdictionary.BTagDictionaryService;
import javax.baja.tagdictionary.BTagGroupInfo;
import javax.baja.tagdictionary.BTagRule;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.tridium.tagdictionary.condition.BBooleanFilter;

/** The edit tags dialog shows a component's direct and implied tags and saves the edited direct tags onto it. */
class BEditTagDialogTest
{
  final ToIntFunction<BDialog> oldResponder = BDialog.responder;

  @AfterEach
  void cleanUp()
  {
    BDialog.responder = oldResponder;
    if (Sys.getStation().get("editTagsTest") != null) Sys.getStation().remove("editTagsTest");
    if (Sys.getStation().getServices().get("editTagsTds") != null) Sys.getStation().getServices().remove("editTagsTds");
  }

  @Test
  void addedChangedAndRemovedTagsLandOnTheComponent()
  {
    BTagDictionaryService service = new BTagDictionaryService();
    Sys.getStation().getServices().add("editTagsTds", service);
    BSmartTagDictionary dict = new BSmartTagDictionary("d");
    service.add("demo", dict);
    dict.getTagDefinitions().add("hot", new BSimpleTagInfo());
    BTagRule rule = new BTagRule(new BBooleanFilter("d:warm"));
    rule.getTagList().add("hot", new BSimpleTagInfo());
    dict.getTagRules().add("hotRule", rule);

    BComponent comp = new BFolder();
    Sys.getStation().add("editTagsTest", comp);
    comp.add("d$3awarm", BMarker.MARKER);
    comp.add("t$3alabel", BString.make("old"));
    comp.add("t$3agone", BMarker.MARKER);

    BEditTagDialog[] shown = new BEditTagDialog[1];
    BDialog.responder = d ->
    {
      if (d instanceof BEditTagDialog)
      {
        // the user edits the label, adds an ad hoc tag, removes one and saves
        BEditTagDialog dlg = shown[0] = (BEditTagDialog)d;
        find(dlg.directEditor, BTextField.class, "old").type("new");
        dlg.doAdd();
        dlg.doRemove();
        dlg.doSave();
      }
      else if (find(d, BTextField.class, "") != null)
        find(d, BTextField.class, "").type("t:added");   // the ad hoc tag's id, a marker
      else
      {
        BWidget[] row = find(d, BLabel.class, "t:gone").getParentWidget().getChildWidgets();
        for (int i = 1; i < row.length; i++)
          if (row[i] instanceof BLabel && ((BLabel)row[i]).getText().equals("t:gone")) ((BCheckBox)row[i - 1]).setSelected(true);
      }
      return BDialog.OK;
    };

    BEditTagDialog.open(null, "Edit Tags", comp);

    assertNotNull(shown[0]);
    assertNotNull(shown[0].impliedTags.get("d$3ahot"), shown[0].impliedTags.toString());
    assertEquals(1, shown[0].getResult());
    assertEquals("new", comp.get("t$3alabel").toString());
    assertEquals(BMarker.MARKER, comp.get("t$3aadded"));
    assertEquals(BMarker.MARKER, comp.get("d$3awarm"));
    assertFalse(comp.getProperty("t$3agone") != null, "removed tag still on the component");
    assertTrue(comp.get("d$3ahot") == null, "an implied tag is not written as a direct one");
  }

  /** Two relations to one tag group load as one entry, so the dialog shows every tag and its save keeps them. */
  @Test
  void twoRelationsToOneTagGroupKeepTheTags()
  {
    BTagDictionaryService service = new BTagDictionaryService();
    Sys.getStation().getServices().add("editTagsTds", service);
    BSmartTagDictionary dict = new BSmartTagDictionary("d");
    service.add("demo", dict);
    BTagGroupInfo group = new BTagGroupInfo();
    dict.getTagGroupDefinitions().add("grp", group);
    BComponent comp = new BFolder();
    Sys.getStation().add("editTagsTest", comp);
    comp.add("d$3awarm", BMarker.MARKER);
    comp.add("r1", new BRelation(Id.newId("n:tagGroup"), group.getSlotPathOrd()));
    comp.add("r2", new BRelation(Id.newId("n:tagGroup"), group.getSlotPathOrd()));

    boolean[] shown = { false };
    BDialog.responder = d ->
    {
      if (d instanceof BEditTagDialog) { shown[0] = true; ((BEditTagDialog)d).doSave(); }
      return BDialog.OK;
    };
    BEditTagDialog.open(null, "Edit Tags", comp);
    assertTrue(shown[0]);
    assertEquals(BMarker.MARKER, comp.get("d$3awarm"));
  }

  /** The first widget of the class in the tree whose text is the given one. */
  static <W extends BWidget> W find(BWidget w, Class<W> cls, String text)
  {
    if (cls.isInstance(w))
    {
      String t = w instanceof BTextField ? ((BTextField)w).getText() : w instanceof BLabel ? ((BLabel)w).getText() : null;
      if (text.equals(t)) return cls.cast(w);
    }
    for (BWidget kid : w.getChildWidgets())
    {
      W found = find(kid, cls, text);
      if (found != null) return found;
    }
    return null;
  }
}
