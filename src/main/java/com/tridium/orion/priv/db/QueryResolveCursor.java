package com.tridium.orion.priv.db;

import com.tridium.orion.priv.db.sql.AutoResolveVisitor;

import java.sql.ResultSet;

/**
 * The cursor of a query's result: rows of the query's extent type, with the targets of its
 * auto-resolved refs read from the same rows, or rows of the dynamic type of its projection.
 */
public class QueryResolveCursor
  extends DbCursor
{
  public QueryResolveCursor(DbOrionSession session, AutoResolveVisitor visitor, ResultSet rs)
  {
    this(session, visitor.getResultType(), rs);
  }

  private QueryResolveCursor(DbOrionSession session, com.tridium.orion.OrionType type, ResultSet rs)
  {
    super(session, type, rs, type.isDynamic(), false);
  }
}
