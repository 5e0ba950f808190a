/*
 * Edits a BSimpleMap of local file ords to remote file ords as a column of rows, one row per map
 * entry. makeRowValues turns the map into Pair objects, addRowWidget builds a labelled two-editor
 * row for each Pair (or a blank row for null), and makeSaveValue reads the named editors back from
 * every row into a new map. The modified-state is locked in started and unlocked in
 * descendantsStarted, so the lock covers the span between those two callbacks.
 */
package com.tridium.nd.ui.file;

import com.tridium.nd.util.BSimpleMap;
import com.tridium.workbench.fieldeditors.BMultiRowFE;

import java.util.LinkedHashMap;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFileOrdsFE is the field editor for a map of local file ords to remote file ords.
 */
public final class BFileOrdsFE extends BMultiRowFE
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////


  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileOrdsFE.class);

////////////////////////////////////////////////////////////////
// Multi-row methods
////////////////////////////////////////////////////////////////

  protected Object[] makeRowValues(BObject val, Context cx)
    throws Exception
  {
    // Assumes val is a BSimpleMap whose keys and values are all BOrds; any other type fails with a
    // ClassCastException in the casts below.
    BSimpleMap map = (BSimpleMap)val;
    BSimple[] keys = map.list();
    Pair[] pairs = new Pair[keys.length];
    for (int i = 0; i < pairs.length; i++)
    {
      pairs[i] = new Pair();
      pairs[i].localOrd = (BOrd)keys[i];
      // Row order follows the key order returned by map.list().
      pairs[i].remoteOrd = (BOrd)map.get(keys[i]);
    }
    return pairs;
  }

  protected BObject makeSaveValue(BWidget[] rowWidgets, BObject val, Context cx)
    throws CannotSaveException, Exception
  {
    LinkedHashMap<BOrd, BOrd> map = new LinkedHashMap<BOrd, BOrd>();
    for (int i = 0; i < rowWidgets.length; i++)
    {
      // These lookup names must match the names given to the editors in addRowWidget, or
      // findWidget will not find them.
      BWbFieldEditor localOrdFe = (BWbFieldEditor)findWidget(rowWidgets[i], "localOrdFe");
      BWbFieldEditor remoteOrdFe = (BWbFieldEditor)findWidget(rowWidgets[i], "remoteOrdFe");

      BOrd localOrd = (BOrd)localOrdFe.saveValue(cx);
      // The remote editor holds a BString rather than an ord, so its saved text is parsed back
      // into an ord here.
      BOrd remoteOrd = BOrd.make(remoteOrdFe.saveValue(cx).toString());

      // A row with either side null is skipped silently rather than rejected, so a blank row added
      // and left empty disappears on save.
      if (localOrd.isNull() || remoteOrd.isNull())
        continue;

      // With duplicate local ords, the later row's remote ord replaces the earlier one, but the
      // LinkedHashMap keeps the key at its first position.
      map.put(localOrd, remoteOrd);
    }
    return BSimpleMap.make(map);
  }

  protected BWidget addRowWidget(BWidget parentW, Object rowVal, Context cx)
  {
    BOrd localOrd = BOrd.NULL;
    BOrd remoteOrd = BOrd.NULL;
    // A null rowVal is a newly added row, which starts with both ords null.
    if (rowVal != null)
    {
      localOrd = ((Pair)rowVal).localOrd;
      remoteOrd = ((Pair)rowVal).remoteOrd;
    }

    // local and remote file field editors
    BWbFieldEditor localOrdFe = BWbFieldEditor.makeFor(BOrd.NULL);
    // The remote ord is edited as plain text, not with an ord editor.
    BWbFieldEditor remoteOrdFe = BWbFieldEditor.makeFor(BString.DEFAULT);

    // The targetType facet is set to baja:AbstractFile for the local ord editor, and a fieldWidth
    // of 60 is set for the remote text editor.
    localOrdFe.loadValue(localOrd, new BasicContext(cx, BFacets.make("targetType", BString.make("baja:AbstractFile"))));
    remoteOrdFe.loadValue(BString.make(remoteOrd.toString()), new BasicContext(cx, BFacets.make("fieldWidth", BInteger.make(60))));

    BGridPane rowPane = new BGridPane(2);
    rowPane.add(null, new BLabel(lex.getText("fileOrdsFe.localFile")));
    rowPane.add("localOrdFe", localOrdFe);
    rowPane.add(null, new BLabel(lex.getText("fileOrdsFe.remoteFile")));
    rowPane.add("remoteOrdFe", remoteOrdFe);

    // Only one side has a nonzero width and a brush, which draws a single black line along one
    // edge of each row.
    BBorder border = BBorder.make(0, 0, BBrush.NULL, 0, 0, BBrush.NULL,
      1, 4, BColor.black.toBrush(), 0, 0, BBrush.NULL);

    localOrdFe.setReadonly(isReadonly());
    remoteOrdFe.setReadonly(isReadonly());
    // These links forward each child editor's setModified to this editor, so an edit in any row
    // marks the whole map as modified.
    linkTo(localOrdFe, BWbFieldEditor.setModified, BMultiRowFE.setModified);
    linkTo(remoteOrdFe, BWbFieldEditor.setModified, BMultiRowFE.setModified);

    BWidget w = new BBorderPane(rowPane, border,
      BInsets.make(0.0, 0.0, 3.0, 0.0));
    parentW.add(null, w);
    return w;
  }

  @Override
  public void started()
    throws Exception
  {
    lockModifiedState();
  }

  @Override
  public void descendantsStarted()
    throws Exception
  {
    unlockModifiedState();
  }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  private static class Pair
  {
    private BOrd localOrd;
    private BOrd remoteOrd;
  }

////////////////////////////////////////////////////////////////
// Private Fields
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make(BFileOrdsFE.class);

}
