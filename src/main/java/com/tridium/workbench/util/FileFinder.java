/*
 * Finds source files by name through a prebuilt index in the Niagara user home's workbench folder,
 * where each line reads "name=dir1,dir2", and turns the matches into local file ords. findOrd
 * parses the index on first use and caches the entries in static state until reload clears the
 * loaded flag. searchTags matches the pattern against each entry name and joins it with every
 * directory listed for it. When more than one ord matches, the user picks one from a modal list
 * dialog.
 */
package com.tridium.workbench.util;

import com.tridium.ui.BOptionDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.baja.gx.BInsets;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.ILambda;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Sys;
import javax.baja.ui.BBorder;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.ListController;
import javax.baja.ui.list.ListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.PatternFilter;

public abstract class FileFinder
{

/////////////////////////////////////////////////////////////////
// Access
/////////////////////////////////////////////////////////////////

  public static boolean isValid()
  {
    return INDEX.exists();
  }

/////////////////////////////////////////////////////////////////
// Control
/////////////////////////////////////////////////////////////////
  
  public static BOrd findOrd(BWidget owner, String pat)
  {
    if (!isValid()) throw new IllegalStateException();
    
    // load if necessary
    if (!loaded)
    {
      try
      {
        // A failed load leaves loaded false, so the next call tries to read the index again.
        load();
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return null;
      }
    }
    
    BOrd[] ords = searchTags(pat);
    
    // if not found, try adding .java
    if (ords.length == 0) ords = searchTags(pat + ".java");
    
    // dispatch on number of matches
    switch (ords.length)
    {
      case 0:  return null;
      case 1:  return ords[0];
      default: return selectOrd(owner, ords);
    }
  }

  /**
   * Only clears the flag; the cached tags stay in place until the next findOrd call parses the
   * index again.
   */
  static void reload()
  {
    loaded = false;
  }

//////////////////////////////////////////////////////////////////
// Returned Ords
//////////////////////////////////////////////////////////////////

  private static class Model
    extends ListModel
  {
    private Model(BOrd[] ords)
    {
      this.ords = ords;
    }

    public int getItemCount()
    {
      return ords.length;
    }

    public Object getItem(int idx)
    {
      return ords[idx];
    }

    private BOrd[] ords;
  }


//////////////////////////////////////////////////////////////////
// Classes
//////////////////////////////////////////////////////////////////
  
  private static class Controller
    extends ListController
  {
    void ok()
    {
      ((BOptionDialog)getList().getShell()).close(1);
    }

    protected void handleEnter(BKeyEvent event)
    {
      // Consuming the key stops Enter from being handled again after the dialog has closed.
      event.consume();
      ok();
    }

    protected void itemDoubleClicked(BMouseEvent event, int i)
    {
      ok();
    }
  }

  /**
   * The list is capped at 300 pixels of height so that long match lists scroll inside the dialog.
   */
  private static BOrd selectOrd(BWidget owner, BOrd[] ords)
  {
    BList list = new BList();
    list.setMultipleSelection(false);
    list.setModel(new Model(ords));
    list.setController(new Controller());
    BConstrainedPane cons = new BConstrainedPane(list);
    cons.setMaxHeight(300.0);
    BBorderPane pane = new BBorderPane(cons, BBorder.inset, BInsets.DEFAULT);

    pane.setMargin(BInsets.make(10.0, 10.0, 10.0, 10.0));
    String title = lexicon.getText("gotoFile.selectFile");
    // 3 = ok/cancel buttons, 2 = cancel pressed
    int result = BDialog.open(owner, title, pane, 3);
    if (result == 2) return null;

    int idx = list.getSelectedIndex();
    // Confirming with no row selected yields -1, which is treated the same as a cancel.
    return (idx == -1) ? null : ords[idx];
  }

/////////////////////////////////////////////////////////////////
// Search
/////////////////////////////////////////////////////////////////

  private static BOrd[] searchTags(String pat)
  {
    PatternFilter filter = new PatternFilter(pat);
    Array<String> arr = new Array<>(String.class);
    for (int i=0; i<tags.length; ++i)
    {
      if (filter.accept(tags[i].name))
      {
        for (int j=0; j<tags[i].dirs.length; ++j)
          arr.add(tags[i].dirs[j] +"/"+ tags[i].name);
      }
    }
    return arr
      .sort()
      .apply(BOrd.class, new ILambda() { 
        public Object eval(Object obj) { return BOrd.make("local:|file:/" + (String)obj); }
      })
      .trim();
  }

/////////////////////////////////////////////////////////////////
// Loading
/////////////////////////////////////////////////////////////////

  private static void load()
    throws IOException
  {
    Array<Tag> arr = new Array<>(Tag.class);
    BufferedReader in = new BufferedReader(new FileReader(INDEX));
    try
    {
      // Each line is split at its first '='. A line with no '=' makes substring throw, which
      // aborts the whole load.
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
        int eq = line.indexOf('=');
        String name = line.substring(0, eq);
        String[] dirs = TextUtil.split(line.substring(eq+1), ',');
        arr.add(new Tag(name, dirs));
      }
    }
    finally
    {
      // The reader is closed even if parsing throws.
      in.close();
    }
    // The flag is set only after every line has parsed, so a partial index is never cached.
    tags = arr.trim();
    loaded = true;
  }

/////////////////////////////////////////////////////////////////
// Attributes
/////////////////////////////////////////////////////////////////

  private static UiLexicon lexicon = UiLexicon.makeUiLexicon(FileFinder.class);

  final static File INDEX = new File(Sys.getNiagaraUserHome(), "etc" + File.separator + "workbench/fileIndex.properties");
  private static boolean loaded = false;
  private static Tag[] tags;

/////////////////////////////////////////////////////////////////
// Classes
/////////////////////////////////////////////////////////////////

  static class Tag
  {
    Tag(String name, String[] dirs)
    {
      this.name = name;
      this.dirs = dirs;
    }

    String name;
    String[] dirs;
  }
  
}
