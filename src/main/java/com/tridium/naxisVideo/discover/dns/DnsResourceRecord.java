package com.tridium.naxisVideo.discover.dns;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The Domain Name System (DNS) Resource Record (RR).
 * <p>
 * Resources records in the DNS data form the data structures of Internet host names components.
 * This means RRs are initially the data used for answering queries for the information
 * that they describe (initial information as opposed to information added for optimization purposes),
 * and thus they have been designed to reflect the various data types supported by the DNS.
 * Resource records are a set of fields, which terminate the answers returned by the DNS in
 * answer to a query.
 *
 */
public class DnsResourceRecord
{

////////////////////////////////////////////////////////////////
// DnsResourceRecord
////////////////////////////////////////////////////////////////

    /**
     * Read a DnsResourceRecord from the specified binary data input.
     */
    public static DnsResourceRecord readResourceRecord(DataInput in)
            throws IOException {
        DnsResourceRecord record = new DnsResourceRecord();
        record.read(in);
        return record;
    }


    /**
     * Read the info from the data input.
     */
    public void read(DataInput in)
            throws IOException {
        StringBuffer domainNameBuilder = new StringBuffer();

        for (int octet; (octet = in.readUnsignedByte()) != 0x0;) {

            // compression pointer: skip its second byte and stop reading the name
            if (octet >= 0xC0) {
                in.readUnsignedByte();
                break;
            }

            for (int i = 0, length = octet; i < length; ++i) {
                domainNameBuilder.append((char) in.readUnsignedByte());
            }
            domainNameBuilder.append('.');
        }

        domainName = domainNameBuilder.toString();
        type = in.readUnsignedShort();
        rrClass = in.readUnsignedShort();
        // The TTL is read as a signed 32 bit value, so values of 2^31 and above come out negative.
        ttl = in.readInt();
        readResourceData(in);
    }

    protected void readResourceData(DataInput in)
            throws IOException {
        // rdLength ranges from 0 to 65535. Exactly that many bytes are consumed so that the next
        // record starts at the correct point.
        rdLength = in.readUnsignedShort();
        // rData is always a new array of length rdLength, and may be empty.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(rdLength);
        DataOutputStream dos = new DataOutputStream(bytes);
        for (int i = 0; i < rdLength; ++i) {
            dos.writeByte(in.readUnsignedByte());
        }
        rData = bytes.toByteArray();
    }

    /**
     * Dump this record information to a DataOutput.
     */
    public void write(DataOutput out)
            throws IOException {
        // domain name
        StringTokenizer st = new StringTokenizer(domainName, ".");
        // A name that was cut short at a compression pointer is written out in full, without the
        // pointer.
        while (st.hasMoreTokens()) {
            String label = st.nextToken();
            out.writeByte(label.length());
            out.writeBytes(label);
        }
        out.writeByte(0);

        out.writeShort(type);
        out.writeShort(rrClass);
        out.writeInt(ttl);
        out.writeShort(rdLength);
        // This assumes rData.length equals rdLength, which holds for records filled by read().
        out.write(rData);
    }

    /**
     * The domain name.
     */
    public String getDomainName() {
        return domainName;
    }

    /**
     * The TYPE field of the resource record.
     */
    public int getType() {
        return type;
    }

    /**
     * The class of the resource record.
     */
    public int getRecordClass() {
        return rrClass;
    }

    /**
     * The Time To Live (TTL) value, in seconds.
     */
    public int getTimeToLive() {
        return ttl;
    }

    /**
     * Length of the resource data in octets.
     */
    public  int getResourceDataLength() {
        return rdLength;
    }

    /**
     * The Resource data.
     */
    public  byte[] getResourceData() {
        return rData;
    }

    /** The domain name */
    private String domainName;
    /** type */
    private int type;
    /** class */
    private int rrClass;
    /** ttl */
    private int ttl;
    /** resource data length */
    private int rdLength;
    /** resource data */
    protected byte[] rData;

    /** Resource class codes */
    public  static final int ADDRESS_TYPE = 0x0001;  // 1
    public static final int SRV_TYPE  = 0x0021;  // 33
    public static final int TXT_TYPE = 0x0010; // 16
}
