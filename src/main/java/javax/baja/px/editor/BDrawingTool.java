/*
 * Frozen enum of the five graphics-editing tools, with ordinals 0 to 4. The int constants match
 * the ordinals of the instances. Each make looks up an instance through the enum's range, by
 * ordinal or by tag. normal is the default, and isNormal compares the ordinal against NORMAL.
 */
package javax.baja.px.editor;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Tool used for graphics editing
 */
public final class BDrawingTool
  extends BFrozenEnum
{
  public static final BDrawingTool normal       = new BDrawingTool(0);
  public static final BDrawingTool addPolygon   = new BDrawingTool(1);
  public static final BDrawingTool addPath      = new BDrawingTool(2);
  public static final BDrawingTool addPoint     = new BDrawingTool(3);
  public static final BDrawingTool deletePoint  = new BDrawingTool(4);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDrawingTool.class);

  public static BDrawingTool make(int ordinal) { return (BDrawingTool)normal.getRange().get(ordinal,false); }
  public static BDrawingTool make(String tag)  { return (BDrawingTool)normal.getRange().get(tag); }

  private BDrawingTool(int ordinal) { super(ordinal); }

  public static final int NORMAL      = 0;
  public static final int ADD_POLYGON = 1;
  public static final int ADD_PATH    = 2;
  public static final int ADD_POINT   = 3;
  public static final int DELETE_POINT= 4;

  public static final BDrawingTool DEFAULT = normal;

  /**
   * Is the normal drawing tool.
   */
  public boolean isNormal() { return getOrdinal() == NORMAL; }
}
