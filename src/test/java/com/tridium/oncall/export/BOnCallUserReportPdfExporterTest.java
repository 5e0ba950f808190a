/*
 * Adds an on-call service with one list of two contacts, ann and bob at priority 2, and rotates
 * the list twice so ann holds a closed shift. The test exports ann's report as a PDF for a window
 * one hour either side of now and finds the list name in the page text. It then exports for a
 * window two to three hours ago and finds no list name.
 */
package com.tridium.oncall.export;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.baja.file.ExportOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.tridium.history.ui.HistoryViewsTest;
import com.tridium.oncall.BOnCallContact;
import com.tridium.oncall.BOnCallList;
import com.tridium.oncall.BOnCallService;

/** A contact's on-call shifts, kept by the on-call service as its list rotates, exported as a PDF report. */
class BOnCallUserReportPdfExporterTest
{
  @BeforeAll
  static void setUp()
  {
    service = new BOnCallService();
    Sys.getStation().getServices().add("OnCallService", service);
    BOnCallList list = new BOnCallList();
    service.add("Technicians", list);
    ann = new BOnCallContact();
    list.add("ann", ann);
    BOnCallContact bob = new BOnCallContact();
    bob.setPriority(2);
    list.add("bob", bob);
    list.rotate();   // ann on call
    list.rotate();   // bob on call: ann's shift ends
  }

  @AfterAll
  static void tearDown() { Sys.getStation().getServices().remove(service); }

  @Test
  void pdfReportListsTheContactsShifts() throws Exception
  {
    BOnCallUserReportPdfExporter exporter = new BOnCallUserReportPdfExporter();
    // The window spans now, so the shift that began and ended during setUp falls inside it.
    exporter.setStart(BAbsTime.now().subtract(BRelTime.makeHours(1)));
    exporter.setEnd(BAbsTime.now().add(BRelTime.makeHours(1)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    exporter.export(new ExportOp(ann, out, null));
    // ISO-8859-1 maps every byte to one char, so the binary PDF survives the String conversion and
    // its %PDF- header can be checked.
    String pdf = out.toString(StandardCharsets.ISO_8859_1);
    assertTrue(pdf.startsWith("%PDF-"));
    // pageText from the history views test pulls the text out of the PDF pages so words can be
    // searched.
    String text = HistoryViewsTest.pageText(pdf);
    assertTrue(text.contains("Technicians"), text);

    // a range before the shifts: no rows
    exporter.setStart(BAbsTime.now().subtract(BRelTime.makeHours(3)));
    exporter.setEnd(BAbsTime.now().subtract(BRelTime.makeHours(2)));
    // reset empties the buffer so the second export is checked on its own.
    out.reset();
    exporter.export(new ExportOp(ann, out, null));
    assertFalse(HistoryViewsTest.pageText(out.toString(StandardCharsets.ISO_8859_1)).contains("Technicians"));
  }

  private static BOnCallService service;
  private static BOnCallContact ann;
}
