package com.tridium.naxisVideo.discover.dns;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.net.DatagramPacket;

/**
 * The most basic message of the Domain Name Service (DNS) protocol.
 * <p>
 * This header contains the informations of a typical DNS message.
 * It is based on the original 12 byte DNS header layout, and is also used
 * for Multicast DNS queries.
 * <p>
 * The header identifies if this is a Query or a Response message and
 * holds the number of question, answer, authority and additional records
 * that follow it.
 */
public class DnsHeader {

    /**
     * Print the fields of a Multicast DNS Query header.
     */
    public static void main(String[] args)
            throws IOException {
        // Builds the fixed query header without any network access, so this shows the values that
        // a query sent by DnsMessage starts from.
        DnsHeader header = makeMulticastDnsQueryHeader();
        System.out.println(header.getId());
        System.out.println(header.getFlags());
        System.out.println(header.getQuestionCount());
        System.out.println(header.getAnswerCount());
        System.out.println(header.getAuthorityCount());
        System.out.println(header.getAdditionalRecordCount());
    }

////////////////////////////////////////////////////////////////
// Multicast DNS Implementation
////////////////////////////////////////////////////////////////

    /**
     * Create a Multicast DNS Query header message.
     */
    public static DnsHeader makeMulticastDnsQueryHeader()
            throws IOException {
        // The twelve bytes are six big-endian 16 bit fields in wire order: id, flags, then the
        // four section counts.
        byte[] buf = {
                0x00, 0x00, // id set to zero for multicast dns
                0x00, 0x00, // this is a query flag
                0x00, 0x01, // question count is one
                0x00, 0x00, // answer count is zero
                0x00, 0x00, // authority count is zero
                0x00, 0x00  // additional record count is zero
        };
        DnsHeader multicastHeader = new DnsHeader();
        // The array is exactly 12 bytes, so the length check in read(byte[]) passes and all six
        // fields are filled.
        multicastHeader.read(buf);
        return multicastHeader;
    }


////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////

    /**
     * Read a DnsHeader from the specified binary data input.
     */
    public static DnsHeader readHeader(DataInput in)
            throws IOException {
        DnsHeader header = new DnsHeader();
        header.read(in);
        return header;
    }

    /**
     * Fields are read in the fixed wire order; each one is unsigned, giving a range of 0 to 65535.
     * Fewer than 12 bytes left raises an EOFException partway through, leaving the earlier fields
     * already overwritten.
     */
    public void read(DataInput in)
            throws IOException {
        id = in.readUnsignedShort();
        flags = in.readUnsignedShort();
        qdCount = in.readUnsignedShort();
        anCount = in.readUnsignedShort();
        nsCount = in.readUnsignedShort();
        arCount = in.readUnsignedShort();
    }

    /**
     * writeShort keeps only the low 16 bits, so values read through read() round-trip exactly.
     */
    public void write(DataOutput out)
            throws IOException {
        out.writeShort(id);
        out.writeShort(flags);
        out.writeShort(qdCount);
        out.writeShort(anCount);
        out.writeShort(nsCount);
        out.writeShort(arCount);
    }

    public void read(ByteArrayInputStream in)
            throws IOException {
        read(new DataInputStream(in));
    }

    public void read(DatagramPacket packet)
            throws IOException {
        // The whole backing array is passed, not just the received length. A reused buffer can
        // hold stale bytes past getLength(), but only the first 12 are read.
        read(packet.getData());
    }

