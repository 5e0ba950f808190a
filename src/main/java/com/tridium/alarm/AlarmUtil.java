/*
 * Builds the BQL ord string that selects the open alarms an alarm recipient should see, using the
 * alarm classes held by the alarm service given at creation. The query starts from the recipient's
 * subscribed alarm classes. When a user is given, classes the user cannot read at operator level
 * are dropped. Subscribing to the default class also pulls in alarms whose class matches none of
 * the service's classes. Escalated-class subscriptions can add further clauses that also test the
 * alarm's escalation level.
 */
package com.tridium.alarm;

import java.util.HashSet;
import java.util.Set;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecipient;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPermissions;
import javax.baja.security.PermissionException;
import javax.baja.user.BUser;

/**
 * A utility class for alarm functionality.
 *
 */
public final class AlarmUtil
{

  /**
   * Create an instance of this utility class
   *
   * @param service the {@link BAlarmService}
   */
  public static AlarmUtil make(BAlarmService service)
  {
    // Each call wraps the given service in a new instance, and that service is the only state
    // kept.
    return new AlarmUtil(service);
  }

  /**
   * Create an instance of this utility class
   *
   *
   * @param service the {@link BAlarmService}
   */
  private AlarmUtil(BAlarmService service)
  {
    this.service = service;
  }

  /**
   * Get all the {@link BAlarmClass} names.
   *
   * @return the {@link BAlarmClass} names
   */
  public Set<String> getAllAlarmClassesFromAlarmService()
  {
    // Names go into a HashSet, so the service's order is lost and repeated names become one entry.
    final BAlarmClass[] allAlarmClasses = service.getAlarmClasses();
    Set<String> allAlarmClassNames = new HashSet<>();
    for (BAlarmClass ac : allAlarmClasses)
    {
      allAlarmClassNames.add(ac.getName());
    }
    return allAlarmClassNames;
  }

  /**
   * Returns the initial alarm query without permission check.
   *
   * @param recipient the {@link BAlarmRecipient}.
   * @return the initial alarm query
   */
  public String getInitialAlarmQuery(BAlarmRecipient recipient)
  {
    // A null user turns off the permission checks, and false leaves escalated subscriptions out of
    // the query.
    return getInitialAlarmQuery(recipient, null, false);
  }

  /**
   * Returns the initial alarm query, taking user's permission into account if user is null,
   * query is returned without permission check.
   *
   * @param recipient the {@link BAlarmRecipient}.
   * @param user      the User object.
   * @param includeSubscribedEscalatedAlarmClasses if true subscribed escalated alarm classes are
   *                                               included in the query otherwise they are not
   *
   * @return the initial alarm query
   */
  public String getInitialAlarmQuery(final BAlarmRecipient recipient, final BUser user, boolean includeSubscribedEscalatedAlarmClasses)
  {
    final String defaultAlarmClassName = service.getDefaultAlarmClass().getName();

    final String[] subscribedAlarmClasses = recipient.getSubscribedAlarmClasses();
    int count = 0;
    final StringBuilder bqlQuery = new StringBuilder("alarm:|bql:select * from openAlarms");
    boolean isDefaultClassRecipient = false;
    StringBuilder whereClause = new StringBuilder();
    for (final String ac : subscribedAlarmClasses)
    {
      try
      {
        // A PermissionException from this check jumps to the catch, so the class adds no clause
        // and does not raise count.
        if (user != null)
        {
          user.check(service.lookupAlarmClass(ac), BPermissions.operatorRead);
        }

        if (!isDefaultClassRecipient && ac.equals(defaultAlarmClassName))
        {
          isDefaultClassRecipient = true;
        }

        // The first readable class opens the group with '(' and later ones are joined with " or ",
        // so count also records whether the parenthesis was opened.
        if (count > 0)
        {
          whereClause.append(" or ");
        }
        else
        {
          whereClause.append('(');
        }
        count++;

        whereClause.append("alarmClass").append(" = '").append(SlotPath.escape(ac)).append('\'');
      }
      catch (PermissionException e)
      {
        // SKIP -- no read permission to the classes
      }
    }

    // This can only be true when count is above zero, because the flag is set inside a counted
    // iteration. It adds a clause for alarms whose class differs from every class the service
    // holds.
    if (isDefaultClassRecipient)
    {
      final BAlarmClass[] allAlarmClasses = service.getAlarmClasses();
      whereClause.append(" or ");
      whereClause.append('(');
      int acCount = 0;
      for (BAlarmClass ac : allAlarmClasses)
      {
        if (acCount > 0)
        {
          whereClause.append(" and ");
        }

        whereClause.append("alarmClass").append(" != '").append(SlotPath.escape(ac.getName())).append('\'');
        acCount++;
      }
      whereClause.append(')');
    }
    // This closes the '(' opened for the first readable class and is skipped when none was opened.
    if (count > 0)
    {
      whereClause.append(')');
    }

    if (includeSubscribedEscalatedAlarmClasses)
    {
      // count is passed so the first escalated clause gets an " or " prefix only when
      // subscribed-class clauses come before it.
      final String escalatedAlarmQuery = getSubscribedEscalatedAlarmClassesQuery(recipient, user, service, count);
      whereClause.append(escalatedAlarmQuery);
    }

    // With default class "D", subscribed {"A","D"} and service classes {"A","D","B"}, the result
    // ends " where ((alarmClass = 'A' or alarmClass = 'D' or (alarmClass != 'A' and alarmClass !=
    // 'D' and alarmClass != 'B')))".
    if (whereClause.length() > 0)
    {
      bqlQuery.append(" where (");
      bqlQuery.append(whereClause.toString()).append(')');
    }
    else
    {
      // With no readable class and no escalated clause, the query is still filtered and matches
      // only alarms whose class equals the text null.
      bqlQuery.append(" where alarmClass = 'null'");
    }
    return bqlQuery.toString();
  }

