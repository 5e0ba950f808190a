package com.tridium.px.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.px.editor.util.LayerManager;
import com.tridium.workbench.px.PxEditorApi;
import com.tridium.workbench.shell.BNiagaraWbFrame;
import com.tridium.workbench.shell.WbMain;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.baja.agent.BPxView;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.px.editor.BPxEditor;
import javax.baja.px.editor.factory.WidgetInserter;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.px.BLayerStatus;
import javax.baja.ui.px.BLayerTag;
import javax.baja.ui.px.BPxInclude;
import javax.baja.ui.px.PxLayer;
import javax.baja.util.BFolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The px editor's new-view dialog, its drop factories and its layer bookkeeping. */
class PxEditorTest
{
  @TempDir Path dir;
  String home;

  @BeforeEach void setUp()
  {
    home = System.getProperty("station.home");
    System.setProperty("station.home", dir.toString());
  }

  @AfterEach void tearDown()
  {
    if (home == null) System.clearProperty("station.home"); else System.setProperty("station.home", home);
    if (Sys.getStation().get("pxT") != null) Sys.getStation().remove("pxT");
  }

  /** New px view: the dialog makes the page file and adds the view to the component. */
  @Test void newViewMakesThePageAndTheView() throws Exception
  {
    BFolder folder = new BFolder();
    Sys.getStation().add("pxT", folder);
    new PxEditorApi.NewViewCommand(null, folder).invoke();
    BPxView view = (BPxView)folder.get("PxView");
    assertEquals("file:^px/PxView.px", view.getPxFile().toString());
    assertTrue(Files.readString(dir.resolve("px/PxView.px")).contains("CanvasPane"));

    // a second view takes the next free name; a cancelled dialog adds none
    new PxEditorApi.NewViewCommand(null, folder).invoke();
    assertTrue(folder.get("PxView1") instanceof BPxView);
    java.util.function.ToIntFunction<BDialog> old = BDialog.responder;
    BDialog.responder = d -> BDialog.CANCEL;
    try { assertNull(BNewPxViewDialog.invoke((BWidget)null, folder)); }
    finally { BDialog.responder = old; }
    assertEquals(2, folder.getChildren(BPxView.class).length);
  }

  /** Dropped px and image files become an include and an image label; other objects nothing. */
  @Test void droppedFilesBecomeWidgets() throws Exception
  {
    Files.writeString(dir.resolve("page.px"), BNewPxViewDialog.EMPTY_PAGE);
    Files.write(dir.resolve("logo.png"), new byte[] { (byte)0x89, 'P', 'N', 'G' });
    File userHome = Files.createTempDirectory("pxhome").toFile();
    String oldHome = System.setProperty("user.home", userHome.getPath());
    BNiagaraWbFrame shell = WbMain.start(new String[] { "station:|slot:/" });
    try
    {
      BPxEditor editor = new BPxEditor();
      shell.add("pxEditorTest", editor);
      editor.loadValue(BOrd.make("file:^page.px").get());
      assertTrue(editor.getWidget() != null && editor.getPxFile() != null);

      BObject page = BOrd.make("file:^page.px").get();
      WidgetInserter include = editor.getController().getWidgetInserter(null, new BObject[] { page });
      assertTrue(include.getWidgets()[0] instanceof BPxInclude);
      assertTrue(((BPxInclude)include.getWidgets()[0]).getOrd().toString().endsWith("page.px"));

      BObject logo = BOrd.make("file:^logo.png").get();
      WidgetInserter label = editor.getController().getWidgetInserter(null, new BObject[] { logo });
      assertTrue(label.getWidgets()[0] instanceof BLabel, String.valueOf(label.getWidgets()[0]));

      assertNull(editor.getController().getWidgetInserter(null, new BObject[] { new BFolder() }));
    }
    finally
    {
      shell.close();
      System.setProperty("user.home", oldHome);
    }
  }

  /** A hidden layer hides its widgets; removing the layer strips its tags, putting it back restores them. */
  @Test void layersTagAndHideTheirWidgets() throws Exception
  {
    BPxEditor editor = new BPxEditor();
    javax.baja.ui.pane.BCanvasPane root = new javax.baja.ui.pane.BCanvasPane();
    BLabel label = new BLabel("x");
    root.add("label", label);
    editor.loadValue(root);
    LayerManager layers = new LayerManager(editor, new BPxEditorPane(editor));

    PxLayer background = new PxLayer("background");
    layers.insert(0, background, null);
    layers.addTag(label, background);
    assertEquals("background", layers.getTag(label).getLayerName());

    layers.setLayerStatus(background, BLayerStatus.invisible);
    assertFalse(label.isVisible());
    layers.setLayerStatus(background, BLayerStatus.normal);
    assertTrue(label.isVisible());

    // removing a hidden layer shows its widgets again; putting it back hides them
    layers.setLayerStatus(background, BLayerStatus.invisible);
    CommandArtifact removed = layers.remove(new BPxEditorPane(editor), background);
    assertEquals(BLayerTag.NULL, layers.getTag(label));
    assertEquals(0, editor.getPxLayers().length);
    assertTrue(label.isVisible());
    layers.insert(0, background, removed);
    assertEquals("background", layers.getTag(label).getLayerName());
    assertFalse(label.isVisible());
  }
}
