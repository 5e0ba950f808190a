// Stand-in for the framework's registry (javax.baja.registry.LexiconInfo): a lexicon a module
// ships: its language, the runtime profile of the module part holding it and the brands it is for.
package javax.baja.registry;

public interface LexiconInfo
{
  String getModuleName();
  String getLanguage();
  javax.baja.nre.platform.RuntimeProfile getContainerRuntimeProfile();
  /** The brands the lexicon is for (a pattern), "" for all. */
  default String getBrandPattern() { return ""; }
}
