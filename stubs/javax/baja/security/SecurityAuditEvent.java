// Stand-in for the station's security framework (javax.baja.security.SecurityAuditEvent): one security
// audit record: an operation, the user and a message, at a time.
package javax.baja.security;

import javax.baja.sys.BAbsTime;

public class SecurityAuditEvent
{
  public SecurityAuditEvent(String operation, String userName, String message)
  {
    this.operation = operation;
    this.userName = userName;
    this.message = message;
  }

  public BAbsTime getTimestamp() { return timestamp; }
  public String getOperation() { return operation; }
  public String getUserName() { return userName; }
  public String getMessage() { return message; }

  public String toString() { return operation + " " + userName + " " + message; }

  private final BAbsTime timestamp = BAbsTime.now();
  private final String operation, userName, message;
}
