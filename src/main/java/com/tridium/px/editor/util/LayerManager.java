/*
 * Links widgets in a Px editor's widget tree to named layers through layer-tag properties, and
 * keeps widget visibility in step with each layer's status. The layer list lives as an array on
 * the editor and is replaced as a whole on each change. Tags are found by scanning a widget's
 * properties, and the tree is walked recursively from the editor pane's root container. Removing a
 * layer strips its tags first and returns an artifact; passing that artifact to insert re-adds the
 * tags. Widgets are hidden or shown only when a layer enters or leaves the invisible status.
 */
package com.tridium.px.editor.util;

import com.tridium.px.editor.BPxEditorPane;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.baja.px.editor.BPxEditor;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.px.BLayerStatus;
import javax.baja.ui.px.BLayerTag;
import javax.baja.ui.px.PxLayer;

public class LayerManager
{
  public LayerManager(BPxEditor editor, BPxEditorPane editorPane)
  {
    this.editor = editor;
    this.editorPane = editorPane;
  }
  
  public void insert(int index, PxLayer layer, CommandArtifact removeTags)
  {
    if (layer.getName().length() == 0)
      throw new IllegalArgumentException("Layer name must be defined.");
    
    // The array is copied into a mutable list because the editor only accepts a whole new array;
    // List.add throws if index is outside 0..size.
    List<PxLayer> arr = new ArrayList<PxLayer>(Arrays.asList(editor.getPxLayers()));
    arr.add(index, layer);
    editor.setPxLayers(arr.toArray(new PxLayer[0]));
    if (removeTags != null)
    {
      // Tags are re-added only after the layer is listed again, and checked failures from the
      // artifact are rethrown unchecked.
      try {removeTags.undo();} catch (Exception e) {throw new BajaRuntimeException(e);}
    }
  }
  
  public CommandArtifact remove(BPxEditorPane editorPane, PxLayer layer)
  {
    RemoveTagsArtifact artifact = new RemoveTagsArtifact(layer);
    // Tags are stripped right away, while the layer is still listed so that the widgets of an
    // invisible layer are shown again; the returned artifact lets insert restore them later.
    try {artifact.redo();} catch (Exception e) {throw new BajaRuntimeException(e);}
    List<PxLayer> arr = new ArrayList<PxLayer>(Arrays.asList(editor.getPxLayers()));
    // Drops the first equal element only; if the layer is not listed, the array is set back
    // unchanged.
    arr.remove(layer);
    editor.setPxLayers(arr.toArray(new PxLayer[0]));
    return artifact;
  }
  
  public PxLayer getLayerByName(String name)
  {
    // An empty name never matches, even if a listed layer has that name; with duplicate names the
    // first listed layer wins.
    if (name.equals("")) return null;
    PxLayer[] layers = editor.getPxLayers();
    for (int i = 0; i < layers.length; i++)
    {
      if (name.equals(layers[i].getName()))
        return layers[i];
    }
    return null;
  }
  
  public BLayerTag getTag(BWidget widget)
  {
    // Returns the first tag property found, or the NULL tag rather than null when the widget has
    // none.
    for (SlotCursor<Property> cursor = widget.getProperties(); cursor.next();)
    {
      BValue value = widget.get(cursor.property());
      if (value instanceof BLayerTag)
        return (BLayerTag) value;
    }
    return BLayerTag.NULL;
  }
  
  public BLayerTag getCommonTag(BWidget[] widgets)
  {
    if (widgets.length == 0) return BLayerTag.NULL;
    BLayerTag common = getTag(widgets[0]);
    for (int i = 1; i < widgets.length; i++)
    {
      BLayerTag tag = getTag(widgets[i]);
      // For example, tags "A", "A", "A" return the first widget's tag, while "A", "B" return the
      // NULL tag.
      if ((common == null) && (tag != null)) return BLayerTag.NULL;
      if ((common != null) && (tag == null)) return BLayerTag.NULL;
      if ((common == null) && (tag == null)) continue;
      if (!common.getLayerName().equals(tag.getLayerName()))
        return BLayerTag.NULL;
    }
    return common;
  }
  
  public BWidget[] getLayerWidgets(PxLayer layer)
  {
    List<BWidget> array = new ArrayList<BWidget>();
    doGetWidgets(layer, editorPane.getRootContainer(), array);
    return array.toArray(new BWidget[0]);
  }
  
  public void renameLayerTag(String fromName, String toName)
  {
    if (toName.length() == 0)
      throw new IllegalArgumentException("Layer name must be defined.");
    doRenameLayerTag(fromName, toName, editorPane.getRootContainer());
  }
  
  public boolean allNormal(BWidget[] widgets)
  {
    // A null array and null entries both count as normal.
    if (widgets == null) return true;
    for (int i = 0; i < widgets.length; i++)
      if (widgets[i] != null) if (!isNormal(widgets[i])) return false;
    return true;
  }
  
  public boolean isNormal(BWidget widget)
  {
    BLayerTag tag = getTag(widget);
    if (tag.isNull()) return true;
    // A tagged widget's layer must be listed on the editor, since the lookup result is used
    // without a check.
    PxLayer layer = getLayerByName(tag.getLayerName());
    if (!layer.getStatus().equals(BLayerStatus.normal)) return false;
    return true;
  }
  
  public BWidget[] trimToNormal(BWidget[] widgets)
  {
    List<BWidget> arr = new ArrayList<BWidget>();
    for (int i = 0; i < widgets.length; i++)
      if (isNormal(widgets[i])) arr.add(widgets[i]);
    // Returns null rather than an empty array when no widget is normal.
    if (arr.size() == 0) return null;
    return arr.toArray(new BWidget[0]);
  }
  
