// Stand-in for the framework core (javax.baja.sys.Localizable): something (e.g. an exception) that
// gives its text in the language of a context.
package javax.baja.sys;

public interface Localizable
{
  String toString(Context cx);
}
