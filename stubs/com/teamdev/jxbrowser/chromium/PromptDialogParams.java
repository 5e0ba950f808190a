// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): what a prompt dialog of the page shows, and the text entered.
package com.teamdev.jxbrowser.chromium;

public class PromptDialogParams extends DialogParams
{
  public PromptDialogParams(String message, String defaultPrompt) { super(message); prompt = defaultPrompt; }

  public String getPrompt() { return prompt; }
  public void setPromptText(String text) { prompt = text; }

  private String prompt;
}
