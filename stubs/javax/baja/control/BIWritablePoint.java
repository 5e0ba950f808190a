// Stand-in for the framework's control points (javax.baja.control): a point written through a
// priority array.
package javax.baja.control;

public interface BIWritablePoint
{
}
