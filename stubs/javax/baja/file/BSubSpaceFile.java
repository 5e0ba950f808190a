// Stand-in for the framework's files (javax.baja.file.BSubSpaceFile): a file that opens into a space of
// its own (its content as a component tree); the subclass loads (doOpen), saves and closes it.
package javax.baja.file;

import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSubSpaceFile
  extends BAbstractFile
{
  public BSubSpaceFile() {}
  public BSubSpaceFile(BIFileStore store) { super(store); }

  /** Loads the file into its space. */
  protected abstract BSpace doOpen();

  protected abstract void doSave() throws Exception;

  protected abstract void doClose();

  /** The file's space, opened on first use; the same space until the file is closed. */
  public synchronized BSpace open()
  {
    if (subSpace == null) subSpace = doOpen();
    return subSpace;
  }

  public synchronized boolean isOpen() { return subSpace != null; }

  /** The open space, or null when the file is not open. */
  public BSpace getSubSpace() { return subSpace; }

  /** Writes the open space back to the file. */
  public void save() throws Exception { doSave(); }

  public synchronized void close()
  {
    if (subSpace == null) return;
    doClose();
    subSpace = null;
  }

  /** The host and session the file is reached through: none for a local file. */
  public javax.baja.naming.BHost getHost() { return null; }
  public javax.baja.naming.BISession getSession() { return null; }
  public javax.baja.naming.BOrd getOrdInHost() { return getOrdInSession(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubSpaceFile.class);

  private BSpace subSpace;
}
