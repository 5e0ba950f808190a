// Stand-in for the runtime utilities' function (javax.baja.nre.util.ILambda): a function of one
// object, as Array.apply maps an array's items.
package javax.baja.nre.util;

public interface ILambda
{
  Object eval(Object obj);
}
