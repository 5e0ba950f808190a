/*
 * Holds the port of a "mysql" ORD query; its body is just the port number.
 */
package com.tridium.rdb.mysql;

import javax.baja.rdb.RdbmsQuery;

class MySQLQuery extends RdbmsQuery
{
  MySQLQuery(String body)
  {
    super("mysql");
    body = body.trim();
    body.indexOf(";");
    // The trimmed body must be a decimal integer, otherwise parseInt throws NumberFormatException;
    // " 3306 " gives port 3306.
    port = Integer.parseInt(body);
  }

  MySQLQuery(int port)
  {
    super("mysql");
    this.port = port;
  }

  public String getBody()
  {
    return String.valueOf(port);
  }

  public RdbmsQuery duplicate() { return new MySQLQuery(port); }

  public String getNavName() {
    return "mysql:" + port;
  }

  int  port;

}
