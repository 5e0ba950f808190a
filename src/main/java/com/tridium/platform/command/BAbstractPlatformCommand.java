package com.tridium.platform.command;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.function.Predicate;

import javax.baja.sys.BSingleton;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Abstract implementation of a platform command that provides utility methods.
 *
 */
public abstract class BAbstractPlatformCommand extends BSingleton implements BIPlatformCommand
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractPlatformCommand.class);

  public String getLicenseVendor() {
    return null;
  }

  public String getLicenseFeature() {
    return null;
  }

  public boolean includeInCommandListing() {
    return true;
  }
  
  ////////////////////////////////////////////////////////////////
  // Protected methods
  ////////////////////////////////////////////////////////////////

  /**
   * Prompt for a yes or no answer.  In this case, we only
   * consider the first character of the response, which should be either
   * 'Y' or 'N'.
   */
  protected boolean promptBoolean(String prompt)
  {
    // The default validator rejects null and empty input, so charAt(0) always has a character to
    // read.
    String response = promptString(prompt);  // keep prompting until we get a valid response
    return (response.charAt(0) == 'Y') || (response.charAt(0) == 'y');
  }
   
  /**
   * Prompt user for a password. Prompt based upon the supplied prompt
   * passed in.
   */
  protected char[] promptPassword(final String prompt)
  {
    return promptPassword(prompt, NOT_EMPTY_CHARS);
  }
  
  /**
   * Prompt user for a password. Prompt based upon the supplied prompt
   * passed in.
   */
  protected char[] promptPassword(final String prompt, final Predicate<char[]> validator)
  {
    try
    {
      PrivilegedExceptionAction<char[]> action =
              (PrivilegedExceptionAction<char[]>)
                      () -> System.console().readPassword(prompt);
      char[] val = AccessController.doPrivileged(action);
      // The loop asks again until the validator accepts the answer. It never stops on its own.
      while (!validator.test(val))
      {
        val = AccessController.doPrivileged(action);
      }
      return val;
    }
    catch(RuntimeException re) { throw re; }
    catch(Exception e)         { throw new BajaRuntimeException(e); }

  }
  
  protected String promptString(String prompt)
  {
    return promptString(prompt, NOT_EMPTY_STRING);
  }
  
  protected String promptString(final String prompt, final Predicate<String> validator)
  {
    try
    {
      // Starting from null makes the loop always prompt at least once.
      String val = null;
      while(!validator.test(val))
      {
        PrivilegedExceptionAction<String> action = 
                (PrivilegedExceptionAction<String>)
                        () -> System.console().readLine(prompt);
        val = AccessController.doPrivileged(action);
      }
      return val;
    }
    catch(RuntimeException re) { throw re; }
    catch(Exception e)         { throw new BajaRuntimeException(e); }
  }

  /**
   * Prints the specified format and arguments to standard out and appends a newline.
   */
  protected static void println(String format, Object... args)
  {
    // With no arguments, the text is printed as it is, so a stray % cannot cause a format error.
    if (args.length == 0)  // paranoid in case contents have formatting specifiers in them
      System.out.println(format);
    else
      System.out.println(String.format(format, args));
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public static final Predicate<String> NOT_EMPTY_STRING = value -> (value != null) && (value.length() > 0);
  public static final Predicate<char[]> NOT_EMPTY_CHARS = value -> (value != null) && (value.length > 0);
}