  /**
   * Returns " or "-joined clauses for the recipient's escalation levels 1, 2 and 3, skipping
   * classes the user cannot read. count carries on from the caller, so a leading " or " appears
   * only when earlier clauses exist.
   */
  private String getSubscribedEscalatedAlarmClassesQuery(final BAlarmRecipient recipient, final BUser user, final BAlarmService service, int count)
  {
    StringBuilder whereClause = new StringBuilder();

    // Level 1 subscriptions match alarms escalated to level1, level2 or level3.
    String[] subscribedEscalatedAlarmClasses = recipient.getSubscribedEscalatedAlarmClasses(1);
    for (final String ac : subscribedEscalatedAlarmClasses)
    {
      try
      {
        if (user != null)
        {
          user.check(service.lookupAlarmClass(ac), BPermissions.operatorRead);
        }

        if (count > 0)
        {
          whereClause.append(" or ");
        }

        whereClause
                .append("(").append("alarmClass").append(" = '").append(SlotPath.escape(ac)).append("'")
                .append(" and (").append("alarmData").append(".").append("escalated")
                .append(" != null")
                .append(" and ").append("alarmData").append(".").append("escalated")
                .append(" = '").append("level3").append("'")
                .append(" or ").append("alarmData").append(".").append("escalated")
                .append(" = '").append("level2").append("'")
                .append(" or ").append("alarmData").append(".").append("escalated")
                .append(" = '").append("level1").append("'))");

        count++;
      }
      catch (PermissionException e)
      {
        // SKIP -- no read permission to the classes
      }
    }

    // Level 2 subscriptions match alarms escalated to level2 or level3.
    subscribedEscalatedAlarmClasses = recipient.getSubscribedEscalatedAlarmClasses(2);
    for (final String ac : subscribedEscalatedAlarmClasses)
    {
      try
      {
        if (user != null)
        {
          user.check(service.lookupAlarmClass(ac), BPermissions.operatorRead);
        }

        if (count > 0)
        {
          whereClause.append(" or ");
        }

        whereClause
                .append("(").append("alarmClass").append(" = '").append(SlotPath.escape(ac)).append("'")
                .append(" and (").append("alarmData").append(".").append("escalated")
                .append(" != null")
                .append(" and ").append("alarmData").append(".").append("escalated")
                .append(" = '").append("level3").append("'")
                .append(" or ").append("alarmData").append(".").append("escalated")
                .append(" = '").append("level2").append("'))");

        count++;
      }
      catch (PermissionException e)
      {
        // SKIP -- no read permission to the classes
      }
    }

    // Level 3 subscriptions match only alarms escalated to level3.
    subscribedEscalatedAlarmClasses = recipient.getSubscribedEscalatedAlarmClasses(3);
    for (final String ac : subscribedEscalatedAlarmClasses)
    {
      try
      {
        if (user != null)
        {
          user.check(service.lookupAlarmClass(ac), BPermissions.operatorRead);
        }

        if (count > 0)
        {
          whereClause.append(" or ");
        }

        whereClause
                .append("(").append("alarmClass").append(" = '").append(SlotPath.escape(ac)).append("'")
                .append(" and ").append("alarmData").append(".").append("escalated")
                .append(" != null")
                .append(" and ").append("alarmData").append(".").append("escalated")
                .append(" = '").append("level3").append("')");

        count++;
      }
      catch (PermissionException e)
      {
        // SKIP -- no read permission to the classes
      }
    }
    return whereClause.toString();
  }


  /**
   * Set once by the constructor and used by every query to look up alarm classes and the default
   * class.
   */
  private BAlarmService service;
}
