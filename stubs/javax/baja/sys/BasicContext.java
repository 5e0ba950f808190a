// Stand-in for the framework core (javax.baja.sys): a context holding facets over a base context.
package javax.baja.sys;

public class BasicContext implements Context
{
  public BasicContext() { this((Context)null, BFacets.NULL); }
  public BasicContext(Context base) { this(base, BFacets.NULL); }
  public BasicContext(Context base, BFacets facets) { this.base = base; this.facets = facets; }

  public BasicContext(javax.baja.user.BUser user, BFacets facets) { this((Context)null, facets); this.user = user; }

  /** A context of a user in a language. */
  public BasicContext(javax.baja.user.BUser user, String language) { this((Context)null, BFacets.NULL); this.user = user; this.language = language; }
  private String language;
  public String getLanguage() { return language != null ? language : base != null ? base.getLanguage() : "en"; }

  public Context getBase() { return base; }

  public javax.baja.user.BUser getUser() { return user != null ? user : base == null ? null : base.getUser(); }

  public BFacets getFacets()
  {
    if (base == null) return facets;
    return BFacets.make(base.getFacets(), facets);
  }

  private final Context base;
  private final BFacets facets;
  private javax.baja.user.BUser user;
}
