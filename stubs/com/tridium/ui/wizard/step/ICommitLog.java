// Stand-in for the UI toolkit's step-wizard framework (com.tridium.ui.wizard.step, host code): where
// the steps' commits write what they did.
package com.tridium.ui.wizard.step;

public interface ICommitLog
{
  void log(String message);
}
