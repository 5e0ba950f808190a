/*
 * Scans the .html and .css entries of module jars for link targets and reports those that are not
 * accepted path forms. main loads each requested module, and process(NModule) opens each matching
 * zip entry. process(String, InputStream) then feeds the entry line by line to checkAttr and
 * checkCss, which extract href, src and url() values for checkUri to print and count if rejected.
 */
package com.tridium.devkit.util;

import com.tridium.sys.Nre;
import com.tridium.sys.module.ModuleManager;
import com.tridium.sys.module.NModule;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.baja.file.FilePath;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.Sys;

/**
 * Utility to check for invalid URI in module resources (such as html).
 */
public class HrefCheck
{
  /**
   * Total of rejected URIs across every module in one run, printed by main at the end.
   */
  static int errorCount;
  
  public static void process(NModule module)
    throws Exception
  {
    String name = module.getModuleName();
    ZipFile zip = module.getZipFile();
    // Modules named with a "lon" prefix are skipped, except lonworks itself.
    if (name.startsWith("lon") && !name.equals("lonworks")) return;
    Enumeration<? extends ZipEntry> e = zip.entries();
    while (e.hasMoreElements())
    {
      ZipEntry entry = e.nextElement();
      String path = entry.getName();
      if (path.endsWith(".html") || path.endsWith(".css")) 
      {
        InputStream in = zip.getInputStream(entry);
        try
        {
          process(name + ":" + path, in);
        }
        catch(Exception ex)
        {
          ex.printStackTrace();
        }
        // Closed after the catch, so a failure while parsing an entry still releases its stream.
        in.close();
      }
    }
  }

  public static void process(String name, InputStream in)
    throws Exception
  {
    BufferedReader r = new BufferedReader(new InputStreamReader(in));
    String line;
    int lineno = 0;
    while ((line = r.readLine()) != null)
    {
      // A malformed line, such as an unterminated quote, throws here; it is reported with its
      // number and scanning continues.
      try
      {
        lineno++;
        checkAttr(name, lineno, line, "href", 0);
        checkAttr(name, lineno, line, "src", 0);
        checkCss(name, lineno, line, 0);
      }
      catch(Exception e)
      {
        System.out.println("ERROR line[" + lineno + "] " + line);
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Handles one occurrence per call and recurses from past the closing quote. The name must be
   * followed by '=' directly or after one character; for <a href="x.html">, href is at 3, '=' at
   * 7, quotes at 8 and 15, giving x.html.
   */
  static void checkAttr(String name, int lineno, String line, String attr, int start)
  {
    int a = line.indexOf(attr, start);
    if (a < 0) return;
    try
    {
      if (line.charAt(a+attr.length()) != '=' && 
          line.charAt(a+attr.length()+1) != '=') return;
    }
    catch (Exception ie)
    {
      return;
    }
    // Single quotes are used only when no double quote follows the attribute.
    char quote = '"';
    int q0 = line.indexOf(quote, a+1);
    if (q0 < 0) 
    {
      quote = '\'';
      q0 = line.indexOf(quote, a+1);
    }
    int q1 = line.indexOf(quote, q0+1);
    String uri = line.substring(q0+1, q1);
    checkUri(name, lineno, line, uri);
    checkAttr(name, lineno, line, attr, q1+1);
  }
  
  static void checkCss(String name, int lineno, String line, int start)
  {
    int x = line.indexOf("url(", start);
    if (x < 0) return;
    // For url(a.png) at index 0, open is 4 and close is 9, giving a.png; any quotes inside the
    // parentheses stay in the uri.
    int open = x + 4;
    int close = line.indexOf(')', open+1);
    String uri = line.substring(open, close);
    checkUri(name, lineno, line, uri);
    checkCss(name, lineno, line, close+1);
  }

  static void checkUri(String name, int lineno, String line, String uri)
  {
    if (uri.startsWith("local:"))         return;
    if (uri.startsWith("module:"))        return;
    if (uri.startsWith("file:"))          return;
    if (uri.startsWith("workbench:"))     return;
    if (uri.startsWith("$("))             return;
    if (uri.startsWith("#"))              return;
    if (FilePath.isValidName(uri))        return;
    int pound = uri.indexOf('#');
    if (pound > 0)
    {
      String file = uri.substring(0, pound);
      if (FilePath.isValidName(file))     return;
    }
    // Relative paths are accepted; a string FilePath cannot parse is counted as an error.
    try
    {
      FilePath path = new FilePath(uri);
      if (path.isRelative()) return;
    }
    catch(Exception e){ /* ignore */ }
    errorCount++;
    line = line.trim();
    // A 100-character line prints as its first 78 characters plus "...".
    if (line.length() > 79) line = line.substring(0, 78) + "...";
    System.out.println(name + " line[" + lineno + "] " + line);
  }
  
  /**
   * Run
   */
  public static void main(String[] args)
  {
    // handle args
    if (args.length < 1)
    {
      System.out.println("usage: HrefCheck <module | all>");
      return;
    }
    
    // get module list
    ModuleInfo[] modules;
    if (args[0].equals("all"))
    {
      modules = Sys.getRegistry().getModules();
    }
    else
    {
      modules = Sys.getRegistry().getModules(args[0]);
    }

    for (ModuleInfo info : modules) {
		try {
			// The module is loaded through the module manager in a privileged block; a failure is
			// reported and the loop continues.
			process(AccessController.doPrivileged((PrivilegedAction<ModuleManager>) () -> Nre.getModuleManager())
					.loadModule(info.getModuleName(), info.getRuntimeProfile()));
		} catch (Exception e) {
			System.err.println("Failed to process " + info.getModulePartName() + ": " + e);
			e.printStackTrace();
		}
    }
    
    System.out.println("Found " + errorCount + " errors");
  }
}
