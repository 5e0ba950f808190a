package com.tridium.naxisVideo.discover.dns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.nre.util.Array;
import javax.baja.sys.Clock;

/**
 * This DnsMessage implements the basic structure of the Domain Name Service protocol.
 * A message is either a query or the response to a previous query.
 * <p>
 * This message is composed by:
 * <p>
 * 1- Header:
 * This Part contains some informations regarding this message, such as the number of questions,
 * the id number, the number of answer records and so on,...
 * <p>
 * 2- Question Section:
 * Depending of the query type is a list of records to be resolved/ needed
 * <p>
 * 3- Answer record:
 * In case of a response, this will contains the records that answer a specific
 * question.
 * <p>
 * 4- Authority record:
 * This record points to the authority/resource dns server that may known about the request name
 * <p>
 * 5- Additional Record:
 * An additional record associate to the dns authority record to complete the informations such
 * as the other additional server IP,...
 * <p>
 * EXAMPLE of a Multicast DNS query header:
 * <p>
 * ID:      0                                                                # mdns zeroed id
 * QR:      0                                                                # Query use case
 * OPCODE:  0                                                                # Standard Query
 * AA:      0                                                                #
 * TC:      0                                                                # No truncation
 * RD:      0                                                                # No recursion desired
 * RA:      0                                                                # No recursion available
 * Z:       0, 0, 0                                                          # reserved for future
 * RCODE:   0                                                                # no error
 * QDCOUNT: 1                                                                # only one question
 * ANCOUNT: 0                                                                # no answer, only questions/query
 * NSCOUNT: 0                                                                # no authority records
 * ARCOUNT: 0                                                                # no additional records
 * <p>
 * QR = The value 0 represents a query message, 1 a response message.
 * <p>
 * This DnsMessage starts with an 12 bytes long header,
 * this fixed length header is compliant to the original
 * DNS header.
 * <p>
 * Following this header, there is the Question Records section
 * and the Resource Records Section (including: the Answer Record,
 * Authority Record and Additional records).
 */
public class  DnsMessage
{

/**
 * Send the message to the multicast group, and return
 * all the responses received until the timeout elapses.
 */
    public  DnsMessage[] send(InetAddress address, int port, long timeout)
      throws IOException
{

  // Collects every reply parsed within the timeout. It stays empty when nothing answers or the
  // socket cannot be set up.
  Array<DnsMessage> responses = new Array<>(DnsMessage.class);
  // Use MulticastSocket for links with multicast address
  try (MulticastSocket socket = new MulticastSocket(port))
  {
     // The receive timeout and the overall loop deadline both use the same value. A timeout above
     // Integer.MAX_VALUE milliseconds wraps on this cast.
     socket.setSoTimeout((int)timeout);
     // The socket must join the group before sending so that replies sent to the multicast address
     // are delivered to it.
     socket.joinGroup(address);


     ByteArrayOutputStream bos = new ByteArrayOutputStream();
     DataOutputStream dos = new DataOutputStream(bos);
     // Serializes the header and then each section in wire order. The header counts are not
     // recomputed from the lists.
     write(dos);
     byte[] buf_send = bos.toByteArray();

     DatagramPacket request = new DatagramPacket(buf_send, buf_send.length, address, port);
     socket.send(request);

     // Counting starts after the send, so the full timeout is spent waiting for replies.
     long start = Clock.millis();

     // Replies longer than 512 bytes are cut to fit the buffer by DatagramSocket.receive.
     byte[] buf_recv = new byte[512];
     DatagramPacket response = new DatagramPacket(buf_recv, buf_recv.length);
     DnsMessage responseMessage = null;
     // Replies are gathered until the deadline. The last receive can run up to one more timeout
     // past it.
     while (Clock.millis()-start<timeout){
         try
         {
             socket.receive(response);
             // skip packets with the same length as the request, taken to be our own request looped back.
             while (response.getLength() == request.getLength())
             {
                 // This inner wait is not bounded by the deadline; its socket timeout ends it by
                 // throwing, and the exception is absorbed below.
                 socket.receive(response);
             }
             // The whole buffer is parsed from offset 0, whatever the received length. A parse
             // failure drops only that packet.
             responseMessage = readMessage(response);
             responses.add(responseMessage);

         }
         catch (Exception e) {}
     }

      // Reached only when the loop ends normally. Any earlier exception skips leaving the group,
      // and closing the socket ends the membership.
      socket.leaveGroup(address);
  }catch(Exception e){
      logger.log(Level.SEVERE,"Exception raised while establish the connection with the MulticastSocket.", e);
  }

  // Returns an array sized to the number of collected replies, which may be zero.
  return responses.trim();
}

