// Stand-in for the framework's diagnostics pages (javax.baja.spy): a page with named child pages.
package javax.baja.spy;

public interface ISpyDir
{
  String[] list();
  Spy find(String name);
}
