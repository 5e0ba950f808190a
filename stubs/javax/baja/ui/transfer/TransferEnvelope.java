// Stand-in for the UI toolkit's transfer envelope (javax.baja.ui.transfer.TransferEnvelope): the data
// of a copy or drag in the formats it supports.
package javax.baja.ui.transfer;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.space.Mark;

public class TransferEnvelope
{
  public static TransferEnvelope make(String s) { TransferEnvelope e = new TransferEnvelope(); e.data.put(TransferFormat.string, s); return e; }
  public static TransferEnvelope make(Mark m)
  {
    TransferEnvelope e = new TransferEnvelope();
    e.data.put(TransferFormat.mark, m);
    e.data.put(TransferFormat.string, String.valueOf(m.getValue(0)));
    return e;
  }

  public boolean supports(TransferFormat f) { return data.containsKey(f); }
  public Object getData(TransferFormat f)
  {
    if (!data.containsKey(f)) throw new IllegalArgumentException("unsupported format " + f);
    return data.get(f);
  }
  public TransferFormat[] getFormats() { return data.keySet().toArray(new TransferFormat[0]); }

  private final Map<TransferFormat, Object> data = new LinkedHashMap<>();
}
