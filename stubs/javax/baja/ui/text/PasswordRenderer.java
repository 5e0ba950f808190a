// Stand-in for the UI toolkit's password renderer (javax.baja.ui.text): a text renderer that shows each
// character of the text as a mask character (nothing is painted here).
package javax.baja.ui.text;

public class PasswordRenderer
  extends TextRenderer
{
  /** The text as it is shown: one mask character a character. */
  public String mask(String text) { return "*".repeat(text == null ? 0 : text.length()); }
}
