package javax.baja.alarm;

/**
 * BIRemoteAlarmSource is an alarm source that stands for a source
 * on a remote system: the alarms come from there, and their
 * acknowledgements are sent back there.
 */
public interface BIRemoteAlarmSource
  extends BIAlarmSource
{
}
