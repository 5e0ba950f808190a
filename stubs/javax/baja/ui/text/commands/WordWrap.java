// Stand-in for the UI toolkit's word wrap text command (javax.baja.ui.text.commands.WordWrap): its
// helper that breaks a text into lines of at most a width, at spaces where it can.
package javax.baja.ui.text.commands;

public class WordWrap
{
  /** The text with a newline put in place of the last space before each line would pass the width; a word longer than the width is broken. */
  public static String wrap(String text, int width)
  {
    StringBuilder out = new StringBuilder();
    for (String para : text.split("\n", -1))
    {
      if (out.length() > 0) out.append('\n');
      String rest = para;
      while (rest.length() > width)
      {
        int cut = rest.lastIndexOf(' ', width);
        if (cut <= 0) { out.append(rest, 0, width).append('\n'); rest = rest.substring(width); }
        else { out.append(rest, 0, cut).append('\n'); rest = rest.substring(cut + 1); }
      }
      out.append(rest);
    }
    return out.toString();
  }
}
