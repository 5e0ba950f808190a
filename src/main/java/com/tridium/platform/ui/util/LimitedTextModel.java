package com.tridium.platform.ui.util;

import javax.baja.ui.text.Line;
import javax.baja.ui.text.TextModel;

/**
 * LimitedTextModel is a TextModel that is limited in lines.  When lines exceeds
 * maxLines, lines are removed from the top of the text model.
 *
 */
public class LimitedTextModel
  extends TextModel
{
  private static int MAX_LINES_DEFAULT = 500;

  public LimitedTextModel()
  {
    this(MAX_LINES_DEFAULT);
  }

  public LimitedTextModel(int maxLines)
  {
    setMaxLines(maxLines);
  }

  /**
   * No range check is done; zero gives an empty model, and a negative value makes the truncation
   * throw.
   */
  public void setMaxLines(int maxLines)
  {
    this.maxLines = maxLines;
  }

  public int getMaxLines()
  {
    return maxLines;
  }

  protected void update(Line[] lines)
  {
    if (lines.length <= getMaxLines())
      super.update(lines);
    else
    {
      // Keeps the last maxLines lines, so the oldest text is dropped first: 520 lines with a limit
      // of 500 keeps lines 20 to 519.
      Line[] trunc = new Line[getMaxLines()];
      System.arraycopy(lines, lines.length - getMaxLines(), trunc, 0, getMaxLines());
      super.update(trunc);
    }
  }

  private int maxLines;
}
