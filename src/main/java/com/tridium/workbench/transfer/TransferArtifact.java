/*
 * Transfers each entry of a mark into a target and can reverse the transfer. redo walks the mark.
 * A BValue going to a BComponent target is added under a unique name: it is taken out of its old
 * parent for a move, or copied otherwise. A BIFile going to a BDirectory is moved or copied on the
 * local disk. Other pairs are skipped. Made values go into result, each moved component's old
 * parent and name into moved, and file pairs into madeFiles; undo reads those lists.
 */
package com.tridium.workbench.transfer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.space.Mark;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.TransferConst;

import com.tridium.sys.transfer.CompToComp;

/**
 * TransferArtifact carries out a paste, drop or insert of a mark into
 * a target: components are copied (or moved, for a cut) under the
 * target component with the mark's names; files are copied (or moved)
 * into the target directory.  Undo takes the new values out again
 * and puts moved components back.
 */
public class TransferArtifact
  implements CommandArtifact, TransferConst
{
  public TransferArtifact(BWidget owner, int action, Mark mark, BObject target, BComponent params, Context cx)
  {
    this.owner = owner;
    this.action = action;
    this.mark = mark;
    this.target = target;
    this.params = params;
    this.cx = cx;
  }

  /** The values made in the target by the last redo, or null if nothing was transferred. */
  public BObject[] getResult() { return result; }

  public void redo()
    throws Exception
  {
    List<BObject> made = new ArrayList<>();
    moved.clear();
    for (int i = 0; i < mark.size(); ++i)
    {
      BObject value = mark.getValue(i);
      String name = mark.getName(i);
      if (target instanceof BComponent && value instanceof BValue)
      {
        BComponent parent = (BComponent)target;
        BValue v = (BValue)value;
        // A move only detaches values that already have a parent; a parentless value, or any
        // action other than move, is added as a fresh copy.
        if (action == ACTION_MOVE && v instanceof BComplex && ((BComplex)v).getParent() != null)
        {
          BComponent oldParent = (BComponent)((BComplex)v).getParent();
          String oldName = ((BComplex)v).getName();
          oldParent.remove(oldName);
          moved.add(new Object[] { oldParent, oldName });
        }
        else
        {
          v = v.newCopy();
        }
        name = CompToComp.getUniqueName(parent, name);
        parent.add(name, v, 0, null, cx);
        made.add(v);
      }
      else if (target instanceof BDirectory && value instanceof BIFile)
      {
        File from = ((BAbstractFile)value).getLocalFile();
        File to = new File(((BDirectory)target).getLocalFile(), name);
        if (action == ACTION_MOVE || action == ACTION_RENAME) Files.move(from.toPath(), to.toPath());
        else Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        // Each pair records source, then destination, so undo can either move the file back or
        // delete the copy.
        madeFiles.add(new File[] { from, to });
        made.add(value);
      }
    }
    result = made.isEmpty() ? null : made.toArray(new BObject[0]);
  }

  public void undo()
    throws Exception
  {
    if (result == null) return;
    for (BObject v : result)
    {
      // Only values whose parent is still the target are removed; a value that has since moved
      // elsewhere is left alone.
      if (v instanceof BComplex && ((BComplex)v).getParent() == target)
        ((BComponent)target).remove(((BComplex)v).getName());
    }
    for (int i = 0; i < moved.size(); ++i)
    {
      BComponent oldParent = (BComponent)moved.get(i)[0];
      // The i-th moved record is put back together with result[i], the i-th value made by redo.
      oldParent.add((String)moved.get(i)[1], (BValue)result[i], 0, null, cx);
    }
    for (File[] f : madeFiles)
    {
      // For a move or rename, the file goes from its destination back to its source; for a copy,
      // the destination is deleted if it is still there.
      if (action == ACTION_MOVE || action == ACTION_RENAME) Files.move(f[1].toPath(), f[0].toPath());
      else Files.deleteIfExists(f[1].toPath());
    }
    madeFiles.clear();
  }

  final BWidget owner;
  final int action;
  final Mark mark;
  final BObject target;
  final BComponent params;
  final Context cx;
  BObject[] result;
  final List<Object[]> moved = new ArrayList<>();
  final List<File[]> madeFiles = new ArrayList<>();
}
