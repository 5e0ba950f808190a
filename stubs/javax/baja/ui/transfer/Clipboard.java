// Stand-in for the UI toolkit's clipboard (javax.baja.ui.transfer.Clipboard): one envelope kept in process.
package javax.baja.ui.transfer;

public class Clipboard
{
  public static Clipboard getDefault() { return DEFAULT; }

  public TransferEnvelope getContents() { return contents; }
  public void setContents(TransferEnvelope e) { contents = e; }

  private static final Clipboard DEFAULT = new Clipboard();
  private TransferEnvelope contents;
}
