// Stand-in for the station's security framework (javax.baja.security): one audit record: what was done,
// on what, by whom.
package javax.baja.security;

public class AuditEvent
{
  public AuditEvent(String operation, String target, String userName)
  {
    this.operation = operation;
    this.target = target;
    this.userName = userName;
  }

  /** An audit of a change to a slot of the target, from the old value to the new one. */
  public AuditEvent(String operation, String target, String slotName, String oldValue, String newValue, String userName)
  {
    this(operation, target + (slotName == null || slotName.isEmpty() ? "" : "/" + slotName) + (oldValue == null || oldValue.isEmpty() ? "" : " from " + oldValue) + (newValue == null || newValue.isEmpty() ? "" : " to " + newValue), userName);
    this.plainTarget = target;
    this.slotName = slotName;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }

  public javax.baja.sys.BAbsTime getTimestamp() { return timestamp; }
  public String getOperation() { return operation; }
  public String getTarget() { return plainTarget != null ? plainTarget : target; }
  public String getSlotName() { return slotName == null ? "" : slotName; }
  public String getOldValue() { return oldValue == null ? "" : oldValue; }
  public String getValue() { return newValue == null ? "" : newValue; }
  public String getUserName() { return userName; }

  private final javax.baja.sys.BAbsTime timestamp = javax.baja.sys.BAbsTime.now();
  private String plainTarget, slotName, oldValue, newValue;

  public String toString() { return operation + " " + target + " by " + userName; }

  private final String operation;
  private final String target;
  private final String userName;
}
