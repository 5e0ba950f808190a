// Stand-in for the framework's scoped file space (javax.baja.file.BIScopedFileSpace): a file space
// that shows only part of another (its scope), reached by an ord within the session.
package javax.baja.file;

public interface BIScopedFileSpace
  extends BIFileSpace
{
  /** The ord of the scope's root within the session; its last query names the root folder. */
  javax.baja.naming.BOrd getOrdInSession();
}
