// Stand-in for the UI toolkit's text position (javax.baja.ui.text.Position): a line and a column.
package javax.baja.ui.text;

public class Position
{
  public Position(int line, int column) { this.line = line; this.column = column; }

  public int getLine() { return line; }
  /** Order by line, then column. */
  public int compareTo(Position o) { return line != o.line ? Integer.compare(line, o.line) : Integer.compare(column, o.column); }
  public int getColumn() { return column; }

  public boolean equals(Object o) { return o instanceof Position && ((Position)o).line == line && ((Position)o).column == column; }
  public int hashCode() { return line * 31 + column; }
  public String toString() { return line + ":" + column; }

  public final int line;
  public final int column;
}
