/*
 * Writes the text of each received event's value, followed by a newline, to an output stream. The
 * stream is standard output unless another one is given through make or setOutputStream. Any
 * exception while writing is printed and not rethrown.
 */
package com.tridium.event.recipients;

import java.io.OutputStream;

import javax.baja.event.BEvent;
import javax.baja.event.BEventRecipient;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Special purpose event recipient for<br>
 * funneling data to a console, etc...
 *
 */

public class BOutputStreamRecipient
    extends BEventRecipient
{    
    ////////////////////////////////////////////////////////////////
    // Reflection
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BOutputStreamRecipient.class);
  
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////
    
    public static BOutputStreamRecipient make(OutputStream out) {
        BOutputStreamRecipient x = new BOutputStreamRecipient();
        x.setOutputStream(out);
        return x;
    }
    
    /**
     * Replaces the stream used for later events; the old stream is not closed.
     */
    public void setOutputStream(OutputStream out) { this.out = out; }
    
    public void eventReceived(BEvent ev) {
        try {
            // Bytes come from String.getBytes() in the platform default charset, and the stream is
            // not flushed here.
            out.write(ev.getValue().toString().getBytes());
            out.write("\n".getBytes());
        } catch (Exception e) {
            // The stack trace goes to standard error and the event is skipped.
            e.printStackTrace();
        } 
    }
    
    public BIcon getIcon() { return icon; }
    
    private static final BIcon icon = 
        BIcon.make(BOrdList.make(new BOrd[] 
            { BOrd.make("module://icons/x16/console.png"), BOrd.make("module://event/icons/eventBadge.png") }));
    
    /**
     * A plain field rather than a property, starting as System.out.
     */
    OutputStream out = System.out;
}
