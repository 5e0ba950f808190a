/*
 * Registers the "mysql" ORD scheme. It saves a session's host and port to XML and restores a
 * session from them, turns a query body into a MySQLQuery that holds a port, and builds a
 * BMySQLDatabase from a host and that query.
 */
package com.tridium.rdb.mysql;

import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.rdb.BRdbms;
import javax.baja.rdb.BRdbmsScheme;
import javax.baja.rdb.BRdbmsSession;
import javax.baja.rdb.RdbmsQuery;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

public class BMySQLScheme extends BRdbmsScheme
{

  private BMySQLScheme()
  {
    super("mysql");
  }

  /**
   * Writes only the host name and port; unpickle reads the same two attributes back.
   */
  public void pickle(BISession bis, XElem xe)
  {
    BMySQLDatabase mySQLDb = (BMySQLDatabase)((BRdbmsSession)bis).getDatabase();
    xe.addAttr("host", mySQLDb.getHostname());
    xe.addAttr("port", Integer.toString(mySQLDb.getPort()));
  }

  public BISession unpickle(XElem xe)
  {
    // If no port attribute is present, the port defaults to 0.
    return BRdbmsSession.make(BHost.getHost(xe.get("host")),
                              new MySQLQuery(xe.geti("port", 0)), this);
  }

  public BRdbms newDatabase(BHost host, RdbmsQuery rQuery)
  {
    // The query must be a MySQLQuery, as parse and unpickle produce; the database ORD is "ip:"
    // followed by the host.
    MySQLQuery q  = (MySQLQuery) rQuery;
    return new BMySQLDatabase(BOrd.make("ip:" + host.toString()), q.port);
  }

  public String getAuthName() { return "MySQL"; }
  public OrdQuery parse(String queryString)
  {
    return new MySQLQuery(queryString);
  }

  /**
   * A single shared instance, since the constructor is private.
   */
  public static final BMySQLScheme INSTANCE = new BMySQLScheme();

  ////////////////////////////////////////////////////////////////
  ///Type
  ////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMySQLScheme.class);
}
