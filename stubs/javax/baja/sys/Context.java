// Stand-in for the framework core (javax.baja.sys): the context handed along with a change.
package javax.baja.sys;

public interface Context
{
  Context NULL = null;

  /** The context of values being decoded (loaded), as opposed to set by a user or program. */
  Context decoding = new BasicContext();
  /** The context of values being copied (a copy/paste or duplicate). */
  Context copying = new BasicContext();
  /** The context of changes being committed together. */
  Context commit = new BasicContext();
  /** Removes made without the component's remove checks. */
  Context skipRemoveCheck = new BasicContext();
  /** Changes made without validation. */
  Context skipValidate = new BasicContext();

  BFacets getFacets();
  default BObject getFacet(String name) { BFacets f = getFacets(); return f == null ? null : f.get(name); }
  default String getLanguage() { return "en"; }
  /** The context's language as a language tag ("en" without a context). */
  static String getLanguageTag(Context cx) { return cx == null ? "en" : cx.getLanguage(); }
  /** The context this one was made on, or null. */
  default Context getBase() { return null; }
  /** The user the change is made for; null when none (the station itself). */
  default javax.baja.user.BUser getUser() { return null; }
}
