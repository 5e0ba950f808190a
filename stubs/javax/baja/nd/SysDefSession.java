// Stand-in for the station network API (javax.baja.nd): a session on the system definition, the
// record of which stations supervise which.
package javax.baja.nd;

public interface SysDefSession
  extends javax.baja.sys.Context
{
  /** The services (types) the station runs. */
  javax.baja.nre.util.Array<javax.baja.util.BTypeSpec> getServices(BINiagaraStation station);

  BINiagaraStation getLocalStation();
  BINiagaraStation[] getSubordinates(BINiagaraStation station);
  BINiagaraStation[] getSupervisors(BINiagaraStation station);
  boolean isOpen();
  void close();
}
