// Stand-in for the framework core (javax.baja.sys): the values a validator checks: those the complex has
// and those proposed for it (null where none is proposed).
package javax.baja.sys;

public interface Validatable
{
  BValue getExistingValue(String name);
  BValue getExistingValue(Property property);
  BValue getProposedValue(String name);
  BValue getProposedValue(Property property);
}
