package com.tridium.px.editor;

import com.tridium.px.editor.studio.RootStudio;
import com.tridium.ui.ShellManager;

import javax.baja.px.editor.BPxEditor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.util.Lexicon;

/**
 * BPxEditorPane is the px editor's main pane: the design canvas (a studio over the page's root
 * container) in the middle, with the editor it belongs to. Its lexicon is the px editor module's.
 */
public class BPxEditorPane
  extends BEdgePane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxEditorPane.class);

  public BPxEditorPane() {}

  public BPxEditorPane(BPxEditor editor)
  {
    this.editor = editor;
    setCenter(new BScrollPane(studio));
  }

  /** The px editor's lexicon. */
  public static Lexicon lexicon() { return LEX; }

  /** The text of the key in the px editor's lexicon (the key when it has none). */
  public static String text(String key) { return LEX.getText(key); }

  public BPxEditor getPxEditor() { return editor; }

  /** The root widget of the page being edited (the editor's widget), or a null widget. */
  public BWidget getRootContainer()
  {
    BWidget root = editor == null ? null : editor.getWidget();
    return root != null ? root : new BNullWidget();
  }

  /** The studio that shows the page and tracks its handles. */
  public RootStudio getTrackerStudio()
  {
    studio.setRoot(getRootContainer());
    return studio;
  }

  /** The shell manager of the shell the pane is shown in, or null. */
  public ShellManager getShellManager()
  {
    BWidgetShell shell = getShell();
    return shell == null ? null : shell.getShellManager();
  }

  /** Lays the page's root container out again at once. */
  public void forceRootLayout()
  {
    getRootContainer().relayoutSync();
    studio.repaint();
  }

  private static final Lexicon LEX = Lexicon.make("pxEditor");

  private BPxEditor editor;
  private final RootStudio studio = new RootStudio();
}
