package com.tridium.report;

import javax.baja.email.BBlobPart;
import javax.baja.email.BEmail;
import javax.baja.email.BEmailAddressList;
import javax.baja.email.BEmailService;
import javax.baja.email.BOutgoingAccount;
import javax.baja.email.BTextPart;
import javax.baja.report.BReport;
import javax.baja.report.BReportRecipient;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBlob;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.user.BUser;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

/**
 * The report recipient which sends an attached report as an email.
 *
 */
public class BEmailRecipient extends BReportRecipient
{

  /**
   * Return the BEmailAddressList
   */
  public BEmailAddressList getTo() { return (BEmailAddressList)get(to); }
    
  /**
   * Set the 'to'.
   */
  public void setTo(BEmailAddressList v) { set(to, v, null); }
  
  /**
   * Slot for the 'to' property.
   * @see com.tridium.report.BEmailRecipient#getTo
   * @see com.tridium.report.BEmailRecipient#setTo
   */
  public static final Property to = newProperty(0, BEmailAddressList.DEFAULT, null);
  
/*-----------------------------------------------------------------------------------*/

  /**
   * Return the BEmailAddressList
   */
  public BEmailAddressList getCc() { return (BEmailAddressList)get(cc); }
    
  /**
   * Set the 'cc'.
   */
  public void setCc(BEmailAddressList v) { set(cc, v, null); }
  
  /**
   * Slot for the 'cc' property.
   * @see com.tridium.report.BEmailRecipient#getCc
   * @see com.tridium.report.BEmailRecipient#setCc
   */
  public static final Property cc = newProperty(0, BEmailAddressList.DEFAULT, null);
  
/*-----------------------------------------------------------------------------------*/

  /**
   * Return the BEmailAddressList
   */
  public BEmailAddressList getBcc() { return (BEmailAddressList)get(bcc); }
    
  /**
   * Set the 'bcc'.
   */
  public void setBcc(BEmailAddressList v) { set(bcc, v, null); }
  
  /**
   * Slot for the 'bcc' property.
   * @see com.tridium.report.BEmailRecipient#getBcc
   * @see com.tridium.report.BEmailRecipient#setBcc
   */
  public static final Property bcc = newProperty(0, BEmailAddressList.DEFAULT, null);
  
/*-----------------------------------------------------------------------------------*/

  /**
   * Return the 'language'.
   */
  public String getLanguage() { return getString(language); }
    
  /**
   * Set the 'language'.
   */
  public void setLanguage(String v) { setString(language, v, null); }
  
  /**
   * Slot for the 'language' property.
   * @see com.tridium.report.BEmailRecipient#getLanguage
   * @see com.tridium.report.BEmailRecipient#setLanguage
   */
  public static final Property language = newProperty(0, "", BFacets.make("fieldWidth", BInteger.make(6)));
  
  
/*-----------------------------------------------------------------------------------*/

  /**
   * Return the 'emailAccount'.
   */
  public String getEmailAccount() { return getString(emailAccount); }
    
  /**
   * Set the 'emailAccount'.
   */
  public void setEmailAccount(String v) { setString(emailAccount, v, null); }
  
  /**
   * Slot for the 'emailAccount' property.
   * @see com.tridium.report.BEmailRecipient#getEmailAccount
   * @see com.tridium.report.BEmailRecipient#setEmailAccount
   */
  public static final Property emailAccount = newProperty(0, "",
      BFacets.make("fieldEditor", BString.make("email:OutgoingAccountFE")));
  
/*-----------------------------------------------------------------------------------*/

  /**
   * Return the 'subject'.
   */
  public BFormat getSubject() { return (BFormat)get(subject); }
    
  /**
   * Set the 'subject'.
   */
  public void setSubject(BFormat v) { set(subject, v, null); }
  
  /**
   * Slot for the 'subject' property.
   * @see com.tridium.report.BEmailRecipient#getSubject
   * @see com.tridium.report.BEmailRecipient#setSubject
   */
  public static final Property subject = newProperty(0,
      BFormat.make(Lexicon.make(BEmailRecipient.class).get("email.subject")), null);
  
  
/*-----------------------------------------------------------------------------------*/

