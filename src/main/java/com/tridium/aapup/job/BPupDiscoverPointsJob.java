/*
 * Discovers the points of one PUP device as a background job and stores them as BPupDiscoveryPoint
 * children of the learnedPoints folder. run first fills in the manufacturer and controller type
 * codes from the device when the config holds -1 for either of them. It then builds a channel
 * list, either by asking the device for its channels by index or by reading the network's device
 * types XML file. learnChannels walks that list, skips channels outside the config's min/max
 * range, and calls learnChannel for each one; learnChannel reads attributes one after another with
 * the fetch-next flag and nests them under the first point created for the channel. The device,
 * config and channelMap fields are shared by all steps: device must be set through the
 * two-argument constructor before run, and channelMap must be filled before learnChannels reads
 * it.
 */
package com.tridium.aapup.job;

import com.tridium.aapup.AaPupConst;
import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.PupException;
import com.tridium.aapup.datatypes.BPupPointDiscoveryConfig;
import com.tridium.aapup.messages.PupErrorResponse;
import com.tridium.aapup.messages.PupNumericDataResponse;
import com.tridium.aapup.messages.PupReadAttributeMessage;
import com.tridium.aapup.messages.PupReadChannelsMessage;
import com.tridium.aapup.messages.PupReadChannelsResponse;
import com.tridium.aapup.messages.PupResponse;
import com.tridium.aapup.messages.PupTextDataResponse;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.baja.file.BIFile;
import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class BPupDiscoverPointsJob
    extends BSimpleJob
    implements AaPupConst
{
    /**
     * Folder that receives one BPupDiscoveryPoint per channel's first attribute; later attributes
     * of the same channel are nested under that point rather than added here directly.
     */
    public static final Property learnedPoints = newProperty(0, new BFolder(), null);
    public BFolder getLearnedPoints() { return (BFolder)get(learnedPoints); }
    public void setLearnedPoints(BFolder v) { set(learnedPoints, v, null); }
    
    /**
     * Fired once a numeric attribute chain reaches its last attribute; the event carries the
     * parent component that holds the channel's points.
     */
    public static final Topic channelLearned = newTopic(0, null);
    public void fireChannelLearned(BValue event) { fire(channelLearned, event, null); }
    

    ////////////////////////////////////////////////////////////////
    // Type
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BPupDiscoverPointsJob.class);

    /**
     * Leaves device and config null, so a job built this way fails in run with an
     * IllegalStateException passed to failed.
     */
    public BPupDiscoverPointsJob() { }

    /**
     * Both arguments are kept by reference; the learn methods write learned cm and ct back into
     * this same config and device.
     */
    public BPupDiscoverPointsJob(BPupDevice device, BPupPointDiscoveryConfig config)
    {
        this.device = device;
        this.config = config;
    }
    
    /**
     * Any Throwable from the steps below, including the missing-device check, is caught and
     * reported through failed rather than thrown to the job framework.
     */
    public void run(Context cx) throws Exception 
    {
        try {
            // the device must be set because we need access to its pup network
            if(device == null){
                throw new IllegalStateException("Must submit through PupDevice.submitPointDiscoveryJob()");
            }

            // A fresh list for each run, so a rerun does not append to channels found by an
            // earlier run.
            channelMap = new java.util.Vector<Channel>();
            
            int cm = config.getCm();
            int ct = config.getCt();
        
            // update controller type description
            if((ct == -1) || (cm == -1)){
                // Controller type is read before manufacturer; each read stores its result into
                // device and config only when it gets a valid numeric reply, so one can be stored
                // even when the other fails.
                ct = learnCt();
                cm = learnCm();
                if((ct == -1) || (cm == -1)){
                    logMessage("Error, controller type not determined");
                    // Progress is pushed to 100 before failing, so the job shows as finished
                    // rather than stuck partway.
                    progress(100);
                    failed(new java.lang.Throwable("controller type not determined"));
                    return;
                }

                device.setControllerDescription(
                    device.pupNetwork().getControllerDescription(cm, ct));
            }

            // an unreadable device types file falls back to learning
            if(supportsReadChannelsCommand(cm, ct)){
                getChannelMapByLearning();
            }
            else{
                getChannelMapFromXml(cm, ct);
            }
            // Runs on whatever the chosen builder put in channelMap; an empty map makes this a
            // no-op.
            learnChannels();
        } 
        catch (Throwable e) {
            failed(e);
        }
    }   
    
    
    /**
     *  evaluate controller manufacturer
     */
    private int learnCm()
    {
        // -1 doubles as the failure value that run checks for.
        int manufacturer = -1;
        // Reads the "CM" attribute at a fixed address, the same address learnCt uses for "CT".
        PupResponse rsp = (PupResponse)device.pupNetwork().sendSync(
            new PupReadAttributeMessage(device.getUnitNumber(),
            65280, "CM"));
        // A null response or a bad checksum leaves -1 without logging; only a wrong unit number is
        // logged.
        if(rsp != null && rsp.getIn().verifyChecksum()){
            if(rsp.getIn().getUnitNumber() != device.getUnitNumber()){
                logMessage("DiscoverPointsJob Error: Request to unit "
                           + device.getUnitNumber() + " but received from "
                           + rsp.getIn().getUnitNumber());
                return manufacturer;
            }
            // Any response other than a numeric one, such as an error response, also leaves -1 and
            // changes nothing on device or config.
            if(rsp instanceof PupNumericDataResponse){
                PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;
                manufacturer = dataRsp.getDouble().getInt();
                device.setManufacturer(manufacturer);
                config.setCm(manufacturer);
            }
        }
        return manufacturer;
    }

    /**
     *  evaluate controller type
     */
    private int learnCt()
    {
        // Same flow as learnCm, but for the "CT" attribute, storing into setControllerType and
        // config.setCt.
        int controllerType = -1;
        PupResponse rsp = (PupResponse)device.pupNetwork().sendSync(
            new PupReadAttributeMessage(device.getUnitNumber(),
            65280, "CT"));
        if(rsp != null && rsp.getIn().verifyChecksum()){
            if(rsp.getIn().getUnitNumber() != device.getUnitNumber()){
                logMessage("DiscoverPointsJob Error: Request to unit "
                           + device.getUnitNumber() + " but received from "
                           + rsp.getIn().getUnitNumber());
                return controllerType;
            }
            if(rsp instanceof PupNumericDataResponse){
                PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;
                controllerType = dataRsp.getDouble().getInt();
                device.setControllerType(controllerType);
                config.setCt(controllerType);
            }
        }
        return controllerType;
    }
    
    
    /**
     *  get the channels that are on this device by sending a series
     *  of read channel commands with specified index number.  stores
     *  a list of channel ids and channel descriptions for the channels
     *  that exist on this device
     */
    private void getChannelMapByLearning()
        throws Exception
    {
        // Index 0 is read as the number of channels; indices 1 to numChannels - 1 are then each
        // read as a channel number. A failure here is not caught and ends the whole job through
        // run's catch.
        int numChannels = readChannel(0);
        logMessage("device " + device.getUnitNumber()
                   + " has " + numChannels + " channels");

        for(int i = 1; i < numChannels; i++){
            int channel;
            // A failure at one index is logged and skipped, so one bad reply does not stop the
            // remaining indices.
            try{
                channel = readChannel(i);
            }             
            catch(PupException e){
                logMessage("error discovering the channel number for channel index " + i +"," + e.toString());
                continue;
            }
            String description;
            // Any PupException from the "ON" read, whether no response, checksum, error or
            // non-text reply, falls back to the hex channel number.
            try{
                description = readChannelDescription(channel);
            }
            catch(PupException e){
                // if channel has no description attribute, set default
                description = Integer.toHexString(channel).toUpperCase();
            }
            logMessage(" -- index " + i + " is channel " + Integer.toHexString(channel) +
                       " desc:" + description); 

            // Descriptions shorter than two visible characters, such as blank text, are replaced
            // by the upper-case hex channel number; for example channel 0x1a2b becomes "1A2B",
            // which createPointNamePrefix turns into "Chan1A2B".
            if(description.trim().length() < 2){
                description = Integer.toHexString(channel).toUpperCase();
            }
            String prefix = createPointNamePrefix(description);
            logMessage("   -- prefix:" + prefix); 

            channelMap.add(new Channel(channel, description, prefix));
            // Checked after each channel so a cancel stops discovery without reading the remaining
            // indices; channels found so far stay in channelMap, but run still calls learnChannels
            // on them.
            if (!isAlive()){
                return;
            }
        }
    }


    /**
     *  for channels in channelMap within the configured range, commence
     *  recursive discovery of each channel and append each discovered
     *  point to the learned points folder
     */
    private void learnChannels()
    {
        try{
            int i;
            int size = channelMap.size();
            // With an empty map nothing is learned and no progress is reported.
            if(size > 0){
                int progress = 0; 
                // progress counts every map entry, skipped or not, so the percentage tracks
                // position in the map; for example with four entries the third one reports (2 + 1)
                // * 100 / 4 = 75.
                for(i = 0; i < size; i++, progress++){
                    Channel channelPair = channelMap.elementAt(i);
    
                    // filter only those channels in desired range
                    if(channelPair.getChannel() > config.getMaxChannel() ||
                       channelPair.getChannel() < config.getMinChannel()){
                        continue; 
                    }
    
                    logMessage("Learning " + device.getUnitNumber() + "[" +
                               channelPair.toString() + "]");
                    
                    try{
                        // The first read uses the two-space attribute name with fetch-next off,
                        // and the learned points folder as parent.
                        learnChannel(channelPair, "  ", false, getLearnedPoints());
                    } 
                    catch (InterruptedException ie){
                        logMessage("canceled by user before job completion");
                        return;
                    }
                    catch(Exception e){
                        // channels between 0xf200 and 0xf300 may ONLY contain $ attrs
                        if(channelPair.getChannel() > 61952 && channelPair.getChannel() < 62208){
                            // try the channel using $$ attribute
                            try{
                                learnChannel(channelPair, "$$", false, getLearnedPoints());
                            }
                            catch(Exception e1){
                                logMessage("error while learning attributes in channel "
                                           + Integer.toHexString(channelPair.getChannel())
                                           + ", learn may be incomplete..., " + e1.toString());
                            }
                        } 
                        else{
                            logMessage("error while learning attributes in channel "
                                       + Integer.toHexString(channelPair.getChannel())
                                       + ", learn may be incomplete..., " + e.toString());
                        }
                    }
                    // Reached after a channel succeeds or after its error is logged, so failed
                    // channels still advance progress.
                    progress((progress + 1) * 100 / size);
                    if (!isAlive()){
                        return;
                    }
                } 
            } 
        }
        catch(Throwable e){
            failed(e);
        }
    }


    /**
     *  recursive routine to discover the point attributes of this channel
     */
    private void learnChannel(Channel channelPair, String attribute,
                              boolean next, BComponent parent)
        throws Exception
    {
        // Each call re-reads the same Channel, so every point in a chain gets the same channel
        // number, description and prefix.
        int    channel     = channelPair.getChannel();
        String desc        = channelPair.getDesc(); 
        String prefix      = channelPair.getPrefix();

        // send the read-attribute message to the device
        PupReadAttributeMessage msg = new PupReadAttributeMessage(device.getUnitNumber(),
                                                                  channel, attribute);
        // With next set, the device is asked for the attribute that follows attribute rather than
        // for attribute itself; each recursive call passes the name just received, so the chain
        // walks the channel's attributes in device order.
        msg.setFetchNextFlag(next);

        // Every failure path below throws PupException, which the caller turns into a retry or a
        // log entry.
        PupResponse rsp = (PupResponse)device.pupNetwork().sendSync(msg);

        if(rsp != null){
            if(rsp.getIn().verifyChecksum()){
                if(rsp.getIn().getUnitNumber() != device.getUnitNumber()){
                    throw new PupException("DiscoverPointsJob Error: Request to unit "
                                           + device.getUnitNumber() + " but received from "
                                           + rsp.getIn().getUnitNumber());
                }

                // a numeric attribute value was discovered, setup for next attr learn
                if(rsp instanceof PupNumericDataResponse){
                    PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;

                    String attr = dataRsp.getAttributeName();
                    int dataType = dataRsp.getDataType(); 
                    BString dataValue = dataRsp.getString();

                    BPupDiscoveryPoint newPoint = new BPupDiscoveryPoint(channel, desc, attr, dataType,
                                                                         dataValue.toString(null), prefix);
                    // Added with a null name, so the component layer picks the slot name.
                    parent.add(null, newPoint);

                    // if the last flag of the received message is not set, continue with next until last
                    if(!dataRsp.isLast()){
                        // recursive if the point has more than one attr name in a
                        // channel, otherwise, add this attribute to parent
                        if(parent instanceof BPupDiscoveryPoint){
                            try{
                                learnChannel(channelPair, attr, true, parent);
                            } 
                            catch (InterruptedException ie){
                                throw ie;
                            }
                            catch(Exception e){
                                logMessage("error:" + e.toString());
                            }
                        }
                        else{
                            try{
                                learnChannel(channelPair, attr, true, newPoint);
                            } 
                            catch (InterruptedException ie){
                                throw ie;
                            }
                            catch(Exception e){
                                logMessage("error:" + e.toString());
                            }
                        }
                    }
                    else{  // hit the last

                        // notify listeners that the channel has been discovered
                        fireChannelLearned(parent);
                    }
                }
                else if(rsp instanceof PupTextDataResponse){
                    PupTextDataResponse textRsp = (PupTextDataResponse)rsp;

                    String attr = textRsp.getAttributeName();
                    // Text attributes get this fixed data type value instead of one read from the
                    // response.
                    int dataType = 256; 

                    BPupDiscoveryPoint newPoint = new BPupDiscoveryPoint(
                        channel, desc, attr, dataType, textRsp.getText(), prefix);
                    parent.add(null, newPoint);

                    // continue with the next attribute until the last one in the chain
                    if(!textRsp.isLast()){
                        if(parent instanceof BPupDiscoveryPoint){
                            learnChannel(channelPair, attr, true, parent);
                        } 
                        else{
                            learnChannel(channelPair, attr, true, newPoint);
                        }
                    }
                }
                else if(rsp instanceof PupErrorResponse){
                    PupErrorResponse errRsp = (PupErrorResponse)rsp;
                    // Error replies stop the chain; for a first read this lets learnChannels try
                    // the "$$" attribute for channels in its special range.
                    throw new PupException("error response " + channelPair + errRsp.toString());
                }
                else{
                    throw new PupException("invalid response type " + channelPair + " " + rsp.toDebugString());
                }
            } else {
                throw new PupException("bad checksum " + channelPair);
            }
        } else {
            throw new PupException("no response " + channelPair);
        }
    }


    /**
     *  does the device at the specified manufacturer and controller
     *  type support the PUP read channels command as listed in the
     *  device types file
     */
    private boolean supportsReadChannelsCommand(int manufacturer, int type)
    {
        // Reading and parsing the file happen on every call; getChannelMapFromXml reads and parses
        // it again.
        try{
            BOrd fileOrd = device.pupNetwork().getDeviceTypesFile();
            BIFile file = (BIFile)fileOrd.resolve().get();
            XElem root = XParser.make(file.getInputStream()).parse();

            XElem deviceTypes[] = root.elems("device");
            for(int i = 0; i < deviceTypes.length; i++){
                // A device entry missing cm or ct is treated as 0 for that code, so it can match a
                // device whose learned code is 0.
                int cm = deviceTypes[i].geti("cm", 0);
                int ct = deviceTypes[i].geti("ct", 0);
    
                if(cm == manufacturer && ct == type){
                    // The first matching entry decides; a match that lacks rdChCmd means the
                    // device is read from the XML map instead of by learning.
                    return deviceTypes[i].getb("rdChCmd", false);
                }
            }
        }
        catch(Exception e){
        }
        // Reached when no entry matches or the file cannot be read, so learning by the read
        // channels command is the default path.
        return true;  // default to support
    }


    /**
     *  get the default channel map for the device at the specified
     *  manufacturer and controller type from the supported device
     *  types file and store it in channelMap
     */
    private void getChannelMapFromXml(int manufacturer, int type)
    {
        try{
            BOrd fileOrd = device.pupNetwork().getDeviceTypesFile();
            BIFile file = (BIFile)fileOrd.resolve().get();
            XElem root = XParser.make(file.getInputStream()).parse();

            XElem deviceTypes[] = root.elems("device");
            for(int i = 0; i < deviceTypes.length; i++){
                int cm = deviceTypes[i].geti("cm", 0);
                int ct = deviceTypes[i].geti("ct", 0);
    
                // Only the first entry with matching cm and ct is used; the return below stops the
                // search even if that entry has no channel elements.
                if(cm == manufacturer && ct == type){
                    XElem channels[] = deviceTypes[i].elems("channel");
                    for(int j = 0; j < channels.length; j++){
                        try{
                            String addressStr = channels[j].get("address",  "0x00");
                            // The address is parsed as base-16 digits without any prefix, so
                            // "F201" gives 61953; entries whose address does not parse are skipped
                            // by the catch below.
                            int address = Integer.parseInt(addressStr, 16);
                            String description = channels[j].get("desc", "generic channel");
                            // Prefixes from the file are used as written and never go through
                            // createPointNamePrefix; a missing prefix becomes an empty string.
                            String prefix = channels[j].get("prefix", "");

                            channelMap.add(new Channel(address, description, prefix));
                        }
                        catch(java.lang.NumberFormatException e){
                        }
                        catch(java.lang.NullPointerException e){
                        }
                    }
                    return;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     *  reads the channel identified by index from PUP device
     */
    private int readChannel(int index)
        throws Exception
    {
        // make the read channel message
        PupReadChannelsMessage msg = new PupReadChannelsMessage(device.getUnitNumber(), index);

        // send the read-channel message to the device remote peer
        // the received response is wrapped in a PupResponse-derived object
        PupResponse rsp = (PupResponse)device.pupNetwork().sendSync(msg);

        if(rsp != null){
            if(rsp.getIn().verifyChecksum()){
                if(rsp.getIn().getUnitNumber() != device.getUnitNumber()){
                    throw new PupException("DiscoverPointsJob: Request to unit "
                                           + device.getUnitNumber() + " but received from "
                                           + rsp.getIn().getUnitNumber());
                }

                // Returns only when the reply echoes the same index, so a stale or crossed reply
                // is rejected rather than taken as the wrong channel.
                if(rsp instanceof PupReadChannelsResponse){
                    PupReadChannelsResponse chRsp = (PupReadChannelsResponse)rsp;
                    int rspIndex = chRsp.getIndex();
                    int data = chRsp.getData();

                    if(rspIndex != index){
                        throw new PupException("cannot learn channel " + index +
                                               ": returned index not equal to requested index");
                    }
                    return data;
                }
                else if(rsp instanceof PupErrorResponse){
                    PupErrorResponse errRsp = (PupErrorResponse)rsp;
                    throw new PupException("cannot learn channel " + index + ":" +
                                           errRsp.toString());
                }
                else{
                    // Every non-success path throws PupException, which getChannelMapByLearning
                    // catches per index except for index 0.
                    throw new PupException("cannot learn channel " + index +
                                           ": invalid response message type");
                }
            }
            else{
                throw new PupException("cannot learn channel " + index +
                                       ": checksum error");
            }
        }
        else{
            throw new PupException("cannot learn channel " + index +
                                   ": no response");
        }
    }


    /**
     *  reads the value of the 'ON' attribute of the channel from the
     *  PUP device, this value is the description of the channel (if
     *  exists)
     */
    private String readChannelDescription(int channel)
        throws Exception
    {
        // make the read attribute message
        PupReadAttributeMessage msg = new PupReadAttributeMessage(device.getUnitNumber(),
            channel, "ON");

        // send the read-attribute message to the device remote peer
        // the received response is wrapped in a PupResponse-derived object
        PupResponse rsp = (PupResponse)device.pupNetwork().sendSync(msg);

        if(rsp != null){
            if(rsp.getIn().verifyChecksum()){
                if(rsp.getIn().getUnitNumber() != device.getUnitNumber()){
                    throw new PupException("DiscoverPointsJob Error: Request to unit "
                                           + device.getUnitNumber() + " but received from "
                                           + rsp.getIn().getUnitNumber());
                }

                if(rsp instanceof PupTextDataResponse){
                    PupTextDataResponse attRsp = (PupTextDataResponse)rsp;
                    // Returned as received, possibly blank; the caller handles descriptions
                    // shorter than two characters.
                    return attRsp.getText();
                }
                else if(rsp instanceof PupErrorResponse){
                    PupErrorResponse errRsp = (PupErrorResponse)rsp;
                    throw new PupException("device:" + device.getUnitNumber() + ", cannot learn "
                                           + "description of channel " + Integer.toHexString(channel)
                                           + ":" + errRsp.toString());
                }
                else{
                    // ON not available, throw exception
                    throw new PupException("device:" + device.getUnitNumber()
                                           + ",cannot learn description of channel "
                                           + Integer.toHexString(channel)
                                           + ": invalid response message type");
                }
            }
            else{
                throw new PupException("device:" + device.getUnitNumber()
                                       + ",cannot learn description of channel "
                                       + Integer.toHexString(channel)
                                       + ": checksum error");
            }
        }
        else{
            throw new PupException("device:" + device.getUnitNumber()
                                   + ",cannot learn description of channel "
                                   + Integer.toHexString(channel)
                                   + ": no response");
        }
    }


    /**
     *  takes a point description (name) and reformats it according
     *  to the rules designated in the specs of the point name prefix
     */
    private String createPointNamePrefix(String desc)
    {
        // if point description has a hexadecimal description
        if(desc.length() == 4){
            try{
                Integer.parseInt(desc, 16);
                return "Chan" + desc.toUpperCase();
            } catch(java.lang.NumberFormatException e) {}
        }

        desc = TextUtil.toFriendly(desc);
        StringBuffer sb = new StringBuffer();
        // Tokens are split on whitespace after the friendly conversion.
        java.util.StringTokenizer st = new java.util.StringTokenizer(desc);
        while(st.hasMoreTokens()){
            String token = st.nextToken();

            try{
                // if token is a int or hex number (such as counts), add the complete token
                Integer.parseInt(token, 10);
                Integer.parseInt(token, 16);
                sb.append(token.toUpperCase());
            }
            catch(Exception e){
                // the token is not a recognizable number...
                // if token length > 3, prefix = token[0:3] + token.numbers
                // finally, capitalize token[0] for camel case
                if(token.length() > 3){
                    // A token longer than three characters keeps its first three characters,
                    // capitalized, followed by only the digits from the rest; for example "Zone12"
                    // gives the capitalized "Zon" followed by "12", and letters after the third
                    // character are dropped.
                    sb.append(TextUtil.capitalize(token.substring(0, 3)));
                    for(int i = 3; i < token.length(); i++){
                        if(Character.isDigit(token.charAt(i))){
                            sb.append(token.charAt(i));
                        }
                    }
                }
                else{
                    // Tokens of three characters or fewer are kept whole, only capitalized.
                    sb.append(TextUtil.capitalize(token));
                }
            }
        }
        // Tokens are joined with no separator, giving a camel-case style prefix; an empty or
        // all-whitespace description gives an empty string.
        return sb.toString();
    }
    
    /**
     * Writes every message to the job log and, when the device has a network, also to the network
     * log under a fixed prefix.
     */
    private void logMessage(String message)
    {
        log().message(message);
        
        if (device.pupNetwork() != null) {
            int severity = device.pupNetwork().getLog().getSeverity();
            // Severity is set to 1 just for this one message and then put back, so the network
            // log's configured level is left as it was.
            device.pupNetwork().getLog().setSeverity(1);
            device.pupNetwork().getLog().message("Discover Points Job:" + message);
            device.pupNetwork().getLog().setSeverity(severity);
        }
    }

    /**
     * Required by every method here; run checks it first so the other methods can use it without a
     * null check.
     */
    private BPupDevice device;
    /**
     * Supplies the channel range and the cm/ct codes, and receives the learned cm and ct.
     */
    private BPupPointDiscoveryConfig config;
    /**
     * Filled by exactly one of the two channel map builders in run, then only read by
     * learnChannels.
     */
    private java.util.Vector<Channel> channelMap;
    
    /**
     * Holds one channel's number, description and point name prefix; the three values are fixed at
     * construction and passed unchanged into every point learned for the channel.
     */
    private class Channel
    {
        Channel(int channel, String desc, String prefix){
            this.channel = channel;
            this.desc = desc;
            this.prefix = prefix;
        }

        int getChannel() { return channel; }
        String getDesc() { return desc; }
        String getPrefix() { return prefix; }

        /**
         * Used in log lines and exception messages, for example "channel:f201:Supply:Sup" for
         * channel 0xf201.
         */
        public String toString(){
            return "channel:" + Integer.toHexString(channel)
                   + ":" + desc + ":" + prefix;
        }
        int channel;
        String desc;
        String prefix;
    }
}
