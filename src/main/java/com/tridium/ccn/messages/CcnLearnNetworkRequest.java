/*
 * Discovers devices on a bus network by bus and element address, records the bridges it finds and
 * rebuilds the learned-device list, while reporting progress to a learn job. execute drives the
 * whole run. It checks whether the station's own secondary bus is reached through a bridge, then
 * walks the configured bus range. For each bus it tests for or reuses a bridge at element bn on
 * bus 0, and if a path exists it probes every element in the configured range through
 * interrogateDevice. Replies that pass are gathered in the shared vector and then merged into the
 * network's learned devices; found bridges go into the network's bridge list. The job's state is
 * checked between steps so a cancel stops the walk early.
 */
package com.tridium.ccn.messages;

import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;
import com.tridium.ccn.BCcnNetwork;
import com.tridium.ccn.components.BCcnBridgesEntry;
import com.tridium.ccn.components.BCcnBridgesList;
import com.tridium.ccn.components.BCcnControllerEntry;
import com.tridium.ccn.exceptions.CcnException;
import com.tridium.ccn.job.BCcnLearnDevicesJob;
import com.tridium.ccn.util.AsynchronousRequest;
import com.tridium.ccn.util.CcnRspDevUtil;
import com.tridium.platCcn.CcnObjectDef;
import com.tridium.platCcn.CcnTableDef;

import java.io.OutputStream;
import java.util.Vector;

import javax.baja.job.BJobState;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.sys.LocalizableRuntimeException;

/**
 * A request that does no single exchange of its own: its work runs in execute, which sends
 * CcnReadTableRequest and CcnReadObjectDataRequest sub-requests and reads each reply directly.
 */
