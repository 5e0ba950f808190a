/*
 * Prints each alarm this recipient receives as plain text on a line printer picked from the host's
 * print services. handleAlarm formats the alarm and queues a PrintJob, and the Worker thread
 * started in started() runs it. The job finds the printer by name, wraps lines at 80 characters
 * and sends the bytes as an auto-sensed document. doLoadPrinters rebuilds the printer property's
 * enum range and fires printersLoaded. When a job fails, an offnormal alert can be raised through
 * the AlarmSupport that started() creates.
 */
package com.tridium.alarm.print;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrdList;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.InvalidEnumException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Queue;
import javax.baja.util.Worker;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterName;

/** 
 * A recipient of alarms that prints the text of each alarm it receives on a
 * line printer.  Print failures can be reported as alarms from this recipient.
 */
public class BLinePrinterRecipient
  extends BAlarmRecipient implements BIAlarmSource
{
  /**
   * Each tag is a printer name passed through SlotPath.escape. PrintJob unescapes the tag before
   * looking the printer up, so the range has to come from doLoadPrinters for that lookup to match.
   */
  public static final Property printer = newProperty(0, BDynamicEnum.DEFAULT, BFacets.make("fieldEditor", BString.make("alarm:LinePrinterFE")));
  public BDynamicEnum getPrinter() { return (BDynamicEnum)get(printer); }
  public void setPrinter(BDynamicEnum v) { set(printer, v, null); }

  public static final Property language = newProperty(0, "", BFacets.make("fieldWidth", BInteger.make(6)));
  public String getLanguage() { return getString(language); }
  public void setLanguage(String v) { setString(language, v, null); }

  public static final Property printFormat = newProperty(0, makeDefaultPrintFormat(), BFacets.make("multiLine", BBoolean.make(true)));
  public BFormat getPrintFormat() { return (BFormat)get(printFormat); }
  public void setPrintFormat(BFormat v) { set(printFormat, v, null); }

  /**
   * When true, a failed print job raises an alert through support. The failure is logged whether
   * or not this is set.
   */
  public static final Property alertOnFailure = newProperty(0, false, null);
  public boolean getAlertOnFailure() { return getBoolean(alertOnFailure); }
  public void setAlertOnFailure(boolean v) { setBoolean(alertOnFailure, v, null); }

  public static final Property alarmSourceInfo = newProperty(0, new BAlarmSourceInfo(), null);
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  public static final Action ackAlarm = newAction(4, new BAlarmRecord(), null);
  public BBoolean ackAlarm(BAlarmRecord alert) { return (BBoolean)invoke(ackAlarm, alert, null); }

  public static final Action loadPrinters = newAction(0, null);
  public void loadPrinters() { invoke(loadPrinters, null, null); }

  public static final Topic printersLoaded = newTopic(0, null);
  public void firePrintersLoaded(BValue event) { fire(printersLoaded, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLinePrinterRecipient.class);

  public void started()
    throws Exception
  {
    // Both PrintJob failures and doAckAlarm go through this object. It is built from the alarm
    // source info as that info stands at start.
    support = new AlarmSupport(this, getAlarmSourceInfo());
    printThread.start("alarm:printing");
  }

  public void stopped()
    throws Exception
  {
    printThread.stop();
  }

  public static BFormat makeDefaultPrintFormat()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("Source:      %alarmData.sourceName%\n");
    buf.append("Timestamp:   %timestamp%\n");
    buf.append("State:       %sourceState% / %ackState%\n");
    buf.append("Priority:    %priority%\n");
    buf.append("Alarm Class: %alarmClass%\n");
    buf.append("Text:        %alarmData.msgText%\n");
    buf.append("\n");

    return BFormat.make(buf.toString());
  }

  public void doLoadPrinters()
  {
    // Only services that accept an auto-sensed input stream are listed, which is the flavor
    // PrintJob prints with. The lookup runs privileged, so the caller's permissions do not limit
    // it.
    ArrayList<PrintService> services = AccessController.doPrivileged((PrivilegedAction<ArrayList<PrintService>>) () -> {
      PrintService[] printers = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
      ArrayList<PrintService> printerList = new ArrayList<PrintService>();
      Collections.addAll(printerList, printers);
      return printerList;
    });

    String[] printerNames = new String[services.size()];
    for(int i=0; i<services.size(); i++)
    {
      // With N services the range gets ordinals 0 to N-1, in lookup order.
      printerNames[i] = SlotPath.escape(services.get(i).getName());
    }

    BEnumRange printers = BEnumRange.make(printerNames);

    try
    {
      BDynamicEnum currentPrinter = getPrinter();
      BDynamicEnum printerSelection;
      // If no printer has been chosen yet, the first listed service is selected. Otherwise the
      // current tag is looked up in the new range and takes its new ordinal. If that tag is no
      // longer listed, get throws InvalidEnumException and the property is left unchanged.
      if(currentPrinter.equals(BDynamicEnum.DEFAULT))
      {
        printerSelection = BDynamicEnum.make(0, printers);
      }
      else
      {
        BEnum printerEnum = printers.get(currentPrinter.getTag());
        printerSelection = BDynamicEnum.make(printerEnum.getOrdinal(), printers);
      }
      setPrinter(printerSelection);
    }
    catch(InvalidEnumException e1) { return; }
    finally
    {
      // This runs on the early return too, so listeners hear that loading finished even when the
      // selection was kept.
      firePrintersLoaded(null);
    }
  }

  public void handleAlarm(BAlarmRecord alarm)
  {
    // Alarms whose source is this component are dropped, so the failure alerts this recipient
    // raises are not printed by it.
    if(alarm.getSource().equals(BOrdList.make(getNavOrd())))
      return;
    log.fine("Enqueue");

    // The alarm is formatted on the calling thread. The result is then parsed as a new template
    // and formatted against the same alarm, so any %...% text produced by the first pass is
    // expanded as well.
    String printText = BFormat.make(getPrintFormat().format(alarm)).format(alarm);
    printQueue.enqueue(new PrintJob(printText));
  }

  public BBoolean doAckAlarm(BAlarmRecord alert)
  {
    try
    {
      // Any exception gives FALSE, including the case where support has not been created yet.
      return BBoolean.make(support.ackAlarm(alert));
    }
    catch(Exception e)
    {
      return BBoolean.FALSE;
    }
  }

  /**
   * The printer property is read when the job runs, not when it is queued, so changing the printer
   * redirects jobs still waiting.
   */
  private class PrintJob
    implements Runnable
  {
    String text;

    public PrintJob(String text)
    {
      this.text = text;
    }

    public void run()
    {
      if(log.isLoggable(Level.FINE))
        log.fine("Dequeueing print job for " + SlotPath.unescape(getPrinter().getTag()));
      try
      {
        AttributeSet aset = new HashAttributeSet();
        aset.add(new PrinterName(SlotPath.unescape(BLinePrinterRecipient.this.getPrinter().getTag()), null));
  
        ArrayList<PrintService> printers = AccessController.doPrivileged((PrivilegedAction<ArrayList<PrintService>>) () -> {
          PrintService[] printers1 = PrintServiceLookup.lookupPrintServices(null, aset);
          ArrayList<PrintService> printerList = new ArrayList<PrintService>();
          Collections.addAll(printerList, printers1);
          return printerList;
        });
        
        // A missing printer is thrown here so that it goes through the same failure path as any
        // other print error.
        if(printers.size() < 1)
        {
          throw new BajaRuntimeException("Printer '" + SlotPath.unescape(getPrinter().getTag()) + "' not found.");
        }
  
        DocPrintJob job = AccessController.doPrivileged((PrivilegedAction<DocPrintJob>) () -> {
          return printers.get(0).createPrintJob();
        });
  
        
        // Algorithm for doing really dumb reasonable line breaking
        String[] lines = TextUtil.replace(text, "\n", "\n\r").split("\n\r");
        // Each line ends in "\n\r". Because split drops trailing empty strings, blank lines at the
        // very end of the text are not printed.
        StringBuilder textBuffer = new StringBuilder();
        int start;
        int length;
        for(int i=0; i<lines.length; i++)
        {
          // A line of exactly 80 characters goes through the loop below and comes out as a single
          // chunk.
          if(lines[i].length() < 80)
          {
            textBuffer.append(lines[i]).append("\n\r");
          }
          else
          {
            for(start = 0; start < lines[i].length(); start += length)
            {
              length = Math.min(80, lines[i].length() - start);
              int cleanBreakLength = length;
              // Example: a 100-character line whose only space is at index 75. The first chunk is
              // cut back from 80 to 76 characters, ending with the space, and the second chunk is
              // the remaining 24. The last chunk of a line is never shortened.
              if(start + cleanBreakLength < lines[i].length())
              {
                // In order to avoid a line break in the middle of a word, search backward for whitespace
                while(lines[i].charAt(start + cleanBreakLength - 1) != ' ' && cleanBreakLength > 1)
                  cleanBreakLength--;
                if(cleanBreakLength > 1)
                  length = cleanBreakLength;
              }
              textBuffer.append(lines[i].substring(start, start + length)).append("\n\r");
            }
          }
        }

        // getBytes uses the platform default charset.
        job.print(new SimpleDoc(
          new ByteArrayInputStream(textBuffer.toString().getBytes()), 
          DocFlavor.INPUT_STREAM.AUTOSENSE, 
          null), 
          null);
      }
      catch(Exception e)
      {
        // Every failure above lands here, including printer not found. The message names the
        // unescaped printer.
        BFacets facets = getAlarmSourceInfo().makeAlarmData(BSourceState.offnormal);
        facets = BFacets.make(facets, "msgText", BString.make(SlotPath.unescape(getPrinter().getTag()) + " print error."));

        try
        {
          if(getAlertOnFailure())
          {
            support.newAlert(facets);
          }
        }
        catch(Exception ignored) {}
        log.log(Level.SEVERE, "Print error", e);
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  private final Queue   printQueue  = new Queue();
  /**
   * Runs the PrintJobs that handleAlarm puts in printQueue, which keeps printing off the thread
   * that delivers alarms.
   */
  private final Worker  printThread = new Worker(printQueue);
  private       AlarmSupport support;

  //////////////////////////////////////////////////////////////////////////
  // Icon
  //////////////////////////////////////////////////////////////////////////

  public BIcon getIcon()
  {
    return xicon;
  }

  private static final BIcon           xicon = BIcon.make(BIcon.std("print.png"), BIcon.std("badges/alarm.png"));
  private static final Logger          log = Logger.getLogger("alarm.printer");
}