    /**
     * Uses the standard multicast DNS group address and port 5353.
     */
    public  DnsMessage[] send(long timeout)
            throws IOException
    {
        // 224.0.0.251
        return send(InetAddress.getByAddress(new byte[]{-32, 0, 0, -5}), MULTICAST_PORT, timeout);
    }

////////////////////////////////////////////////////////////////
// Multicast DNS Implementation
////////////////////////////////////////////////////////////////

    /**
     * Read a DnsMessage from the specified binary data input.
     */
    public static DnsMessage readMessage(DataInput in)
            throws IOException
    {
      DnsMessage message = new DnsMessage();
      message.read(in);
      return message;
    }

    /**
     * Read a DnsMessage from a DatagramPacket.
     */
    public static DnsMessage readMessage(DatagramPacket packet)
            throws IOException
    {
      DnsMessage message = new DnsMessage();
      if (packet.getAddress() != null)
      {
        message.address = packet.getAddress().getHostAddress();
      }
      message.port = packet.getPort();
      // Reads from offset 0 of the packet's backing array and ignores getOffset and getLength.
      ByteArrayInputStream bis = new ByteArrayInputStream(packet.getData());
      DataInputStream dis = new DataInputStream(bis);
      message.read(dis);
      return message;
    }

    /**
     * Make a DnsMessage with only one question packaged within.
     */
    public static DnsMessage makeRequestMessage(String qName, int qType, int qClass)
            throws IOException
    {
      DnsMessage message = new DnsMessage();
      // The header always declares exactly one question, which matches the single question added
      // below.
      message.header = DnsHeader.makeMulticastDnsQueryHeader();
      DnsQuestion question = DnsQuestion.makeQuestion(qName, qType, qClass);
      message.questions.add(question);
      return message;
    }

    /**
     * Make a particular DnsMessage for the Multicast DNS Protocol.
     * This message will have:
     * its query type = PTR
     * its query class = 0x8001
     * and 1 question packaged within.
     */
    public static DnsMessage make_PTR_RequestMessage(String qName)
            throws IOException
    {
      // IN_CLASS here is 0x8001: class IN with the top bit set. The DnsQuestion helpers use plain
      // 0x0001 instead.
      return makeRequestMessage(qName, PTR_TYPE, IN_CLASS);
    }

    /**
     * Make a particular DnsMessage for the Multicast DNS Protocol.
     * This message will have:
     * its query type = SRV
     * its query class = 0x8001
     * and 1 question packaged within.
     */
    public static DnsMessage make_SRV_RequestMessage(String qName)
            throws IOException
    {
      return makeRequestMessage(qName, SRV_TYPE, IN_CLASS);
    }

////////////////////////////////////////////////////////////////
// Public Methods
////////////////////////////////////////////////////////////////


    public void read(DataInput in)
            throws IOException
    {
            // Each section is read in wire order using the counts from the header. A count larger
            // than the remaining data ends the read with an EOFException.
            header = DnsHeader.readHeader(in);
        
        // question records
        int questionCount = header.getQuestionCount();
        for (int i = 0; i < questionCount; i++)
        {
            DnsQuestion question = DnsQuestion.readQuestion(in);
            addQuestion(question);
        }
        // answer records
        int answerCount = header.getAnswerCount();
        for (int i = 0; i < answerCount; i++)
        {
            DnsResourceRecord answer = DnsResourceRecord.readResourceRecord(in);
            addAnswer(answer);
        }
        // authority records
        int authorityCount = header.getAuthorityCount();
        for (int i = 0; i < authorityCount; i++)
        {
            DnsResourceRecord authority = DnsResourceRecord.readResourceRecord(in);
            addAuthority(authority);
        }
        // additional records
        int additionalCount = header.getAdditionalRecordCount();
        for (int i = 0; i < additionalCount; i++)
        {
            DnsResourceRecord additional = DnsResourceRecord.readResourceRecord(in);
            addAdditional(additional);
        }
    }

