// Stand-in for the UI toolkit's file chooser model (com.tridium.ui.file.FileChooserModel): the
// space browsed, its current directory, the filter of what is listed and the files selected; its
// Support is told when the directory or the selection changes.
package com.tridium.ui.file;

import java.util.ArrayList;
import java.util.List;

import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.nav.BINavNode;

public class FileChooserModel
{
  public FileChooserModel(BINavNode space) { this.space = space; this.directory = space; }

  public BINavNode getSpace() { return space; }

  public IFileFilter getFilter() { return filter; }
  public void setFilter(IFileFilter f) { filter = f; }

  public Support getSupport() { return support; }
  public void setSupport(Support s) { support = s; }

  public BINavNode getDirectory() { return directory; }
  public void setDirectory(BINavNode dir)
  {
    directory = dir;
    selected.clear();
    support.pathModified();
  }

  /** Moves to the parent of the current directory, if it has one. */
  public void moveUpDirectory()
  {
    BINavNode parent = directory == null ? null : directory.getNavParent();
    if (parent != null) setDirectory(parent);
  }

  /** The children of the current directory that the filter accepts. */
  public BINavNode[] getChildren()
  {
    List<BINavNode> r = new ArrayList<>();
    if (directory != null)
      for (BINavNode n : directory.getNavChildren())
        if (filter == null || !(n instanceof BIFile) || filter.accept((BIFile)n)) r.add(n);
    return r.toArray(new BINavNode[0]);
  }

  public BIFile[] getSelectedFiles() { return selected.toArray(new BIFile[0]); }
  public void select(BIFile f) { if (f != null && !selected.contains(f)) { selected.add(f); support.selectionModified(); } }
  public void deselect(BIFile f) { if (selected.remove(f)) support.selectionModified(); }
  public void deselectAll() { if (!selected.isEmpty()) { selected.clear(); support.selectionModified(); } }
  public void chooseSelectedFiles() { support.chooseSelectedFiles(); }

  /** Told of the model's changes. */
  public static class Support
  {
    public void pathModified() {}
    public void selectionModified() {}
    public void chooseSelectedFiles() {}
  }

  private final BINavNode space;
  private BINavNode directory;
  private IFileFilter filter;
  private Support support = new Support();
  private final List<BIFile> selected = new ArrayList<>();
}
