package com.tridium.rdb.jdbc.trans;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;

import java.lang.reflect.Constructor;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.BIAgent;
import javax.baja.agent.NoSuchAgentException;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BColumnTranslator is the base class for all types that can be mapped
 * to an SQL column.
 *
 */
public abstract class BColumnTranslator extends BObject implements BIAgent
{
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Protected constructor.
   */
  protected BColumnTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    // Only the type of the default value is kept, not the value itself. defaultValue must be
    // non-null.
    this.dialect = dialect;
    this.valueType = defaultValue.getType();
  }

  /**
   * Create a new BColumnTranslator for the specified dialect and
   * default value.
   */
  public static BColumnTranslator makeTranslator(RdbmsDialect dialect, BValue defaultValue)
  {
    // Looks up the default agent of valueType that is a BColumnTranslator. If no such agent
    // exists, any BSimple falls back to BSimpleTranslator, and every other type fails.
    Type valueType = defaultValue.getType();
    AgentInfo agentInfo = null;
    Class agentClass = null;
    try
    {
      agentInfo = valueType.getInstance().getAgents().filter(AGENT_FILTER).getDefault();
      agentClass = agentInfo.getAgentType().getTypeSpec().getResolvedType().getTypeClass();
    }
    catch (NoSuchAgentException e)
    {
      //try deriving default behavior
      if (valueType.is(BSimple.TYPE))
        return new BSimpleTranslator(dialect, defaultValue);
      else         
        throw new BajaRuntimeException("Could not create SqlTranslator for " + valueType);
    }
    
    try
    {
      // Each translator class must declare a public (RdbmsDialect, BValue) constructor, because it
      // is created by reflection. A missing constructor, or an error thrown inside one, surfaces
      // as BajaRuntimeException.
      Constructor cons = agentClass.getConstructor(new Class[] { RdbmsDialect.class, BValue.class });
      return (BColumnTranslator)cons.newInstance(dialect, defaultValue);
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("Could not create SqlTranslator for " + valueType, e);
    }
  }

////////////////////////////////////////////////////////////////
// Translation Interface
////////////////////////////////////////////////////////////////

  /**
   * Get the SQL type to use in CREATE TABLE statements.
   */
  public abstract BSqlType getSqlType();

  /**
   * Using the specified prepared statement, set the specified
   * column index to the specified value.
   */
  public abstract void setPreparedStatementValue(RdbmsPreparedStatement prep, int columnIndex, BValue value, Context cx);
  
  /**
   * Using the current row of the specified result set, return
   * a BValue instance extracted from the specified column index.  
   */
  public abstract BValue getResultSetValue(RdbmsResultSet resultSet, int columnIndex, Context cx);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Standard type for all translators.
   */
  public static final Type TYPE = Sys.loadType(BColumnTranslator.class);

  /**
   * AgentFilter used to select translator agents.
   */
  private static AgentFilter AGENT_FILTER = AgentFilter.is(BColumnTranslator.TYPE);
  
////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * The currently-configured {@link RdbmsDialect}.
   */
  protected final RdbmsDialect getDialect()
  {
    return dialect;
  }

  /**
   * The {@link Type} of value being translated.
   */
  protected final Type getValueType()
  {
    return valueType;
  }
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final RdbmsDialect dialect;
  private final Type valueType;
}
