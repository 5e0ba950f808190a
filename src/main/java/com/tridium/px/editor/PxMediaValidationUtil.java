/*
 * Checks Px widgets and their bindings against a Px media and reports any problems in dialogs.
 * Each dialog method gathers warnings through getValidationWarnings, which walks each root depth
 * first. Messages are keyed by widget ord, or by widget ord plus binding name. The warnings are
 * then laid out with getWarningPane, and each method returns the dialog's result, or 4 when no
 * dialog is shown.
 */
package com.tridium.px.editor;

import com.tridium.ui.theme.Theme;

import java.util.HashMap;
import java.util.Map;

import javax.baja.gx.BFont;
import javax.baja.px.editor.BPxEditor;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.Context;
import javax.baja.ui.BBinding;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.naming.BWidgetScheme;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.px.BPxMedia;
import javax.baja.util.Lexicon;

public abstract class PxMediaValidationUtil
{
  /**
   * A given media is a proposed change, so warnings raise a confirm dialog with the question text.
   * A null media validates the editor's own media, showing a warning dialog, or a success info
   * dialog when there are no warnings.
   */
  public static int validateMediaDialog(BPxMedia media, BWidget root, BPxEditor editor, Context cx)
  {
    // Only a null root walks the whole editor widget tree; a root given by the caller is checked
    // with its bindings but not its children.
    boolean validateChildren = root == null;
    boolean attemptingChange = media != null;

    if (media == null)
    {
      media = editor.getMedia();
    }
    if (root == null)
    {
      root = editor.getWidget();
    }

    Map<String, String> warnings = getValidationWarnings(media, new BWidget[] { root }, validateChildren, cx);

    if (warnings.size() > 0)
    {
      String header = lexicon.getText("validateMedia.header", new Object[] { media });
      if (attemptingChange)
      {
        header = lexicon.getText("validateMedia.question", new Object[] { media });
      }
      BPane warningPane = getWarningPane(header, warnings);

      if (attemptingChange)
      {
        return BDialog.confirm(editor, lexicon.getText("validateMedia.title", new Object[] { media }), warningPane);
      }
      else
      {
        return BDialog.warning(editor, lexicon.getText("validateMedia.title", new Object[] { media }), warningPane);
      }
    }
    else
    {
      // A proposed change with no warnings shows nothing and falls through to return 4.
      if (!attemptingChange)
      {
        return BDialog.info(editor, lexicon.getText("validateMedia.title"), lexicon.getText("validateMedia.success", new Object[] { media }));
      }
    }
    return 4;
  }

  /**
   * Puts a bold header above a two-column grid of ord and message rows, inside a scroll pane whose
   * height the constrained pane caps at 800.
   */
  public static BPane getWarningPane(String header, Map<String, String> warnings)
  {
    BEdgePane warningPane = new BEdgePane();
    BLabel headerWarning = new BLabel(header, BHalign.left);
    headerWarning.setFont(bold);
    warningPane.setTop(new BBorderPane(headerWarning, 10.0, 10.0, 10.0, 20.0));

    BGridPane warningGrid = new BGridPane(2);
    warningGrid.setColumnGap(10);
    warningGrid.setRowAlign(BValign.top);
    warningGrid.add(null, new BLabel(lexicon.getText("validateMedia.ord"), bold));
    warningGrid.add(null, new BLabel(lexicon.getText("validateMedia.warning"), bold));

    // Rows follow the map's iteration order, which for the HashMap from getValidationWarnings is
    // not widget tree order.
    warnings.forEach((ord, message) ->
    {
      warningGrid.add(null, new BLabel(ord));
      warningGrid.add(null, new BLabel(message, BHalign.left));
    });

    warningPane.setCenter(warningGrid);

    BConstrainedPane constrainedPane = new BConstrainedPane();
    BScrollPane scrollPane = new BScrollPane();

    constrainedPane.setContent(scrollPane);

    constrainedPane.setMaxHeight(800);

    scrollPane.setVpolicy(BScrollBarPolicy.asNeeded);
    scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    scrollPane.setViewportBackground(Theme.scrollPane().getControlBackground(scrollPane));

    BBorderPane borderPane = new BBorderPane();
    borderPane.setContent(warningPane);
    scrollPane.setContent(borderPane);
    // The preferred size is computed before it is read, so the minimum width is the content width
    // plus 40.
    borderPane.computePreferredSize();
    constrainedPane.setMinWidth(borderPane.getPreferredWidth() + 40);
    return constrainedPane;
  }

