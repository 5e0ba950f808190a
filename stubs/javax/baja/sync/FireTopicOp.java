// Stand-in for the framework's component sync (javax.baja.sync.FireTopicOp): a topic of a component
// fired, with its event (or none).
package javax.baja.sync;

import java.io.IOException;

import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Topic;

/**
 * Commit fires the named topic with the event, possibly null; a missing topic throws
 * IllegalArgumentException.
 */
public class FireTopicOp
  extends SyncOp
{
  public FireTopicOp(BComponent component, String topicName, BValue event)
  {
    super(component);
    this.topicName = topicName;
    this.event = event;
  }

  public String getSlotName() { return topicName; }
  public BValue getEvent() { return event; }

  public int getId() { return ID; }
  public static final int ID = 't';

  public void commit(Context cx) throws Exception
  {
    Topic t = getComponent().getTopic(topicName);
    if (t == null) throw new IllegalArgumentException("no topic " + topicName + " on " + getComponent().toPathString());
    getComponent().fire(t, event, cx);
  }

  protected void encode(SyncEncoder out) throws IOException
  {
    out.getPlugin().attr("n", topicName);
    if (event != null) { out.key("v"); out.encode(null, event, 0); }
  }

  private final String topicName;
  private final BValue event;
}
