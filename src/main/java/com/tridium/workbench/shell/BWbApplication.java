/*
 * Workbench application that reports its applet and Web Start flags, logs the user off after a
 * configured idle period and restarts itself as a new "wb" process. Auto logoff first notifies the
 * optional static listener, then disconnects every host, then tells each workbench shell. A
 * restart encodes each shell's open tab ords into quoted parameters, merges option overrides into
 * the original Nre command line, launches the new process and exits this one.
 */
package com.tridium.workbench.shell;

import com.tridium.sys.Nre;
import com.tridium.ui.BNiagaraWidgetApplication;
import com.tridium.util.CommandLineArguments;

import javax.baja.naming.BHost;
import javax.baja.nre.util.Array;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.ui.options.OptionsManager;

import java.util.ArrayList;

/**
 * BWbApplication extends BNiagaraWidgetApplication and handles
 * restarting with new options.
 */
public class BWbApplication
  extends BNiagaraWidgetApplication
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BWbApplication.class);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

/**
 * Return true if anti-aliasing is to be used.
 */
public boolean useAntiAlias()
{
  return true;
}

public boolean isApplet()
{
  return applet;
}

public boolean isWebStart()
{
  return webstart;
}

public void checkInputActivity( long inactivity )
{
  super.checkInputActivity( inactivity );

  // Options are read on every check, so changes to the logoff settings take effect without a
  // restart.
  BGeneralOptions options = BGeneralOptions.make();
  boolean logoffEnabled  = options.getAutoLogoffEnabled();
  long logoffPeriod      = options.getAutoLogoffPeriod().getMillis();

  // The needAutoLogoff latch makes logoff fire once per idle stretch; it is re-armed only by a
  // check within the period or with logoff disabled. Example: with a 600000 ms period and 600001
  // ms idle, it logs "600sec" and logs off, and later idle checks do nothing.
  if ( logoffEnabled && inactivity > logoffPeriod )
  {
    if ( needAutoLogoff )
    {
      inputMonitorLog.info( "Auto Logoff (" + logoffPeriod/1000 + "sec)" );
      needAutoLogoff = false;
      autoLogoff();
    }
  }
  else
  {
    needAutoLogoff = true;
  }
}

///////////////////////////////////////////////////////////////////////////
// Auto Logoff
///////////////////////////////////////////////////////////////////////////

public interface LogoffListener
{
  public void logoff();
}

/**
 * Static, so it acts on the running application found through BWidget.getApplication() rather than
 * on a particular instance.
 */
public static void autoLogoff()
{
  if ( logOffListener != null )
  {
    logOffListener.logoff();
  }

  BHost[] hosts = BHost.getAllHosts();
  for (int i=0; i<hosts.length; ++i)
    hosts[i].disconnect();

  BWidgetShell[] shells = BWidget.getApplication().getShells();
  for (int i=0; i<shells.length; ++i)
    if ( shells[i] instanceof BNiagaraWbShell )
      ((BNiagaraWbShell)shells[i]).autoLogoff();
}

/**
 * Static and shared by all instances, starting armed.
 */
static boolean needAutoLogoff = true;

/**
 * Holds a single listener, so assigning a new one replaces the previous one.
 */
public static LogoffListener logOffListener;

boolean applet;
boolean webstart;

// Restart
public void restart()
{
  BWidgetShell[] shells = getShells();
  StringBuffer paramStr = new StringBuffer();
  // Each shell adds one quoted argument, and a shell that is not a workbench shell adds an empty
  // "".
  for(int ixShell = 0; ixShell < shells.length; ixShell++)
  {
    paramStr.append("\"");
    if(shells[ixShell] instanceof BNiagaraWbShell)
    {
      BViewTab[] tabs = ((BNiagaraWbShell)shells[ixShell]).pane.views.getTabs();
      // The last visible tab wins, and index 0 is left implicit. Example: tabs A, B, C with B
      // visible give "A;B;C;tab:1".
      int selectedIdx = 0;
      for(int i = 0; i < tabs.length; i++)
      {
        if(i > 0)
        {
          paramStr.append(';');
        }
        paramStr.append(tabs[i].getOrd());
        if(tabs[i].isVisible())
        {
          selectedIdx = i;
        }
      }
      if(selectedIdx > 0)
      {
        paramStr.append(";tab:" + selectedIdx);
      }
    }
    paramStr.append("\" ");
  }
  restart(new String[0], paramStr.toString());
}

// Restart with options and parameters
public void restart(String[] options, String params)
{
  try
  {
    // If no parameters were passed, default to the previous start
    // argument that was passed in to this application
    if ( ( params == null || params.equals( "" ) ) && Nre.args.parameters.length > 0 )
    {
      params = Nre.args.parameters[0];
    }
    if ( params == null ) params = "";
    
    CommandLineArguments opts = new CommandLineArguments(options);

    Array<String> usedOpts = new Array( String.class );
    
    StringBuffer newOptions = new StringBuffer();
    
    
    String[] cmdLineOpts = Nre.args.options;
    // Original options keep their order, and an override replaces the value. Example: original
    // -locale:en with override locale:fr gives " -locale:fr".
    for ( int i=0; i<cmdLineOpts.length; i++ )
    {
      String optValue = opts.getOption( cmdLineOpts[i] );
      if ( optValue == null )
      {
        optValue = Nre.args.getOption( cmdLineOpts[i] );
      }
      else
      {
        usedOpts.add( cmdLineOpts[i] );
      }
      newOptions.append( " -" + cmdLineOpts[i] + ":" + optValue );
    }

    // Overrides that were not original options are appended after the original ones.
    for ( int i=0; i<opts.options.length; i++ )
    {
      if ( !usedOpts.contains( opts.options[i] ) )
      {
        newOptions.append( " -" + opts.options[i] + ":" + opts.getOption(opts.options[i]) );
      }
    }
    
    // splitArgs keeps each quoted shell argument as a single token, with its quotes removed.
    Runtime.getRuntime().exec(splitArgs("wb " + newOptions.toString() + " " + params));
  }
  catch(Exception e) { e.printStackTrace(); }
  // Runs even when the launch threw, so the current process always ends.
  System.exit(0);
}

// Split a command line into arguments on whitespace, keeping double quoted parts together
private static String[] splitArgs(String s)
{
  ArrayList<String> args = new ArrayList<String>();
  StringBuffer cur = new StringBuffer();
  boolean quoted = false;
  boolean inArg = false;
  for (int i=0; i<s.length(); i++)
  {
    char c = s.charAt(i);
    // A quote starts an argument even when nothing follows, so "" yields an empty argument.
    // Example: wb -a:1 "x y" "" gives [wb, -a:1, x y, ""].
    if (c == '"') { quoted = !quoted; inArg = true; }
    else if (Character.isWhitespace(c) && !quoted)
    {
      if (inArg) { args.add(cur.toString()); cur.setLength(0); inArg = false; }
    }
    else { cur.append(c); inArg = true; }
  }
  if (inArg) args.add(cur.toString());
  return args.toArray(new String[args.size()]);
}

/**
 * Get the OptionsManager for this application.
 */
public OptionsManager getOptionsManager()
{
  return optionsManager;
}
WbOptionsManager optionsManager = new WbOptionsManager( this );

}
