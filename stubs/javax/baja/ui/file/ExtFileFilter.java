// Stand-in for the UI toolkit's file filter by extension (javax.baja.ui.file): a named set of file
// extensions a file chooser offers.
package javax.baja.ui.file;

public class ExtFileFilter
{
  public ExtFileFilter(String description, String[] extensions)
  {
    this.description = description;
    this.extensions = extensions.clone();
  }

  public String getDescription() { return description; }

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
