/*
 * Puts two multiply blocks in a station folder, marks a with LinkMarkCommand, then runs
 * LinkFromCommand on b with the prompt answers queued in order: source slot out, then target slot
 * inA. The link on b's inA must name a's absolute ord as its source, and undoing the returned
 * artifact removes it.
 */
package com.tridium.workbench.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.baja.sys.BLink;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.Test;

import com.tridium.kitControl.math.BMultiply;

/** Link mark then link from: the marked block's slot is linked into the selected one; undo takes the link away. */
class LinkMarkCommandTest
{
  @Test
  void linksMarkToSelectionAndUndoes() throws Exception
  {
    BFolder folder = new BFolder();
    Sys.getStation().add("linkTest", folder);
    BMultiply a = new BMultiply(), b = new BMultiply();
    folder.add("a", a);
    folder.add("b", b);

    new LinkMarkCommand(null, a).invoke();
    BDialog.promptAnswers.add("out");
    BDialog.promptAnswers.add("inA");
    CommandArtifact art = new LinkFromCommand(null, b).doInvoke();

    BLink[] links = b.getLinks(b.getSlot("inA"));
    assertEquals(1, links.length);
    assertEquals(a.getAbsoluteOrd(), links[0].getSourceOrd());
    art.undo();
    assertEquals(0, b.getLinks(b.getSlot("inA")).length);
  }
}
