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
    exporter.setStart(BAbsTime.now().subtract(BRelTime.makeHours(1)));
    exporter.setEnd(BAbsTime.now().add(BRelTime.makeHours(1)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    exporter.export(new ExportOp(ann, out, null));
    assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    assertTrue(pageText(out.toByteArray()).contains("Technicians"), pageText(out.toByteArray()));

    // a range before the shifts: no rows
    exporter.setStart(BAbsTime.now().subtract(BRelTime.makeHours(3)));
    exporter.setEnd(BAbsTime.now().subtract(BRelTime.makeHours(2)));
    out.reset();
    exporter.export(new ExportOp(ann, out, null));
    assertFalse(pageText(out.toByteArray()).contains("Technicians"));
  }

  /** The PDF's page contents (its deflated streams), as text. */
  private static String pageText(byte[] pdf) throws Exception
  {
    String s = new String(pdf, StandardCharsets.ISO_8859_1);
    StringBuilder text = new StringBuilder();
    for (int i = s.indexOf("stream\n"); i >= 0; i = s.indexOf("stream\n", i + 1))
    {
      int end = s.indexOf("endstream", i);
      if (end < 0) break;
      java.util.zip.Inflater inf = new java.util.zip.Inflater();
      inf.setInput(java.util.Arrays.copyOfRange(pdf, i + 7, end));
      byte[] buf = new byte[65536];
      int n = inf.inflate(buf);
      text.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
      i = end + 9;
    }
    return text.toString();
  }

  private static BOnCallService service;
  private static BOnCallContact ann;
}
