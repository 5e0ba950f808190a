// Stand-in for the framework's tag system (javax.baja.tag): an object that has tags.
package javax.baja.tag;

public interface Taggable
{
  Tags tags();
}