    /**
     * The sections are written in the same order read() expects. Records added after the header
     * was built are written but not counted in it.
     */
    public void write(DataOutput out)
            throws IOException
    {
      header.write(out);
      
      // getQuestions returns a fresh trimmed array, so iterating it does not touch the internal
      // list.
      DnsQuestion[] questions = getQuestions();
      for (int i = 0; i < questions.length; ++i)
      {
          questions[i].write(out);
      }

      DnsResourceRecord[] answers = getAnswers();
      for (int i = 0; i < answers.length; ++i)
      {
          answers[i].write(out);
      }
      
      DnsResourceRecord[] authorities = getAuthorities();
      for (int i = 0; i < authorities.length; ++i)
      {
          authorities[i].write(out);
      }
      
      DnsResourceRecord[] additionals = getAdditionals();
      for (int i = 0; i < additionals.length; ++i)
      {
          additionals[i].write(out);
      }
      
    }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    /**
     * The machine the message was received from.
     */
    public String getAddress()
    {
        return address;
    }
    /**
     * Set from the packet's source when read from a DatagramPacket; otherwise null.
     */
    private String address;

    /**
     * The port the message was received from.
     */
    public int getPort()
    {
        return port;
    }
    /**
     * Set from the packet's source when read from a DatagramPacket; otherwise 0.
     */
    private int port;

    /**
     * 12 byte message header.
     */
    public DnsHeader getHeader()
    {
        return header;
    }
    /**
     * Null until read() runs or a factory method sets it. Calling write() before then fails.
     */
    private DnsHeader header;


    /**
     * Get the questions.
     */
    public DnsQuestion[] getQuestions()
    {
        return questions.trim();
    }

    /**
     * Add questions to the questions set.
     * @param question
     */
    public void addQuestion(DnsQuestion question)
    {
      questions.add(question);
    }
    private Array<DnsQuestion> questions = new Array<>(DnsQuestion.class);

    /**
     * Get the answers.
     */
    public DnsResourceRecord[] getAnswers()
    {
        return answers.trim();
    }

    /**
     * Add answer to the answers set.
     * @param answer
     */
    public void addAnswer(DnsResourceRecord answer)
    {
      answers.add(answer);
    }
    private Array<DnsResourceRecord> answers = new Array<>(DnsResourceRecord.class);

    /**
     * Get the authorities.
     */
    public DnsResourceRecord[] getAuthorities()
    {
        return authorities.trim();
    }

    /**
     * Add Authority to the authorities set.
     * @param authority
     */
    public void addAuthority(DnsResourceRecord authority)
    {
        authorities.add(authority);
    }
    private Array<DnsResourceRecord> authorities = new Array<>(DnsResourceRecord.class);


    /**
     * Get the additionals.
     */
    public DnsResourceRecord[] getAdditionals()
    {
        return additionals.trim();
    }

    /**
     * Add additional to the additional records set.
     * @param additional
     */
    public void addAdditional(DnsResourceRecord additional)
    {
        additionals.add(additional);
    }
    private Array<DnsResourceRecord> additionals = new Array<>(DnsResourceRecord.class);


////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////
    /** Payload class codes */
    private static final int PTR_TYPE = 0x000c;    // 12
    private static final int SRV_TYPE  = 0x0021;  // 33
    /**
     * 0x8001 is class IN (1) with the high bit set.
     */
    private static final int IN_CLASS = 0x8001;      // 32769
    private static final String MULTICAST_ADDRESS = "224.0.0.251";
    /** Multicast Port number UDP 5353 */
    private static final int MULTICAST_PORT = 5353;
    private static final Logger logger = Logger.getLogger("NAxisVideo");
}
