package com.tridium.platform.ui.util;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.LexiconText;

/**
 * A single-column grid pane whose added content can be indented
 * by nested levels.
 */
public class BIndentPane
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIndentPane.class);

////////////////////////////////////////////////////////////////
// constructor
////////////////////////////////////////////////////////////////

/**
 * Creates a pane using the default indent width.
 */
public BIndentPane()
{
  this(DEFAULT_WIDTH);
}

private BIndentPane(int indentWidth)
{
  // One column. Each indent level is a nested BIndentPane in column two of a two-column grid, with
  // a spacer box in column one.
  super(1);
  setValign(BValign.top);
  setHalign(BHalign.left);

  // contentPane is the level where new content goes; pointing at itself means no indent at this
  // level.
  contentPane = this;
  this.indentWidth = indentWidth;
}

////////////////////////////////////////////////////////////////
// indent
////////////////////////////////////////////////////////////////

public void setIndentWidth(int value)
{
  indentWidth = value;

  // Only the width of future spacer boxes changes; boxes already built keep the width they were
  // made with.
  if (contentPane != this)
  {
    contentPane.setIndentWidth(value);
  }
}

public int getIndentWidth()
{
  return indentWidth;
}

/**
 * Indent content to the right by the specified number of levels
 *
 * @param nLevels The number of levels to indent. If the parameter is
 *                negative, then the {@link #unindent(int) unindent} method
 *                is called with the magnitude of the number of levels.
 */
public void indent(int nLevels)
{
  if (nLevels < 0)
  {
    // A negative count unindents by its magnitude, so indent(-2) equals unindent(2).
    unindent(-1 * nLevels);
  }
  else
  {
    for (int i = 0; i < nLevels; i++)
    {
      indent();
    }
  }
}

/**
 * Indent content to the right by one level.
 */
public void indent()
{
  if (contentPane == this)
  {
    // A new grid is appended below existing content. Earlier widgets stay at their level and later
    // ones go into the nested pane.
    BGridPane indentGrid = new BGridPane(2);
    indentGrid.setValign(BValign.top);
    indentGrid.setHalign(BHalign.left);
    indentGrid.add("box", new BBox(indentWidth, 0));
    indentGrid.add("content", contentPane = new BIndentPane(getIndentWidth()));

    super.add(null, indentGrid);
  }
  else
  {
    contentPane.indent();
  }
}

/**
 * Unindent all content to left most edge
 */
public void unindentAll()
{
  // Only this pane's pointer is reset. Nested panes keep their widgets and state, and the next
  // indent() builds a new grid rather than reusing them.
  contentPane = this;
}

/**
 * Unindent all content the specified number of levels
 *
 * @param nLevels The number of levels to unindent. If the parameter is
 *                negative, then the {@link #indent(int) indent} method
 *                is called with the magnitude of the number of levels.
 */
public void unindent(int nLevels)
{
  if (nLevels < 0)
  {
    indent(-1 * nLevels);
  }
  else
  {
    for (int i = 0; i < nLevels; i++)
    {
      unindent();
    }
  }
}

/**
 * Unindent all content to the previous level
 *
 * @return true unless we are already at the first level
 *         of indentation.
 */
public boolean unindent()
{
  // Returns false only at level zero. With levels A->B->C, C returns false, B points back at
  // itself and returns true, and A keeps B, leaving one level.
  if (contentPane == this) return false;
  else if (contentPane.unindent() == false)
  {
    contentPane = this;
  }
  return true;
}

////////////////////////////////////////////////////////////////
// Layout Management
////////////////////////////////////////////////////////////////

public void add(BWidget widget)
{
  if (contentPane == this)
  {
    super.add(null, widget);
  }
  else
  {
    contentPane.add(widget);
  }
}

/**
 * Convenience function for a BLabel
 */
public void add(String text)
{
  add(new BLabel(text, BHalign.left));
}

public void add(LexiconText text)
{
  add(new BLabel(text.getText(null), BHalign.left));
}

public void add(LexiconText text, Context cx)
{
  add(new BLabel(text.getText(cx), BHalign.left));
}

public void add(LexiconText text, Object[] args)
{
  add(new BLabel(text.getText(null, args), BHalign.left));
}

public void add(LexiconText text, Object[] args, Context cx)
{
  add(new BLabel(text.getText(cx, args), BHalign.left));
}

public void clear()
{
  removeAll();
  // The pointer is reset along with the children so later adds land in this pane.
  unindentAll();
}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

public static int DEFAULT_WIDTH = 6;

private BIndentPane contentPane;
private int indentWidth;

}
