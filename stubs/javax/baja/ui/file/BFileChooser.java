// Stand-in for the UI toolkit's file chooser dialog (javax.baja.ui.file): a dialog that picks a
// file to open or save. The stand-in paints nothing: the static responder answers show() (by
// default the user cancels).
package javax.baja.ui.file;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;

public class BFileChooser extends BDialog
{
  /** Answers each chooser shown: the ord chosen, or null for cancel. */
  public static Function<BFileChooser, BOrd> responder = c -> null;

  public static BFileChooser makeOpen(BWidget owner) { return new BFileChooser(owner, false); }
  public static BFileChooser makeSave(BWidget owner) { return new BFileChooser(owner, true); }
  /** Show an open chooser: the file chosen, or null if cancelled. */
  public static BOrd showOpen(BWidget owner) { return makeOpen(owner).show(); }

  public BFileChooser() {}

  BFileChooser(BWidget owner, boolean save)
  {
    super(owner, save ? "Save" : "Open");
    this.save = save;
  }

  public boolean isSave() { return save; }

  public BOrd getCurrentDirectory() { return currentDirectory; }
  public void setCurrentDirectory(BOrd dir) { currentDirectory = dir; }

  public boolean isConfirmOverwrite() { return confirmOverwrite; }
  public void setConfirmOverwrite(boolean confirm) { confirmOverwrite = confirm; }
  /** Whether saving to a file chosen makes that file (empty) at once. */
  public void setCreateFileOnSave(boolean create) { createFileOnSave = create; }
  private boolean createFileOnSave = true;

  public String getDefaultFileName() { return defaultFileName; }
  public void setDefaultFileName(String name) { defaultFileName = name; }

  public void addFilter(ExtFileFilter filter) { filters.add(filter); }
  public ExtFileFilter[] getFilters() { return filters.toArray(new ExtFileFilter[0]); }

  /** Show the chooser; the file chosen, or null if cancelled. */
  public BOrd show() { return responder.apply(this); }

  /** Show the chooser; the files chosen (the responder picks one), none if cancelled. */
  public BOrd[] show(boolean multiSelect)
  {
    BOrd ord = show();
    return ord == null ? new BOrd[0] : new BOrd[] { ord };
  }

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileChooser.class);

  private boolean save;
  private boolean confirmOverwrite = true;
  private BOrd currentDirectory;
  private String defaultFileName;
  private final List<ExtFileFilter> filters = new ArrayList<>();
}
