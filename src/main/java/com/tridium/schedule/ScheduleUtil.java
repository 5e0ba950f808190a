/*
 * Copies the contents of an edited schedule back onto the live one slot by slot, so that only real
 * differences turn into property sets, renames, removals, additions and a reorder. Two variants
 * share the same matching algorithm: one passes the caller's context to every change, and the
 * station-side one first checks operator write permission and emits audit events. Either way, an
 * exception during the walk falls back to a plain copyFrom. The class also holds escaped
 * lexicon-based display names for months, weekdays, days of month and weeks of a month, plus a
 * helper that runs a schedule's validators.
 */
package com.tridium.schedule;

import com.tridium.sys.Nre;

import javax.baja.naming.SlotPath;
import javax.baja.nre.util.Array;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BIScheduleValidator;
import javax.baja.security.AuditEvent;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.util.BIValidator;
import javax.baja.util.Lexicon;

public abstract class ScheduleUtil

{

    /**
     * Leases both sides, when they are components, before walking them. Any exception from the
     * walk is printed and replaced by a whole-object copyFrom, so the caller always gets the copy
     * applied in one form or another.
     */
    public static void auditableCopyFrom(BComplex original, BComplex copy, Context cx)
{
        try
  {
            if(original.isComponent())
      original.asComponent().lease(99);

      if(copy.isComponent())
        copy.asComponent().lease(99);

      recursiveAuditableCopyFrom(original, copy, cx);
    }
    catch(Exception e)
  {
      e.printStackTrace();
      original.copyFrom(copy, cx);
    }
  }

