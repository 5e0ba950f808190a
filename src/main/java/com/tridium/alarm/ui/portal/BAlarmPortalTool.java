/*
 * Runs a Workbench-side alarm portal. It opens fox sessions to each console listed in the portal
 * options, keeps the console recipients it gets in keyed tables, and totals acknowledged and
 * unacknowledged alarms across them for a system tray icon and a popup dialog. serviceStarted
 * leads to doConnect, which resets the counts, connects each record through connectToServer, seeds
 * the counts from an initial query, refreshes the tray and dialog, and starts the reconnect scan.
 * Later alarms go through processAlarm, which updates the per-alarm ack states and per-source
 * states before redrawing. Two clock tickets drive the updateConnectionStatus and scanForReconnect
 * actions, and each ticket is cancelled before it is rescheduled.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.alarm.BAlarmConsoleChannel;
import com.tridium.alarm.BConsoleRecipient;
import com.tridium.alarm.ui.BAlarmConsole;
import com.tridium.alarm.ui.BAlarmConsoleUIChannel;
import com.tridium.alarm.ui.BAlarmDialog;
import com.tridium.alarm.ui.BTrayIcon;
import com.tridium.alarm.ui.TrayIconListener;
import com.tridium.authn.GenericReportableAuthenticationException;
import com.tridium.authn.LoginFailureCause;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.broker.BFoxStationSpace;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.auth.WbAuthenticationClient;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentList;
import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.collection.BITable;
import javax.baja.gx.BImage;
import javax.baja.gx.BPoint;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.util.Array;
import javax.baja.security.AuthenticationException;
import javax.baja.security.BICredentials;
import javax.baja.security.CancelledAuthenticationException;
import javax.baja.security.ChangeUserAuthenticationException;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BLink;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BHyperlinkMode;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.HyperlinkInfo;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.BUuid;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.tool.BWbService;

/**
 * The Alarm Portal.
 */
