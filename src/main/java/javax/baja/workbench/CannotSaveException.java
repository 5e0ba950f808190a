package javax.baja.workbench;

import javax.baja.sys.BajaException;

/**
 * A <code>CannotSaveException</code> indicates that <code>BWbView.saveValue</code> was not
 * successful.
 * <p>
 * If the selection in the Workbench changes during processing of this exception the user will
 * be asked whether the changes can be discarded.  This is dependent upon the setting of the
 * <code>silent</code> property:
 * <ul>
 *   <li> When <code>silent</code> is false, a message indicating the save did not happen will be
 *   displayed on the screen.
 *   <li> If <code>silent</code> is true, then the save's failure should have already been
 *   communicated to the user, and the exception's message is not displayed. The exception simply
 *   serves to indicate that user cannot lose their changes without first saving them, without
 *   displaying the exception's message again.
 * </ul>
 * @see BWbView#saveValue
 * 
 *
 */
public class CannotSaveException
   extends BajaException
{
   
   /**
    * Creates a CannotSaveException with the provided
    * localized message.
    */
   public CannotSaveException(String msg)
   {
      super(msg);
   }
   
   /**
    * Leaves silent at false; only the stack trace printing is controlled here.
    */
   public CannotSaveException(String msg, boolean suppressStackTrace)
   {
      super(msg);
      this.suppressStackTrace = suppressStackTrace;
   }

   /**
    * Keeps the cause for diagnosis while still allowing its stack trace to be suppressed.
    */
   public CannotSaveException(String msg, boolean suppressStackTrace, Throwable cause)
   {
      super(msg, cause);
      this.suppressStackTrace = suppressStackTrace;
   }

   /**
    * Stack trace suppression and silent both stay false with this constructor.
    */
   public CannotSaveException(String msg, Throwable cause)
   {
      super(msg, cause);
   }

   public CannotSaveException(Throwable cause)
   {
      super(cause);
   }
   
   /**
    * With no message, a non-silent exception has nothing useful to display, so callers using this
    * usually set silent.
    */
   public CannotSaveException()
   {
   }

   /**
    * getter for {@link #silent} field
    * @return boolean value (true when the CannotSaveException has already been
    * communicated to the user and does not need to be communicated again)
    */
   public boolean isSilent()
   {
      return silent;
   }
   
   /**
    * setter for {@link #silent} field
    * @param silent boolean value (true when the CannotSaveException has already been
    * communicated to the user and does not need to be communicated again)
    */
   public void setSilent(boolean silent)
   {
      this.silent = silent;
   }

   /**
    * getter for {@link #suppressStackTrace} field
    * @return boolean value (true to suppress CannotSaveException from printing stack trace)
    */
   public boolean suppressStackTrace()
   {
      return suppressStackTrace;
   }

   /**
    * setter for {@link #suppressStackTrace} field
    * @param suppressStackTrace boolean value (true to suppress CannotSaveException from printing stack trace)
    */
   public void setSuppressStackTrace(boolean suppressStackTrace)
   {
      this.suppressStackTrace = suppressStackTrace;
   }

   /**
    * Defaults to false so the failure message is shown unless the code that threw it has already
    * told the user.
    */
   private boolean silent = false;
   /**
    * Defaults to false so stack traces print unless explicitly suppressed through a constructor or
    * the setter.
    */
   private boolean suppressStackTrace = false;
}
