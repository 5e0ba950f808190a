// Stand-in for the framework's RTSP/RTP client (javax.baja.rtsp): one RTP packet, its header fields
// and payload, parsed from the bytes of the packet (RFC 3550 fixed header, CSRCs and extension
// skipped, padding removed).
package javax.baja.rtsp;

public class RtpPacket
{
  public RtpPacket(byte[] data, int length)
    throws java.io.IOException
  {
    if (length < 12) throw new java.io.IOException("short RTP packet");
    version = (data[0] >> 6) & 3;
    boolean padding = (data[0] & 0x20) != 0;
    boolean extension = (data[0] & 0x10) != 0;
    int csrcs = data[0] & 0x0f;
    marker = (data[1] & 0x80) != 0;
    payload_type = data[1] & 0x7f;
    sequence_number = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
    timestamp = ((long)(data[4] & 0xff) << 24) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 8) | (data[7] & 0xff);
    ssrc = ((long)(data[8] & 0xff) << 24) | ((data[9] & 0xff) << 16) | ((data[10] & 0xff) << 8) | (data[11] & 0xff);
    int off = 12 + 4 * csrcs;
    if (extension && off + 4 <= length) off += 4 + 4 * (((data[off + 2] & 0xff) << 8) | (data[off + 3] & 0xff));
    int end = padding ? length - (data[length - 1] & 0xff) : length;
    if (off > end) throw new java.io.IOException("bad RTP packet");
    payload = java.util.Arrays.copyOfRange(data, off, end);
  }

  public final int version;
  public final boolean marker;
  public final int payload_type;
  public final int sequence_number;
  public final long timestamp;
  public final long ssrc;
  public final byte[] payload;
}
