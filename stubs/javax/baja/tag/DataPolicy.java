// Stand-in for the framework's tag system (javax.baja.tag): a data policy attached to a tag.
package javax.baja.tag;

public interface DataPolicy
{
}