public class CcnLearnNetworkRequest extends CcnRequestMessage
    implements AsynchronousRequest, CcnMessageConst
{
    /**
     * The network supplies settings, bus ranges, communications and the bridge and device lists;
     * the job receives progress, log messages and cancellation checks. Both are kept for the life
     * of the request.
     */
    public CcnLearnNetworkRequest(BCcnNetwork network, BCcnLearnDevicesJob job)
    {
        ccnNetwork = network;

        this.job = job;
    }

    /**
     * Returns null because replies are read inside execute and its helpers, not turned into a
     * message here.
     */
    public Message toResponse(ReceivedMessage resp)
    {
        return null;
    }

    /**
     * Writes nothing, as this request puts no bytes of its own on the wire.
     */
    public void write(OutputStream out)
    {
    }

    /**
     * Runs the full learn. Errors raised inside the try are logged, not rethrown, and the finally
     * block always leaves the status at "Idle" after briefly showing "Learn-> Complete".
     */
    @Override
    public void execute()
    {
        // This check sits before the try, so this exception reaches the caller and the finally
        // block does not run.
        if(!(ccnNetwork.isNetworkStatusOk()))
            throw new LocalizableRuntimeException("ccn", "CcnLearnDevice.add");

        ccnNetwork.setLearnStatus("Learn-> Start discovery process... ");

        job.log().message("Learn-> Start discovery process... ");

        // Resets the counter so the view starts at zero; interrogateDevice raises it after each
        // device it finds, and the end of the run sets it again.
        ccnNetwork.setDeviceLearnCount(0);

        try
        {
            // Bus address of the station itself; 0 means the primary bus and any other value means
            // a secondary bus.
            int jaceBusAddress = ccnNetwork.getBusAddress();

            if(jaceBusAddress != 0)
            {
                // When the station is on a secondary bus, the bridge to the primary bus sits at
                // element jaceBusAddress on bus 0. It is tested only if it is not yet a known
                // bridge, and the run goes on even if the test fails.
                if(!ccnNetwork.isBridge(jaceBusAddress))
                {
                    ccnNetwork.setLearnStatus("Learn-> Jace is on secondary bus " + jaceBusAddress
                        + ", determining if address 0:" + jaceBusAddress + " is a bridge....");

                    job.log().message("Learn-> Jace is on secondary bus " + jaceBusAddress
                        + ", determining if address 0:" + jaceBusAddress + " is a bridge....");

                    if(testForBridge(jaceBusAddress))
                    {
                        updateBridgesList(jaceBusAddress);

                        ccnNetwork.setLearnStatus("Learn-> bridge does exist at address 0:"
                            + jaceBusAddress + "... can reach primary bus ");

                        job.log().message("Learn-> bridge does exist at address 0:"
                            + jaceBusAddress + "... can reach primary bus ");
                    }
                    else
                    {

                        ccnNetwork.setLearnStatus("Learn-> bridge not responding at address 0:"
                            + jaceBusAddress + "... will try but, may not be able to reach primary bus "
                            + "or any other secondary bus");

                        job.log().message("Learn-> bridge not responding at address 0:"
                            + jaceBusAddress + "... will try but, may not be able to reach primary bus "
                            + "or any other secondary bus");

                        ccnMessageLog.trace("<CcnLearnNetworkRequest: bridge not responding at "
                            + "address 0:" + jaceBusAddress + " ... may not be able to discover "
                            + "devices on any bus except local bus " + jaceBusAddress
                            + ", but will try");
                    }
                }
            }

            // A fresh list per run collects every device interrogateDevice accepts; it is later
            // copied into the learned-device list.
            vector = new Vector<>();

            ccnMessageLog.trace("\n**** CcnLearnNetworkRequest... Start process");

            int firstBusNo = ccnNetwork.getFirstBusNo();

            int lastBusNo = ccnNetwork.getLastBusNo();

            int lowElemNo = ccnNetwork.getLowElemNo();

            int highElemNo = ccnNetwork.getHighElemNo();

            // The clear flag is reset right away, so it clears the bridge list for this run only.
            if(ccnNetwork.getClearBridgeList())
            {
                ccnNetwork.getBridges().removeAll();

                ccnNetwork.setClearBridgeList(false);

                ccnMessageLog.trace("\n**** CcnLearnNetworkRequest... "
                    + "All bridges cleared per user request");

                ccnNetwork.setLearnStatus("Learn-> all bridges cleared per user request....");

                job.log().message("Learn-> all bridges cleared per user request....");
            }

            // Thrown inside the try, so an empty or inverted range such as firstBusNo 5 with
            // lastBusNo 2 is only logged and the run ends at "Idle".
            if(!((firstBusNo <= lastBusNo) && (lowElemNo <= highElemNo)))
                throw new RuntimeException("Setup Valid Bus and Controller Range "
                    + "before starting Network Learn");

            // Update view
            job.progress(1);

            // Bus 0 and the station's own bus skip the bridge test, since no bridge is needed to
            // reach them. Any other bus must have a known or newly confirmed bridge at element bn
            // on bus 0, or it is skipped.
            for(int bn = firstBusNo; bn <= lastBusNo; bn++)
            {
                // Checked before each bus. The abort flag is cleared and the loop ends, but the
                // devices found so far are still merged below.
                if(!job.isAlive() || job.getJobState() == BJobState.canceled)
                {
                    ccnNetwork.setLearnStatus("Cancelled-> Cancellation requested "
                        + "by user during network learn -> bus:" + bn);

                    job.log().message("Cancelled-> Cancellation requested "
                        + "by user during network learn -> bus:" + bn);

                    ccnNetwork.setAbort(false);

                    break;
                }
                else if(bn == 0 || bn == jaceBusAddress)
                {
                }
                else
                {
                    ccnNetwork.setLearnStatus("Learn-> determining if address 0:" + bn
                        + " is a bridge....");

                    job.log().message("Learn-> determining if address 0:" + bn + " is a bridge....");

                    // A bridge already in the list is trusted without a new test, which saves a
                    // round trip per bus.
                    if(!ccnNetwork.isBridge(bn))
                    {
                        if(!testForBridge(bn))
                        {
                            ccnNetwork.setLearnStatus("Learn-> no bridge at address 0:" + bn
                                + " skip discovery on bus " + bn);

                            job.log().message("Learn-> no bridge at address 0:" + bn
                                + " skip discovery on bus " + bn);

                            ccnMessageLog.trace("<CcnLearnNetworkRequest: "
                                + "currentBridges does not include 0:" + bn + " ... "
                                + "cannot discover devices on bus " + bn);

                            // Progress for a skipped bus, for example bus 2 with lastBusNo 4 gives
                            // (200 + 1) / 5 = 40 percent in integer arithmetic.
                            job.progress((100 * bn + 1) / (lastBusNo + 1));

                            continue;
                        }
                        else
                        {
                            updateBridgesList(bn);
                        }
                    }

                    ccnNetwork.setLearnStatus("Learn-> bridge at address 0:"
                        + bn + "... path exist from Jace bus "
                        + jaceBusAddress + " to secondary bus " + bn
                        + ", now attempt to discover elements");

                    job.log().message("Learn-> bridge at address 0:"
                        + bn + "... path exist from Jace bus "
                        + jaceBusAddress + " to secondary bus " + bn
                        + ", now attempt to discover elements");
                }

                //  Determine whether a path exists from the Jace bus to bus bn:
                //  - Jace and target on the same bus: direct path
                //  - Jace on primary bus 0, target on a secondary bus:
                //    needs a known bridge at 0:bn
                //  - Jace on a secondary bus, target on primary bus 0:
                //    uses the bridge at 0:jaceBus, tried even if it is not known
                //  - Jace and target on different secondary buses:
                //    needs a known bridge at 0:bn
                boolean pathAvailable = false;

                // Worked case: station on bus 3 and bn 0 takes the fourth branch and always
                // proceeds; station on bus 0 and bn 4 proceeds only if 4 is in the bridge list.
                if((jaceBusAddress == 0) && (bn == 0))
                {
                    pathAvailable = true;
                }
                else if((jaceBusAddress == 0) && (bn != 0))
                {
                    pathAvailable = ccnNetwork.isBridge(bn);
                }
                else if((jaceBusAddress != 0) && (jaceBusAddress == bn))
                {
                    pathAvailable = true;
                }
                else if((jaceBusAddress != 0) && (bn == 0))
                {
                    pathAvailable = ccnNetwork.isBridge(jaceBusAddress);

                    if(!pathAvailable)
                    {
                        ccnMessageLog.trace("\n****  learnNetDevicesRequest... "
                            + "Jace on secondary bus " + jaceBusAddress
                            + " and bridge to primary bus not responding, "
                            + "will continue but questionable if learn will "
                            + "succeed, you may need to verify your bridge to primary bus ");

                        pathAvailable = true; // will continue through but this may fail
                    }
                }
                else if((jaceBusAddress != 0) && (jaceBusAddress != bn))
                {
                    pathAvailable = ccnNetwork.isBridge(bn);
                }

                if(pathAvailable)
                {
                    // Every element address in the range is probed, one request at a time, so run
                    // time grows with the product of the bus and element counts.
                    for(int en = lowElemNo; en <= highElemNo; en++)
                    {
                        if(!ccnNetwork.isBridge(bn))
                        {
                            // Element-level progress, for example bn 1, en 3, lastBusNo 4,
                            // highElemNo 10 gives 2 * 3 * 100 / (5 * 10) = 12 percent.
                            job.progress((bn + 1) * en * 100 / ((lastBusNo + 1) * highElemNo));
                        }

                        ccnNetwork.setDiscoveryInProgress(true);

                        ccnNetwork.setLearnStatus("Learn-> try element at bus:" +
                            bn + " element:" + en);

                        job.log().message("Learn-> try element at bus:" +
                            bn + " element:" + en);

                        ccnMessageLog.trace("\n****  learnNetDevicesRequest... Interrogate device "
                            + "at bus=" + bn + " element=" + en);

                        ccnMessageLog.trace("\n****  learnNetDevicesRequest... Interrogate device "
                            + "at bus=" + bn + " element=" + en);

                        // Blocks until the reply or a null result; a silent address adds nothing
                        // and the loop moves on.
                        interrogateDevice(bn, en);

                        ccnMessageLog.trace("\n****  learnNetDevicesRequest... Interrogate device return at bus=" + bn
                            + " element=" + en + " |abort= " + ccnNetwork.isAbort());

                        // Checked after each element so a cancel does not wait for the whole
                        // element range; the outer check below then ends the bus loop.
                        if(!job.isAlive() || job.getJobState() == BJobState.canceled)
                        {
                            ccnNetwork.setLearnStatus("Cancelled-> Cancellation requested "
                                + "by user during network learn -> "
                                + " element:" + en);

                            job.log().message("Cancelled-> Cancellation requested "
                                + "by user during network learn -> "
                                + " element:" + en);

                            break;
                        }
                    }

                    if(!job.isAlive() || job.getJobState() == BJobState.canceled)
                    {
                        ccnNetwork.setLearnStatus("Cancelled-> Cancellation requested "
                            + "by user during network learn -> bus:" + bn);

                        job.log().message("Cancelled-> Cancellation requested "
                            + "by user during network learn -> bus:" + bn);

                        ccnNetwork.setAbort(false);

                        break;
                    }
                }
                else
                {
                    ccnNetwork.setLearnStatus("Learn-> discovery on bus " + bn
                        + " terminated... no path from Jace bus " + jaceBusAddress
                        + " to bus " + bn);

                    job.log().message("Learn-> discovery on bus " + bn
                        + " terminated... no path from Jace bus " + jaceBusAddress
                        + " to bus " + bn);

                    ccnMessageLog.trace("\n****  learnNetDevicesRequest... currentBridges "
                        + "does not support a path from Jace bus " + jaceBusAddress
                        + " to bus " + bn + ", skip all elements on secondary bus=" + bn);

                    job.progress((100 * bn + 1) / (lastBusNo + 1));
                }
            }

            // Reported as 100 even when the run stopped early through a cancel.
            job.progress(100);

            ccnNetwork.setDeviceLearnCount(vector.size());

            ccnMessageLog.trace("\n****  learnNetDevicesRequest... closing out learn: v= " + vector.size());

            // After a cancel the run does not stop here: the devices found before it are still
            // assembled into the learned list.
            if(!job.isAlive() || job.getJobState() == BJobState.canceled)
            {
                ccnNetwork.setLearnStatus("Cancelled-> Cancellation in process-> "
                    + "assembling Controller list");

                job.log().message("Cancelled-> Cancellation in process-> "
                    + "assembling Controller list");
            }

            // With no devices found, the existing learned-device list is left as it is; it is only
            // cleared when there is something to put in its place.
            if(vector.size() == 0)
            {
                ccnNetwork.setLearnStatus("Learn-> Assembling Controller list-> No Controllers found ");

                job.log().message("Learn-> Assembling Controller list-> No Controllers found ");

                ccnNetwork.setDeviceLearnCount(0);
            }
            else
            {
                BCcnControllerEntry panelList[] =
                    new BCcnControllerEntry[vector.size()];

                vector.copyInto(panelList);

                // The learned list is cleared before the merge, so devices from earlier runs that
                // did not answer this time drop out.
                ccnNetwork.getLearnedDevices().removeAll();

                for(int iPanelCount = 0; iPanelCount < panelList.length;
                    iPanelCount++)
                {
                    addLearnedDevice(panelList[iPanelCount]);
                }
            }
        }
        catch(Exception e)
        {
            // Any failure in the walk, including a failed send, ends the run here, and the devices
            // gathered so far are not merged.
            ccnMessageLog.error("<CcnLearnNetworkRequest: ERROR:" + e);
            e.printStackTrace();
        }
        finally
        {
            ccnNetwork.setLearnStatus("Learn-> Complete");
            job.log().message("Learn-->complete");
            ccnNetwork.setLearnStatus("Idle");
        }
    }

    /**
     * Reads a table from the device at curElemNo on bus curBusNo and, if the reply's command is 6,
     * adds a controller entry for that address to the shared vector.
     */
    private void interrogateDevice(int curBusNo, int curElemNo)
    {
        // The first address byte is the element and the second the bus; testForBridge uses the
        // same order with bus 0.
        CcnReadTableRequest req =
            new CcnReadTableRequest(new CcnTableDef(
                (byte)curElemNo, (byte)curBusNo, (byte[])null, (short)32,
                    (byte)1, (byte)1, (byte)0, (byte)0));

        CcnResponseMessage rsp =
            ccnNetwork.getCcnComm().ccnAsyncRequest().sendAsyncRequest(req);

        if(rsp == null)
        {
            return;
        }

        // Only command 6 counts as a device; any other reply, like no reply, adds nothing.
        if(rsp.getResponseCommand() != 6)
        {
            return;
        }

        BCcnControllerEntry newEntry =
            new BCcnControllerEntry();

        try
        {
            // If the name cannot be read, the error is logged and the entry is still added with
            // its address and without a name from the reply.
            newEntry.setDevName(CcnRspDevUtil.getDevName(rsp).trim());

            ccnMessageLog.trace("<CcnLearnNetworkRequest: devName: "
                + CcnRspDevUtil.getDevName(rsp));
        }
        catch(CcnException e)
        {
            e.printStackTrace();
            ccnMessageLog.error("<CcnLearnNetworkRequest: ERROR: " + e);
        }

        newEntry.setBusNo(curBusNo);

        newEntry.setElemNo(curElemNo);

        // The learned count is updated per device so the view shows a running total during the
        // walk.
        vector.addElement(new BCcnControllerEntry(newEntry));

        ccnNetwork.setDeviceLearnCount(vector.size());
    }

    /**
     * Adds a bridge entry for bridgeBus unless one with that bus already exists; at most one entry
     * is added per call.
     */
    private void updateBridgesList(int bridgeBus)
    {
        new BCcnBridgesList();

        Vector<BCcnBridgesEntry> v = new Vector<>();

        boolean isAlreadyExisting = false;

        // Reads the current bridge entries to check for a duplicate before adding.
        BCcnBridgesEntry[] knownBridges =
            (BCcnBridgesEntry[])ccnNetwork.getBridges().
                getChildren(BCcnBridgesEntry.class);

        // The new entry is only queued when this array is not null.
        if(knownBridges != null)
        {
            ccnMessageLog.error("<CcnLearnNetworkRequest: previousBridges: "
                + knownBridges.length);

            for(int j = 0; j < knownBridges.length; j++)
            {
                if(knownBridges[j].getBridgeBus() == bridgeBus)
                {
                    isAlreadyExisting = true;
                    break;
                }
            }

            // Example: with known bridges for buses 1 and 3, bridgeBus 3 adds nothing and
            // bridgeBus 4 queues one entry.
            if(!isAlreadyExisting)
            {
                v.addElement(new BCcnBridgesEntry(bridgeBus));
            }
        }

        // addBridge repeats the duplicate check against the live list before it adds the entry.
        BCcnBridgesEntry newBridges[] = new BCcnBridgesEntry[v.size()];

        v.copyInto(newBridges);

        for(int iBridgeCount = 0; iBridgeCount < newBridges.length;
            iBridgeCount++)
        {
            addBridge(newBridges[iBridgeCount]);
        }
    }

    /**
     * Decides whether element bridgeBus on bus 0 is a bridge. The result gates discovery on bus
     * bridgeBus, and a true result makes execute record it as a bridge.
     */
    private boolean testForBridge(int bridgeBus)
    {
        // Read the PIC type first; "100EN" devices are then
        // checked further through the CCNENET object

        CcnReadTableRequest reqb1 =
            new CcnReadTableRequest(new CcnTableDef(
                (byte)bridgeBus, (byte)0, (byte[])null, (short)32,
                (byte)1, (byte)6,
                (byte)0, (byte)0));

        // A null reply means no device answered, so the address is not a bridge.
        CcnResponseMessage rspb1 =
            ccnNetwork.getCcnComm().ccnAsyncRequest().sendAsyncRequest(reqb1);

        if(rspb1 != null)
        {
            ccnMessageLog.trace("<CcnLearnNetworkRequest: testForBridge "
                + "responseCommand: " + rspb1.getResponseCommand() + "\n"
                + "responseBuffer: " +
                new String(rspb1.getResponseBuffer().getResponseData()));
        }

        if(rspb1 == null)
        {
            return false;
        }

        // Decision path: a null reply, or a command other than 6, gives false; a PIC type without
        // the "100" prefix gives false; "100" without "EN" gives true; "100EN" goes on to the
        // object read, where command 21 gives true and command 6 needs a first data byte of 1.
        if(rspb1.getResponseCommand() == 6)
        {
            try
            {
                String pictype = CcnRspDevUtil.getPICType(rspb1).trim();

                ccnMessageLog.trace("<CcnLearnNetworkRequest: testForBridge "
                    + "picType: " + pictype);

                // Supported PIC types start with "100"
                if(!pictype.startsWith("100"))
                {
                    return false;
                }

                // Only "100EN" devices need the CCNENET object check
                else if(!pictype.startsWith("100EN"))
                {
                    return true;
                }

                // The trailing NUL byte ends the object name inside the request.
                byte objName[] = "CCNENET\0".getBytes();

                CcnReadObjectDataRequest reqb2 =
                    new CcnReadObjectDataRequest(
                        new CcnObjectDef(
                            (byte)bridgeBus, (byte)0, objName,
                            (short)9,
                            (byte)8, (byte)1, (byte)0, (byte)0));

                CcnResponseMessage rspb2 =
                    ccnNetwork.getCcnComm().ccnAsyncRequest().
                        sendAsyncRequest(reqb2);

                if(rspb2 != null)
                {
                    ccnMessageLog.trace("<CcnLearnNetworkRequest: "
                        + "testForBridge "
                        + "getResponseCommand: " +
                        rspb2.getResponseCommand() + " getResponseData "
                        + rspb2.getResponseBuffer().getResponseData());
                }

                if(rspb2 == null)
                {
                    return false;
                }

                // Command 21 is taken as a bridge before the general check for command 6 below.
                if(rspb2.getResponseCommand() == 21)
                {
                    return true;
                }

                if(rspb2.getResponseCommand() != 6)
                {
                    return false;
                }

                byte[] rba2 = rspb2.getResponseBuffer().getResponseData();

                // Only a first data byte of exactly 1 confirms the bridge; any other value gives
                // false.
                if(rba2[0] != 1)
                {
                    return false;
                }

                return true;
            }
            catch(CcnException e)
            {
                // A failure while reading the PIC type means the address is not treated as a
                // bridge, so its bus is skipped.
                ccnMessageLog.error("<CcnLearnNetworkRequest: ERROR: " + e);
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Tags the entry as a bridge or a controller and adds it to the network's learned devices
     * unless an entry with the same name, bus and element is already there.
     */
    void addLearnedDevice(BCcnControllerEntry panel)
    {
        boolean isDeviceLearntAlready = false;

        BCcnControllerEntry[] learnedDevices =
            (BCcnControllerEntry[])ccnNetwork.getLearnedDevices().
                getChildren(BCcnControllerEntry.class);

        // Bridges live at element bn on bus 0, so a device at 0:3 is tagged type 2 when bus 3 is
        // in the bridge list.
        if((panel.getBusNo() == 0) && (ccnNetwork.isBridge(panel.getElemNo())))
        {
            panel.setDevType(2); // learned devices of type bridge
        }
        else
        {
            panel.setDevType(1); // learned devices of type controller
        }

        // Names are compared without regard to case, so "AHU" and "ahu" at the same bus and
        // element count as one device.
        for(int i = 0; i < learnedDevices.length; i++)
        {
            if((learnedDevices[i].getDevName().equalsIgnoreCase(panel.getDevName()))
                && (learnedDevices[i].getBusNo() == panel.getBusNo())
                && (learnedDevices[i].getElemNo() == panel.getElemNo()))
            {
                isDeviceLearntAlready = true;

                break;
            }
        }

        if(!isDeviceLearntAlready)
        {
            // The slot name joins the trimmed name, bus, element and type, for example "AHU" at
            // bus 1 element 5 of type 1 gives "AHU_1_5_1" before escaping. The type is part of the
            // name, but the duplicate check above ignores it.
            ccnNetwork.getLearnedDevices().add(
                SlotPath.escape(panel.getDevName().trim() + "_"
                    + panel.getBusNo() + "_" +
                    panel.getElemNo()+ "_" + panel.getDevType()), panel);
        }
    }

    /**
     * Adds the bridge entry under a slot named after its bus unless an entry for that bus already
     * exists.
     */
    void addBridge(BCcnBridgesEntry panel)
    {
        boolean isBridgeAddedAlready = false;

        BCcnBridgesEntry[] bridges =
            (BCcnBridgesEntry[])ccnNetwork.getBridges().
                getChildren(BCcnBridgesEntry.class);

        for(int i = 0; i < bridges.length; i++)
        {
            if(bridges[i].getBridgeBus() == panel.getBridgeBus())
            {
                isBridgeAddedAlready = true;

                break;
            }
        }

        if(!isBridgeAddedAlready)
        {
            // The slot name is the bus number as text, so bus 3 becomes "3"; the duplicate check
            // above keeps that name unique.
            ccnNetwork.getBridges().add(SlotPath.escape("" + panel.getBridgeBus()), panel);
        }
    }

    /**
     * Shared with every helper; all reads and writes of bridges, learned devices and status go
     * through it.
     */
    private BCcnNetwork ccnNetwork;

    /**
     * Filled by interrogateDevice during one run of execute and read at its end.
     */
    private Vector<BCcnControllerEntry> vector;

    /**
     * Used for progress, log messages and the cancel checks between buses and elements.
     */
    private BCcnLearnDevicesJob job;

    /**
     * Receives the trace output of the walk and the errors caught in execute and its helpers.
     */
    Log ccnMessageLog =
        Log.getLog("CCNMessagesLog");

    boolean isNewDevice;
}
