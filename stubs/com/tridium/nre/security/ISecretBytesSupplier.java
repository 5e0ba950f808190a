// Stand-in for the runtime's secret values (com.tridium.nre.security): a holder of secret bytes
// that hands out independent copies of itself.
package com.tridium.nre.security;

public interface ISecretBytesSupplier
  extends AutoCloseable
{
  /** An independent copy, to be closed by its user. */
  ISecretBytesSupplier newCopy();

  @Override
  void close();
}
