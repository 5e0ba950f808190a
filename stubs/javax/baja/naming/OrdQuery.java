// Stand-in for the framework naming (javax.baja.naming): one "scheme:body" query of an ord.
package javax.baja.naming;

public interface OrdQuery
{
  String getScheme();
  String getBody();
  /** True if the query picks a session (host and session schemes such as "ip:" or "station:"). */
  /** True if the query picks a host ("ip:" or "local:"). */
  default boolean isHost() { return getScheme().equals("ip") || getScheme().equals("local"); }
  default boolean isSession() { return getScheme().equals("station") || getScheme().equals("ip") || getScheme().equals("fox") || getScheme().equals("foxs"); }
}
