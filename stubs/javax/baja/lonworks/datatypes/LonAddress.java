// Stand-in for the LonWorks driver framework's address: where an application buffer goes (1 subnet/node, 2 neuron id, 3 broadcast, 127 the local device) (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

public interface LonAddress
{
  int getAddressType();
}

