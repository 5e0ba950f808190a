package com.tridium.systemIndex;

import javax.baja.job.BJob;

/**
 * The SystemIndexLog interface is used to log the events of System Indexing.
 * Implementations are provided as nested classes of BSystemIndexJob.
 */
public interface SystemIndexLog 
{
	/**
	 * A default log that can be used when no job log is available.
	 */
	SystemIndexLog DEFAULT_SYSTEM_INDEX_LOG = new BSystemIndexJob.DefaultSystemIndexLog() ;


	/**
	 * Create a System Index log that is the log of the given job.
	 * @param job BJob that this is logged for.
	 * @param logIndividualEntityRecords if true, the log should contain information about every entity.
	 * @return A new {@link SystemIndexLog}
	 */
	static SystemIndexLog makeJobSystemIndexLog( BJob job, boolean logIndividualEntityRecords )
	{
		// Each call builds a new log bound to the given job; no instance is shared.
		return new BSystemIndexJob.JobSystemIndexLog( job, logIndividualEntityRecords ) ;
	}


	/**
	 * Add all the log entries of the specified log to this one.
	 * @param log to combine to this.
	 */
	void combine( SystemIndexLog log ) ;

	/**
	 * Lets callers skip building messages when the log would discard them.
	 */
	boolean isLoggingEnabled() ;


	/**
	 * @return true if this log should contain information about every entity, otherwise only the
	 *   total counts and errors will be logged.
	 */
	boolean isLoggingIndividualEntityRecords() ;

	/**
	 * The shown code does not define how the limit is applied; that rule belongs to the
	 * implementation.
	 */
	void setLimit( int limit ) ;

	//** Progress logging methods **//

	/**
	 * Set the progress of the log.
	 * @param progress
	 */
	void progress( int progress ) ;

	//** Start logging methods **//
	void start( String message ) ;
	/**
	 * Lexicon form: the module and key select a localised pattern and the array supplies its
	 * arguments.
	 */
	void start( String lexModule, String lexKey, String[] lexArgPatterns ) ;

	//** End logging methods **//
	void endSuccess( String appendMessage ) ;
	/**
	 * Lexicon variant of endSuccess(String) for a localised closing message.
	 */
	void endSuccess( String lexModule, String lexKey, String[] lexArgPatterns ) ;
	/**
	 * Ends the log as successful without adding a message.
	 */
	void endSuccess() ;

	/**
	 * Either argument may be null; the default overloads below pass null for whichever one they
	 * lack.
	 */
	void endFailed( String appendMessage, Throwable throwable ) ;
	/**
	 * Lexicon form of endFailed; the throwable may be null.
	 */
	void endFailed( String lexModule, String lexKey, String[] lexArgPatterns, Throwable throwable ) ;
	default void endFailed( Throwable throwable )
	{
		// Casts are not needed here because only the (String, Throwable) overload takes two
		// arguments with a Throwable second.
		endFailed( null, throwable ) ;
	}

	default void endFailed( String appendMessage )
	{
		// Failure with a message but no exception.
		endFailed( appendMessage, null ) ;
	}

	default void endFailed( String appendLexModule, String appendLexKey, String[] appendLexArgPatterns )
	{
		// Lexicon failure with no exception.
		endFailed( appendLexModule, appendLexKey, appendLexArgPatterns, null ) ;
	}


	//** Message level log **//
	void message( String message ) ;
	/**
	 * Abstract overload that the single-argument and no-argument helpers below delegate to.
	 */
	void message( String lexModule, String lexKey, String[] lexArgPatterns ) ;
	/** A helper method that does the same thing as: message( lexModule, lexKey, new String[] { lexArgPattern } ) */
	default void message( String lexModule, String lexKey, String lexArgPattern )
	{
		// Wraps the single argument in a one-element array.
		message( lexModule, lexKey, new String[] { lexArgPattern } ) ;
	}
	/** A helper method that does the same thing as: message( lexModule, lexKey, (String[])null ) */
	default void message( String lexModule, String lexKey )
	{
		// The cast selects the array overload, and null means the pattern takes no arguments.
		message( lexModule, lexKey, (String[])null ) ;
	}


	//** Indexable entity based _SUCCESS_ logging **//
	void success( String plainMessage ) ;
	/** A helper method that does the same thing as: success( lexModule, lexKey, new String[] { lexArgPattern } ) */
	default void success( String lexModule, String lexKey, String lexArgPattern )
	{
		// Wraps the single argument in a one-element array.
		success( lexModule, lexKey, new String[] { lexArgPattern } ) ;
	}
	/** A helper method that does the same thing as: success( lexModule, lexKey, (String[])null ) */
	default void success( String lexModule, String lexKey )
	{
		// The cast selects the array overload rather than the single-String helper.
		success( lexModule, lexKey, (String[])null ) ;
	}
	/**
	 * Abstract lexicon form that the success helpers delegate to.
	 */
	void success( String lexModule, String lexKey, String[] lexArgPatterns ) ;


	//** Indexable entity based _FAILED_ logging **//
	void failed( String plainMessage ) ;
	/**
	 * Abstract lexicon form that the failed helpers without a throwable delegate to.
	 */
	void failed( String lexModule, String lexKey, String[] lexArgPatterns ) ;
	/** A helper method that does the same thing as: failed( lexModule, lexKey, new String[] { lexArgPattern } ) */
	default void failed( String lexModule, String lexKey, String lexArgPattern )
	{
		// Wraps the single argument in a one-element array.
		failed( lexModule, lexKey, new String[] { lexArgPattern } ) ;
	}
	/** A helper method that does the same thing as: failed( lexModule, lexKey, (String[])null ) */
	default void failed( String lexModule, String lexKey )
	{
		// The cast selects the array overload rather than the single-String helper.
		failed( lexModule, lexKey, (String[])null ) ;
	}

	/**
	 * Plain-text failure for one entity, with the exception that caused it.
	 */
	void failed( String plainMessage, Throwable throwable ) ;
	/**
	 * Abstract lexicon form with a throwable that the helpers below delegate to.
	 */
	void failed( String lexModule, String lexKey, String[] lexArgPatterns, Throwable throwable ) ;
	/** A helper method that does the same thing as: failed( lexModule, lexKey, new String[] { lexArgPattern }, throwable ) */
	default void failed( String lexModule, String lexKey, String lexArgPattern, Throwable throwable )
	{
		// Wraps the single argument in a one-element array.
		failed( lexModule, lexKey, new String[] { lexArgPattern }, throwable ) ;
	}
	/** A helper method that does the same thing as: failed( lexModule, lexKey, (String[])null, throwable ) */
	default void failed( String lexModule, String lexKey, Throwable throwable )
	{
		// The cast is needed so this does not resolve to failed(String, String, String,
		// Throwable).
		failed( lexModule, lexKey, (String[])null, throwable ) ;
	}


}
