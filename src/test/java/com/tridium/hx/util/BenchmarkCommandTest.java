/*
 * Checks that the load-time benchmark turns on and off with its logger's level, and that a posted
 * loadTime parameter reaches the diagnostics logger as a microsecond duration. A stub web
 * operation carries the posted parameters into BenchmarkCommand.handle. Loggers are shared by name
 * across the test run, so both levels are saved first. The finally block restores them and removes
 * the capturing handler.
 */
package com.tridium.hx.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.baja.hx.HxOp;
import javax.baja.naming.BOrd;

import com.tridium.web.stub.StubWebOp;

import org.junit.jupiter.api.Test;

/** The load-time benchmark is on only at FINE; a posted load time (ms) is recorded as a diagnostic duration (us). */
class BenchmarkCommandTest
{
  @Test
  void recordsThePostedLoadTimeWhileActive()
    throws Exception
  {
    Logger diagnostics = Logger.getLogger("diagnostics");
    // Both levels are captured before any change so the finally block can put them back; a null
    // level means the logger inherits from its parent, and setLevel(null) restores that.
    Level loadLevel = BenchmarkCommand.LOAD_TIME_LOG.getLevel(), diagLevel = diagnostics.getLevel();
    List<String> lines = new ArrayList<>();
    // Keeps only each record's message text, so the assertion below matches the message's prefix
    // and suffix, not its level or logger name.
    Handler handler = new Handler()
    {
      public void publish(LogRecord r) { lines.add(r.getMessage()); }
      public void flush() {}
      public void close() {}
    };
    try
    {
      BenchmarkCommand.LOAD_TIME_LOG.setLevel(Level.INFO);
      assertFalse(BenchmarkCommand.isActive());
      BenchmarkCommand.LOAD_TIME_LOG.setLevel(Level.FINE);
      assertTrue(BenchmarkCommand.isActive());

      diagnostics.setLevel(Level.FINE);
      diagnostics.addHandler(handler);
      StubWebOp.Request post = new StubWebOp.Request();
      post.params.put("loadTime", "250");
      new BenchmarkCommand().handle(new HxOp(new StubWebOp(BOrd.make("station:|slot:/").resolve(), post)));
      // A posted 250 ms gives 250 × 1000 = 250000 us; only the start and end of the message are
      // matched, so whatever sits between the name and the colon may vary.
      assertTrue(lines.stream().anyMatch(l -> l.startsWith("hx.loadTime") && l.endsWith(": 250000 us")), lines.toString());

      StubWebOp.Request bad = new StubWebOp.Request();
      bad.params.put("loadTime", "soon");
      // A non-numeric loadTime is not swallowed: parsing "soon" throws out of handle.
      assertThrows(NumberFormatException.class,
        () -> new BenchmarkCommand().handle(new HxOp(new StubWebOp(BOrd.make("station:|slot:/").resolve(), bad))));
    }
    finally
    {
      diagnostics.removeHandler(handler);
      diagnostics.setLevel(diagLevel);
      BenchmarkCommand.LOAD_TIME_LOG.setLevel(loadLevel);
    }
  }
}