    /**
     * Pairs properties by name, then pairs leftover properties by equivalent value as renames. It
     * removes original properties still unpaired and adds copy properties still unpaired. Finally
     * it reorders dynamic slots if the pairing is not in copy order. handled[i] holds the copy
     * index paired with original property i, and copyHandled[j] holds the reverse; -1 means
     * unpaired.
     */
    private static void recursiveAuditableCopyFrom(BComplex original, BComplex copy, Context cx)
        throws Exception
{
      // first fully run all of the children, if there are any.

      Property[] props = original.getPropertiesArray();
      Property[] copyProps = copy.getPropertiesArray();

      // Only entries for original properties whose names match a copy property are set to a copy
      // index; all others are reset to -1 at the start of each outer pass.
      int[] handled = new int[props.length];
      int[] copyHandled  = new int[copyProps.length];

      for(int j=0; j<copyProps.length; ++j)
    copyHandled[j] = -1;

      for(int i=0; i<props.length; ++i)
  {
    handled[i] = -1;
    for(int    j=0; j<copyProps.length; ++j)
    {
      if(props[i].getName().equals(copyProps[j].getName()))
      {
        if(skipList.contains(props[i].getName()))
        {
          // Slots in skipList are never copied back.
        }
        else if(original.get(props[i]).isSimple())
        {
          // A value that is already equivalent is not set again, so no change is fired.
          if(!original.get(props[i]).equivalent(copy.get(copyProps[j])))
      original.set(props[i], copy.get(copyProps[j]), cx);
        }
        else if(!original.get(props[i]).getType().equals(copy.get(copyProps[j]).getType()))
        {
    // The types differ, so recursing would pair unrelated children. Instead a deep copy of the
    // whole value replaces the original value.
    BObject copyValue = copy.get(copyProps[j]).newCopy(true);
    //Switch out the entire BObject value, and force the target BComponent
    //to swap it in (for audit purposes).
    original.asComponent().set(props[i], copyValue.asValue(), cx);
        }
        else
          recursiveAuditableCopyFrom(original.get(props[i]).asComplex(),
                                     copy.get(copyProps[j]).asComplex(),
                                     cx);
        // The pairing is recorded in both arrays even for skipped slots, so skipped slots are
        // neither removed nor re-added later.
        handled[i]     = j;
        copyHandled[j] = i;
        break;
      }
    }
  }

      // We need to handle Renamed properties, so loop again

      for(int i=0; i<props.length; ++i)
  {
    // The rename pass runs only on components. It needs an unpaired original and an unpaired copy
    // property with equivalent values, neither of them frozen. Once a pair is made, handled[i] is
    // no longer -1, so property i cannot pair again in later iterations.
    for(int j=0; j<copyProps.length; ++j)
    {
      // Is this the property we want to be renamed as?
      if(handled[i] == -1 && copyHandled[j] == -1 && original.isComponent() &&
         original.get(props[i]).equivalent(copy.get(copyProps[j])) && !props[i].isFrozen() && !copyProps[j].isFrozen())
      {
        // YES, renaming it
        handled[i]     = j;
        copyHandled[j] = i;
        original.asComponent().rename(props[i], copyProps[j].getName(), cx);
      }
    }
    // Is there no candidate for a rename, so we should just remove it.
    if(handled[i] == -1 && props[i] != null && !props[i].isFrozen())
      original.asComponent().remove(props[i], cx);
  }

      // Whatever in the copy is still unpaired after the name and rename passes is added as a deep
      // copy.
      for(int j=0; j<copyHandled.length; ++j)
      {
        if(copyHandled[j] == -1)
    original.asComponent().add(copyProps[j].getName() + "?", copy.get(copyProps[j]).newCopy(true), cx);
      }

      // This dance is to figure out if all the properties we are still expecting parse out as
      // "sorted" in `handled`.
      boolean reorderRequired = false;

      boolean handledFound = false;
      // handledFound turns true on the first step, which checks the last copy property. After
      // that, any unpaired copy property at a lower index sets reorderRequired. For copy [a,b,c],
      // an unpaired c alone needs no reorder, but an unpaired b does.
      for(int j=copyProps.length-1; j>=0; j--)
  {
     if(copyHandled[j] == -1 && handledFound)
       // then we will re-order
       reorderRequired = true;
     else
       // then remaining properties must be in order.
       handledFound = true;

  }

      // Without that trigger, it still reorders when the paired copy indices do not rise in the
      // original's slot order.
      if(!reorderRequired)
	reorderRequired = isOutOfOrder(handled);

      // Day schedules return here, after all value changes are done, and are never reordered.
      if(original instanceof BDaySchedule)
      return;

      // reorder operation.
      if(reorderRequired)
      {
        // The reorder list holds the original's properties looked up by the copy's names, in copy
        // order, and only for dynamic copy slots, since frozen slots cannot be reordered.
        Array<Property> dynamicProps = new Array<>(Property.class);
        for(int j=0; j<copyProps.length; ++j)
    {
            if(copyProps[j].isDynamic())
        dynamicProps.add(original.getProperty( copyProps[j].getName() ));
    }

    if(!dynamicProps.isEmpty())
       original.asComponent().reorder( dynamicProps.trim(), cx );
  }
    }

    /**
     * Unpaired entries (-1) are ignored. For handled = [0, -1, 2, 1], the 1 after 2 makes the
     * result true, while [0, -1, 1, 2] gives false.
     */
    private static boolean isOutOfOrder(int[] handled)
{
      boolean outOfOrder=false;

      for(int last=-1, i=0; i<handled.length; ++i)
  {
    if(handled[i] == -1)
        continue;
    if(handled[i] < last)
    {
      outOfOrder = true;
            break;
    }
    last = handled[i];
  }

      return outOfOrder;
    }

