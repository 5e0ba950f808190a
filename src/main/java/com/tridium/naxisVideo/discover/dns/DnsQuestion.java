package com.tridium.naxisVideo.discover.dns;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * The Domain Name System (DNS) Question Record.
 * <p>
 * This record has a fix structure for requesting several kind of records.
 * <p>
 * The 3 fields of a DnsQuestion are:
 * <p>
 * 1- qName    : this field denotes the name of a domain you want to make as question.
 * 2- qType    : this field contains the record that should be return by the resources server.
 * 3- qClass   : this field contains the class of the query.
 *
 */
public class DnsQuestion {

//////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////

    /**
     * The default constructor for this implementation
     * of a DnsQuestion.
     */
    private DnsQuestion()
    {
        // These defaults are overwritten by read(). A blank instance only exists briefly inside
        // readQuestion.
        qName = "";
        // 255 (ANY), query for all entries.
        qType = 0xFF;
        qClass = 0xFF ;
    }

    private DnsQuestion(String qName, int qType, int qClass)
    {
        this.qName = qName;
        this.qType = qType;
        this.qClass = qClass;
    }

//////////////////////////////////////////////////////////
// Public.
//////////////////////////////////////////////////////////

    /**
     * Read a DnsQuestion from the specified binary data input.
     */
    public static DnsQuestion readQuestion(DataInput in)
            throws IOException
    {
        DnsQuestion question = new DnsQuestion();
        question.read(in);
        return question;
    }

//////////////////////////////////////////////////////////
// Multicast DNS Implementation
//////////////////////////////////////////////////////////

    public static DnsQuestion makeQuestion(String qName, int qType, int qClass)
    {
        return new DnsQuestion(qName, qType, qClass);
    }

    /**
     * Make a particular DnsQuestion.
     * This question will have:
     * its query type = PTR
     * its query class = 0x0001
     */
    public static DnsQuestion make_PTR_Question(String qName)
    {
      return makeQuestion(qName, PTR_TYPE, IN_CLASS);
    }

    /**
     * Make a particular DnsQuestion.
     * This question will have:
     * its query type = SRV
     * its query class = 0x0001
     */
    public static DnsQuestion make_SRV_Question(String qName)
    {
      return makeQuestion(qName, SRV_TYPE, IN_CLASS);
    }

//////////////////////////////////////////////////////////
// Public.
//////////////////////////////////////////////////////////

    /**
     * Read this info from the DataInput.
     */
    public void read(DataInput in)
            throws IOException
    {
        StringBuffer domainNameBuilder = new StringBuffer();
        for (int octet ; (octet = in.readUnsignedByte()) != 0x0;)
        {
            if ((octet & 0xC0) == 0xC0)
            {
                // A compression pointer is two bytes and ends the name in this record.
                in.readUnsignedByte();
                break;
            }
            for (int i = 0, length = octet; i < length; ++i)
            {
                // Each byte is mapped directly to a char, ISO-8859-1 style, with no charset
                // decoding.
                domainNameBuilder.append((char)in.readUnsignedByte());
            }
            domainNameBuilder.append('.');
        }
        qName = domainNameBuilder.toString();
        qType = in.readUnsignedShort();
        qClass = in.readUnsignedShort();
    }

    /**
     * Write this info to the DataOutput.
     */
    public void write(DataOutput out)
            throws IOException
    {
        // Empty labels are skipped, so "a..b." writes the same bytes as "a.b". A trailing dot from
        // read() adds no extra label.
        StringTokenizer st = new StringTokenizer(qName, ".");
        while (st.hasMoreTokens())
        {
            String label = st.nextToken();
            // Only the low byte of the length is written, so a label must be 63 characters or
            // fewer to stay valid.
            out.writeByte(label.length());
            // writeBytes drops the high byte of each char, the inverse of the char mapping in
            // read().
            out.writeBytes(label);
        }
        out.writeByte(0);
        out.writeShort(qType);
        out.writeShort(qClass);
    }


    /**
     * Read this info from the ByteArrayInputStream.
     */
    public void read(ByteArrayInputStream in)
            throws IOException
    {
        read(new DataInputStream(in));
    }

    /**
     * Read this info from the serialized data.
     */
    public void read(byte[] data)
            throws IOException
    {
        read(new ByteArrayInputStream(data));
    }

//////////////////////////////////////////////////////////
// Attributes/Methods
//////////////////////////////////////////////////////////

    /**
     * The domain name.
     */
    public String geDomainName()
    {
        return qName;
    }

    /**
     * The query request type.
     * QTYPE is a two octet code which specifies the type of the query.
     * This could be a resource record or other request such as a zone transfer.
     */
    public int getQueryType()
    {
        return qType;
    }

    /**
     * The query class.
     * QCLASS is a two octet code that specifies the class of the query.
     * <ul>
     * <li>IN = the Internet.
     * </ul>
     */
    public int getQueryClass()
    {
        return qClass;
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
    /** Resource class codes */
    private static final int PTR_TYPE = 0x000c;    // 12
    private static final int SRV_TYPE  = 0x0021;  // 33
    private static final int IN_CLASS = 0x0001;      // 1

    private String qName;
    private int qType;
    private int qClass;

}
