// Stand-in for the framework's files (javax.baja.file.BIDirectory): a directory, the files it lists.
package javax.baja.file;

public interface BIDirectory
  extends BIFile
{
  BIFile[] listFiles();
}
