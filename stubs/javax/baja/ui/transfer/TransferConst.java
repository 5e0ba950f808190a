// Stand-in for the UI toolkit's transfer action codes (javax.baja.ui.transfer.TransferConst).
package javax.baja.ui.transfer;

public interface TransferConst
{
  int ACTION_COPY = 1;
  int ACTION_MOVE = 2;
  int ACTION_LINK = 4;
  int ACTION_DELETE = 8;
  int ACTION_INSERT = 16;
  int ACTION_RENAME = 32;
}
