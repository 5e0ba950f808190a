package javax.baja.rdb.ddl;

import javax.baja.rdb.RdbmsContext;

/**
 * CREATE SEQUENCE, for dialects that take new keys from a sequence.
 */
public class CreateSequence implements DdlCommand
{
  public CreateSequence(String sequenceName)
  {
    this.sequenceName = sequenceName;
  }

  public String getDdl(RdbmsContext context)
  {
    return "CREATE SEQUENCE " + sequenceName;
  }

  public String getSequenceName() { return sequenceName; }

  private final String sequenceName;
}
