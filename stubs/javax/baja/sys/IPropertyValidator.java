// Stand-in for the framework core (javax.baja.sys): checks a proposed set of property values before it
// is made; throws to refuse it.
package javax.baja.sys;

public interface IPropertyValidator
{
  void validateSet(Validatable validatable, Context context);

  /** Checks one property's proposed value (BComplex.set), the others as they are; throws to refuse it. */
  default void validateSet(BComplex instance, Property property, BValue newValue, Context context)
  {
    validateSet(instance.proposal(new Property[] { property }, new BValue[] { newValue }), context);
  }
}
