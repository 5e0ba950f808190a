package javax.baja.platform.install;

import java.io.InputStream;

import javax.baja.file.BIFile;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileReconciler provides an interface for reconciling two file BIFile
 * objects using file CRCs as well as optional, implementation-specific
 * reconciliation.
 */
public abstract class BFileReconciler
  extends BSingleton
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileReconciler.class);


  /**
   * Reconcile two files.  If the two files should be represented together
   * (one replaces the other) then {@link ReconciliationResults#shouldReplaceContents()}
   * should return true, and {@link ReconciliationResults#getInputStream()}
   * should provide the stream representing the files when reconciled together
   * and {@link ReconciliationResults#getSize()} should report the size of this
   * stream.
   *
   * @param newFile the new file to reconcile.
   *
   * @param oldFile the existing file to reconcile.
   *
   * @return a {@link ReconciliationResults} object that can provide the
   * results of reconciliation.
   */
  public abstract ReconciliationResults reconcile(BIFile newFile, BIFile oldFile)
    throws Exception;

  /**
   * Reconcile two files if their crcs differ or the crc of the new file
   * is <code>-1</code>.  If there is no new file or nothing to reconcile,
   * <code>NO_RECONCILIATION</code> is returned, whose
   * {@link ReconciliationResults#getInputStream()} and
   * {@link ReconciliationResults#getSize()} throw
   * {@link IllegalStateException}.  If there is no existing file, the new
   * file is used as it is.
   *
   * @param newCrc the crc of the {@code newFile}
   * @param oldCrc the crc of the {@code oldFile}
   * @see #reconcile(BIFile, BIFile)
   */
  public final ReconciliationResults reconcile(BIFile newFile, long newCrc, BIFile oldFile, long oldCrc)
    throws Exception
  {
    // && binds tighter than ||, so this reads: no new file, or the crcs match and are not -1. Old
    // 42 and new 42 gives NO_RECONCILIATION, but old -1 and new -1 still reconciles, because -1
    // never counts as a match.
    return (newFile == null) || oldCrc == newCrc && oldCrc != -1
      ? NO_RECONCILIATION
      : oldFile == null
        ? new FileReconciliationResults(newFile)
        : new LazyReconciliationResults(newFile, oldFile);
  }

  /**
   * One shared instance. Its stream and size throw IllegalStateException, so callers must check
   * shouldReplaceContents() first.
   */
  public static final ReconciliationResults NO_RECONCILIATION = new ReconciliationResults ()
  {
    public InputStream getInputStream() throws Exception { throw new IllegalStateException(); }
    public long getSize() throws Exception { throw new IllegalStateException(); }
    public boolean shouldReplaceContents() { return false; }
  };

  public interface ReconciliationResults
  {
    public InputStream getInputStream() throws Exception;
    public long getSize() throws Exception;
    public boolean shouldReplaceContents()
      throws Exception;
  }

  /**
   * Always replaces, and reads the stream and size from the file on each call rather than caching
   * them.
   */
  public static class FileReconciliationResults
    implements ReconciliationResults
  {
    public FileReconciliationResults(BIFile file)
    {
      this.file = file;
    }

    public InputStream getInputStream()
      throws Exception
    {
      return file.getInputStream();
    }

    public long getSize()
      throws Exception
    {
      return file.getSize();
    }

    public boolean shouldReplaceContents() { return true; }

    private BIFile file;
  }

  /**
   * A non-static inner class, because it calls the enclosing reconciler's abstract reconcile.
   * Creating it costs nothing until one of its methods runs.
   */
  protected class LazyReconciliationResults
    implements ReconciliationResults
  {
    public LazyReconciliationResults(BIFile newFile, BIFile oldFile)
    {
      this.newFile = newFile;
      this.oldFile = oldFile;
    }

    public InputStream getInputStream()
      throws Exception
    {
      return results().getInputStream();
    }

    public long getSize()
      throws Exception
    {
      return results().getSize();
    }

    public boolean shouldReplaceContents()
      throws Exception
    {
      return results().shouldReplaceContents();
    }

    // reconciles on first use and keeps the result
    private ReconciliationResults results()
      throws Exception
    {
      // If reconcile throws, results stays null and the next call tries again. A null return is
      // also retried on every call.
      if(results == null)
        results = BFileReconciler.this.reconcile(newFile, oldFile);
      return results;
    }

    private ReconciliationResults results = null;
    private BIFile newFile, oldFile;
  }
}
