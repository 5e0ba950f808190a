package javax.baja.workbench.mgr;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.tag.TagDictionaryService;
import javax.baja.tag.TagGroupInfo;
import javax.baja.tag.TagInfo;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.tag.BTagDictionaryPane;

/**
 * MgrTagDictionary is the tag side of a manager: the tags and tag
 * groups the user selected in the dictionary, which database rows
 * they can go on, and Tag It which applies them.
 */
public abstract class MgrTagDictionary
  extends MgrSupport
{
  public MgrTagDictionary(BAbstractManager manager)
  {
    super(manager);
  }

  /** The selected TagInfo and TagGroupInfo objects. */
  public Object[] getSelectedObjects() { return selected.toArray(); }

  public void setSelectedObjects(Object[] objs)
  {
    selected.clear();
    for (Object o : objs) selected.add(o);
    manager.getController().tagSelectionChanged();
  }

  public void clearSelectedObjects() { setSelectedObjects(new Object[0]); }

  /** The service whose dictionaries the tags are picked from: that of the manager's target. */
  public TagDictionaryService getTagDictionaryService()
  {
    BComponent target = manager.getTarget();
    return target == null ? null : target.getTagDictionaryService();
  }

  /** The pane listing the dictionaries' tags and tag groups to pick from. */
  public BWidget makePane() { return new BTagDictionaryPane(this); }

  public abstract boolean isTaggable(TagInfo tag, BComponent component);

  public abstract boolean isTaggable(TagGroupInfo group, BComponent component);

  /** Apply the selected tags to the selected database rows. */
  public abstract CommandArtifact doTagIt(Context cx) throws Exception;

  final List<Object> selected = new ArrayList<>();
}
