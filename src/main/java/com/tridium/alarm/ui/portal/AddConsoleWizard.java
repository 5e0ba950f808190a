/*
 * Adds alarm console records to a BConsoleRecordList through a wizard. The user picks a station
 * connection on the host page. A background ConnectThread then opens a fox session, and
 * AddConsoleAuthenticationClient turns each login prompt into a wizard page. Once connected, the
 * console page lists ConsoleRecipient slot ords found by a BQL query; if the query or connection
 * fails, the user types an ord instead, and finish builds one record per choice. The UI thread and
 * the worker threads coordinate through shared flags (connectionState, responseState,
 * requestReceived, tlsThreadRunning, cancelled), which each side polls every 300 ms.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.authn.GenericReportableAuthenticationException;
import com.tridium.authn.LoginFailureCause;
import com.tridium.fox.session.FoxAuthenticationException;
import com.tridium.fox.session.IncompatibleVersionException;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.broker.BFoxStationSpace;
import com.tridium.workbench.auth.AuthUtil;
import com.tridium.workbench.auth.BCnxConfigPane;
import com.tridium.workbench.auth.BCnxHandler;
import com.tridium.workbench.auth.BHostCnxHandler;
import com.tridium.workbench.auth.BStationCnxType;
import com.tridium.workbench.auth.BWbLoginPane;
import com.tridium.workbench.auth.WbAuthenticationClient;
import com.tridium.workbench.util.CollectionTableModel;

import javax.baja.collection.BITable;
import javax.baja.gx.Size;
import javax.baja.naming.BHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.security.AuthenticationException;
import javax.baja.security.AuthenticationRealm;
import javax.baja.security.BICredentials;
import javax.baja.security.BIUserCredentials;
import javax.baja.security.CancelledAuthenticationException;
import javax.baja.security.ChangeUserAuthenticationException;
import javax.baja.security.ReportCauseAuthenticationException;
import javax.baja.sys.BIObject;
import javax.baja.sys.Context;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableController;
import javax.baja.ui.table.TableSelection;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.workbench.authn.BCredInputPane;

////////////////////////////////////////////////////////////////////////
// AddConsoleWizard Class
//
//	Allows the user to add a new console record to the Alarm Portal.
//
//	A console record is the combination of a host and an alarm console
//	in a station on that host.
//
//	Users enter host information (on the host page) and then select from
//	the list of available alarm consoles.  A user has the option to enter
//	a console name directly for when they are offline from the host.
////////////////////////////////////////////////////////////////////////
/** Wizard to edit the Alarm Portal connections.
 *
 */
