// Stand-in for the framework utilities (javax.baja.util): a topic of a folder that mirrors a topic of
// a component inside it; the mirror's link leads back to that component's topic.
package javax.baja.util;

import javax.baja.sys.BLink;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCompositeTopic extends BStruct
{
  public BCompositeTopic() {}
  public BCompositeTopic(BLink link) { mirror.link = link; }

  public Mirror getMirror() { return mirror; }

  /** The link from the mirrored topic. */
  public static class Mirror
  {
    public BLink link;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCompositeTopic.class);

  private final Mirror mirror = new Mirror();
}
