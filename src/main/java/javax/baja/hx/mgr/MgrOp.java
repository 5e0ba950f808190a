package javax.baja.hx.mgr;

import javax.baja.hx.HxOp;

/**
 * MgrOp is the HxOp a manager works with: the op of the request plus
 * the manager's model and the arguments of the command being invoked.
 */
@Deprecated
public class MgrOp
  extends HxOp
{
  public MgrOp(HxMgrModel model, HxOp op)
  {
    super(op);
    this.model = model;
  }

  public HxMgrModel getModel() { return model; }

  /** The posted command: its function name, then the row values. */
  public String[] getCmdArgs() { return cmdArgs; }
  public void setCmdArgs(String[] args) { this.cmdArgs = args; }

  private final HxMgrModel model;
  private String[] cmdArgs = new String[0];
}