    /**
     * Throws PermissionException before touching anything unless the context grants operator write
     * on the schedule. The message shows the held permissions against the required ones.
     */
    public static void stationSideAuditableCopyFrom(BAbstractSchedule original, BAbstractSchedule copy, Context cx)
{
        if(!original.getPermissions(cx).hasOperatorWrite())
        throw new PermissionException(original.asComponent().getPermissions(cx) + " < "
                + BPermissions.operatorWrite);

      try
  {
            // A missing context or user leaves the name empty, which turns auditing off in the
            // recursive walk but still applies the changes.
            String username = "";
            if((cx != null) && (cx.getUser() != null))
            username = cx.getUser().getUsername();

          stationSideRecursiveAuditableCopyFrom(original, copy, username);
        }
      catch(Exception e)
  {
        e.printStackTrace();
      original.copyFrom(copy, cx);
    }
  }

    /**
     * Same pairing, rename, remove, add and reorder passes as the context-based walk. Changes are
     * applied without a context, and each one is paired with an AuditEvent carrying the parent
     * component's slot path body, the slot name, old and new text, and the user name.
     */
    private static void stationSideRecursiveAuditableCopyFrom(BComplex original, BComplex copy, String userName)
        throws Exception
{
        // Auditing needs both a configured auditor and a non-empty user name; otherwise changes
        // happen silently.
        boolean audit = ((Nre.auditor != null) && !userName.isEmpty());
        // first fully run all of the children, if there are any.

        Property[] props = original.getPropertiesArray();
        Property[] copyProps = copy.getPropertiesArray();

        int[] handled = new int[props.length];
        int[] copyHandled  = new int[copyProps.length];

        for(int j=0; j<copyProps.length; ++j)
            copyHandled[j] = -1;

        for(int i=0; i<props.length; ++i)
        {
            handled[i] = -1;
            for(int    j=0; j<copyProps.length; ++j)
            {
                if(props[i].getName().equals(copyProps[j].getName()))
                {
                    if(original.get(props[i]).isSimple())
                    {
                        // Simple values are written only when they differ and their names are not
                        // in skipList. lastModified is excluded as well, so its value is never
                        // copied back here.
                        if(!original.get(props[i]).equivalent(copy.get(copyProps[j])) && !skipList.contains(props[i].getName()))
                        {
                            if(!props[i].getName().equals("lastModified"))
                            {
                                if(audit)
                                {
                                    AuditEvent auditEvent = new AuditEvent("Changed", original.getParentComponent().getSlotPath().getBody(), props[i].getName(), original.get(props[i]).toString(), copy.get(copyProps[j]).toString(), userName);
                                    Nre.auditor.audit(auditEvent);
                                }
                                original.set(props[i], copy.get(copyProps[j]));
                            }
                        }
                    }
                    else if(!skipList.contains(props[i].getName()))
                    {
                        // Unlike the context-based walk, skipList here also covers complex slots,
                        // so skipped complex values are neither swapped nor recursed into.
                        if(!original.get(props[i]).getType().equals(copy.get(copyProps[j]).getType()))
                        {
                            BObject copyValue = copy.get(copyProps[j]).newCopy(true);
                            //Switch out the entire BObject value, and force the target BComponent
                            //to swap it in (for audit purposes).
                            if(audit)
                            {
                                AuditEvent auditEvent = new AuditEvent("Changed", original.getParentComponent().getSlotPath().getBody(), props[i].getName(), original.get(props[i]).toString(), copy.get(copyProps[j]).toString(), userName);
                                Nre.auditor.audit(auditEvent);
                            }
                            original.asComponent().set(props[i], copyValue.asValue());
                        }
                        else
                            stationSideRecursiveAuditableCopyFrom(original.get(props[i]).asComplex(),
                                    copy.get(copyProps[j]).asComplex(),
                                    userName);
                    }
                    handled[i]     = j;
                    copyHandled[j] = i;
                    break;
                }
            }
        }

        // We need to handle Renamed properties, so loop again

        for(int i=0; i<props.length; ++i)
        {
            for(int j=0; j<copyProps.length; ++j)
            {
                // Is this the property we want to be renamed as?
                if(handled[i] == -1 && copyHandled[j] == -1 && original.isComponent() &&
                        original.get(props[i]).equivalent(copy.get(copyProps[j])) && !props[i].isFrozen() && !copyProps[j].isFrozen())
                {
                    // YES, renaming it
                    handled[i]     = j;
                    copyHandled[j] = i;
                    if(audit)
                    {
                        // A rename event puts the old name in the slot field, an empty old value,
                        // and the new name as the new value.
                        AuditEvent auditEvent = new AuditEvent("Renamed", original.getParentComponent().getSlotPath().getBody(), props[i].getName(), "", copyProps[j].getName(), userName);
                        Nre.auditor.audit(auditEvent);
                    }
                    original.asComponent().rename(props[i], copyProps[j].getName());
                }
            }
            // Is there no candidate for a rename, so we should just remove it.
            if(handled[i] == -1 && props[i] != null && !props[i].isFrozen())
            {
                if(audit)
                {
                    AuditEvent auditEvent = new AuditEvent("Removed", original.getParentComponent().getSlotPath().getBody(), props[i].getName(),  original.get(props[i]).toString(), "", userName);
                    Nre.auditor.audit(auditEvent);
                }
                original.asComponent().remove(props[i]);
            }
        }

        for(int j=0; j<copyHandled.length; ++j)
        {
            if(copyHandled[j] == -1)
            {
                BObject copyValue = copy.get(copyProps[j]).newCopy(true);
                // The event is built before the add so its text comes from the value copy. It is
                // only sent when auditing is on.
                AuditEvent auditEvent = new AuditEvent("Added", original.getParentComponent().getSlotPath().getBody(), copyProps[j].getName(), "",  copyValue.toString(), userName);
                original.asComponent().add(copyProps[j].getName() + "?", copyValue.asValue());
                if(audit)
                    Nre.auditor.audit(auditEvent);
            }
        }

        // This dance is to figure out if all the properties we are still expecting parse out as
        // "sorted" in `handled`.
        boolean reorderRequired = false;

        boolean handledFound = false;
        for(int j=copyProps.length-1; j>=0; j--)
        {
            if(copyHandled[j] == -1 && handledFound)
                // then we will re-order
                reorderRequired = true;
            else
                // then remaining properties must be in order.
                handledFound = true;
        }

        if(!reorderRequired)
            reorderRequired = isOutOfOrder(handled);

        if(original instanceof BDaySchedule)
            return;

        // reorder operation.
        if(reorderRequired)
        {
            Array<Property> dynamicProps = new Array<>(Property.class);
            for(int j=0; j<copyProps.length; ++j)
            {
                if(copyProps[j].isDynamic())
                    dynamicProps.add(original.getProperty( copyProps[j].getName() ));
            }

            if(!dynamicProps.isEmpty())
            {
                if(audit)
                {
                    // A single event covers the whole reorder, with empty slot and value fields.
                    AuditEvent auditEvent = new AuditEvent("Reordered", original.getParentComponent().getSlotPath().getBody(), "", "",  "", userName);
                    Nre.auditor.audit(auditEvent);
                }
                original.asComponent().reorder( dynamicProps.trim() );
            }
        }
    }

