package com.tridium.workbench.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Loading a file with macros: each $(key) becomes its value, the rest is copied as it is. */
class WbUtilTest
{
  @Test void replacesMacrosAndKeepsOtherDollarSigns() throws Exception
  {
    Properties macros = new Properties();
    macros.setProperty("host", "localhost");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    WbUtil.loadWithMacros(new ByteArrayInputStream("$(host) costs $5 or $".getBytes()), out, macros);
    assertEquals("localhost costs $5 or $", out.toString());
  }
}
