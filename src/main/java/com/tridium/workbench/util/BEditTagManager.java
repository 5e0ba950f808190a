package com.tridium.workbench.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tag.TagInfo;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTagDictionary;

/**
 * BEditTagManager is the manager behind the edit tags dialog: its tag
 * dictionary support picks tags from the tag dictionary service of the
 * component's station, or, where the station has none, from the
 * dictionaries the workbench's palettes and user folder hold.
 */
public class BEditTagManager
  extends BAbstractManager
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEditTagManager.class);

  public BEditTagManager() { this(null, null); }

  public BEditTagManager(BEditTagDialog dialog, BComponent base)
  {
    this.dialog = dialog;
    this.base = base;
  }

  /** The component whose tags are edited. */
  @Override
  public BComponent getTarget() { return base; }

  /** No rows: the component's tags are the dialog's. */
  @Override
  protected MgrModel makeModel()
  {
    return new MgrModel(this)
    {
      @Override
      protected MgrColumn[] makeColumns() { return new MgrColumn[0]; }
    };
  }

  @Override
  protected MgrTagDictionary makeTagDictionary()
  {
    if (base == null) return null;
    if (base.getTagDictionaryService() == null) return new MgrNoServiceTagDictionary(this);
    return new MgrEditTagDictionary(this);
  }

////////////////////////////////////////////////////////////////
// Tag dictionary support
////////////////////////////////////////////////////////////////

  /** Picks tags for the dialog's component: Tag It adds the selected ones to its direct tags. */
  public static class MgrEditTagDictionary
    extends MgrTagDictionary
  {
    public MgrEditTagDictionary(BEditTagManager manager) { super(manager); }

    @Override
    public boolean isTaggable(TagInfo tag, BComponent component) { return tag.isValidFor(component); }

    @Override
    public boolean isTaggable(TagGroupInfo group, BComponent component) { return group.isValidFor(component); }

    @Override
    public CommandArtifact doTagIt(Context cx)
    {
      BEditTagDialog dialog = ((BEditTagManager)getManager()).dialog;
      if (dialog != null) dialog.doAdd();
      return null;
    }
  }

  /**
   * The support where the component's station has no tag dictionary service:
   * the tags come from a service made of the dictionaries found in the
   * palettes and the user's tag dictionary folder.
   */
  public static class MgrNoServiceTagDictionary
    extends MgrEditTagDictionary
  {
    public MgrNoServiceTagDictionary(BEditTagManager manager) { super(manager); }

    @Override
    public TagDictionaryService getTagDictionaryService()
    {
      if (service == null)
      {
        try { service = TagUtil.makeTagDictionaryService(); }
        catch (Exception e) { service = null; }
      }
      return service;
    }

    private TagDictionaryService service;
  }

  final BEditTagDialog dialog;
  final BComponent base;
}
