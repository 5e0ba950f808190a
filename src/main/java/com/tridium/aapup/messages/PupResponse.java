/*
 * Base for parsed replies from a PUP controller: it wraps the received bytes in a PupInputStream
 * that subclasses read field by field, often through field initializers that run right after this
 * constructor, so their textual order is the read order. A request class's getResponse chooses
 * which subclass to build from the reply's type byte. The class also holds the lexicon and the
 * table of exception cause texts that PupReportExceptionResponse consults, and it returns itself
 * as the response, so the driver receives the parsed object directly.
 */
package com.tridium.aapup.messages;

import com.tridium.aapup.AaPupConst;
import com.tridium.basicdriver.message.Message;
import com.tridium.basicdriver.message.ReceivedMessage;

import java.io.OutputStream;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.IntHashMap;
import javax.baja.util.Lexicon;

/**
 * All responses recieved from a PUP controller are contained in a PupResponse. This message
 * is extended to have classes that parse PUP responses.
 */
public class PupResponse extends Message
  implements AaPupConst
{

  /**
   * Create a PupResponse from a received message.
   */
  public PupResponse(PupReceivedMessage rcvdMsg)
  {
    in = new PupInputStream(rcvdMsg.getData());
    // The stream and the raw array come from the same received data; the raw array is used only
    // for the hex dump in toDebugString, while all parsing goes through the stream.
    bytes = rcvdMsg.getData();
  }


  /**
   * The response is returned as is.
   */
  public final Message toResponse(ReceivedMessage rsp)
  {
    // The received message passed in is not read, because this object was already built from one.
    return this;
  } // toResponse()


  /**
   * Returns the single stream instance, so reads made through it by field initializers,
   * constructors and accessors such as isFirst all act on the same object.
   */
  public PupInputStream getIn()
  {
    return in;
  }

  /**
   * Writes nothing to out.
   */
  public void write(OutputStream out)
  {

  }

  /**
   * Dumps the whole received frame as hex, however far the stream has been read.
   */
  public String toDebugString()
  {
    StringBuffer sb = new StringBuffer("PUP Rx:");
    sb.append(ByteArrayUtil.toHexString(bytes));
    return sb.toString();
  } // toDebugString()


  PupInputStream in;
  byte[] bytes;


  /**
   * Declared before causeTable and the static block because static initializers run in textual
   * order, and the block below needs lex already set.
   */
  static Lexicon lex = Lexicon.make("aapup");
  /**
   * Maps indices 0 to 63 to lexicon texts under keys exceptionCauseCode.0 through
   * exceptionCauseCode.63; the 64 entries cover the six-bit index that getCause takes from bits 1
   * to 6 of a cause code.
   */
  static final IntHashMap causeTable = new IntHashMap();

  /**
   * Filled once when the class loads, so every response shares one table.
   */
  static
  {
    causeTable.put(0, lex.getText("exceptionCauseCode.0"));
    causeTable.put(1, lex.getText("exceptionCauseCode.1"));
    causeTable.put(2, lex.getText("exceptionCauseCode.2"));
    causeTable.put(3, lex.getText("exceptionCauseCode.3"));
    causeTable.put(4, lex.getText("exceptionCauseCode.4"));
    causeTable.put(5, lex.getText("exceptionCauseCode.5"));
    causeTable.put(6, lex.getText("exceptionCauseCode.6"));
    causeTable.put(7, lex.getText("exceptionCauseCode.7"));
    causeTable.put(8, lex.getText("exceptionCauseCode.8"));
    causeTable.put(9, lex.getText("exceptionCauseCode.9"));
    causeTable.put(10, lex.getText("exceptionCauseCode.10"));
    causeTable.put(11, lex.getText("exceptionCauseCode.11"));
    causeTable.put(12, lex.getText("exceptionCauseCode.12"));
    causeTable.put(13, lex.getText("exceptionCauseCode.13"));
    causeTable.put(14, lex.getText("exceptionCauseCode.14"));
    causeTable.put(15, lex.getText("exceptionCauseCode.15"));
    causeTable.put(16, lex.getText("exceptionCauseCode.16"));
    causeTable.put(17, lex.getText("exceptionCauseCode.17"));
    causeTable.put(18, lex.getText("exceptionCauseCode.18"));
    causeTable.put(19, lex.getText("exceptionCauseCode.19"));
    causeTable.put(20, lex.getText("exceptionCauseCode.20"));
    causeTable.put(21, lex.getText("exceptionCauseCode.21"));
    causeTable.put(22, lex.getText("exceptionCauseCode.22"));
    causeTable.put(23, lex.getText("exceptionCauseCode.23"));
    causeTable.put(24, lex.getText("exceptionCauseCode.24"));
    causeTable.put(25, lex.getText("exceptionCauseCode.25"));
    causeTable.put(26, lex.getText("exceptionCauseCode.26"));
    causeTable.put(27, lex.getText("exceptionCauseCode.27"));
    causeTable.put(28, lex.getText("exceptionCauseCode.28"));
    causeTable.put(29, lex.getText("exceptionCauseCode.29"));
    causeTable.put(30, lex.getText("exceptionCauseCode.30"));
    causeTable.put(31, lex.getText("exceptionCauseCode.31"));
    causeTable.put(32, lex.getText("exceptionCauseCode.32"));
    causeTable.put(33, lex.getText("exceptionCauseCode.33"));
    causeTable.put(34, lex.getText("exceptionCauseCode.34"));
    causeTable.put(35, lex.getText("exceptionCauseCode.35"));
    causeTable.put(36, lex.getText("exceptionCauseCode.36"));
    causeTable.put(37, lex.getText("exceptionCauseCode.37"));
    causeTable.put(38, lex.getText("exceptionCauseCode.38"));
    causeTable.put(39, lex.getText("exceptionCauseCode.39"));
    causeTable.put(40, lex.getText("exceptionCauseCode.40"));
    causeTable.put(41, lex.getText("exceptionCauseCode.41"));
    causeTable.put(42, lex.getText("exceptionCauseCode.42"));
    causeTable.put(43, lex.getText("exceptionCauseCode.43"));
    causeTable.put(44, lex.getText("exceptionCauseCode.44"));
    causeTable.put(45, lex.getText("exceptionCauseCode.45"));
    causeTable.put(46, lex.getText("exceptionCauseCode.46"));
    causeTable.put(47, lex.getText("exceptionCauseCode.47"));
    causeTable.put(48, lex.getText("exceptionCauseCode.48"));
    causeTable.put(49, lex.getText("exceptionCauseCode.49"));
    causeTable.put(50, lex.getText("exceptionCauseCode.50"));
    causeTable.put(51, lex.getText("exceptionCauseCode.51"));
    causeTable.put(52, lex.getText("exceptionCauseCode.52"));
    causeTable.put(53, lex.getText("exceptionCauseCode.53"));
    causeTable.put(54, lex.getText("exceptionCauseCode.54"));
    causeTable.put(55, lex.getText("exceptionCauseCode.55"));
    causeTable.put(56, lex.getText("exceptionCauseCode.56"));
    causeTable.put(57, lex.getText("exceptionCauseCode.57"));
    causeTable.put(58, lex.getText("exceptionCauseCode.58"));
    causeTable.put(59, lex.getText("exceptionCauseCode.59"));
    causeTable.put(60, lex.getText("exceptionCauseCode.60"));
    causeTable.put(61, lex.getText("exceptionCauseCode.61"));
    causeTable.put(62, lex.getText("exceptionCauseCode.62"));
    causeTable.put(63, lex.getText("exceptionCauseCode.63"));
  }
} // class PupResponse
