// Stand-in for the framework naming (javax.baja.naming): one "scheme:body" query of an ord.
package javax.baja.naming;

public interface OrdQuery
{
  String getScheme();
  String getBody();
}
