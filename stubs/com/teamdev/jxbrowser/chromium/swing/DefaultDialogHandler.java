// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): the dialogs of a page as the view shows them by default (the stand-in shows none: it leaves the page and declines the rest).
package com.teamdev.jxbrowser.chromium.swing;

import com.teamdev.jxbrowser.chromium.CertificatesDialogParams;
import com.teamdev.jxbrowser.chromium.CloseStatus;
import com.teamdev.jxbrowser.chromium.ColorChooserParams;
import com.teamdev.jxbrowser.chromium.DialogHandler;
import com.teamdev.jxbrowser.chromium.DialogParams;
import com.teamdev.jxbrowser.chromium.FileChooserParams;
import com.teamdev.jxbrowser.chromium.PromptDialogParams;
import com.teamdev.jxbrowser.chromium.ReloadPostDataParams;
import com.teamdev.jxbrowser.chromium.UnloadDialogParams;

import java.awt.Component;

public class DefaultDialogHandler implements DialogHandler
{
  public DefaultDialogHandler(Component parent) { this.parent = parent; }

  @Override public void onAlert(DialogParams params) {}
  @Override public CloseStatus onConfirmation(DialogParams params) { return CloseStatus.CANCEL; }
  @Override public CloseStatus onPrompt(PromptDialogParams params) { return CloseStatus.CANCEL; }
  @Override public CloseStatus onFileChooser(FileChooserParams params) { return CloseStatus.CANCEL; }
  @Override public CloseStatus onBeforeUnload(UnloadDialogParams params) { return CloseStatus.OK; }
  @Override public CloseStatus onSelectCertificate(CertificatesDialogParams params) { return CloseStatus.CANCEL; }
  @Override public CloseStatus onReloadPostData(ReloadPostDataParams params) { return CloseStatus.CANCEL; }
  @Override public CloseStatus onColorChooser(ColorChooserParams params) { return CloseStatus.CANCEL; }

  private final Component parent;
}