public class AddConsoleWizard extends WizardModel
	implements BFoxClientConnection.Interest
{
	////////////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////////////

	static UiLexicon lex = UiLexicon.makeUiLexicon(AddConsoleWizard.class);

	/**
	 * Only changes which lexicon title getTitle returns; it does not change how the steps behave.
	 */
	boolean edit = false;		// startup as edit mode?
	/**
	 * Set true once the console table has been built and false when the station query threw;
	 * finish and doit use it to choose between the selected table rows and the typed ord.
	 */
	boolean online = true;		// are we connected to host or offline?

	// Step Constants
	private static final int STEP_HOST = 0;				// "Host" page
	/**
	 * The username and credentials steps are entered from the authentication client callbacks on
	 * the connect thread, not from next().
	 */
	private static final int STEP_USERNAME = 1;			// username request
    private static final int STEP_CREDS = 2;                    // "Creds" page
    private static final int STEP_CONSOLE = 3;                  // "AlarmConsole" page
    /**
     * Shows a wait label with no navigation buttons enabled (mask 0) until TlsCheckThread ends and
     * calls exitBusy.
     */
    private static final int STEP_TLS_APPROVAL = 4;             // TLS wait pane

	/**
	 * Written only by updateTo; back() and next() switch on it to decide what the current button
	 * press means.
	 */
	int currentStep = STEP_HOST;			// current step

	/**
	 * Set from the fox session when it is already connected, or from the realm passed to
	 * acquireUserCredentials. back() uses its name with the "[alarmPortal]" prefix to remove the
	 * saved user, so it must be set before the user goes back from the credentials or console
	 * step.
	 */
	AuthenticationRealm realm = null;

    /**
     * The host, port and security flag are filled by processHostPane, and ConnectThread overwrites
     * port and useFoxs from the connected session. Every record built in doit copies all three.
     */
    BOrd hostOrd;
    int port;
    boolean useFoxs;

    //Threading synchronization flags
    boolean requestReceived;
    /**
     * The UI thread sets RESPONSE_ACQUIRED on Next and RESPONSE_FAILED on back or cancel. The
     * connect thread sets WAITING_FOR_RESPONSE before it shows a login pane and polls until the
     * value changes. requestReceived is set by the connect thread when a prompt is shown, which
     * releases the UI thread's waits.
     */
    int responseState;
    private static final int WAITING_FOR_RESPONSE = 0;
    private static final int RESPONSE_ACQUIRED = 1;
    private static final int RESPONSE_FAILED = 2;
    /**
     * Set to CONNECTING by startConnectionAttempt and changed only by ConnectThread.
     * connectionFailed counts both CONNECTION_FAILED and CONNECTION_N4AX_INCOMPATIBILITY as
     * failure, and ConnectThread keeps retrying for as long as the value stays CONNECTING.
     */
    int connectionState;
    private static final int CONNECTING = 0;
    private static final int CONNECTED = 1;
    private static final int CONNECTION_FAILED = 2;
    private static final int CONNECTION_N4AX_INCOMPATIBILITY = 3;

    /**
     * True while TlsCheckThread polls the SSL handshake; waitForTlsThreadStart and
     * waitForTlsThreadStop spin on this flag.
     */
    boolean tlsThreadRunning = false;

    /**
     * Set by cancel() and never cleared, so every later credential request throws a cancelled
     * exception.
     */
    boolean cancelled = false;
    /**
     * Cleared at the start of each ConnectThread run and filled from LoginFailureCause;
     * updateToCreds shows it instead of the generic failure text.
     */
    String connectionFailureCause = null;

    /**
     * Replaced by ConnectThread with the session returned by BFoxSession.connect; buildStepConsole
     * resolves the station space through this session.
     */
    BFoxSession foxSession;
	BWidget hostPane;
	BWidget consolePane;
    BEdgePane tlsWaitPane;
	BCnxConfigPane openPane;

	/**
	 * The table, its model and the offline field are rebuilt each time the console page is
	 * entered.
	 */
	BTable acTable;  // participates in internal gui
	CollectionTableModel acTableModel;  // participates in internal gui
	BTextField offlineOrdField;  // participates in internal gui

	/**
	 * Replaced by the return value of BConsoleRecordList.add for each record that finish adds; the
	 * caller reads the result through getConsoleRecordList.
	 */
	BConsoleRecordList list; // internal

	////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////

    public AddConsoleWizard(BConsoleRecordList list)
	{
		// The host pane is built once here and reused each time the wizard returns to STEP_HOST.
		this.list = list;

		// Page Setup
		buildStepHost();
	}

	private void buildStepHost()
	{
    // Collects the connection handlers registered for the station connection type; the config pane
    // lets the user pick and edit one, and processHostPane reads the saved choice later.
    BCnxHandler[] handlers = BCnxHandler.getHandlersOnType(BStationCnxType.TYPE.getTypeInfo(), null);
    openPane = new BCnxConfigPane( handlers );
    hostPane = openPane;
	}

	private void buildStepConsole()
	{
		try
		{
            // Throwing here sends a failed connection into the same offline layout as a failed
            // query.
            if (connectionFailed())
            {
                throw(new Exception("Authentication failed."));
            }

            // Resolves the station space through the connected session, then runs BQL from its
            // root component. The query selects slotPathOrd for each alarm:ConsoleRecipient, so
            // column 0 of the table holds the ord strings that doit reads.
            BOrd o = BOrd.make("station:");
            Object space = o.get(foxSession);
            BFoxStationSpace c = (BFoxStationSpace)space;
		BOrd tableOrd =
			BOrd.make("station:|slot:/|bql:select slotPathOrd from alarm:ConsoleRecipient");
		BITable<? extends BIObject> alarmConsoles = (BITable)tableOrd.get(c.getRootComponent());
            acTable = new BTable();
            TableController controller = new Controller();
		acTable.setController(controller);
		acTableModel = new CollectionTableModel(alarmConsoles, (Context)null);

		acTable.setModel(acTableModel);
            //TableSelection with selection intercepted so that only a
            //single alarm console can be selected.
            TableSelection tableSelection = new TableSelection()
            {
                // Each override forwards the selection with extend forced to true, and the range
                // override keeps only r2. For example, select(2, 5, false) becomes select(5,
                // true).
                public void select(int row, boolean extend)
                {
                    super.select(row, true);
                }

                public void select(int r1, int r2, boolean extend)
                {
                    super.select(r2, true);
                }

                // Only rows[0] is used, so an empty array throws ArrayIndexOutOfBoundsException.
                public void select(int[] rows)
                {
                    super.select(rows[0], true);
                }
            };
            acTable.setSelection(tableSelection);


		BEdgePane edge = new BEdgePane();
		edge.setCenter(acTable);
		consolePane = edge;

		online = true;

		// When exactly one console exists, it is preselected and Finish is enabled. With zero or
		// several rows, Controller.updateFinish enables Finish once the user selects a single row.
		if (acTableModel.getRowCount() == 1)
            {
                //select first console, the only one
                TableSelection sel = acTable.getSelection();
                sel.selectAll();
                acTable.setSelection(sel);
            update(WizardModel.STEP_BACK | WizardModel.STEP_FINISH);
            }
		}
        catch (Exception e)
            //Non-fatal exception: change to offline mode
		{
			// Any exception, including the deliberate one above, produces an error page with a
			// text field prefilled with "slot:/"; doit turns the field's text directly into the
			// console ord.
			online = false;

			BLabel error = new BLabel(lex.getText("messages.connectionError", new Object[] {hostOrd}));
            BLabel error2 = new BLabel(e.toString());
			BLabel instructions = new BLabel(lex.getText("portal.wizard.alarmConsoleOrd"));

            offlineOrdField = new BTextField("slot:/", 40);

			BGridPane pane = new BGridPane(1);
			pane.add(null, error);
            pane.add(null, error2);
			pane.add(null, new BLabel(""));
			pane.add(null, instructions);
			pane.add(null, offlineOrdField);

			consolePane = pane;
		}
	}


	////////////////////////////////////////////////////////////////
	// WizardModel Methods
	////////////////////////////////////////////////////////////////

	/**
	 * Get the title of the wizard
	 */
	public String getTitle()
	{
		if (edit)
			return lex.getText("portal.wizard.editTitle");
		else
			return lex.getText("portal.wizard.addTitle");
	}

	/**
	 * Get the preferred size of the wizard's steps
	 */
	public Size getPreferredSizeOfSteps()
	{
		// A fixed size shared by every step page, including the TLS wait page.
		return new Size(360, 250);
	}

	/**
	 * This method is called to when the wizard is open after packing.
	 */
	public void init()
	{
		// The wizard always opens on the host page, whatever state a previous run left behind.
		updateTo(STEP_HOST);
	}

	/**
	 * This method is called as the user progresses
	 * back through the wizard steps.
	 */
	public void back()
	{
		switch(currentStep)
		{
			case STEP_HOST:
				break;

			// Marks the response as failed and blocks until ConnectThread leaves CONNECTING, so no
			// worker thread is still changing pages when the host page returns.
			case STEP_USERNAME:
				abortConnection();
				updateTo(STEP_HOST);
				break;

			// Drops the saved user so the same credentials are not offered again, ends the current
			// attempt and starts a new one. For a secure connection it starts the TLS thread and
			// shows the wait page; otherwise it blocks until a prompt arrives or the connection
			// fails, then shows the username page.
			case STEP_CREDS:
                AuthUtil.removeSavedUser("[alarmPortal]" + realm.getAuthenticationRealmName());
                abortConnection();
                getWizard().enterBusy();
                startConnectionAttempt();
                if (useFoxs)
                {
                    (new TlsCheckThread()).start();
                    waitForTlsThreadStart();
                    updateTo(STEP_TLS_APPROVAL);
                }
                else
                {
                    waitForRequest();
                    getWizard().exitBusy();
                    updateTo(STEP_USERNAME);
                }
				break;

			// The session is already connected here, so it is disconnected and a new attempt
			// starts. On a plain connection the next page is chosen by the authentication client
			// callbacks, which call updateTo from the connect thread.
			case STEP_CONSOLE:
                AuthUtil.removeSavedUser("[alarmPortal]" + realm.getAuthenticationRealmName());
                getWizard().enterBusy();
                foxSession.disconnect();
                startConnectionAttempt();
                getWizard().exitBusy();
                if (useFoxs)
                {
                    (new TlsCheckThread()).start();
                    waitForTlsThreadStart();
                    updateTo(STEP_TLS_APPROVAL);
                }
				break;
		}
	}

	/**
	 * This method is called as the user progresses
	 * through the wizard steps.
	 */
	public void next()
	{
		switch(currentStep)
		{
			case STEP_HOST:
			{
				// Process host information
                processHostPane();
                // A null hostOrd means processHostPane has already reported an error, so the
                // wizard stays on the host page.
                if (hostOrd == null)
                    return;
                getWizard().enterBusy();
                //Locating host
                BHost host = (BHost)hostOrd.get();
                foxSession = BFoxSession.make(host, port, useFoxs);
                // If the session made for this host and port is already connected, authentication
                // is skipped and the session itself serves as the realm.
                if (foxSession.isConnected())
                {
                    getWizard().exitBusy();
                    realm = foxSession;
                    updateTo(STEP_CONSOLE);
                }
                else
                {
                startConnectionAttempt();
                // The wait page is shown first, then this thread blocks until the TLS thread has
                // set its flag; ConnectThread also waits on that flag before it connects.
                if (useFoxs)
                {
                    updateTo(STEP_TLS_APPROVAL);
                    (new TlsCheckThread()).start();
                    waitForTlsThreadStart();
                }
                else
                {
                    // Blocks until the first login prompt arrives or the connection fails; on
                    // failure it shows an error and closes the wizard.
                    waitForRequest();
				getWizard().exitBusy();
                    if (connectionFailed())
                    {
                        String errorMessage;
                        // The version incompatibility gets its own message; every other failure
                        // uses the generic connect-failed text.
                        if (connectionState == CONNECTION_N4AX_INCOMPATIBILITY)
                            errorMessage = lex.get("portal.wizard.connectionIncompatible");
                        else
                            errorMessage = lex.get("portal.wizard.connectFailed");
                        BDialog.error(getWizard(), UiLexicon.bajaui().getText("dialog.error"), errorMessage);
                        getWizard().close();
                        return;
                    }
                }
                }

				break;
			}
			// Marks the response as acquired, which releases the connect thread's waitForResponse.
			// It then blocks until the connection leaves CONNECTING or the next prompt arrives,
			// for example a second authentication step.
			case STEP_USERNAME:
			case STEP_CREDS:
			{
                getWizard().enterBusy();
                responseState = RESPONSE_ACQUIRED;
                waitForConnectionOrRequest();
                getWizard().exitBusy();
				break;
			}
            }
	}

    /**
     * Runs on the connect thread: it shows the login pane, waits for the UI thread to answer, then
     * extracts the entered credentials. On an exception it shows an error, marks the response as
     * failed and returns null.
     */
    private BICredentials processCredentialsPane(BWbLoginPane pane)
    {
        try
        {
            updateToCreds(pane);
            waitForResponse();
            return pane.getCredInputPane().extractCredentials();
        }
        catch(Exception e)
        {
            if (e.getCause()!=null)
               e.getCause().printStackTrace();
            BDialog.error( getWizard(), UiLexicon.bajaui().getText("dialog.error"), e.getMessage(), e );
            responseState = RESPONSE_FAILED;
            return null;
        }
    }

	/**
	 * This method is called when the finish button is pressed.
	 */
	public boolean finish()
	{
		// Offline mode always adds the typed ord, while online mode adds records only when the
		// table has a selection. Returning false on an exception keeps the wizard open after the
		// error dialog.
		try
		{
			if (!online)
				doit();
			else
			{
				if (acTable.getSelection() != null)
					doit();
			}
		}
			catch(Exception e)
			{
				e.printStackTrace();
				BDialog.error(getWizard(), UiLexicon.bajaui().getText("dialog.error"), e.getMessage(), e);
				return false;
			}
		return true;
	}

	/**
	 * This method is called when the cancel button is pressed.
	 */
	public boolean cancel()
	{
		// Failing the response ends any wait on the connect thread, and the cancelled flag makes
		// the next credential request throw.
		failResponse();
		cancelled = true;
		return true;
	}

	////////////////////////////////////////////////////////////////
	// Update
	////////////////////////////////////////////////////////////////

	private void updateTo(int step)
	{
		// The step is recorded before the page is built, so back() and next() see the new step
		// even when the page is built from a worker thread.
		currentStep = step;
		switch(step)
		{
			case STEP_HOST: { updateToHost(); break; }
			case STEP_USERNAME: { updateToUsername(); break; }
			case STEP_CREDS: { updateToCreds(); break; }
			case STEP_CONSOLE: { updateToConsole(); break; }
			case STEP_TLS_APPROVAL: { updateToTls(); break; }
		}
	}

	private void updateToHost()
	{
		update(hostPane, WizardModel.STEP_NEXT);
		getWizard().setNextAsDefault();
	}

    private void updateToTls()
    {
        this.tlsWaitPane = new BEdgePane();
        this.tlsWaitPane.setCenter(new BLabel(lex.get("portal.wizard.tlsWait")));

        // A mask of 0 enables no buttons while the TLS handshake is pending.
        update(this.tlsWaitPane,0);
    }
	private void updateToUsername()
	{
	}

	private void updateToCreds()
	{
	}

	private void updateToCreds(BWbLoginPane pane)
	{
        // If the connection has already failed, the login page is not shown: the failure cause, or
        // the generic message, is reported and the wizard closes.
        if (connectionFailed())
        {
            BDialog.error(getWizard(), UiLexicon.bajaui().getText("dialog.error"),
                    (connectionFailureCause != null) ? connectionFailureCause : lex.get("portal.wizard.connectFailed"));
            getWizard().close();
            return;
        }
        // Online...
        update(pane, WizardModel.STEP_BACK | WizardModel.STEP_NEXT);
	}

	private void updateToConsole()
	{
		buildStepConsole();

        // Back is always allowed, and Finish is allowed only when exactly one table row is
        // selected.
        int mask = STEP_BACK;
        if (acTable != null && acTable.getSelection().getRowCount() == 1)
			mask |= WizardModel.STEP_FINISH;

		if (consolePane != null)
			update(consolePane, mask);

		// Offline mode enables Finish unconditionally so that the typed ord can be submitted.
		if (!online)
			update(WizardModel.STEP_BACK | WizardModel.STEP_FINISH);
	}

	////////////////////////////////////////////////////////////////
	// Host Data
	////////////////////////////////////////////////////////////////

	private void processHostPane()
	{
		// The defaults, port 1911 and plain fox, apply if reading the handler fails partway. Any
		// failure, including a handler that is not a BHostCnxHandler, clears hostOrd so that
		// next() stops.
		port = 1911;
		useFoxs = false;
		try
		{
            BCnxHandler handler = openPane.saveCnxHandler();
            handler.saveCnx();
            handler.toHyperlink();

            port = ((BHostCnxHandler)handler).getPort();
            useFoxs = handler.isSecure();
            hostOrd = ((BHostCnxHandler)handler).getHostOrd();
		}
		catch(Exception e)
		{
			if (e.getCause()!=null)
				e.getCause().printStackTrace();
			BDialog.error(getWizard(),
				UiLexicon.bajaui().getText("dialog.error"), e.getMessage(), e);
			hostOrd = null;
		}
	}

    /**
     * A new authentication client is created for each attempt, with the wizard as parent, and
     * handed to a new ConnectThread.
     */
    private void startConnectionAttempt( )
    {
        connectionState = CONNECTING;
        WbAuthenticationClient authenticationClient =
                new AddConsoleAuthenticationClient(getWizard());
        ConnectThread connectThread = new ConnectThread(authenticationClient);
        connectThread.start();
    }

    private boolean connectionFailed()
    {
        return connectionState==CONNECTION_FAILED || connectionState==CONNECTION_N4AX_INCOMPATIBILITY;
    }

    /**
     * Clears the flag first so an earlier prompt does not count, then polls every 300 ms; an
     * interrupt ends the wait silently.
     */
    private void waitForRequest()
    {
      //Wait for request to be received or connection result to be indicated
        requestReceived = false;
    try
    {
            while ( !requestReceived && !connectionFailed() )
  {
                Thread.sleep(300);
  }
  }
    catch(Exception e)
    {
    }
  }

    private void failResponse()
    {
        responseState = RESPONSE_FAILED;
    }

    /**
     * Returns once the UI thread has answered or failed the response, or the connection has
     * failed.
     */
    private void waitForResponse()
    {
    try
    {
            while ( responseState==WAITING_FOR_RESPONSE && !connectionFailed() )
    {
                Thread.sleep(300);
    }
    }
    catch(Exception e)
    {
    }
  }

    /**
     * Waits only on the connection state, so it returns once ConnectThread sets CONNECTED or a
     * failure state.
     */
    private void waitForConnection()
    {
    try
    {
            //waiting for connection
            while ( connectionState==CONNECTING )
            {
                Thread.sleep(300);
            }
        }
        catch(Exception e)
        {
  }
    }

    /**
     * Clears the flag, then waits for the connection to settle or for the next login prompt.
     */
    private void waitForConnectionOrRequest()
    {
        requestReceived = false;
    try
    {
            while ( connectionState==CONNECTING && !requestReceived )
  {
                Thread.sleep(300);
            }
        }
        catch(Exception e)
        {
  }
    }

    /**
     * Failing the response first releases a connect thread waiting on credentials, so the
     * connection can leave CONNECTING and waitForConnection can return.
     */
    private void abortConnection()
    {
        failResponse();
        waitForConnection();
    }

    /**
     * Does nothing for a plain connection; otherwise it waits until the TLS thread exits or the
     * connection fails.
     */
    private void waitForTlsThreadStop()
    {
        if (useFoxs)
        {
            while (tlsThreadRunning && !connectionFailed())
            {
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * The loop checks only the running flag, so it returns once the TLS thread has started; it
     * does nothing for a plain connection.
     */
    private void waitForTlsThreadStart()
    {
        if (useFoxs)
        {
            while (!tlsThreadRunning)
            {
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * Turns each authentication request from the fox connection into a wizard page, and blocks the
     * connect thread until the UI thread answers.
     */
    private class AddConsoleAuthenticationClient extends WbAuthenticationClient
	{
		////////////////////////////////////////////////////////////////
		// Constructor
		////////////////////////////////////////////////////////////////

		public AddConsoleAuthenticationClient(BWidget parent)
		{
			super(parent);
		}

		////////////////////////////////////////////////////////////////
		// Overrides
		////////////////////////////////////////////////////////////////

		@Override
		public BIUserCredentials requestUsername(AuthenticationRealm realm)
		{
            // For a secure connection it waits for the TLS thread to finish before replacing the
            // wait page with the username page.
            if (useFoxs)
            {
                waitForTlsThreadStop();
            }
            updateTo(STEP_USERNAME);
			return super.requestUsername(realm);
		}

		@Override
		public BICredentials requestInformation(
			AuthenticationRealm realm, String schemeName, int step,
			BIObject schemeParameters)
		{
            updateTo(STEP_CREDS);
			return super.requestInformation(realm, schemeName, step, schemeParameters);
		}

		protected BICredentials acquireUserCredentials(
			AuthenticationRealm realm, BCredInputPane credPane)
		{
			// apply the exception, if there is one from the last login attempt
            try
            {
                // A cancelled wizard ends authentication by throwing instead of showing another
                // prompt.
                if (cancelled) throw new FoxAuthenticationException("Cancelled", null, null, null);
                String failureMessage = null;
                // Any exception stored by ConnectThread from the last failed attempt makes the
                // pane show a failure. Its text is used only when the cause is a
                // ReportCauseAuthenticationException.
                boolean showFailure = (this.exception != null);
                boolean isReportCauseEx = (showFailure && this.exception.getCause() != null && this.exception.getCause() instanceof ReportCauseAuthenticationException);
                if (isReportCauseEx)
                {
                    ReportCauseAuthenticationException ex = (ReportCauseAuthenticationException)this.exception.getCause();
                    failureMessage = ex.getCauseMessage();
                }
                // Cleared so the next prompt does not repeat an old failure.
                this.exception = null;
                BWbLoginPane credWbPane = new BWbLoginPane(realm, credPane, showFailure, failureMessage);
                AddConsoleWizard.this.realm = realm;
                //set flags
                responseState = WAITING_FOR_RESPONSE;
                requestReceived = true;
                BICredentials creds = processCredentialsPane(credWbPane);
                if (cancelled)
                {
                    waitForTlsThreadStop();
                    throw new FoxAuthenticationException("Cancelled", null, null, null);
                }
                // A failed response, from back or cancel, returns null credentials instead of
                // whatever the pane held.
                return (responseState==RESPONSE_FAILED) ? null : creds;
            }
            catch (AuthenticationException e)
            {
                // Authentication exceptions are rethrown so ConnectThread can classify them.
                throw e;
            }
            catch (Exception e)
            {
                BDialog.error(AddConsoleWizard.this.getWizard().getOwner(), "", e.getMessage(), e);
                return null;
            }
		}

	    /**
	     * Matches the prefix that back() and ConnectThread use when removing the saved user.
	     */
	    public String getRealmPrefix()
	    {
	      return "[alarmPortal]";
	    }
	}

    class ConnectThread extends Thread
    {
        ConnectThread(WbAuthenticationClient client)
        {
            this.client = client;
        }

        public void run()
        {
            // Makes the wait for the TLS thread happen only before the first connect, not on
            // retries.
            boolean tlsFinished = false;
            connectionFailureCause = null;
            // Each run builds a new session from the current host fields and attaches the wizard's
            // authentication client, so login prompts appear as wizard pages.
            BHost host = (BHost)hostOrd.get();
            foxSession = BFoxSession.make(host, port, useFoxs);
            BFoxClientConnection connection = foxSession.getConnection();
            connection.setAuthenticationClient(client);
            // Retries while the state stays CONNECTING. For example, a wrong password raises an
            // AuthenticationException with no failure cause. The exception is stored in the client
            // and the loop reconnects, so the next prompt shows the failure. Success or an
            // unrecognised exception ends the loop.
            while (connectionState == CONNECTING)
            {
                try
                {
                // Clears a session left connected by an earlier pass before connecting again.
                if (foxSession.isConnected())
                    foxSession.disconnect();

                if (useFoxs && !tlsFinished)
                {
                    waitForTlsThreadStart();
                    }
                    tlsFinished = true;

                    foxSession = BFoxSession.connect(foxSession);
                // Records the port and security flag that the connected session actually uses;
                // doit copies these into the records.
                port = foxSession.getPort();
                useFoxs = foxSession.getUseFoxs();
                    connectionState = CONNECTED;
                    // Leaves the busy state and shows the console page directly from this thread.
                    getWizard().exitBusy();
                    updateTo(STEP_CONSOLE);
                }
                catch (IncompatibleVersionException e)
                {
                    connectionState = CONNECTION_N4AX_INCOMPATIBILITY;
                }
                catch (ChangeUserAuthenticationException | CancelledAuthenticationException e)
                {
                    connectionState = CONNECTION_FAILED;
                }
                catch (AuthenticationException e)
                {
                    // A known failure cause stores its default message but leaves the state at
                    // CONNECTING, so the loop retries. LOGIN_INTERFACE_NOT_SUPPORTED also replaces
                    // the client's exception with a reportable one and drops the saved user.
                    LoginFailureCause loginFailureCause = e.getLoginFailureCause();
                    if (loginFailureCause!=null)
                    {
                        connectionFailureCause =  loginFailureCause.getDefaultFailureMessage();
                        if (loginFailureCause==LoginFailureCause.LOGIN_INTERFACE_NOT_SUPPORTED)
                        {
                            client.setException(
                                        new AuthenticationException(
                                            e.getAuthenticationRealm(),
                                            new GenericReportableAuthenticationException(
                                                LoginFailureCause.LOGIN_INTERFACE_NOT_SUPPORTED)));
                            AuthUtil.removeSavedUser("[alarmPortal]" + realm.getAuthenticationRealmName());
                        }
                    }
                    else // retry
                    {
                        client.setException(e);
                    }
                }
                catch ( Exception e )
                {
                    connectionState = CONNECTION_FAILED;
                }
            }
        }
        /**
         * The client that receives retry exceptions through setException.
         */
        WbAuthenticationClient client;
    }

    class TlsCheckThread extends Thread
    {
        public void run()
        {
            // The flag is raised first so that the threads blocked in waitForTlsThreadStart can
            // continue.
            tlsThreadRunning = true;
            try
            {
                // Polls every 300 ms until the wizard is cancelled, the SSL handshake completes,
                // or the connection leaves CONNECTING.
                while (!cancelled && !foxSession.getConnection().isSslHandshakeComplete() && connectionState == CONNECTING)
                {
                    Thread.sleep(300);
                }
                // After a failure the flag is cleared before the dialog opens, so
                // waitForTlsThreadStop does not keep waiting.
                if (connectionFailed())
                {
                    tlsThreadRunning = false;
                    String errorMessage;
                    if (connectionState == CONNECTION_N4AX_INCOMPATIBILITY)
                        errorMessage = lex.get("portal.wizard.connectionIncompatible");
                    else
                        errorMessage = lex.get("portal.wizard.connectFailed");

                    BDialog.error(getWizard(), UiLexicon.bajaui().getText("dialog.error"), errorMessage);
                    getWizard().close();
                    return;
                }
                if (cancelled)
                {
                    tlsThreadRunning = false;
                    return;
                }
            }
            catch (Exception e)
            {
            }
            // Exceptions are ignored and fall through to here, which ends the wait page's busy
            // state.
            tlsThreadRunning = false;
            getWizard().exitBusy();
      }
    }

	////////////////////////////////////////////////////////////////
	// DoIt
	////////////////////////////////////////////////////////////////
	private void doit() throws Exception
	{
		// Each selected row yields one record: the column 0 ord string becomes the console ord,
		// combined with the host, port and security flag.
		if (online)
		{
            int[] selRow = this.acTableModel.getSelection().getRows();
			for (int i = 0; i < selRow.length; i++)
			{
				String consoleOrdStr = (String)this.acTableModel.getValueAt(selRow[i], 0);
                BConsoleRecord record = new BConsoleRecord();
                record.setHostOrd(hostOrd);
                record.setPort(port);
                record.setUseFoxs(useFoxs);
                record.setConsoleOrd(BOrd.make( consoleOrdStr ));
				// add returns the list to keep, so the field is reassigned on each record.
				list = BConsoleRecordList.add(list, record);
			}
		}
		else
		{
            BConsoleRecord record = new BConsoleRecord();
            record.setHostOrd(hostOrd);
            record.setPort(port);
            record.setUseFoxs(useFoxs);
            // The typed text is used without checks; BOrd.make errors surface in finish as an
            // error dialog.
            record.setConsoleOrd(
                BOrd.make(this.offlineOrdField.getText() ));
			list = BConsoleRecordList.add(list, record);
        }
	}

	////////////////////////////////////////////////////////////////
	// Get
	////////////////////////////////////////////////////////////////
	public BConsoleRecordList getConsoleRecordList() { return list; }

	////////////////////////////////////////////////////////////////
	// Controller
	////////////////////////////////////////////////////////////////
	class Controller extends TableController
	{
		/**
		 * Recomputes Finish after each key or mouse release, because either can change the
		 * selection.
		 */
		@Override
		public void keyReleased(BKeyEvent event)
		{
			super.keyReleased(event);
			updateFinish();
		}

		@Override
		public void mouseReleased(BMouseEvent event)
		{
			super.mouseReleased(event);
			updateFinish();
		}

		private void updateFinish()
		{
			// Finish is enabled only while exactly one row is selected.
			if(acTable.getSelection().getRowCount() == 1)
	            update(WizardModel.STEP_BACK | WizardModel.STEP_FINISH);
	        else
	            update(WizardModel.STEP_BACK);
		}
	}

	////////////////////////////////////////////////////////////////
	// CollectionTableModel
	////////////////////////////////////////////////////////////////
	class Model extends CollectionTableModel
	{
		/**
		 * A table model that returns escaped slot names in their display form.
		 */
		public Model(BITable<? extends BIObject> coll)
		{
	        super(coll, null);
	    }

		@Override
		public Object getValueAt(int r, int c)
		{
			// Converts the cell to a string first, so SlotPath.unescape can restore escaped
			// characters.
			String s = super.getValueAt(r, c).toString();
			return SlotPath.unescape(s);
		}
	}
}
