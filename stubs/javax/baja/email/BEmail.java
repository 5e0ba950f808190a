// Stand-in for the email module (javax.baja.email): one email message: recipients, subject,
// date, a text body and extra headers.
package javax.baja.email;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.mail.internet.InternetHeaders;

public class BEmail
  extends BStruct
{
  public static final Property from = newProperty(0, BEmailAddress.DEFAULT, null);
  public BEmailAddress getFrom() { return (BEmailAddress)get(from); }
  public void setFrom(BEmailAddress v) { set(from, v, null); }

  public static final Property to = newProperty(0, BEmailAddressList.DEFAULT, null);
  public BEmailAddressList getTo() { return (BEmailAddressList)get(to); }
  public void setTo(BEmailAddressList v) { set(to, v, null); }

  public static final Property cc = newProperty(0, BEmailAddressList.DEFAULT, null);
  public BEmailAddressList getCc() { return (BEmailAddressList)get(cc); }
  public void setCc(BEmailAddressList v) { set(cc, v, null); }

  public static final Property bcc = newProperty(0, BEmailAddressList.DEFAULT, null);
  public BEmailAddressList getBcc() { return (BEmailAddressList)get(bcc); }
  public void setBcc(BEmailAddressList v) { set(bcc, v, null); }

  public static final Property subject = newProperty(0, "", null);
  public String getSubject() { return getString(subject); }
  public void setSubject(String v) { setString(subject, v, null); }

  public static final Property date = newProperty(0, BAbsTime.DEFAULT, null);
  public BAbsTime getDate() { return (BAbsTime)get(date); }
  public void setDate(BAbsTime v) { set(date, v, null); }

  public static final Property body = newProperty(0, BTextPart.DEFAULT, null);
  public BTextPart getBody() { return (BTextPart)get(body); }
  public void setBody(BTextPart v) { set(body, v, null); }

  /** Attachments (BBlobPart values) sent with the message. */
  public static final Property attachments = newProperty(0, new javax.baja.sys.BVector(), null);
  public javax.baja.sys.BVector getAttachments() { return (javax.baja.sys.BVector)get(attachments); }
  /** Extra headers sent with the message. */
  public InternetHeaders getHeaders() { return headers; }

  private final InternetHeaders headers = new InternetHeaders();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmail.class);
}