  /**
   * Return the 'body'.
   */
  public BFormat getBody() { return (BFormat)get(body); }
    
  /**
   * Set the 'body'.
   */
  public void setBody(BFormat v) { set(body, v, null); }
  
  /**
   * Slot for the 'body' property.
   * @see com.tridium.report.BEmailRecipient#getBody
   * @see com.tridium.report.BEmailRecipient#setBody
   */
  public static final Property body = newProperty(0,
      BFormat.make(Lexicon.make(BEmailRecipient.class).get("email.body")),
      BFacets.make("multiLine", BBoolean.TRUE));
  
  /**
   * Used for specifying time presentation parameters.
   */
  static final BFacets TIME_FACETS =
    BFacets.make("showSeconds", true);
  
  /** {@inheritDoc} */
  public Type getType() { return TYPE; }
  /**
   * Type for this class.
   */
  public static final Type TYPE = Sys.loadType(BEmailRecipient.class);
  
  /**
   * Sends the report as an email attachment through the outgoing account of the email service
   * whose slot name matches the emailAccount property. If no such account exists, nothing is sent
   * and no exception reaches the caller.
   */
  public void handleRoute(BReport report)
    throws Exception
  {
    // Finds the email service of the station. The account lookup below uses its slots, so the
    // slots are loaded first.
    BComponent service = Sys.getService(BEmailService.TYPE);

    // Find the outgoing account by the name returned from getEmailAccount
    BOutgoingAccount account = (BOutgoingAccount)service.loadSlots().get(getEmailAccount());

    // An empty or mistyped account name ends up here. The route is dropped with a console message,
    // and the report is not delivered.
    if(account == null)
    {
      System.out.println("BEmailRecipient.handleReport: cannot find email account '"+getEmailAccount()+"'.");
      return;
    }

    // An empty language property falls back to the station language. The value is passed to the
    // formatting below through an EmailContext.
    String lang = getLanguage();
    if(lang.isEmpty())
    {
      lang = Sys.getLanguage();
    }

    // This timestamp is not used. The mail date takes a fresh BAbsTime.now() of its own.
    BAbsTime now = BAbsTime.now();

    BEmail mail = new BEmail();

    // The reply-to of the chosen account is used as the sender, so each account sends under its
    // own address.
    mail.setFrom(account.getReplyTo());
    mail.setTo(getTo());
    mail.setCc(getCc());
    mail.setBcc(getBcc());
    mail.setDate(BAbsTime.now());

    // Subject and body are BFormat patterns, and they are resolved against the report. Format
    // fields in them therefore read values from the report being sent.
    Context cx = new EmailContext(lang);
    mail.setSubject( getSubject().format(report, cx) );
    mail.setBody(new BTextPart("", getBody().format(report, cx)) );

    // The attachment carries the whole report content in memory as one blob. Its name and mime
    // type come from the report as they stand.
    BBlobPart att = new BBlobPart();

    att.setFileName( report.getFileName() );
    att.setMimeType( report.getMimeType() );
    att.setBlob( BBlob.make(report.getContent()) );
    mail.getAttachments().add(null, att);

    // Exceptions thrown while sending go to the caller of handleRoute.
    account.send(mail);
  }

  private static final BIcon icon = BIcon.std("email.png");
  @Override  public BIcon getIcon() {return icon;}

  // Context supplying a language and the time facets for formatting.
  class EmailContext implements Context
  {
    String lang;
    /**
     * Keeps the language code exactly as given. It has no default, so a null here is returned as
     * it is from getLanguage.
     */
    public EmailContext(String option)
    {
      this.lang = option;
    }
    public Context getBase()
    {
      // A null base means there is no parent context to fall back on for facets or user.
      return null;
    }
    public BUser getUser()
    {
      // Every call hands out a new, empty BUser rather than a real user of the station.
      return new BUser();
    }
    public BFacets getFacets()
    {
      // Always gives the shared TIME_FACETS, so times formatted through this context show seconds.
      return BEmailRecipient.TIME_FACETS;
    }
    public BObject getFacet(String key)
    {
      return getFacets().get(key);
    }
    public String getLanguage()
    {
      return lang;
    }
  }
  
  static Lexicon lex = Lexicon.make(BEmailRecipient.class);
}
