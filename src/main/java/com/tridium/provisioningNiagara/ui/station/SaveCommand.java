/*
 * Asks the station proxy to save the station, passing a null first argument and the listener given
 * at construction. The command starts disabled and is enabled only while the proxy reports
 * running. loadStation only stores the station, so the enable state changes only when checkEnabled
 * is called afterwards.
 */
package com.tridium.provisioningNiagara.ui.station;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.AsyncCommand;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.provisioningNiagara.station.BStationProxy;

import javax.baja.platform.BStationStatus;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

public class SaveCommand extends AsyncCommand
 {

    /**
     * Constructor.
     */
    public SaveCommand(BWidget parent, DaemonSessionTaskListener listener)
    {
        super(parent, Lexicon.make("provisioningNiagara"), "ProvisioningStationDirector.command.saveStation");
        taskListener = listener;
        setEnabled(false);
    }

    public void loadStation(BStationProxy station)
    {
        this.station = station;
    }

    /**
     * Enable if the station is running.
     */
    public void checkEnabled()
    {
        setEnabled((station.getStationStatus() == BStationStatus.running));
    }

    public void doInvokeAsync()
    {
    	try
        {
    		// Failures are reported through CommandUtil.error rather than thrown.
    		station.saveStation( null , taskListener );
        }
        catch(Throwable e)
        {
            CommandUtil.error(this, e);
        }
    }
    private BStationProxy station;
    private DaemonSessionTaskListener taskListener;
}
