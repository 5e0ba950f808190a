/*
 * Parses an acknowledge reply. The field initializers read a region-count byte and then a status
 * byte from the received message's input stream as soon as the superclass constructor returns. The
 * constructor then splits the status byte into three boolean flags. An alarm record can be
 * attached later through the setter and read back, but this class never fills it itself.
 */
package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;

import javax.baja.alarm.BAlarmRecord;

public class PupAckResponse extends PupResponse implements AaPupConst
{


    public PupAckResponse(PupReceivedMessage msg)
    {
        super(msg);
        // This runs after the field initializers below have consumed both bytes, so statusFlags
        // already holds the value that was read.
        decodeStatusFlags(statusFlags);
        alarmRecord = null;
    }


    public int getNumberOfRegions()
    {
        return numberOfRegions;
    }

    public int getStatusFlags()
    {
        return statusFlags;
    }

    public boolean isTimeSyncRequested()
    {
        return timeSyncRequested;
    }

    public boolean isTokenPassRequested()
    {
        return tokenPassRequested;
    }

    public boolean isVersion8Supported() {return version8Supported;}

    // bit 1: time sync requested, bit 2: token pass requested, bit 3: version 8 supported
    private void decodeStatusFlags(int status)
    {
        // The lowest bit (value 1) is not examined. For example, status 10 (binary 1010) gives
        // time sync true, token pass false and version 8 true.
        timeSyncRequested = (status & 2) == 2;
        tokenPassRequested = (status & 4) == 4;
        version8Supported = (status & 8) == 8;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("PupAckResponse:() from " + getIn().getUnitNumber()+"\n")
                .append("  numberOfRegions:" + numberOfRegions+"\n")
                .append("  status byte    :" + statusFlags+"\n")
                .append(timeSyncRequested ? "      Time sync requested" : "      Time sync not requested")
                .append(tokenPassRequested  ? "      Token pass requested" : "      Token pass not requested")
                .append(version8Supported ? "      Version 8 Supported" : "      Version 8 Not Supported");
        return sb.toString();
    }

    public void setAlarmRecord(BAlarmRecord record)
    {
        alarmRecord = record;
    }

    public BAlarmRecord getAlarmRecord()
    {
        return alarmRecord;
    }

    /**
     * Instance initializers run in declaration order right after super(msg), so the region count
     * is read before the status byte. Swapping these two lines would swap the two values.
     */
    int numberOfRegions = getIn().read();
    int statusFlags = getIn().read();
    boolean timeSyncRequested;
    boolean tokenPassRequested;
    boolean version8Supported;
    BAlarmRecord alarmRecord;

}
