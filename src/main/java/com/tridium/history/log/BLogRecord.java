package com.tridium.history.log;

import com.tridium.util.ThrowableUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.baja.history.BHistoryRecord;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * LogRecord contains information used to represent
 * a logging event.
 */
public class BLogRecord
  extends BHistoryRecord
{

/*-
  class BLogRecord
  {
    properties
    {
      logName: String = ""
    
      severity: int = int 1000

      message: String = ""

      exception : String = ""
    }

  }
-*/

/*- begin properties { -*/

////////////////////////////////////////////////////////////////
// Property "logName"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>logName</code> property.
 * @see #getLogName
 * @see #setLogName
 */
public static final Property logName = newProperty(0, "",null);

    /**
     * Get the <code>logName</code> property.
     * @see #logName
     */
    public String getLogName() { return getString(logName); }

    /**
     * Set the <code>logName</code> property.
     * @see #logName
     */
    public void setLogName(String v) { setString(logName, v,null); }

////////////////////////////////////////////////////////////////
// Property "severity"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>severity</code> property.
 * @see #getSeverity
 * @see #setSeverity
 */
public static final Property severity = newProperty(0, Level.SEVERE.intValue(),null);

    /**
     * Get the <code>severity</code> property.
     * @see #severity
     */
    public int getSeverity() { return getInt(severity); }

    /**
     * Set the <code>severity</code> property.
     * @see #severity
     */
    public void setSeverity(int v) { setInt(severity, v,null); }

////////////////////////////////////////////////////////////////
// Property "message"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>message</code> property.
 * @see #getMessage
 * @see #setMessage
 */
public static final Property message = newProperty(0, "",null);

    /**
     * Get the <code>message</code> property.
     * @see #message
     */
    public String getMessage() { return getString(message); }

    /**
     * Set the <code>message</code> property.
     * @see #message
     */
    public void setMessage(String v) { setString(message, v,null); }

////////////////////////////////////////////////////////////////
// Property "exception"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>exception</code> property.
 * @see #getException
 * @see #setException
 */
public static final Property exception = newProperty(0, "",null);

    /**
     * Get the <code>exception</code> property.
     * @see #exception
     */
    public String getException() { return getString(exception); }

    /**
     * Set the <code>exception</code> property.
     * @see #exception
     */
    public void setException(String v) { setString(exception, v,null); }

/*- end properties } -*/

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////  

@Override
public Type getType() { return TYPE; }  

public static final Type TYPE = Sys.loadType(BLogRecord.class);

/**
 * Maximum number of lines in the exception stack to record. By default it's 5
 * lines.  It can be adjusted with the niagara.loghistory.error.depth system
 * property and is kept between 1 and 20.
 */
public static final int STACK_TRACE_DEPTH;

static {

  // Read inside a privileged block so the property lookup works under a security manager.
  String sdepth = AccessController.doPrivileged(
    (PrivilegedAction<String>) ()-> System.getProperty("niagara.loghistory.error.depth", "5")
  );
  int idepth = 5;
  try
  {
    idepth = Integer.parseInt(sdepth);
  }
  catch (NumberFormatException e) {}
  finally
  {
    // Clamped to 1..20. For example "50" gives 20, "0" gives 1, and a non-number stays at 5.
    STACK_TRACE_DEPTH = Math.min(Math.max(1, idepth), 20);
  }
}
  
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////  

/**
 * public no-arg constructor
 */
public BLogRecord()  { }

/**
 * Construct with timestamp, logger name, severity,
 * message, and exception.
 */
public BLogRecord(BAbsTime timestamp, String name, int severity, String  message, String exception)
{
  super(timestamp);
  setLogName( name);
  setSeverity(severity);
  setMessage(message);
  setException(exception);
}

/**
 * Static builder for LogRecord form java.util.logging.Logrecords.
 */
public static BLogRecord fromRecord(LogRecord record)
{
  // A null logger name or message becomes "". Unlike setFromRecord, this does not apply the record
  // parameters with MessageFormat.
  return new BLogRecord(
    BAbsTime.make(record.getMillis()),
    record.getLoggerName() == null ? "" : record.getLoggerName(),
    record.getLevel().intValue(),
    record.getMessage() == null ? "" : record.getMessage(),
    formatThrowable(record.getThrown()));
}

/**
 * Sets your properties with the specified LoggerRecord.
 */
public BLogRecord setFromRecord(LogRecord record)
{
  // timestamp/,logname, severity, and exception
  setTimestamp(BAbsTime.make(record.getMillis()));
  // The logger name may be null here; a null name is stored as "".
  setLogName( record.getLoggerName() == null ? "" : record.getLoggerName() );
  setSeverity(record.getLevel().intValue());

  // this code now handles messages that use java formatting.
  // For example, this works: logger.log(Level.SEVERE, "{0}, {1}, {2}", new Object[] {"A", "B", "C"});

  // Note: outputs getMessage().toString() iff getParameters() returns null;
  //   otherwise uses MessageFormat.format()

  String msg = record.getMessage() == null ? "" : record.getMessage();
  if ( record.getParameters() != null )
  {
    // Parameters are substituted only when present. With them, apostrophes in msg follow
    // MessageFormat quoting rules, and a malformed pattern throws IllegalArgumentException out of
    // publish.
    setMessage( MessageFormat.format( msg, record.getParameters() ) );
  }
  else
  {
    setMessage( msg );
  }

  // Replaces any previous exception text, so a reused record never keeps a stack trace from an
  // earlier record.
  setException( formatThrowable(record.getThrown()) );

  return this;
}

/**
 * Limits the size of the exception written.
 */
private static String formatThrowable(Throwable e)
{
  // Trims the stack trace to STACK_TRACE_DEPTH lines.
  return ThrowableUtil.dumpToString(e, STACK_TRACE_DEPTH);
}

  @Override
  public boolean isFixedSize()
  {
    // Messages and stack traces vary in length, so the record is variable-size.
    return false;
  }
  
  @Override
  protected void doRead(DataInput in)
    throws IOException
  {
    // The field order must match doWrite exactly: name, severity, message, exception.
    setLogName(in.readUTF());
    setSeverity(in.readInt());
    setMessage(in.readUTF());
    setException(in.readUTF());
  }

  @Override
  protected void doWrite(DataOutput out)
    throws IOException
  {
    // writeUTF throws UTFDataFormatException for strings whose encoded form exceeds 65535 bytes.
    out.writeUTF(getLogName());
    out.writeInt(getSeverity());
    out.writeUTF(getMessage());
    out.writeUTF(getException());
  }

/**
 * @return timestamp,[severity], message, and up to 60 chars of the exception if it exists
 */
public String toString(Context ctx)
{
  StringBuffer s = new StringBuffer(32);  
  s.append(super.toString(ctx));
  s.append('[').append(severityToString(getSeverity())).append(']');
  s.append(getMessage());
  String ex = getException();
  // Adds at most the first 60 characters of the stack text, straight after the message with no
  // separator.
  if (ex.length() != 0)
    s.append(ex.substring(0, Math.min(ex.length(), 60)));
  return s.toString();
}

private String severityToString(int severity)
{
  // Level.parse accepts a numeric string and returns a matching or new Level. A null return is not
  // expected, so the UNKNOWN branch is a fallback.
  Level level = Level.parse(Integer.toString(severity));
  if (level != null)
    return level.getName();
  else
   return "UNKNOWN=" + Integer.toString(severity);
}

    
}
