// Stand-in for the framework's control points (javax.baja.control): a point written through a
// priority array.
package javax.baja.control;

public interface BIWritablePoint
{
  javax.baja.sys.Type TYPE = javax.baja.sys.Sys.loadType(BIWritablePoint.class);

  /** The input of the priority level (in1..in16, fallback). */
  default javax.baja.status.BStatusValue getInStatusValue(javax.baja.control.enums.BPriorityLevel level)
  {
    javax.baja.sys.BComplex point = (javax.baja.sys.BComplex)this;
    int i = level.getOrdinal();
    return (javax.baja.status.BStatusValue)point.get(i >= 1 && i <= 16 ? "in" + i : "fallback");
  }

  /** The priority level that sets the point now: the first of in1..in16 not null, else fallback. */
  default javax.baja.control.enums.BPriorityLevel getActiveLevel()
  {
    javax.baja.sys.BComplex point = (javax.baja.sys.BComplex)this;
    for (int i = 1; i <= 16; i++)
    {
      javax.baja.sys.BValue in = point.get("in" + i);
      if (in instanceof javax.baja.status.BStatusValue && !((javax.baja.status.BStatusValue)in).getStatus().isNull())
        return javax.baja.control.enums.BPriorityLevel.make(i);
    }
    return javax.baja.control.enums.BPriorityLevel.fallback;
  }
}
