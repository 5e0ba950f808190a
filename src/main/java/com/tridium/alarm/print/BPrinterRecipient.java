/*
 * Prints each alarm this recipient receives as rendered pages on a printer given by name, in the
 * component's font. handleAlarm formats the alarm and queues a PrintJob for the Worker thread that
 * started() begins. The job submits itself as a Printable, and the print service then calls print
 * once for each page. Each call lays out lines, wraps any that are wider than the page, and
 * records where the next page starts. A missing printer or a print error can raise an offnormal
 * alert through the AlarmSupport created in started().
 */
package com.tridium.alarm.print;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.alarm.AlarmSupport;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmSourceInfo;
import javax.baja.alarm.BIAlarmSource;
import javax.baja.alarm.BSourceState;
import javax.baja.gx.BFont;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.Queue;
import javax.baja.util.Worker;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.HashAttributeSet;
import javax.print.attribute.standard.PrinterName;

/** 
 * A recipient of alarms that prints the text of each alarm it receives on a
 * printer.  Print failures can be reported as alarms from this recipient.
 */
public class BPrinterRecipient
  extends BAlarmRecipient implements BIAlarmSource
{
  /**
   * This is a free-text name, looked up among the print services each time a job runs. The default
   * is only a prompt.
   */
  public static final Property printer = newProperty(0, "<Enter Printer Name>", BFacets.make("fieldEditor", BString.make("alarm:PrinterFE")));
  public String getPrinter() { return getString(printer); }
  public void setPrinter(String v) { setString(printer, v, null); }

  /**
   * Used for drawing unless it is null, in which case the graphics context's own font is kept.
   */
  public static final Property font = newProperty(0, BFont.make("12pt Monospaced"), null);
  public BFont getFont() { return (BFont)get(font); }
  public void setFont(BFont v) { set(font, v, null); }

  public static final Property printFormat = newProperty(0, makeDefaultPrintFormat(), BFacets.make("multiLine", BBoolean.make(true)));
  public BFormat getPrintFormat() { return (BFormat)get(printFormat); }
  public void setPrintFormat(BFormat v) { set(printFormat, v, null); }

  public static final Property alertOnFailure = newProperty(0, false, null);
  public boolean getAlertOnFailure() { return getBoolean(alertOnFailure); }
  public void setAlertOnFailure(boolean v) { setBoolean(alertOnFailure, v, null); }

  /**
   * By default, failure alerts from this recipient carry the printer icon.
   */
  public static final Property alarmSourceInfo = newProperty(0, makeDefaultAlarmSourceInfo(), null);
  public BAlarmSourceInfo getAlarmSourceInfo() { return (BAlarmSourceInfo)get(alarmSourceInfo); }
  public void setAlarmSourceInfo(BAlarmSourceInfo v) { set(alarmSourceInfo, v, null); }

  public static final Action getPrinters = newAction(0, null);
  public BVector getPrinters() { return (BVector)invoke(getPrinters, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPrinterRecipient.class);

  public void started()
    throws Exception
  {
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
    StringBuilder buf = new StringBuilder();
    buf.append("Source:      %alarmData.sourceName%\n");
    buf.append("Timestamp:   %timestamp%\n");
    buf.append("State:       %sourceState% / %ackState%\n");
    buf.append("Priority:    %priority%\n");
    buf.append("Alarm Class: %alarmClass%\n");
    buf.append("Text:        %alarmData.msgText%\n");
    buf.append("\n");
    
    return BFormat.make(buf.toString());
  }

  public static BAlarmSourceInfo makeDefaultAlarmSourceInfo()
  {
    BAlarmSourceInfo info = new BAlarmSourceInfo();
    info.setAlarmIcon(BOrd.make("module://icons/x16/print.png"));
    
    return info;
  }
  
  /**
   * Returns the raw names of the services that accept auto-sensed streams, as candidates for the
   * printer property.
   */
  public BVector doGetPrinters()
  {
    ArrayList<PrintService> services = AccessController.doPrivileged((PrivilegedAction<ArrayList<PrintService>>) () -> {
      PrintService[] printers = PrintServiceLookup.lookupPrintServices(DocFlavor.INPUT_STREAM.AUTOSENSE, null);
      ArrayList<PrintService> printerList = new ArrayList<PrintService>();
      Collections.addAll(printerList, printers);
      return printerList;
    });

    BVector printerNames = new BVector();

    for (int i = 0; i < services.size(); i++)
    {
      printerNames.add(null, BString.make(services.get(i).getName()));
    }

    return printerNames;
  }

  public void handleAlarm(BAlarmRecord alarm)
  {
    // Alarms whose source is this component are not printed, so its own failure alerts do not come
    // back through it.
    if(alarm.getSource().equals(BOrdList.make(getNavOrd())))
      return;

    // The first pass formats the alarm, and its output is formatted again as a new template, so
    // any %...% text that the first pass produced is expanded too.
    printQueue.enqueue(new PrintJob(BFormat.make(getPrintFormat().format(alarm)).format(alarm)));
  }

  /**
   * This is a plain method here, not an action. Any failure gives FALSE instead of an exception.
   */
  public BBoolean ackAlarm(BAlarmRecord alert)
  {
    try
    {
      return BBoolean.make(support.ackAlarm(alert));
    }
    catch(Exception e)
    {
      return BBoolean.FALSE;
    }
  }

  /**
   * run submits this object as a SERVICE_FORMATTED.PRINTABLE document, so the service calls print
   * back once per page. textLines is shared by those calls and is edited in place when lines are
   * wrapped.
   */
  private class PrintJob
    implements Runnable, Printable
  {
    int[]          lineNumberAtTopOfPage;
    ArrayList<String> textLines = new ArrayList<String>();

    public PrintJob(String text)
    {
      // split drops trailing empty strings, so blank lines at the end of the text are never laid
      // out.
      String[] textArray = text.split("\n");
      for(int i=0; i<textArray.length; i++)
      {
        textLines.add(textArray[i]);
      }
      lineNumberAtTopOfPage = new int[100];
      lineNumberAtTopOfPage[0] = 0;
      for(int i=1; i<lineNumberAtTopOfPage.length; i++)
      {
        lineNumberAtTopOfPage[i] = -1;
      }
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
      throws PrinterException
    {
      int lineNumber = lineNumberAtTopOfPage[pageIndex];

      // This page has already run off the end of the document.  Quit.
      if(lineNumberAtTopOfPage[pageIndex] == -1)
        return Printable.NO_SUCH_PAGE;

      // If this isn't the first page, discard any blank lines that might be floating at the top
      if(pageIndex != 0)
      {
        while(textLines.get(lineNumber).length() == 0)
          lineNumber++;
      }

      try
      {
        Graphics2D g2d = (Graphics2D)graphics;
        // Moves the origin to the printable area, so drawing at x 0 stays inside the margins.
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

        Font font;
        if(!getFont().isNull())
        {
          BFont bFont = getFont();
          int style = Font.PLAIN;
          if(bFont.isBold())
            style |= Font.BOLD;
          if(bFont.isItalic())
            style |= Font.ITALIC;

          // The point size is truncated to an int, so 10.5pt becomes 10.
          font = new Font(bFont.getName(), style, (int)bFont.getSize());

          // Underline is not a font style; it has to be applied through an attribute map.
          if(bFont.isUnderline())
          {
            Map<TextAttribute, Integer> map = new Hashtable<TextAttribute, Integer>();
            map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            font = font.deriveFont(map);
          }

          graphics.setFont(font);
          g2d.setFont(font);
        }
        else
          font = g2d.getFont();

        // Baselines are spaced one ascent apart, and the first sits one ascent below the top of
        // the area.
        FontMetrics fontMetrics = g2d.getFontMetrics(font);
        int distanceFromTopOfPage = fontMetrics.getAscent();

        while(lineNumber < textLines.size()
            && distanceFromTopOfPage < pageFormat.getImageableHeight())
        {
          String line = textLines.get(lineNumber);

          // Handle lines that are too long for the printer to print on a single line
          if(fontMetrics.charsWidth(line.toCharArray(), 0, line.length()) > pageFormat.getImageableWidth())
          {
            int length;
            ArrayList<String> wrappedLines = new ArrayList<String>();
            for(int start = 0; start < line.length(); start += length)
            {
              // Shrink the piece until it fits the printable width
              length = line.length() - start;
              // Starts from the whole remainder and drops one character at a time until the piece
              // fits the width.
              while(fontMetrics.charsWidth(line.toCharArray(), start, length) > pageFormat.getImageableWidth())
                length--;

              int cleanBreakLength = length;
              // Example: "aaa bbbbbb" where 8 characters fit. The first piece is cut back to "aaa
              // " and the rest, "bbbbbb", fits whole. A piece is never cut to a single character.
              if(start + cleanBreakLength < line.length())
              {
                // In order to avoid a line break in the middle of a word, search backward for whitespace
                while(line.charAt(start + cleanBreakLength - 1) != ' ' && cleanBreakLength > 1)
                  cleanBreakLength--;
                if(cleanBreakLength > 1)
                  length = cleanBreakLength;
              }

              wrappedLines.add(line.substring(start, start + length));
            }

            // Place the new lines into the document in place of the long
            // line and process from the top.
            textLines.remove(lineNumber);

            // Inserting from the last piece back at the same index keeps the pieces in their
            // original order.
            for(int i=wrappedLines.size()-1; i>=0; i--)
            {
              textLines.add(lineNumber, wrappedLines.get(i));
            }

            line = textLines.get(lineNumber);
          }

          g2d.drawString(line, 0, distanceFromTopOfPage);
          distanceFromTopOfPage += fontMetrics.getAscent();
          lineNumber++;
        }

        // Example: 60 lines with room for 50 on a page. Page 0 sets entry 1 to 50. Page 1 draws 10
        // lines and leaves entry 2 at -1, so the call for page 2 returns NO_SUCH_PAGE.
        if(distanceFromTopOfPage >= pageFormat.getImageableHeight())
        {
          lineNumberAtTopOfPage[pageIndex+1] = lineNumber;
        }

        return Printable.PAGE_EXISTS;
      }
      catch(Exception e)
      {
        // A layout or drawing error is logged and ends the document at this page.
        log.log(Level.SEVERE, "Print failure", e);
        return Printable.NO_SUCH_PAGE;
      }
    }

    public void run()
    {
      AttributeSet aset = new HashAttributeSet();
      // The name is read when the job runs, so a changed printer applies to jobs still queued.
      aset.add(new PrinterName(getPrinter(), null));

      ArrayList<PrintService> printers = AccessController.doPrivileged((PrivilegedAction<ArrayList<PrintService>>) () -> {
          PrintService[] printers1 = PrintServiceLookup.lookupPrintServices(null, aset);
          ArrayList<PrintService> printerList = new ArrayList<PrintService>();
          Collections.addAll(printerList, printers1);
          return printerList;
      });

      // With no match the job is dropped. An alert is raised only if alertOnFailure is set, and
      // only a failure to raise that alert is logged.
      if(printers.size() < 1)
      {
        try
        {
          if(getAlertOnFailure())
          {
            BFacets facets = getAlarmSourceInfo().makeAlarmData(BSourceState.offnormal);
            facets = BFacets.make(facets, "msgText", BString.make("Printer '" + getPrinter() + "' not found."));
            support.newAlert(facets);
          }
        }
        catch(Exception e)
        {
          log.log(Level.WARNING, "Printer not found: " + getPrinter(), e);
        }
        return;
      }

      try
      {
        // When several services share the name, the first one is used.
        DocPrintJob job = AccessController.doPrivileged((PrivilegedAction<DocPrintJob>) () -> printers.get(0).createPrintJob());
        job.print(new SimpleDoc(this, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null), null);
      }
      catch(PrintException pe)
      {
        if(getAlertOnFailure())
        {
          BFacets facets = getAlarmSourceInfo().makeAlarmData(BSourceState.offnormal);
          facets = BFacets.make(facets, "msgText", BString.make("Unable to print to '" + getPrinter() + "'"));
          try
          {
            support.newAlert(facets);
          }
          catch(Exception ignore) {}
        }
        log.log(Level.SEVERE, "Printer failure", pe);
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Implementation
  ////////////////////////////////////////////////////////////////

  private static final Logger          log = Logger.getLogger("alarm.printer");
  private AlarmSupport       support;

  private final Queue   printQueue  = new Queue();
  /**
   * Runs the queued PrintJobs on its own thread, apart from the thread that delivers alarms.
   */
  private final Worker  printThread = new Worker(printQueue);


  //////////////////////////////////////////////////////////////////////////
  // Icon
  //////////////////////////////////////////////////////////////////////////

  public BIcon getIcon()
  {
    return xicon;
  }

  private static final BIcon           xicon = BIcon.make(BIcon.std("print.png"), BIcon.std("badges/alarm.png"));
}