  public void adjustInvisibleWidgets(boolean visible)
  {
    PxLayer[] layers = editor.getPxLayers();
    for (int i = 0; i < layers.length; i++)
    {
      // Passing true shows the widgets of every invisible layer, for example during editing;
      // passing false hides them again.
      if (layers[i].getStatus().equals(BLayerStatus.invisible))
        doAdjustVisibility(layers[i].getName(), visible, editorPane.getRootContainer());
    }
  }
  
  public void addTag(BWidget widget, PxLayer layer)
  {
    widget.add(null, new BLayerTag(layer.getName()));
    // A widget tagged into an invisible layer is hidden at once, matching what setLayerStatus
    // does.
    if (layer.getStatus().equals(BLayerStatus.invisible))
    {
      widget.setVisible(false);
    }
  }
  
  public void removeTag(BWidget widget)
  {
    for (SlotCursor<Property> cursor = widget.getProperties(); cursor.next();)
    {
      BValue value = widget.get(cursor.property());
      if (!(value instanceof BLayerTag)) continue;
      BLayerTag tag = (BLayerTag) value;
      PxLayer layer = getLayerByName(tag.getLayerName());
      if (layer != null)
      {
        // Re-shows the widget before untagging, so a widget leaving an invisible layer is not left
        // hidden; only the first tag is removed.
        if (layer.getStatus().equals(BLayerStatus.invisible))
          widget.setVisible(true);
      }
      widget.remove(cursor.property());
      break;
    }
  }
  
  public void setLayerStatus(PxLayer layer, BLayerStatus newStatus)
  {
    BLayerStatus oldStatus = layer.getStatus();
    if (oldStatus.equals(newStatus)) return;
    layer.setStatus(newStatus);
    // Leaving invisible shows the layer's widgets and entering it hides them. For example,
    // invisible to normal shows them, normal to invisible hides them, and a change between two
    // other statuses touches no widget.
    if (oldStatus.equals(BLayerStatus.invisible))
      doAdjustVisibility(layer.getName(), true, editorPane.getRootContainer());
    else if (newStatus.equals(BLayerStatus.invisible))
      doAdjustVisibility(layer.getName(), false, editorPane.getRootContainer());
  }
  
  public void stripMissingLayer(BWidget widget)
  {
    BLayerTag tag = getTag(widget);
    if (tag == null) return;
    String name = tag.getLayerName();
    // Untagged widgets and tags that name a listed layer are kept; only a tag naming an unlisted
    // layer is removed.
    if (name.equals("")) return;
    PxLayer[] layers = editor.getPxLayers();
    for (int i = 0; i < layers.length; i++)
    {
      if (name.equals(layers[i].getName()))
        return;
    }
    for (SlotCursor<Property> cursor = widget.getProperties(); cursor.next();)
    {
      BValue value = widget.get(cursor.property());
      if (!(value instanceof BLayerTag)) continue;
      widget.remove(cursor.property());
      break;
    }
  }
  
  // Private Methods -----------------------------------------------------------------------
  
  private void doAdjustVisibility(String layerName, boolean visible, BWidget widget)
  {
    // Each widget matching the name is set, and the recursion continues into its children whether
    // or not it matched.
    BLayerTag tag = getTag(widget);
    if (tag != null && tag.getLayerName().equals(layerName))
    {
      widget.setVisible(visible);
    }
    BWidget[] kids  = widget.getChildWidgets();
    for (int i = 0; i < kids.length; i++)
      doAdjustVisibility(layerName, visible, kids[i]);
  }

  private void doRenameLayerTag(String fromName, String toName, BWidget widget)
  {
    // Renames each matching tag in place, so the widgets keep the same tag objects.
    BLayerTag tag = getTag(widget);
    if (tag != null && tag.getLayerName().equals(fromName)) 
      tag.setLayerName(toName);
    BWidget[] kids = widget.getChildWidgets();
    for (int i = 0; i < kids.length; i++)
      doRenameLayerTag(fromName, toName, kids[i]);
  }

  private void doGetWidgets(PxLayer layer, BWidget widget, List<BWidget> array)
  {
    // Collects matches in depth-first order, with a parent before its children.
    BLayerTag tag = getTag(widget);
    if (tag != null && tag.getLayerName().equals(layer.getName())) 
      array.add(widget);
    BWidget[] kids = widget.getChildWidgets();
    for (int i = 0; i < kids.length; i++)
      doGetWidgets(layer, kids[i], array);
  }

  // Inner Classes --------------------------------------------------------------------------

  public class RemoveTagsArtifact
   implements CommandArtifact
  {
    private RemoveTagsArtifact(PxLayer layer)
    {
      this.layer = layer;
      // The widget list is captured while the tags still exist, because after redo strips them a
      // new search would find no widgets to restore.
      widgets = getLayerWidgets(layer);
    }
    
    public void redo() throws Exception
    {
      for (int i = 0; i < widgets.length; i++)
      {
        removeTag(widgets[i]);
      }
    }

    public void undo() throws Exception
    {
      for (int i = 0; i < widgets.length; i++)
      {
        // Each widget is re-tagged with the captured layer, which also re-hides it if that layer
        // is invisible.
        addTag(widgets[i], layer);
      }
    }

    private PxLayer layer;
    private BWidget[] widgets;
  }

  // Attributes ------------------------------------------------------------------
  
  private BPxEditor editor;
  /**
   * Supplies the root container from which every tree walk starts.
   */
  private BPxEditorPane editorPane;
}