    /**
     * Walks the schedule's properties in slot order and runs each value that implements
     * BIScheduleValidator against the schedule with the given context.
     */
    public static void validateSchedule(BAbstractSchedule schedule, Context cx){
        SlotCursor<Property> sc = schedule.getProperties();
        while (sc.next(BIScheduleValidator.class)){
            BIValidator v = (BIValidator)sc.get();
            v.validate(schedule,cx);
        }

    }

    /**
     * Output and next or last event slots that these copy walks never write back to the original.
     */
    static Array<String> skipList = new Array<>(new String[]{
            "outSource",
            "out",
            "nextValue",
            "nextTime",
            "nextTrigger",
            "lastTrigger"
    });

    /**
     * Static fields initialise in textual order, so this lexicon must stay above the name arrays
     * that call lex() while they are built.
     */
    static Lexicon lex = Lexicon.make(Sys.getModuleForClass(ScheduleUtil.class).getModuleName());
    /**
     * Looks the entry up in this module's lexicon and escapes the text so it can be used in a slot
     * name.
     */
    public static String lex(String entry)
    {
        return SlotPath.escape(lex.getText(entry));
    }

    /**
     * Index 0 is any week, indices 1 to 5 are week 1 to 5, index 6 is the last-seven-days entry,
     * and indices 7 to 12 are calendar weeks 1 to 6.
     */
    public static String[] weeksOfMonth =
        {
      lex("week.anyWeek"),
      lex("week.week") + SlotPath.escape(" 1"),
      lex("week.week") + SlotPath.escape(" 2"),
      lex("week.week") + SlotPath.escape(" 3"),
      lex("week.week") + SlotPath.escape(" 4"),
      lex("week.week") + SlotPath.escape(" 5"),
      lex("dayofmonth.last7days"),
      lex("week.calendarWeek") + SlotPath.escape(" 1"),
      lex("week.calendarWeek") + SlotPath.escape(" 2"),
      lex("week.calendarWeek") + SlotPath.escape(" 3"),
      lex("week.calendarWeek") + SlotPath.escape(" 4"),
      lex("week.calendarWeek") + SlotPath.escape(" 5"),
      lex("week.calendarWeek") + SlotPath.escape(" 6")
    };

