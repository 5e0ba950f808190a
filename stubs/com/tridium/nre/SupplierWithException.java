// Stand-in for the runtime's functional helpers (com.tridium.nre): a supplier whose get may throw.
package com.tridium.nre;

@FunctionalInterface
public interface SupplierWithException<T, E extends Exception>
{
  T get() throws E;
}
