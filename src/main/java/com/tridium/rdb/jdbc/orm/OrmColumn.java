/*
 * Pairs a column name with a BColumnTranslator that converts between Baja values and JDBC
 * parameters and results. BColumnTranslator.makeTranslator chooses the translator once, at
 * construction, from the dialect and a sample value, and it then serves every read and write. The
 * stored value is separate state that the get/set DB methods neither read nor change.
 */
package com.tridium.rdb.jdbc.orm;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.RdbmsPreparedStatement;
import com.tridium.rdb.jdbc.RdbmsResultSet;
import com.tridium.rdb.jdbc.trans.BColumnTranslator;

import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public class OrmColumn
{

// <editor-fold desc="Constructor">

  public OrmColumn(RdbmsDialect dialect, String name, BValue value)
  {
    if (dialect == null) throw new NullPointerException();
    if (name == null) throw new NullPointerException();
    if (value == null) throw new NullPointerException();

    this.name = name;
    this.value = value;

    // The dialect is used only to pick the translator and is not kept.
    translator = BColumnTranslator.makeTranslator(dialect, value);
  }
  
  public OrmColumn(RdbmsDialect dialect, String name, Type valueType)
  {
    if (dialect == null) throw new NullPointerException();
    if (name == null) throw new NullPointerException();
    if (valueType == null) throw new NullPointerException();

    this.name = name;
    this.value = null;

    // A fresh instance of valueType serves as the sample for choosing the translator, and value
    // stays null until setValue is called.
    translator = BColumnTranslator.makeTranslator(dialect, (BValue) valueType.getInstance());
  }

// </editor-fold>

// <editor-fold desc="Overrides">

  @Override
  public String toString()
  {
    return "[OrmColumn name:" + name + ", translator:" + translator.getType() + ", value:" + value + "]";
  }

// </editor-fold>

// <editor-fold desc="Get/Set DB Values">

  public void setPreparedValue(RdbmsPreparedStatement prep, int pos, BValue value)
  {
    // Binds the argument, not the stored value, at the 1-based pos, passing a null Context.
    translator.setPreparedStatementValue(prep, pos, value, null);
  }
  
  public void setPreparedValue(RdbmsPreparedStatement prep, int pos, BValue value, Context ctx)
  {
    translator.setPreparedStatementValue(prep, pos, value, ctx);
  }

  public BValue getResultValue(RdbmsResultSet rs, int pos)
  {
    // Reads position pos of the current row through the translator with a null Context; the stored
    // value is left unchanged.
    return translator.getResultSetValue(rs, pos, null);
  }
  
  public BValue getResultValue(RdbmsResultSet rs, int pos, Context ctx)
  {
    return translator.getResultSetValue(rs, pos, ctx);
  }

// </editor-fold>

// <editor-fold desc="Getters">

  public String getName()
  {
    return name;
  }

  public BValue getValue()
  {
    return value;
  }

  public BColumnTranslator getTranslator()
  {
    return translator;
  }

// </editor-fold>

// <editor-fold desc="Setters">

  public void setValue(BValue value)
  {
    this.value = value;
  }

// </editor-fold>

// <editor-fold desc="Fields">
  
  private final String name;
  /**
   * This field changes through setValue and is null when the column was built from a Type.
   */
  private BValue value;
  private final BColumnTranslator translator;

// </editor-fold>

}
