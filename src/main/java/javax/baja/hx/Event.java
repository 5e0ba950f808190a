package javax.baja.hx;

/**
 * Event is the hx event, one of the project's own classes of the hx package, written from its
 * callers: something a view registers, that the browser fires back (a request of content type
 * HxConst.EVENT whose headers name the view's op path and the event id), and that the view then
 * handles.
 */
public abstract class Event
{
  public Event(BHxView view) { this.view = view; }

  public BHxView getView() { return view; }

  /** The id the browser sends back: the event's class name. */
  public String getId() { return getClass().getName(); }

  /** The script that fires this event from the page. */
  public String getInvokeCode(HxOp op)
  {
    return "hx.fireEvent(&quot;" + HxUtil.escapeJsStringLiteral(op.getPath()) + "&quot;,&quot;"
      + HxUtil.escapeJsStringLiteral(getId()) + "&quot;);";
  }

  /** Answer the event; what is written to the op's writer goes back to the page. */
  public void handle(HxOp op) throws Exception {}

  private final BHxView view;
}
