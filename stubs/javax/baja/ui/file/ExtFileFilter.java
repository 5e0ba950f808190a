// Stand-in for the UI toolkit's file filter by extension (javax.baja.ui.file): a named set of file
// extensions a file chooser offers.
package javax.baja.ui.file;

public class ExtFileFilter implements javax.baja.file.IFileFilter
{
  /** A filter of the comma separated extensions. */
  public ExtFileFilter(String description, String extensions) { this(description, extensions.split(",")); }

  public ExtFileFilter(String description, String[] extensions)
  {
    this.description = description;
    this.extensions = extensions.clone();
  }

  public String getDescription() { return description; }
  public String getDescription(javax.baja.sys.Context cx) { return description; }

  /** True for a directory (so that it can be browsed) or a file with one of the extensions. */
  public boolean accept(javax.baja.file.BIFile file) { return file != null && (file.isDirectory() || accept(file.getFileName())); }

  /** True if the file name ends with one of the extensions. */
  public boolean accept(String fileName)
  {
    for (String ext : extensions)
      if (fileName.endsWith("." + ext)) return true;
    return false;
  }

  private final String description;
  private final String[] extensions;
}
