package javax.baja.box;

import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBoxClientEnv represents the different client environments a Box remoting client can live,
 * that is, either a Station or the Workbench.
 */
public abstract class BBoxClientEnv
    extends BSingleton
{
  protected BBoxClientEnv()
  {
  }

  /**
   * STATION and WORKBENCH are the two environments a Box remoting client can run in.
   */
  public enum EnvironmentType
  {
    STATION,
    WORKBENCH
  }

  /**
   * Each concrete singleton subclass reports which environment it stands for.
   */
  public abstract EnvironmentType getEnvironmentType();

  @Override
  public Type getType()
  {
    // Abstract subclasses share this TYPE unless they override getType.
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BBoxClientEnv.class);
}
