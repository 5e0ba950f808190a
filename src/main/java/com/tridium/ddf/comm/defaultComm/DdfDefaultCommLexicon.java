/*
 * Supplies localized message text for the default communication classes by pairing lexicon keys
 * with helpers that look them up in one Lexicon built from this class. Parameterized helpers fill
 * the text's placeholders with a request's hash code, an exception's localized message, a type
 * spec or the current thread name. Messages without arguments are read once into static strings
 * when the class loads.
 */
package com.tridium.ddf.comm.defaultComm;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddf.comm.rsp.IDdfTransmitAckResponse;

import javax.baja.util.Lexicon;

/**
 * Lexicon keys and localized texts for the default communication classes.
 */
public class DdfDefaultCommLexicon
{
  /**
   * The private constructor keeps the class from being instantiated, since every member is static.
   */
  private DdfDefaultCommLexicon() {}
  /**
   * Must stay declared above the static text fields, because static initializers run in textual
   * order. Moved below them, it would still be null when those fields call getText during class
   * loading.
   */
  public static final Lexicon LEX = Lexicon.make(DdfDefaultCommLexicon.class);
  
  public static final String RESPONSE_ERROR = "ResponseError";
  public static final String PARSE_ERROR = "ParseError";
  public static final String BEGIN_TRANSACTION = "BeginTransaction";
  public static final String SEND_ONLY_TRANSACTION_NOTIFICATION = "SendOnlyTransactionNotification";
  public static final String REQUEST_TIMED_OUT = "RequestTimedOut";
  public static final String REQUEST_TIME_OUT = "RequestTimeOut";
  public static final String RECEIVED_RESPONSE_FOR_REQEUST = "ReceivedResponseForRequest";
  public static final String RECEIVED_LATE_RESPONSE_FOR_REQEUST = "ReceivedLateResponseForRequest";
  public static final String RECEIVED_ERROR_RESPONSE_FOR_REQEUST = "ReceivedErrorResponseForRequest";
  public static final String UNSUPPORTED_STRING_FORMAT = "UnsupportedStringFormat";
  public static final String ACK_REPLY_TRANSMIT = "AckReplyTransmit";
  public static final String ACK_REPLY_TRANSMIT_ERROR = "AckReplyTransmitError";
  public static final String MUT_TAG_CANNOT_BE_NULL = "MutTagCannotBeNull";
  public static final String RECEIVE_ERROR = "ReceiveError";
  public static final String INTERRUPTED = "Interrupted";
  public static final String INTERNAL_DEV_TRANSMIT_ACK_REQUEST_KEY = "InternalDdfTransmitActRequest";
  public static final String NO_COMM_AVAILABLE_WHILE_INVALID_STATUS = "NoCommunicationsWhileInvalidStatus";
  
  /**
   * Puts the exception's localized message into the ResponseError text as its single argument.
   */
  public static final String responseError(DdfResponseException ere)
  {
    return LEX.getText(RESPONSE_ERROR,new Object[]{ere.getLocalizedMessage()});
  }
  
  public static final String parseError(Exception e) 
  {
    return LEX.getText(PARSE_ERROR,new Object[]{e.getLocalizedMessage()});
  }

  public static final String beginTransaction(BIDdfRequest ddfReq)
  {
    // The request is named by its hashCode as a decimal string, so a request hashing to 42 fills
    // the placeholder with "42". The timeout and response messages below use the same form, which
    // lets their log lines be matched to one transaction.
    return LEX.getText(BEGIN_TRANSACTION,new Object[]{Integer.toString(ddfReq.hashCode())});
  }
  
  /**
   * Looked up once at class load, so every caller shares one fixed string instead of doing a
   * lookup per use.
   */
  public static final String sendOnlyTransactionNotification = LEX.getText(SEND_ONLY_TRANSACTION_NOTIFICATION);
  
  public static String requestTimedOut(BIDdfRequest ddfReq)
  {
    return LEX.getText(REQUEST_TIMED_OUT, new Object[] {Integer.toString(ddfReq.hashCode())});
  }
  
  public static final String requestTimeOut = LEX.getText(REQUEST_TIME_OUT);
  
  public static final String receivedResponseForRequest(BIDdfRequest req)
  {
    return LEX.getText(RECEIVED_RESPONSE_FOR_REQEUST, new Object[] {Integer.toString(req.hashCode())});
  }

  public static final String receivedLateResponseForRequest(BIDdfRequest req)
  {
    return LEX.getText(RECEIVED_LATE_RESPONSE_FOR_REQEUST, new Object[] {Integer.toString(req.hashCode())});
  }

  public static final String receivedErrorResponseForRequest(BIDdfRequest req, DdfResponseException ere)
  {
    // Takes two arguments in order: the request's hash code first, then the exception's localized
    // message.
    return LEX.getText(RECEIVED_ERROR_RESPONSE_FOR_REQEUST, new Object[] {Integer.toString(req.hashCode()), ere.getLocalizedMessage()});
  }
  
  public static String unsupportedStringFormat(String point, String value) {
    return LEX.getText(UNSUPPORTED_STRING_FORMAT, new Object[] {point, value});
  }
  
  public static String ackReplyTransmit(IDdfTransmitAckResponse ackResponse) {
    return LEX.getText(ACK_REPLY_TRANSMIT);
  }
  
  public static String ackReplyTransmitError(IDdfTransmitAckResponse ackResponse) {
    return LEX.getText(ACK_REPLY_TRANSMIT_ERROR);
  }
  
  public static String mutTagCannotBeNull(BIDdfRequest requestWithNullTag) {
    // Names the offending request by its type spec rather than by its hash code.
    return LEX.getText(MUT_TAG_CANNOT_BE_NULL, new Object[] {requestWithNullTag.getType().getTypeSpec()});
  }
  
  public static final String receiveError = LEX.getText(RECEIVE_ERROR);
  /**
   * Evaluated on each call, so the text names whichever thread calls it, unlike the static strings
   * fixed at class load.
   */
  public static String interrupted() { return LEX.getText(INTERRUPTED, new Object[] {Thread.currentThread().getName()}); }
  public static final String internalDdfTransmitAckRequest = LEX.getText("internalDdfTransmitActRequest");
  public static final String noCommunicationsAvailableWhileInvaldStatus = LEX.getText(NO_COMM_AVAILABLE_WHILE_INVALID_STATUS);
  
}