    /**
     * Read the header from raw bytes; data shorter than
     * the 12 byte header is ignored.
     */
    public void read(byte[] data)
            throws IOException {
        // Null or short input returns silently and leaves the current field values as they were,
        // zero for a new header.
        if (data == null) {
            return;
        } else if (data.length < 12) {
            return;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        read(bis);

    }


////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

    /**
     * The 16 bit number that identifies the DnsHeader.
     */
    public int getId() {
        return id;
    }


    /**
     * The raw flags bits in the DnsHeader.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * QR bit of the flags:
     * 0 = Query
     * 1 = Reply
     */
    public int getQueryFlag() {
        // Bit 15 of the flags. For example flags 0x8400 gives 1, a response.
        return (flags & 0x8000) >> 15;
    }

    /**
     * Is this DNS message a query ?
     */
    public boolean isQuery() {
        return getQueryFlag() == 0;
    }

    /**
     * Is this DNS message a response ?
     */
    public boolean isResponse() {
        return !isQuery();
    }

    /**
     * OPCODE bits of the Flags:
     * 0 = standard query
     * 1 = inverse query
     * 2 = server status request
     * 3-15 = reserved
     */
    public int getOpcode() {
        // Bits 14 to 11 give a value from 0 to 15. For example flags 0x0800 gives 1.
        return ((flags & 0x7800) >> 11);
    }

    /**
     * Is this Opcode bits set to zero ?
     */
    public boolean isStandardQuery() {
        return (getOpcode() == 0);
    }

    /**
     * Is this Opcode bits set to one ?
     */
    public boolean isInverseQuery() {
        return (getOpcode() == 1);
    }

    /**
     * Is this Opcode bits set to two ?
     */
    public boolean isServerStatusRequest() {
        return (getOpcode() == 2);
    }

    /**
     * AA bit of the flags.
     */
    public int getAuthoritativeAnswerFlag() {
        // Bit 10. For example flags 0x8400 (a typical multicast reply) gives 1.
        return (flags & 0x0400) >> 10;
    }

    /**
     * Is this authoritative Answer bit set to one ?
     */
    public boolean isAuthoritativeAnswer() {
        return getAuthoritativeAnswerFlag() == 1;
    }

    /**
     * TC bit of the flags.
     */
    public int getTruncationFlag() {
        return (flags & 0x0200) >> 9;
    }

    /**
     * Is this Truncation bit set to one ?
     */
    public boolean isTruncated() {
        return getTruncationFlag() == 1;
    }

    /**
     * RD bit of the flags.
     */
    public int getRecursionDesiredFlag() {
        return (flags & 0x0100) >> 8;
    }

    /**
     * Is this Recursion Desired bit set to one ?
     */
    public boolean isRecursionDesired() {
        return getRecursionDesiredFlag() == 1;
    }

    /**
     * RA bit of the flags.
     */
    public int getRecusionAvailableFlag() {
        return (flags & 0x0080) >> 7;
    }

    /**
     * Is this Recursion Available bit set to one ?
     */
    public boolean isRecursionAvailable() {
        return getRecusionAvailableFlag() == 1;
    }

    /**
     * Z bit flags are reserved.
     */
    public int getReservedFlag() {
        // Bits 6 to 4 give a value from 0 to 7, not a single bit.
        return (flags & 0x0070) >> 4;
    }


    /**
     * Computed with the next 4 flags R-Code
     * the response code
     */
    public int getResponseCode() {
        // The low 4 bits give a value from 0 to 15. For example flags 0x8183 gives 3, so
        // isNameError is true.
        return flags & 0x000F;
    }

    /**
     * Is this response code bits set to zero ?
     */
    public boolean isNoError() {
        return getResponseCode() == 0;
    }

    /**
     * Is this response code bits set to one ?
     */
    public boolean isFormatError() {
        return getResponseCode() == 1;
    }

    /**
     * Is this response code bits set to two ?
     */
    public boolean isServerFailure() {
        return getResponseCode() == 2;
    }

    /**
     * Is this response code bits set to three ?
     */
    public boolean isNameError() {
        return getResponseCode() == 3;
    }

    /**
     * Is this response code bits set to four ?
     */
    public boolean isNotImplemented() {
        return getResponseCode() == 4;
    }

    /**
     * Is this response code bits set to five ?
     */
    public boolean isOperationRefused() {
        return getResponseCode() == 5;
    }

    /**
     * Number of entries in the question section.
     */
    public int getQuestionCount() {
        return qdCount;
    }

    /**
     * Number of resources records in the answer section.
     */
    public int getAnswerCount() {
        return anCount;
    }

    /**
     * Number of name server resources records in the Authority records section.
     */
    public int getAuthorityCount() {
        return nsCount;
    }

    /**
     * Number of resources records in the additional records section.
     */
    public int getAdditionalRecordCount() {
        return arCount;
    }


////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    private int id;
    /**
     * Stored as read: only the low 16 bits are ever set by read().
     */
    private int flags;
    private int qdCount;
    private int anCount;
    private int nsCount;
    private int arCount;

}
