/*
 * Builds and sends one email for each received event through a named outgoing account of the email
 * service. The subject and body properties are formats that are applied to the event in two
 * passes. Both passes use a context carrying the configured language and showing seconds in times.
 * If the account cannot be found, the event is logged and no mail is sent.
 */
package com.tridium.event.recipients;

import java.util.logging.Level;

import javax.baja.email.BEmail;
import javax.baja.email.BEmailAddressList;
import javax.baja.email.BEmailService;
import javax.baja.email.BOutgoingAccount;
import javax.baja.email.BTextPart;
import javax.baja.event.BEvent;
import javax.baja.event.BEventRecipient;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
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

/**
 * Send incoming BEvent payload as an email to a given list<br>
 * of recipients.  Note that outgoing email must already be<br>
 * configured on the station via the email service settings.
 *
 */
public class BEmailRecipient
    extends BEventRecipient
{    
    // Recipients
    public static final Property to = newProperty(0, BEmailAddressList.DEFAULT, null);
    /**
     * The to, cc and bcc lists are copied onto each mail as they stand when the event arrives.
     */
    public BEmailAddressList getTo() { return (BEmailAddressList)get(to); }
    public void setTo(BEmailAddressList v) { set(to, v, null); }

    public static final Property cc = newProperty(0, BEmailAddressList.DEFAULT, null);
    public BEmailAddressList getCc() { return (BEmailAddressList)get(cc); }
    public void setCc(BEmailAddressList v) { set(cc, v, null); }

    public static final Property bcc = newProperty(0, BEmailAddressList.DEFAULT, null);
    public BEmailAddressList getBcc() { return (BEmailAddressList)get(bcc); }
    public void setBcc(BEmailAddressList v) { set(bcc, v, null); }
    
    // Language for multi language support
    public static final Property language = newProperty(0, "en", BFacets.make("fieldWidth", BInteger.make(6)));
    /**
     * Defaults to en; an empty string defers to the system language at send time.
     */
    public String getLanguage() { return getString(language); }
    public void setLanguage(String v) { setString(language, v, null); }

    // Connection
    public static final Property emailAccount = 
        newProperty(0, "", BFacets.make("fieldEditor", BString.make("email:OutgoingAccountFE")));
    /**
     * Must name an outgoing account slot under the email service, or each event is only logged.
     */
    public String getEmailAccount() { return getString(emailAccount); }
    public void setEmailAccount(String v) { setString(emailAccount, v, null); }
    
    // Format of email subject text
    public static final Property subject = newProperty(0, BFormat.make("Niagara Event"), null);
    public BFormat getSubject() { return (BFormat)get(subject); }
    public void setSubject(BFormat v) { set(subject, v, null); }
    
    // Format of email body text
    public static final Property body = 
        newProperty(0, makeDefaultEmailFormat(), BFacets.make("multiLine", BBoolean.make(true)));
    public BFormat getBody() { return (BFormat)get(body); }
    public void setBody(BFormat v) { set(body, v, null); }

    ////////////////////////////////////////////////////////////////
    // Reflection
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BEmailRecipient.class);
  
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////
    
    public void eventReceived(BEvent ev) {
        BEmailService service = (BEmailService)Sys.getService(BEmailService.TYPE);
        // The account is looked up by slot name under the email service; a null result is handled
        // just below.
        BOutgoingAccount account = (BOutgoingAccount)service.loadSlots().get(getEmailAccount());
        if (account == null) {
            BEmailService.log.log(Level.SEVERE, "Event email recipient can not find '" + getEmailAccount() + "' outgoing account.");
            return;
        }
        
        String lang = getLanguage();
        // For example "" gives the value of Sys.getLanguage(), while "fr" is used as is.
        if (lang.equals("")) lang = Sys.getLanguage();
        Context cx = new EmailContext(lang);
        
        BEmail mail = new BEmail();
        mail.setTo(getTo());
        mail.setCc(getCc());
        mail.setBcc(getBcc());
        mail.setDate(BAbsTime.now());
        // Formatted twice: the first pass expands the configured pattern against the event, then
        // that output is made a format and expanded again, so any %...% tokens it produced are
        // resolved too.
        mail.setSubject(BFormat.make(getSubject().format(ev, cx)).format(ev, cx));

        // Same two-pass formatting as the subject; the default body yields a Timestamp line and a
        // Value line.
        String body = BFormat.make(getBody().format(ev, cx)).format(ev, cx);
        
        mail.setBody(new BTextPart("", body));
        // Built from the event uuid, so each event's mail carries its own Message-ID.
        mail.getHeaders().addHeader("Message-ID", "alarm." + ev.getUuid().toString(cx));
        
        // Sending is left to the account; nothing here catches what it throws.
        account.send(mail);
    }

    ////////////////////////////////////////////////////////////////
    // EmailContext
    ////////////////////////////////////////////////////////////////    

    class EmailContext
        implements Context
    {
        /**
         * Context used only while formatting: no base, a fresh empty user on each call, the chosen
         * language, and facets that turn on seconds in times.
         */
        String lang = null;
        
        public EmailContext(String lang) {
            this.lang = lang;
        }
        
        public Context getBase() { return null; }           // no base
        public BUser getUser() { return new BUser(); }      // no user
        public BFacets getFacets() { return TIME_FACETS; }  // show seconds
        /**
         * Lookups go to TIME_FACETS, so showSeconds is the only key that is found.
         */
        public BObject getFacet(String key) { return getFacets().get(key); }
        public String getLanguage() { return lang; };
    }
    
    /**
     * Shared by every EmailContext; asks time formatting to include seconds.
     */
    public static final BFacets TIME_FACETS = BFacets.make("showSeconds", true);
    
    /**
     * Default body of two lines, filled from the event's timestamp and from value.toString.
     */
    public static BFormat makeDefaultEmailFormat() {
        StringBuffer buf = new StringBuffer();
        buf.append("Timestamp:   %timestamp%\n");
        buf.append("Value:       %value.toString%\n");
        return BFormat.make(buf.toString());
    }
    
    public BIcon getIcon() { return icon; }
    
    private static final BIcon icon = 
        BIcon.make(BIcon.std("email.png"), BIcon.make("module://event/icons/eventBadge.png"));
}
