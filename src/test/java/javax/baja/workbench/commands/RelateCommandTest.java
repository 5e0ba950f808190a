/*
 * Drives RelateCommand on three folders under one test folder. A first command relates ahu to
 * vav1. A second command then targets vav1 and vav2, hits the duplicate, and is undone.
 */
package javax.baja.workbench.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.sys.BComponent;
import javax.baja.sys.BRelation;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Relate: the source gets a relation to each target; one that exists already is refused; undo takes them away. */
class RelateCommandTest
{
  @AfterEach
  void tearDown() { Sys.getStation().remove("relateTest"); }

  @Test
  void relatesSourceToTargetsRefusesDuplicatesAndUndoes() throws Exception
  {
    BFolder folder = new BFolder();
    Sys.getStation().add("relateTest", folder);
    BComponent ahu = new BFolder(), vav1 = new BFolder(), vav2 = new BFolder();
    folder.add("ahu", ahu);
    folder.add("vav1", vav1);
    folder.add("vav2", vav2);

    // This relation exists before the two-target command runs, so vav1 becomes that command's
    // duplicate.
    new RelateCommand(null, ahu, vav1, "n:feeds").doInvoke();
    // Clearing the message makes the assertion below see only what the second command reported.
    BDialog.lastMessage = null;
    // This constructor gets no relation id argument, so the anonymous subclass sets relateId in an
    // instance initializer.
    CommandArtifact art = new RelateCommand(null, new BComponent[] { ahu }, new BComponent[] { vav1, vav2 }) {{ relateId = "n:feeds"; }}.doInvoke();
    assertEquals("This Relation already exist to this endpoint", BDialog.lastMessage);
    BRelation[] relations = ahu.getChildren(BRelation.class);
    // The first relation comes from the earlier command and the second from vav2. vav1 is not
    // related twice.
    assertEquals(2, relations.length);
    assertEquals(vav2.getAbsoluteOrd(), relations[1].getEndpointOrd());

    art.undo();
    // Undo removes only the relation the second command added, leaving the first one in place.
    assertEquals(1, ahu.getChildren(BRelation.class).length);
  }
}
