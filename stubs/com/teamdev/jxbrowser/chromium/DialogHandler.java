// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): shows the dialogs a page asks for.
package com.teamdev.jxbrowser.chromium;

public interface DialogHandler
{
  void onAlert(DialogParams params);
  CloseStatus onConfirmation(DialogParams params);
  CloseStatus onPrompt(PromptDialogParams params);
  CloseStatus onFileChooser(FileChooserParams params);
  CloseStatus onBeforeUnload(UnloadDialogParams params);
  CloseStatus onSelectCertificate(CertificatesDialogParams params);
  CloseStatus onReloadPostData(ReloadPostDataParams params);
  CloseStatus onColorChooser(ColorChooserParams params);
}
