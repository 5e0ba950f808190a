// Stand-in for the email module (javax.baja.email): an outgoing (SMTP) account; send() delivers
// a BEmail to the account's mail server with the JavaMail library.
package javax.baja.email;

import java.util.Enumeration;
import java.util.Properties;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class BOutgoingAccount
  extends BEmailAccount
{
  public static final Property transport = newProperty(0, BTransport.smtp, null);
  public BTransport getTransport() { return (BTransport)get(transport); }
  public void setTransport(BTransport v) { set(transport, v, null); }

  public static final Property useAuthentication = newProperty(0, false, null);
  public boolean getUseAuthentication() { return getBoolean(useAuthentication); }
  public void setUseAuthentication(boolean v) { setBoolean(useAuthentication, v, null); }

  /** The address the account's mail is sent from and replied to. */
  public static final Property replyTo = newProperty(0, BEmailAddress.DEFAULT, null);
  public BEmailAddress getReplyTo() { return (BEmailAddress)get(replyTo); }
  public void setReplyTo(BEmailAddress v) { set(replyTo, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutgoingAccount.class);

  /**
   * Send the mail now; a disabled account or a failed delivery throws.
   */
  public void send(BEmail mail)
  {
    if (!getEnabled())
      throw new BajaRuntimeException("Email account '" + getName() + "' is disabled");
    Properties props = new Properties();
    props.put("mail.smtp.host", getHostname());
    props.put("mail.smtp.port", String.valueOf(getPort()));
    props.put("mail.smtp.ssl.enable", String.valueOf(getUseSsl()));
    props.put("mail.smtp.auth", String.valueOf(getUseAuthentication()));
    Session session = Session.getInstance(props);
    try
    {
      MimeMessage msg = new MimeMessage(session)
      {
        // a Message-ID given in the mail's headers is kept
        protected void updateMessageID() throws MessagingException
        {
          if (getHeader("Message-ID") == null) super.updateMessageID();
        }
      };
      BEmailAddress from = mail.getFrom();
      msg.setFrom(from.isNull() ? new InternetAddress(getAccount()) : new InternetAddress(from.getAddress(), from.getPersonal(), "UTF-8"));
      addRecipients(msg, Message.RecipientType.TO, mail.getTo());
      addRecipients(msg, Message.RecipientType.CC, mail.getCc());
      addRecipients(msg, Message.RecipientType.BCC, mail.getBcc());
      msg.setSubject(mail.getSubject(), "UTF-8");
      msg.setSentDate(new java.util.Date(mail.getDate().getMillis()));
      Property[] atts = mail.getAttachments().getDynamicPropertiesArray();
      if (atts.length == 0)
        msg.setText(mail.getBody().toString(), "UTF-8");
      else
      {
        // the text, then each attachment
        javax.mail.internet.MimeMultipart parts = new javax.mail.internet.MimeMultipart();
        javax.mail.internet.MimeBodyPart text = new javax.mail.internet.MimeBodyPart();
        text.setText(mail.getBody().toString(), "UTF-8");
        parts.addBodyPart(text);
        for (Property p : atts)
        {
          BBlobPart a = (BBlobPart)mail.getAttachments().get(p);
          javax.mail.internet.MimeBodyPart part = new javax.mail.internet.MimeBodyPart();
          part.setDataHandler(new javax.activation.DataHandler(new javax.mail.util.ByteArrayDataSource(a.getBlob().copyBytes(), a.getMimeType())));
          part.setFileName(a.getFileName());
          parts.addBodyPart(part);
        }
        msg.setContent(parts);
      }
      for (Enumeration<Header> e = mail.getHeaders().getAllHeaders(); e.hasMoreElements(); )
      {
        Header h = e.nextElement();
        msg.setHeader(h.getName(), h.getValue());
      }
      if (getUseAuthentication())
        Transport.send(msg, getAccount(), getPassword().getValue());
      else
        Transport.send(msg);
    }
    catch (Exception e)
    {
      BEmailService.log.severe("Unable to send email through '" + getName() + "': " + e);
      throw new BajaRuntimeException("Unable to send email: " + e, e);
    }
  }

  private static void addRecipients(MimeMessage msg, Message.RecipientType type, BEmailAddressList list)
    throws Exception
  {
    BEmailAddress[] a = list.getAddresses();
    for (int i = 0; i < a.length; i++)
      msg.addRecipient(type, new InternetAddress(a[i].getAddress(), a[i].getPersonal(), "UTF-8"));
  }
}
