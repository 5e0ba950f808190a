/*
 * Collects every table name and column name of the given tables into one set. generateUniqueName
 * returns the default if it is unused, or else the default with the smallest free suffix from 1 to
 * 999. For example, if "T" and "T1" are taken, the result is "T2". Returned names are not added to
 * the set, so repeated calls can return the same name.
 */
package com.tridium.orion.priv.db.sql;

import com.tridium.orion.priv.db.ColumnDefinition;
import com.tridium.orion.priv.db.TableDefinition;

import java.util.HashSet;
import java.util.Set;

/**
 *  NameGenerator is used to ensure uniqueness between table
 *  and column names and aliases
 **/
class NameGenerator
{    
  NameGenerator(TableDefinition tableDef)
  {
    this(new TableDefinition[] { tableDef });
  }
////////////////////////////////////////////////////////////////
 
  public NameGenerator(TableDefinition[] tableDefs)
  {
    for(int i=0; i<tableDefs.length; i++)
    {
      set.add(tableDefs[i].getTableName());
      
      ColumnDefinition[] columns = tableDefs[i].getColumns();
      for(int j=0; j<columns.length; j++)
        set.add(columns[j].getColumnName());
    }
  }
////////////////////////////////////////////////////////////////
  
  public String generateUniqueName(String defaultName)
  {
    if (!set.contains(defaultName))
      return defaultName;
    
    // Matching is case-sensitive, following String equality in the HashSet. If the name and all
    // 999 suffixed forms are taken, the method throws IllegalStateException.
    for(int i=1; i<1000; i++)
    {
      String str = defaultName + i;
      
      if (!set.contains(str))
        return str;
    }
    
    throw new IllegalStateException();
  }
////////////////////////////////////////////////////////////////  
  
  private Set<String> set = new HashSet<String>();
}
