package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;

import javax.baja.rdb.RdbmsContext;

/**
 * Issues a DROP SEQUENCE command.
 */
public class DropSequence implements DdlCommand
{
  
  /**
   * Create a command to drop a sequence.
   */
  public DropSequence(String name)
  {
    this.name = name;
  }
  
  /**
   * @return the DDL to drop the sequence.
   */
  public String getDdl(RdbmsContext context)
  {
    // The dialect is cast but not used, so the same statement text is produced for every database.
    RdbmsDialect dialect = (RdbmsDialect)context;
    StringBuilder buf = new StringBuilder();
    // The name is appended as given, so any schema prefix or quoting must already be part of it.
    buf.append("DROP SEQUENCE ").append(name);
    
    return buf.toString();
  }
  
  /**
   * @return the sequence name. 
   */
  public String getSequenceName()
  {
    return name;
  }
  
  
  private final String name;
  
  
}
