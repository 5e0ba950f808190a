// Stand-in for the UI toolkit's validating text controller (com.tridium.ui.util): a text controller
// that refuses an edit whose resulting text is not valid.
package com.tridium.ui.util;

import java.util.function.Predicate;

import javax.baja.ui.text.TextController;

public abstract class ValidatingTextController extends TextController
{
  /** A controller that lets text stand when the test accepts it. */
  public static ValidatingTextController make(Predicate<String> test)
  {
    return new ValidatingTextController()
    {
      protected boolean valid(String text) { return test.test(text); }
    };
  }

  /** Whether the text that an edit would leave is valid. */
  protected abstract boolean valid(String updatedText);

  public boolean acceptText(String text) { return valid(text); }
}
