package com.tridium.rdb.util.alarm;

import com.tridium.rdb.util.BRdbmsUpdater;
import com.tridium.rdb.util.BUnicodeUpdateJob;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Unicode update job for the single configured alarm table; the column conversion comes from
 * BUnicodeUpdateJob.
 */
public class BAlarmUnicodeUpdateJob 
	extends BUnicodeUpdateJob
{
/*+ ------------ BEGIN BAJA AUTO GENERATED DECLARATIONS ------------ +*/

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmUnicodeUpdateJob.class);

/*+ ------------ END BAJA AUTO GENERATED DECLARATIONS ------------ +*/

	//
	// Constructors
	//
	/**
	 * The zero-arg constructor.  This constructor is used in rare cases where this
	 * job will not operate within the context of a BAlarmUnicodeUpdater.
	 */
	public BAlarmUnicodeUpdateJob() {		
	}	

	/**
	 * The default constructor.
	 */
	public BAlarmUnicodeUpdateJob(BRdbmsUpdater updater) {
		super(updater);
	}	

	//////////////////////////////////////////////////////////////////////
	//
	// Implementation
	//
	//////////////////////////////////////////////////////////////////////
	
	protected String[] getTableNamesToUpdate() 
		throws Exception 
	{
		// The cast means this job must be built by a BAlarmUnicodeUpdater; the zero-arg
		// constructor leaves updater null, and this line then fails.
		String alarmTableName = 
			((BAlarmUnicodeUpdater)updater).getAlarmTableName();
		
		// check to see if table exists
		if (alarmTableName.equals("") ||  !dialect.tableExists(database, conn, alarmTableName))
			return new String[]{};
		
		return new String[] {alarmTableName};
	}
}
