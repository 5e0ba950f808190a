// Stand-in for the framework's data recovery API (javax.baja.dataRecovery): one journaled change: the
// source it belongs to, its key and its data.
package javax.baja.dataRecovery;

public interface IDataRecoveryRecord
{
  byte[] getKey();
  byte[] getData();
  byte getDataRecoverySourceIdentifier();
}
