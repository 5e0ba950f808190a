/*
 * Declares the operations of a session against one Orion database. The session is also a Context,
 * and it exposes its RDBMS context, auto-commit and commit/rollback control, and DDL execution. It
 * offers insert, read, update, persist and delete either on BIOrionObject instances or on raw
 * statement strings with BSimple parameters. Queries and scans return an OrionCursor, and batch
 * writers are obtained per OrionType.
 */
package com.tridium.orion;

import com.tridium.orion.sql.BSqlUpdate;
import com.tridium.orion.sql.BatchStatement;
import com.tridium.orion.sql.PropertyValue;

import javax.baja.query.BExpression;
import javax.baja.query.BQuery;
import javax.baja.rdb.RdbmsContext;
import javax.baja.rdb.ddl.DdlCommand;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;

public interface OrionSession
  extends Context, AutoCloseable
{
	  BOrionDatabase getOrionDatabase();

	  RdbmsContext getRdbmsContext();

	  void setAutoCommit(boolean v);

	  boolean getAutoCommit();

	  void commit();

	  void rollback();

	  boolean isOpen();

	  /**
	   * Because close() is redeclared without a throws clause, a try-with-resources on an
	   * OrionSession needs no catch for Exception.
	   */
	  void close();

	  void invokeDdl(DdlCommand cmd);

	  void insert(BIOrionObject obj);

	  int insert(String stmt);

	  int insert(String stmt, BSimple[] params);

	  void mappedInsert(BObject obj);

	  boolean exists(BIOrionObject keys);

	  boolean exists(OrionType t, PropertyValue[] keys);

	  BIOrionObject mappedRead(BObject possOrionObj);

	  BIOrionObject read(BQuery qry);

	  BIOrionObject read(BIOrionObject orionKeys);

	  BIOrionObject read(OrionType t, BSimple key);

	  BIOrionObject read(OrionType t, PropertyValue keyValue);

	  BIOrionObject read(OrionType t, PropertyValue[] keyValues);

	  BIOrionObject read(OrionType t, String query);

	  BIOrionObject read(OrionType t, String query, BSimple[] params);

	  int update(BSqlUpdate update);

	  int update(String stmt);

	  int update(String stmt, BSimple[] params);

	  void update(BIOrionObject modifiedObj);

	  void update(BIOrionObject modifiedObj, boolean updateParents);

	  void mappedUpdate(BObject possOrionObj);

	  void persist(BIOrionObject obj);

	  int delete(OrionType t, BExpression expr);

	  int delete(String stmt);

	  int delete(String stmt, BSimple[] params);

	  boolean mappedDelete(BObject possOrionObj);

	  boolean delete(BIOrionObject orionKeys);

	  /**
	   * Each select overload describes rows differently: a BQuery, a query string with optional
	   * BSimple parameters, or PropertyValue conditions for a given type.
	   */
	  OrionCursor select(BQuery qry);

	  OrionCursor select(OrionType t, String query);

	  OrionCursor select(OrionType t, String query, BSimple[] params);

	  OrionCursor select(OrionType t, PropertyValue condition);

	  OrionCursor select(OrionType t, PropertyValue[] compArray);

	  OrionCursor scan(OrionType t);

	  OrionCursor linkedScan(BIOrionObject orionObj, OrionType linked, OrionType backlink);

	  /**
	   * The four batch factories each bind a BatchStatement to a single OrionType and a single
	   * write operation.
	   */
	  BatchStatement batchInsert(OrionType t);

	  BatchStatement batchUpdate(OrionType t);

	  BatchStatement batchPersist(OrionType t);

	  BatchStatement batchDelete(OrionType t);
}