  /**
   * Confirms a warnings map the caller already computed for the editor's current media; an empty
   * map shows no dialog.
   */
  public static int confirmNewWarningsDialog(Map<String, String> warnings, BPxEditor editor)
  {
    BPxMedia media = editor.getMedia();
    if (warnings.size() > 0)
    {
      String header = lexicon.getText("validateMedia.newWarnings", new Object[] { media });
      BPane warningPane = getWarningPane(header, warnings);

      return BDialog.confirm(editor, lexicon.getText("validateMedia.title", new Object[] { media }), warningPane);
    }
    return 4;
  }

  /**
   * Validates every given root with its descendants, then confirms using the insert warning text.
   */
  public static int confirmInsertDialog(BPxMedia media, BWidget[] roots, BPxEditor editor, Context cx)
  {
    Map<String, String> warnings = getValidationWarnings(media, roots, true, cx);

    if (warnings.size() > 0)
    {
      String header = lexicon.getText("validateMedia.insertWarning", new Object[] { media });
      BPane warningPane = getWarningPane(header, warnings);

      return BDialog.confirm(editor, lexicon.getText("validateMedia.title", new Object[] { media }), warningPane);
    }
    return 4;
  }

  /**
   * Warnings for the same ord share one key, so a later one replaces an earlier one; an empty
   * roots array gives an empty map.
   */
  public static Map<String, String> getValidationWarnings(BPxMedia media, BWidget[] roots, boolean validateChildren, Context cx)
  {
    Map<String, String> warnings = new HashMap<>();
    for (BWidget root : roots)
    {
      findWidgetWarnings(media, root, warnings, validateChildren, cx);
    }
    return warnings;
  }

  private static void findWidgetWarnings(BPxMedia media, BWidget widget, Map<String, String> warnings, boolean validateChildren, Context cx)
  {
    // First Widget
    TypeInfo info = widget.getType().getTypeInfo();
    String widgetOrd = BWidgetScheme.makeWidgetOrd(widget).toString();

    // An unsupported widget type records one warning and returns, so its own validation, its
    // bindings and its children are all skipped.
    if (!media.isWidgetSupported(info))
    {
      warnings.put(widgetOrd, lexicon.getText("validateMedia.unsupportedType", new Object[] { info }));
      return;
    }

    String warning = media.validateWidget(widget, cx);
    if (warning != null)
    {
      warnings.put(BWidgetScheme.makeWidgetOrd(widget).toString(), warning);
    }

    // Now Bindings
    for (BBinding binding : widget.getBindings())
    {
      TypeInfo bindingInfo = binding.getType().getTypeInfo();
      String bindingOrd = widgetOrd + "/" + binding.getName();

      if (!media.isBindingSupported(bindingInfo))
      {
        warnings.put(bindingOrd, lexicon.getText("validateMedia.unsupportedType", new Object[] { bindingInfo }));
      }

      // Runs even after an unsupported-binding warning, and a non-null result overwrites that
      // warning under the same binding ord.
      String bindingWarning = media.validateBinding(binding, cx);
      if (bindingWarning != null)
      {
        warnings.put(bindingOrd, bindingWarning);
      }
    }
    // Now child widgets
    if (validateChildren)
    {
      // The media chooses which children are walked, and each child recurses with the same flag.
      for (BWidget child : media.getChildWidgetsToValidate(widget, cx))
      {
        findWidgetWarnings(media, child, warnings, validateChildren, cx);
      }
    }
  }

  /**
   * Static fields are set when the class loads, before any method here reads them; the font keeps
   * the default font's name and size.
   */
  private static BFont bold = BFont.make(BFont.DEFAULT.getName(), BFont.DEFAULT.getSize(), 1);
  private static Lexicon lexicon = Lexicon.make("pxEditor");
}
