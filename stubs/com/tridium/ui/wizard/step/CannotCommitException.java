// Stand-in for the UI toolkit's step-wizard framework (com.tridium.ui.wizard.step, host code): a
// step's commit failed; the wizard does not finish.
package com.tridium.ui.wizard.step;

public class CannotCommitException extends Exception
{
  public CannotCommitException(String message) { super(message); }
  public CannotCommitException(Throwable cause) { super(cause); }
}