public class BAlarmPortalTool
  extends BWbService
  implements TrayIconListener, NavListener, BFoxClientConnection.Interest
{

////////////////////////////////////////////////////////////////
// Property/Action/Topic declarations/methods
////////////////////////////////////////////////////////////////
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "alarmPortalConsoleRecipient"
  
  /**
   * Slot for the {@code alarmPortalConsoleRecipient} property.
   * @see #getAlarmPortalConsoleRecipient
   * @see #setAlarmPortalConsoleRecipient
   */
  public static final Property alarmPortalConsoleRecipient = newProperty(Flags.HIDDEN, new BConsoleRecipient(), null);
  
  /**
   * Get the {@code alarmPortalConsoleRecipient} property.
   * @see #alarmPortalConsoleRecipient
   */
  public BConsoleRecipient getAlarmPortalConsoleRecipient() { return (BConsoleRecipient)get(alarmPortalConsoleRecipient); }
  
  /**
   * Set the {@code alarmPortalConsoleRecipient} property.
   * @see #alarmPortalConsoleRecipient
   */
  public void setAlarmPortalConsoleRecipient(BConsoleRecipient v) { set(alarmPortalConsoleRecipient, v, null); }
  
  //endregion Property "alarmPortalConsoleRecipient"

  //region Action "connect"
  
  /**
   * Slot for the {@code connect} action.
   * @see #connect(BWidget v)
   */
  public static final Action connect = newAction(Flags.HIDDEN, new BWidget(), null);
  
  /**
   * Invoke the {@code connect} action.
   * @see #connect
   */
  public void connect(BWidget v) { invoke(connect, v, null); }
  
  //endregion Action "connect"

  //region Action "routeAlarm"
  
  /**
   * Slot for the {@code routeAlarm} action.
   * @see #routeAlarm(BAlarmRecord v)
   */
  public static final Action routeAlarm = newAction(Flags.HIDDEN, new BAlarmRecord(), null);
  
  /**
   * Invoke the {@code routeAlarm} action.
   * @see #routeAlarm
   */
  public void routeAlarm(BAlarmRecord v) { invoke(routeAlarm, v, null); }
  
  //endregion Action "routeAlarm"

  //region Action "updateConnectionStatus"
  
  /**
   * Slot for the {@code updateConnectionStatus} action.
   * @see #updateConnectionStatus()
   */
  public static final Action updateConnectionStatus = newAction(Flags.HIDDEN, null);
  
  /**
   * Invoke the {@code updateConnectionStatus} action.
   * @see #updateConnectionStatus
   */
  public void updateConnectionStatus() { invoke(updateConnectionStatus, null, null); }
  
  //endregion Action "updateConnectionStatus"

  //region Action "scanForReconnect"
  
  /**
   * Slot for the {@code scanForReconnect} action.
   * @see #scanForReconnect()
   */
  public static final Action scanForReconnect = newAction(Flags.HIDDEN, null);
  
  /**
   * Invoke the {@code scanForReconnect} action.
   * @see #scanForReconnect
   */
  public void scanForReconnect() { invoke(scanForReconnect, null, null); }
  
  //endregion Action "scanForReconnect"

  //region Topic "newUnackedAlarm"
  
  /**
   * Slot for the {@code newUnackedAlarm} topic.
   * @see #fireNewUnackedAlarm(BAlarmRecord event)
   */
  public static final Topic newUnackedAlarm = newTopic(0, null);
  
  /**
   * Fire an event for the {@code newUnackedAlarm} topic.
   * @see #newUnackedAlarm
   */
  public void fireNewUnackedAlarm(BAlarmRecord event) { fire(newUnackedAlarm, event, null); }
  
  //endregion Topic "newUnackedAlarm"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmPortalTool.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BAlarmPortalTool()
  {
    // Options are set first because every connection, tray and dialog path in this class reads
    // them.
    this.options = BAlarmPortalOptions.getDefault();

    // The portal recipient gets a back reference to this tool; doRouteAlarm and handleAlarm both
    // delegate to it.
    setAlarmPortalConsoleRecipient(new BPortalConsoleRecipient(this));

    BNavRoot.INSTANCE.addNavListener(this);
    start();
  }

////////////////////////////////////////////////////////////////
//  Connection Initialization
////////////////////////////////////////////////////////////////

  /**
   * Build the list of connections.
   */
  private void doConnect()
  {
    doConnect(null);
  }

  /**
   * Build the list of connections.
   */
  public void doConnect(BWidget view)
  {
    // The view is kept so that later reconnect scans pass the same owner widget to
    // connectToServer.
    this.view = view;

    // Counts and the sources-in-alarm flag are rebuilt from scratch, so calling doConnect again
    // does not double-count alarms from consoles already seen.
    acked = 0;
    unacked = 0;

    sourcesInAlarm = false;

    // Every link on this component is removed by name before the connections are rebuilt.
    BLink[] links = getLinks();
    for (BLink link : links)
    {
      remove(link.getName());
    }

    // A fresh recipients table means accept() and fullyConnected() see only the consoles that
    // connect successfully in this pass.
    recipients = new Hashtable<>();
    BConsoleRecordList list = options.getConsoleList();

    for (int i = 0; i < list.size(); i++)
    {
      BConsoleRecord entry = list.get(i);
      try
      {
        // A null recipient, returned when authentication is cancelled or a non-authentication
        // error occurs, gives {0, 0} from getInitialAlarmCounts, so that console adds nothing to
        // the totals.
        BConsoleRecipient recip = connectToServer(view, entry);

        int[] counts = getInitialAlarmCounts(recip);
        acked += counts[0];
        unacked += counts[1];
      }
      catch (Exception e)
      {
        String foxScheme = (entry.getUseFoxs() ? "|foxs:" : "|fox:");
        // A failure is logged only at FINE with the full console ord, for example
        // "ip:stationHost|foxs:4911|station:|slot:/Console", and the loop goes on to the next
        // record.
        LOGGER.log(Level.FINE, "Could not connect to " + entry.getHostOrd() + foxScheme + entry.getPort() + "|station:|" + entry.getConsoleOrd());
      }
    }
    updateTrayIcon(acked, unacked, sourcesInAlarm);
    showAlarmDialog(acked, unacked, sourcesInAlarm, null);


    //Cancel the current reconnect ticket, and start a new one
    cancelReconnectTicket();
    scheduleReconnectTicket();
  }

  /**
   * Routes an alarm through the portal console recipient.
   * @param alarm alarm to be routed
   */
  public void doRouteAlarm(BAlarmRecord alarm)
  {
    getAlarmPortalConsoleRecipient().doRouteAlarm(alarm);
  }

  /**
   * Updates the tray icon and alarm dialog to reflect the current
   * connectivity state. If the portal is not fully connected, the
   * dialog is shown again when popups are enabled and it is closed.
   * If the connectivity is fine, the update timer is reset
   * to delay until the next scan.
   */
  public void doUpdateConnectionStatus()
  {
    // The update ticket is always cancelled here. It is rescheduled only in the fully connected
    // branch, or by updateTrayIcon when the icon is not the inactive one, so while consoles are
    // down the periodic update stops and the reconnect scan takes over.
    cancelUpdateTicket();
    updateTrayIcon(acked, unacked, sourcesInAlarm);
    boolean fullyConnected = fullyConnected();
    if (alarmDialog != null)
    {
      alarmDialog.setFullyConnected(fullyConnected);
    }
    if (!fullyConnected)
    {
      // Reopens the dialog only if it has been closed, which sets alarmDialog to null, and only
      // while the service runs or a view is active.
      if ((running || activeViewCount > 0))
      {
        if (options.getAlarmPopupEnabled())
        {
          if (alarmDialog == null)
          {
            showAlarmDialog(acked, unacked, sourcesInAlarm, null);
          }
        }
      }
    }
    else
    {
      cancelUpdateTicket();
      scheduleUpdateTicket();
    }


  }

  /**
   * Instantiates a connection to the specified console and returns the recipient.
   * @param view the widget that requested the connection; may be null if not requested by a view.
   * @param entry BConsoleRecord containing the info to connect to
   * @return created console recipient, or null if the connection failed
   * @throws Exception if a connection failure occurs
   */
  public synchronized BConsoleRecipient connectToServer(BWidget view, BConsoleRecord entry)
    throws Exception
  {
    // The fox session is built from the record's host, port and foxs flag; any exception thrown
    // before the retry loop propagates to the caller.
    BOrd hostOrd = entry.getHostOrd();
    //Setup fox session:
    BFoxSession foxSession = BFoxSession.make((BHost) hostOrd.get(), entry.getPort(), entry.getUseFoxs());
    BOrd consoleOrd = entry.getConsoleOrd();

    // Saved credentials are looked up under a realm name prefixed with "[alarmPortal]", the same
    // prefix the authentication client reports, so the portal's saved logins stay apart from other
    // Workbench logins.
    BICredentials cred = AuthUtil.getCredentials("[alarmPortal]" + foxSession.getAuthenticationRealmName());
    if (cred != null)
    {
      foxSession.setCredentials(cred);
    }
    WbAuthenticationClient client = new AlarmPortalToolAuthenticationClient(getToolWbShell());
    foxSession.getConnection().setAuthenticationClient(client);

    // The loop retries only after authentication problems. A changed user or a rejected login goes
    // around again, a cancel breaks out, and any other exception is logged and returns null.
    while (true)
    {
      try
      {
        foxSession = BFoxSession.connect(foxSession);
        // The record takes the port and scheme the session actually connected with, so later key
        // lookups match this connection.
        entry.setPort(foxSession.getPort());
        entry.setUseFoxs(foxSession.getUseFoxs());

        BOrd stationOrd = BOrd.make("station:");
        Object stationObj = stationOrd.get(foxSession);
        BFoxStationSpace stationSpace = (BFoxStationSpace)stationObj;
        // The console ord is resolved against the station's root component, and the result is
        // cast, so an ord that names something other than a console recipient throws here and ends
        // in the generic catch.
        BOrd tmp = BOrd.make("station:|" + consoleOrd.toString());
        BConsoleRecipient recip = (BConsoleRecipient) tmp.get(stationSpace.getRootComponent());

        // Hashtable.contains tests values, so a recipient already registered under any key is not
        // added again.
        if (!recipients.contains(recip))
        {
          if (!stations.contains(entry.getHostOrd())) { stations.add(entry.getHostOrd()); }
          final String foxScheme = entry.getUseFoxs() ? "|foxs:" : "|fox:";
          // The key format is hostOrd + "|fox:" or "|foxs:" + port + "|station:|" + consoleOrd;
          // getRecipientForRecord and getRecipientsFor must build exactly the same string.
          recipients.put(entry.getHostOrd() + foxScheme + entry.getPort() + "|station:|" + consoleOrd, recip);
          recipToRecord.put(recip, entry);
        }

        // The result is discarded; updateTrayIcon and showAlarmDialog each call fullyConnected
        // themselves.
        fullyConnected();
        updateTrayIcon(acked, unacked, sourcesInAlarm);
        showAlarmDialog(acked, unacked, sourcesInAlarm, null);


        return recip;
      }
      catch(ChangeUserAuthenticationException e)
      {
        AuthUtil.removeSavedUser("[alarmPortal]" + foxSession.getAuthenticationRealmName());
        continue;
      }
      catch(CancelledAuthenticationException e)
      {
        break;
      }
      catch(AuthenticationException e)
      {
        LoginFailureCause loginFailureCause = e.getLoginFailureCause();
        // When the login interface is not supported, the error is rewrapped as a reportable cause
        // and the saved user is removed, so the retry prompts for fresh credentials instead of
        // reusing the saved ones.
        if (loginFailureCause != null && loginFailureCause == LoginFailureCause.LOGIN_INTERFACE_NOT_SUPPORTED)
        {
          client.setException(new AuthenticationException(e.getAuthenticationRealm(), new GenericReportableAuthenticationException(LoginFailureCause.LOGIN_INTERFACE_NOT_SUPPORTED)));
          AuthUtil.removeSavedUser("[alarmPortal]" + foxSession.getAuthenticationRealmName());
        }
        else
        {
          client.setException(e);
        }
        // The client holds the failure so the next connect attempt can report it to the user
        // before asking again.
        continue;
      }
      catch(Exception e)
      {
        LOGGER.log(Level.FINE, "Exception encountered connecting to alarm console recipient: " + entry, e);
      }
      return null;
    }
    return null;
  }

  private static class AlarmPortalToolAuthenticationClient
    extends WbAuthenticationClient
  {
    /**
     * The owner widget is the Workbench shell from getToolWbShell, and may be null when no such
     * shell exists.
     */
    public AlarmPortalToolAuthenticationClient(final BWidget owner)
    {
      super(owner);
    }

    public String getRealmPrefix()
    {
      return "[alarmPortal]";
    }

  }

  /**
   * Returns null for a null recipient, a recipient with no session, or any exception; callers that
   * dereference the result rely on their own catch blocks.
   */
  private static BAlarmConsoleUIChannel channel(BConsoleRecipient recipient)
  {
    if (recipient == null)
    {
      return null;
    }
    try
    {
      BFoxSession session = (BFoxSession) recipient.getSession();
      if (session == null)
      {
        return null;
      }
      // The channel lookup holds the shared console channel mutex so it does not race with other
      // code that creates or removes channels under the same lock.
      synchronized (BAlarmConsoleChannel.CHANNEL_MUTEX)
      {
        return BAlarmConsole.getAlarmUiChannel(session.getConnection());
      }
    }
    catch(Exception e)
    {
      logThrowable("Exception getting the alarmui channel for recipient " + recipient.getName(), e);
      return null;
    }
  }

////////////////////////////////////////////////////////////////
//  Query connection list
////////////////////////////////////////////////////////////////

  /**
   * Query the alarms known to the BConsoleRecipient at connection time
   * and count the accepted ones.
   *
   * @return int[] :
   *   int[0]: total number of acknowledged alarms
   *   int[1]: total number of unacknowledged alarms
   */

  protected int[] getInitialAlarmCounts(BConsoleRecipient recip)
  {
    if (recip == null)
    {
      return new int[] { 0, 0 };
    }
    try
    {
      // A null channel causes a NullPointerException here, which falls into the catch below and
      // yields {0, 0}.
      String queryStr = channel(recip).getInitialAlarmQuery(this, recip);
      BOrd queryOrd = BOrd.make(queryStr);
      @SuppressWarnings("unchecked")
      BITable<BAlarmRecord> collection = (BITable<BAlarmRecord>) queryOrd.get(recip);

      int acked = 0;
      int unacked = 0;
      try (Cursor<BAlarmRecord> cur = collection.cursor())
      {
        while (cur.next())
        {
          BAlarmRecord rec = cur.get();
          // Only records that some connected recipient accepts are counted; the alarm and source
          // maps are created on demand because serviceStopped sets them to null.
          if (accept(rec))
          {
            if (alarms == null) { alarms = new Hashtable<>(); }
            alarms.put(rec.getUuid(), rec.getAckState());
            if (sourceStates == null) { sourceStates = new Hashtable<>(); }
            sourceStates.put(rec.getSource(), rec.getSourceState());
            if (rec.isAcknowledged()) { acked++; }
            else { unacked++; }
            // Any off-normal accepted record sets the flag, and nothing in this method clears it,
            // so the flag holds across all consoles queried in one doConnect.
            if (!rec.isNormal()) { sourcesInAlarm = true; }
          }
        }
      }
      return new int[] { acked, unacked };
    }
    catch(Exception e)
    {
      logThrowable("Exception getting initial alarm counts for recipient " + recip.getName(), e);
    }
    return new int[] { 0, 0 };
  }

  protected BConsoleRecord getConsoleRecordForStation(BOrd station)
  {
    String foxScheme;
    BConsoleRecordList list = options.getConsoleList();

    for (int i = 0; i < list.size(); i++)
    {
      BConsoleRecord entry = list.get(i);
      foxScheme = (entry.getUseFoxs() ? "|foxs:" : "|fox:");

      // Only host, scheme and port are compared, for example "ip:stationHost|fox:1911", so the
      // station ord must not include the station or console part.
      String entryStr = entry.getHostOrd() + foxScheme + entry.getPort();
      if (entryStr.equals(station.toString()))
      {
        return list.get(i);
      }
    }

    return null;
  }

  public BConsoleRecipient getRecipientForRecord(BConsoleRecord entry)
  {
    if (entry == null)
    {
      return null;
    }
    String foxScheme = (entry.getUseFoxs() ? "|foxs:" : "|fox:");
    // Returns null if the record did not connect in the current doConnect pass or a later
    // reconnect.
    return recipients.get(entry.getHostOrd() + foxScheme + entry.getPort() + "|station:|" + entry.getConsoleOrd());
  }

  protected BConsoleRecord getRecordForRecipient(BConsoleRecipient recip)
  {
    return recipToRecord.get(recip);
  }

  protected BConsoleRecord getConsoleRecordFor(BOrd consoleOrd)
  {
    String consoleOrdStr = consoleOrd.toString();
    String consoleOrdSSLStr = consoleOrdStr;
    // When the ord has no fox scheme, the defaults are inserted before "|station". For example
    // "ip:h|station:|slot:/C" gives "ip:h|fox:1911|station:|slot:/C" and
    // "ip:h|foxs:4911|station:|slot:/C". The ord must contain "|station", or indexOf returns -1
    // and substring throws.
    if (!consoleOrdStr.contains("|fox:") && !consoleOrdStr.contains("|foxs:"))
    {
      final StringBuilder tmp = new StringBuilder();
      final StringBuilder tmpSSL = new StringBuilder();
      final int index = consoleOrdStr.indexOf("|station");
      final String prefix = consoleOrdStr.substring(0, index);
      tmp.append(prefix);
      tmpSSL.append(prefix);
      tmp.append("|fox:1911");
      tmpSSL.append("|foxs:4911");
      final String postfix = consoleOrdStr.substring(index);
      tmp.append(postfix);
      tmpSSL.append(postfix);
      consoleOrdStr = tmp.toString();
      consoleOrdSSLStr = tmpSSL.toString();
    }
    final BConsoleRecordList list = options.getConsoleList();
    for (int i=0; i<list.size(); i++)
    {
      final BConsoleRecord record = list.get(i);
      // Each record is matched in both its fox and foxs forms, whatever its own foxs flag is; when
      // the input already named a scheme, both comparison strings are that same input.
      String recordString = record.getHostOrd() + "|fox:" + record.getPort() + "|station:|" + record.getConsoleOrd();
      if (recordString.equals(consoleOrdStr))
      {
        return record;
      }
      recordString = record.getHostOrd() + "|foxs:" + record.getPort() + "|station:|" + record.getConsoleOrd();
      if (recordString.equals(consoleOrdSSLStr))
      {
        return record;
      }
    }
    return null;
  }

  protected BConsoleRecipient[] getRecipientsFor(BOrd consoleOrd)
  {
    Array<BConsoleRecipient> arr = new Array<>(BConsoleRecipient.class);
    Enumeration<String> keys = recipients.keys();
    while (keys.hasMoreElements())
    {
      String key = keys.nextElement();
      // Keys in the table are unique, so the returned array holds at most one recipient.
      if (key.equals(consoleOrd.toString()))
      {
        arr.add(recipients.get(key));
      }
    }
    return arr.array();
  }

////////////////////////////////////////////////////////////////
//  Alarm Processing
////////////////////////////////////////////////////////////////

  /**
   * Doesn't process the passed in alarm itself; it just fires the
   * newUnackedAlarm topic on the portal console recipient.
   */
  public final void handleAlarm(BAlarmRecord alarmRecord)
  {
    // Fires on the portal recipient, not on this tool's own newUnackedAlarm topic; counting
    // happens separately in processAlarm.
    getAlarmPortalConsoleRecipient().fireNewUnackedAlarm(alarmRecord);
  }

  /**
   * Accept and process a new alarm.
   */
  public void processAlarm(BAlarmRecord alarmRecord)
  {
    // Nothing happens while the service is stopped or when no connected recipient accepts the
    // record.
    if (running && accept(alarmRecord))
    {
      BAckState oldAckState = alarms.get(alarmRecord.getUuid());

      BSourceState oldSourceState = sourceStates.get(alarmRecord.getSource());

      // An unseen uuid counts as a new unacknowledged alarm. A known one moves from unacked to
      // acked only on its first acknowledgement. For example, a new alarm gives unacked 1; its ack
      // gives acked 1 and unacked 0; a repeated ack changes nothing.
      if (oldAckState == null)
      {
        unacked++;
      }
      else
      {
        if (oldAckState != BAckState.acked && alarmRecord.isAcknowledged())
        {
          acked++;
          unacked--;
        }
      }

      // Source-state rules: an unknown source or a new off-normal alarm marks sources in alarm,
      // and a return to normal recomputes the flag by scanning all stored source states once
      // this record's state has been stored.
      if (oldSourceState == null)
      {
        sourcesInAlarm = true;
      }
      else if (oldSourceState == BSourceState.normal && !alarmRecord.isNormal())
      {
        sourcesInAlarm = true;
      }
      else if (oldSourceState != BSourceState.normal && alarmRecord.isNormal())
      {
        // The new normal state is stored before the scan, so this source's own earlier off-normal
        // entry cannot keep the flag set.
        sourceStates.put(alarmRecord.getSource(), alarmRecord.getSourceState());
        sourcesInAlarm = false;
        for (Iterator<BSourceState> iterator = sourceStates.values().iterator(); iterator.hasNext(); )
        {
          BSourceState ss = iterator.next();
          if (ss != BSourceState.normal)
          {
            sourcesInAlarm = true;
            break;
          }
        }
      }

      // Both maps are updated on every accepted record, so the next record for the same uuid or
      // source compares against this one.
      alarms.put(alarmRecord.getUuid(), alarmRecord.getAckState());
      sourceStates.put(alarmRecord.getSource(), alarmRecord.getSourceState());

      showAlarmDialog(acked, unacked, sourcesInAlarm, alarmRecord);
      updateTrayIcon(acked, unacked, sourcesInAlarm);
    }
  }

  /**
   * Approve alarms from recipients
   * @param rec alarm to check
   * @return true if any connected recipient accepts the alarm
   */
  public boolean accept(BAlarmRecord rec)
  {
    // With an empty recipients table, for example before any console has connected, every alarm is
    // rejected.
    Collection<BConsoleRecipient> c = recipients.values();
    for (BConsoleRecipient recip : c)
    {
      if (recip.accept(rec)) { return true; }
    }
    return false;
  }


  /**
   * Nav events are ignored.
   */
  @Override
  public void navEvent(NavEvent nav) { }

  /**
   * Query the server list to see if all alarm portal clients have been connected and mounted
   * @return true if every console has a mounted, connected recipient
   */

  public boolean fullyConnected()
  {
    // An empty console list counts as not connected. Otherwise every configured record needs a
    // recipient that is mounted and whose session exists and is connected.
    if (options.getConsoleList().size() <= 0) { return false; }
    for (int i=0; i<options.getConsoleList().size(); i++)
    {
      final BConsoleRecipient recip = getRecipientForRecord(options.getConsoleList().get(i));
      if (recip == null || !recip.isMounted() || recip.getSession() == null || !recip.getSession().isConnected()) { return false; }
    }
    return true;
  }

  public boolean partiallyConnected()
  {
    if (options.getConsoleList().size() <= 0) { return false; }
    // Fully connected returns false here, so this is true only when some but not all consoles are
    // up.
    if (fullyConnected()) { return false; }
    Enumeration<String> keys = recipients.keys();
    while (keys.hasMoreElements())
    {
      final BConsoleRecipient recip = recipients.get(keys.nextElement());
      if (recip.isMounted()) { return true; }
    }
    return false;
  }

  public boolean serviceRunning()
  {
    return getManager().isRunning(getType().getTypeInfo());
  }

  protected BWbShell getToolWbShell()
  {
    // If no shell is a BWbShell, the loop leaves i equal to the array length, and the
    // out-of-bounds access is caught so the method returns null.
    BWidgetShell[] shells = BWidget.getApplication().getShells();
    if (shells.length <= 0) { return null; }

    int i = 0;
    for (; i < shells.length; i++)
    {
      if (shells[i] instanceof BWbShell) { break; }
    }

    try
    {
      return (BWbShell) shells[i];
    }
    catch(Exception e)
    {
      return null;
    }
  }

////////////////////////////////////////////////////////////////
//  Updates the alarm dialogs if necessary
////////////////////////////////////////////////////////////////

//Tray icon gui dialog

  protected void updateTrayIcon(int acked, int unacked, boolean srcInAlarm)
  {
    // Nothing is drawn unless the service is running or a view is active.
    if (running || activeViewCount > 0)
    {
      if (options.getTrayIconEnabled())
      {
        if (trayIcon == null) { trayIcon = new BTrayIcon(); }
        // The icon is chosen in this order: gray when not fully connected, white with no alarms,
        // yellow when all alarms are acked, green when no source is in alarm, otherwise red. For
        // example, acked 2 and unacked 0 gives yellow; unacked 3 with no source in alarm gives
        // green; unacked 3 with a source in alarm gives red.
        int icon = activeTrayIconImg;
        if (!fullyConnected()) { icon = inactiveTrayIconImg; }
        else if (acked == 0 && unacked == 0) { icon = clearedTrayIconImg; }
        else if (acked > 0 && unacked == 0) { icon = unackedTrayIconImg; }
        else if (!srcInAlarm) { icon = normalTrayIconImg; }
        trayIcon.updateTrayIcon(icon, lexicon.getText("AlarmPortalTool.displayName") + ": " + acked + ' ' + lexicon.getText("trayIcon.acked") + " / " +
          unacked + ' ' + lexicon.getText("trayIcon.unackedAlarms"));
        if (!trayIcon.isShowing()) { trayIcon.show(); }

        // The periodic update is restarted only while connected; the gray state leaves it to the
        // reconnect scan.
        if (icon != inactiveTrayIconImg)
        {
          cancelUpdateTicket();
          scheduleUpdateTicket();
        }
      }
      else
      {
        if (trayIcon != null && trayIcon.isShowing())
        {
          trayIcon.hide();
        }
      }
    }
  }

  protected void showAlarmDialog(int acked, int unacked, boolean srcInAlarm, BAlarmRecord lastAlarm)
  {
    if ((running || activeViewCount > 0))
    {
      if (options.getAlarmPopupEnabled())
      {
        // Only the creation check is locked, because alarmDialog is static and shared by every
        // instance of this tool.
        synchronized(ALARM_DIALOG_LOCK)
        {
          if (alarmDialog == null)
          {
            alarmDialog = new BAlarmDialog(this, lexicon.getText("AlarmPortalTool.displayName"), alarmImg, lastAlarm,
              acked, unacked, options.getAlarmPopupAlwaysOnTop(), options.getAlarmPopupUncloseable());

            alarmDialog.open();
          }
          else
          {
            alarmDialog.setVisible(true);
          }
        }
        // The dialog shows the connection state and the latest counts, and a null lastAlarm is
        // passed through unchanged.
        alarmDialog.setFullyConnected(fullyConnected());
        alarmDialog.updateAlarmCounts(acked, unacked, srcInAlarm);
        alarmDialog.updateLastAlarm(lastAlarm);
        alarmDialog.setFullyConnected(fullyConnected());

        if (fullyConnected())
        {
          cancelUpdateTicket();
          scheduleUpdateTicket();
        }
      }
    }
  }

  /**
   * A hidden dialog is made visible and reopened so that a new last alarm is seen.
   */
  protected void updateLastAlarm(BAlarmRecord rec)
  {
    if (alarmDialog != null)
    {
      alarmDialog.updateLastAlarm(rec);
      if (!alarmDialog.isVisible())
      {
        alarmDialog.setVisible(true);
        alarmDialog.open();
      }
    }
  }

  /**
   * Only the reference is dropped; the dialog window itself is not closed here.
   */
  public void closeAlarmDialog()
  {
    if (alarmDialog != null)
    {
      alarmDialog = null;
    }
  }

////////////////////////////////////////////////////////////////
//  Services
////////////////////////////////////////////////////////////////

  protected void viewActivated() { activeViewCount++; }

  protected void viewDeactivated()
  {
    if (alarmDialog != null)
    {
      // The dialog position is stored and saved so a later dialog can reopen at the same place.
      options.setPopupPosition(BPoint.make(alarmDialog.getScreenBounds().x(), alarmDialog.getScreenBounds().y()));
      options.save();
    }

    activeViewCount--;
    // When the last view goes away the dialog and tray icon are removed, and if the service is
    // also stopped, its shutdown runs here.
    if (activeViewCount == 0)    // no more active views
    {
      synchronized(ALARM_DIALOG_LOCK)
      {
        if (alarmDialog != null) { alarmDialog.close(); }
      }

      if (trayIcon != null)
      {
        trayIcon.removeTrayIconListener(this);
        if (trayIcon.isShowing()) { trayIcon.hide(); }
      }

      if (!serviceRunning())
      {
        try
        {
          serviceStopped();
        }
        catch(Exception e) { }
      }
    }
  }

  public void serviceStarted()
    throws Exception
  {
    // The maps are recreated because serviceStopped sets them to null and processAlarm reads them
    // without null checks.
    running = true;
    alarms = new Hashtable<>();
    sourceStates = new Hashtable<>();
    try
    {
      doConnect();
    }
    catch(Exception e)
    {
      logThrowable("Exception while calling doConnect during service started", e);
    }
    updateTrayIcon(acked, unacked, sourcesInAlarm);
    showAlarmDialog(acked, unacked, sourcesInAlarm, null);
    // The listener is added after the tray is shown; viewDeactivated and serviceStopped remove it
    // again.
    if (trayIcon != null) { trayIcon.addTrayIconListener(this); }
  }

  public void serviceStopped() throws Exception
  {
    running = false;
    alarms = null;
    sourceStates = null;

    BConsoleRecordList list = options.getConsoleList();
    for (int i=0; i<list.size(); i++)
    {
      try
      {
        BConsoleRecord entry = list.get(i);
        // Each console's alarm UI channel is unregistered. Failures, including a null channel for
        // a console that never connected, are ignored so the remaining consoles are still handled.
        channel(getRecipientForRecord(entry)).unregister((BAlarmConsole)null);
      }
      catch(Exception e) { }
    }

    // The tray, options and dialog are torn down only when no view still needs them.
    if (activeViewCount == 0)
    {
      if (trayIcon != null)
      {
        trayIcon.removeTrayIconListener(this);
        if (trayIcon.isShowing()) { trayIcon.hide(); }
      }
      options.save();
      synchronized(ALARM_DIALOG_LOCK)
      {
        if (alarmDialog != null) { alarmDialog.close(); }
        alarmDialog = null;
      }
      trayIcon = null;
    }
    cancelReconnectTicket();
  }

  @Override
  public void onTrayIconClicked(BTrayIcon source) { }

  @Override
  public void onTrayIconDoubleClicked(BTrayIcon source)
  {
    try
    {
      // A double click opens this tool's own nav ord in the Workbench shell; errors, such as a
      // null shell, are ignored.
      getToolWbShell().hyperlink(getNavOrd());
    }
    catch(Exception e) { }
  }

  public void onAlarmDialogHyperlink(BAlarmDialog source, BOrd ord)
  {
    try
    {
      getToolWbShell().hyperlink(new HyperlinkInfo(ord, BHyperlinkMode.newTab));
    }
    catch(Exception e) { }
  }

  public void onAlarmDialogClosed(BAlarmDialog source)
  {
    // The position is stored in the options but saved only by a later options.save call.
    options.setPopupPosition(BPoint.make(source.getScreenBounds().x(), source.getScreenBounds().y()));
    alarmDialog = null;
  }

  public void doScanForReconnect()
    throws Exception
  {
    // Returns early, leaving the ticket unchanged, when nothing is configured or nothing has ever
    // connected.
    if (options.getConsoleList().size() <= 0) { return; }
    if (recipients.isEmpty()) { return; }

    cancelReconnectTicket();
    Enumeration<String> keys = recipients.keys();
    while (keys.hasMoreElements())
    {
      try
      {
        BConsoleRecipient recipient = recipients.get(keys.nextElement());
        // Only unmounted recipients reconnect, using the record saved for them in recipToRecord.
        if (!recipient.isMounted()) { connectToServer(view, getRecordForRecipient(recipient)); }
      }
      catch(Exception e)
      {
        logThrowable("Exception re-connecting unmounted recipient", e);
      }
    }
    scheduleReconnectTicket();
  }

  @Override
  public BIcon getIcon() { return icon; }

  @Override
  public AgentList getAgents(Context cx)
  {
    AgentList list = super.getAgents(cx);
    // These two agents are removed from the list offered for the portal tool.
    list.remove("alarm:AlarmConsole");
    list.remove("alarm:PortalAlarmConsole");
    return list;
  }

  private void cancelUpdateTicket()
  {
    if (updateTicket != null) { updateTicket.cancel(); }
  }

  private void scheduleUpdateTicket()
  {
    // Every 30 seconds the updateConnectionStatus action is invoked on this component.
    updateTicket = Clock.schedulePeriodically(this, BRelTime.makeSeconds(UPDATE_INTERVAL_SEC), updateConnectionStatus, null);
  }

  private void cancelReconnectTicket()
  {
    if (reconnectTicket != null) { reconnectTicket.cancel(); }
  }

  private void scheduleReconnectTicket()
  {
    // The scan period comes from the portal options.
    reconnectTicket = Clock.schedulePeriodically(this, options.getReconnectInterval(), scanForReconnect, null);
  }

  private static void logThrowable(String message, Throwable thrown)
  {
    // The full stack trace is logged only at FINE; otherwise just the message is logged as a
    // warning.
    if (LOGGER.isLoggable(Level.FINE))
    {
      LOGGER.log(Level.FINE, message, thrown);
    }
    else
    {
      LOGGER.warning(message);
    }
  }

////////////////////////////////////////////////////////////////
//  Attributes
////////////////////////////////////////////////////////////////

  Hashtable<String, BConsoleRecipient> recipients = new Hashtable<>();
  /**
   * Reverse map used by the reconnect scan to find the record for an unmounted recipient.
   */
  Hashtable<BConsoleRecipient, BConsoleRecord> recipToRecord = new Hashtable<>();
  Array<BOrd> stations = new Array<>(BOrd.class);
  BWidget view;
  Clock.Ticket reconnectTicket;

  BTrayIcon trayIcon = new BTrayIcon();
  protected int acked = 0;
  protected int unacked = 0;
  int activeViewCount = 0;

  /**
   * Each value is a handle returned by the native tray library; System.mapLibraryName turns
   * "trayIcon" into the platform file name, such as trayIcon.dll or libtrayIcon.so.
   */
  int unackedTrayIconImg = BTrayIcon.loadImage(System.mapLibraryName("trayIcon"), BTrayIcon.YELLOW_ICON);
  int inactiveTrayIconImg = BTrayIcon.loadImage(System.mapLibraryName("trayIcon"), BTrayIcon.GRAY_ICON);
  int activeTrayIconImg = BTrayIcon.loadImage(System.mapLibraryName("trayIcon"), BTrayIcon.RED_ICON);
  int normalTrayIconImg = BTrayIcon.loadImage(System.mapLibraryName("trayIcon"), BTrayIcon.GREEN_ICON);
  int clearedTrayIconImg = BTrayIcon.loadImage(System.mapLibraryName("trayIcon"), BTrayIcon.WHITE_ICON);

  protected BAlarmPortalOptions options;
  /**
   * Static, so a single dialog is shared by every instance; creation is guarded by
   * ALARM_DIALOG_LOCK.
   */
  static BAlarmDialog alarmDialog;
  private static final Object ALARM_DIALOG_LOCK = new Object();

  /**
   * Last known ack state per alarm uuid, used to count each alarm's acknowledgement only once.
   */
  Hashtable<BUuid, BAckState> alarms = new Hashtable<>();
  /**
   * Last known source state per alarm source, used to set and recompute sourcesInAlarm.
   */
  Hashtable<BOrdList, BSourceState> sourceStates = new Hashtable<>();
  boolean sourcesInAlarm = false;

  Clock.Ticket updateTicket;
  /**
   * Set only by serviceStarted and serviceStopped; processAlarm ignores alarms while it is false.
   */
  private boolean running = false;

  static BImage alarmImg = BImage.make("module://icons/x16/alarm.png");

  private static final BIcon icon = BIcon.std("alarm.png");
  private static final Logger LOGGER = Logger.getLogger("alarm");
  public static final UiLexicon lexicon = UiLexicon.makeUiLexicon(BAlarmPortalTool.class);
  private static final int UPDATE_INTERVAL_SEC = 30;

}
