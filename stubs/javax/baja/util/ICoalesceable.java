// Stand-in for the framework's utilities (javax.baja.util): work items a coalescing queue may merge by
// key.
package javax.baja.util;

public interface ICoalesceable
{
  Object getCoalesceKey();
  ICoalesceable coalesce(ICoalesceable other);
}