    /**
     * Indices 0 to 11 are January to December short tags with a null context, followed by two
     * lexicon entries at 12 and 13.
     */
    public static String[] months =
        {
      SlotPath.escape(BMonth.january.getShortDisplayTag(null)),
      SlotPath.escape(BMonth.february.getShortDisplayTag(null)),
      SlotPath.escape(BMonth.march.getShortDisplayTag(null)),
      SlotPath.escape(BMonth.april.getShortDisplayTag(null)),
      SlotPath.escape(BMonth.may.getShortDisplayTag(null)),
      SlotPath.escape(BMonth.june.getShortDisplayTag(null)),
      SlotPath.escape(BMonth.july.getShortDisplayTag(null)),
      SlotPath.escape(BMonth.august.getShortDisplayTag(null)),
      SlotPath.escape(BMonth.september.getShortDisplayTag(null)),
            SlotPath.escape(BMonth.october.getShortDisplayTag(null)),
      SlotPath.escape(BMonth.november.getShortDisplayTag(null)),
      SlotPath.escape(BMonth.december.getShortDisplayTag(null)),
      lex("month.jan_mar_may_jul_sep_nov"),
      lex("month.feb_apr_jun_aug_oct_dec")
    };

    /**
     * Index 0 is Sunday through index 6 Saturday.
     */
    public static String [] weekdays =
      {
      SlotPath.escape(BWeekday.sunday.getDisplayTag(null)),
      SlotPath.escape(BWeekday.monday.getDisplayTag(null)),
      SlotPath.escape(BWeekday.tuesday.getDisplayTag(null)),
      SlotPath.escape(BWeekday.wednesday.getDisplayTag(null)),
      SlotPath.escape(BWeekday.thursday.getDisplayTag(null)),
            SlotPath.escape(BWeekday.friday.getDisplayTag(null)),
      SlotPath.escape(BWeekday.saturday.getDisplayTag(null))
      };

  /**
   * Sized 32 so that an index equals its day number: 0 is the any-day entry and 1 to 31 are the
   * escaped numbers.
   */
  public static String [] daysOfMonth = new String[32];
  static
  {
    daysOfMonth[0] = lex("dayofmonth.anyDay");
    for(int i=1; i<daysOfMonth.length; ++i)
      daysOfMonth[i] = SlotPath.escape(Integer.toString(i));
  }

  /**
   * Runs the copy walk on two fresh, empty components with a null context.
   */
  public static void main(String[] args)
  {
    try
    {
        auditableCopyFrom(new BComponent(), new BComponent(), null);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

}
