// Stand-in for the UI toolkit's transfer data format (javax.baja.ui.transfer.TransferFormat).
package javax.baja.ui.transfer;

public final class TransferFormat
{
  public static final TransferFormat string = new TransferFormat("string");
  public static final TransferFormat mark = new TransferFormat("mark");
  public static final TransferFormat ord = new TransferFormat("ord");

  private TransferFormat(String name) { this.name = name; }
  public String getName() { return name; }
  @Override public String toString() { return name; }

  private final String name;
}
