// Stand-in for the framework's file filter (javax.baja.file.IFileFilter): which files a chooser or
// a list shows or lets be picked, with a description of them.
package javax.baja.file;

import javax.baja.sys.Context;

public interface IFileFilter
{
  boolean accept(BIFile file);

  String getDescription(Context cx);

  /** Accepts every file. */
  IFileFilter all = new IFileFilter()
  {
    public boolean accept(BIFile file) { return true; }
    public String getDescription(Context cx) { return "*"; }
  };

  /** Accepts directories only. */
  IFileFilter directory = new IFileFilter()
  {
    public boolean accept(BIFile file) { return file != null && file.isDirectory(); }
    public String getDescription(Context cx) { return "directories"; }
  };
}
