// Stand-in for the framework's file spaces (javax.baja.file): a space in which a file path finds a
// file.
package javax.baja.file;

public interface BIFileSpace
  extends javax.baja.nav.BINavNode
{
  BIFile findFile(FilePath path);
}
