package com.tridium.platform.timezone;

import javax.baja.sys.BAbsTime;
import javax.baja.timezone.BTimeZone;
import javax.baja.timezone.DstRule;
import javax.baja.timezone.TimeZoneException;

/**
 * Static helpers that compare time zones and check or adapt their DST rules against a platform's
 * support level.
 */
public class TimeZoneUtil
{
  /**
   * True when both zones share UTC offset and daylight adjustment and, if the adjustment is
   * nonzero, equal start and end rules after normalizing.
   */
  public static boolean isEquivalent(BTimeZone tz1, BTimeZone tz2)
  {
    int  thisUtc = 0;
    int  thisAdj = 0;
    int  RHSUtc = 0;
    int  RHSAdj = 0;
    DstRule thisStart = null;
    DstRule thisEnd = null;
    DstRule RHSStart = null;
    DstRule RHSEnd = null;
    
    // convert java time zones, if necessary so that they are represented
    // in the timezone descriptor format
    if (tz1.isJavaTimeZone())
    {
      thisUtc = tz1.getUtcOffset();
      thisAdj = tz1.getDaylightAdjustment();
      thisStart = (DstRule) DstRule.fw(1104, tz1.getJavaTimeZone(),  Boolean.TRUE, null, null);
      thisEnd = (DstRule) DstRule.fw(1104, tz1.getJavaTimeZone(), Boolean.FALSE, null, null);
    }
    else
    {
      thisUtc = tz1.getUtcOffset();
      thisAdj = tz1.getDaylightAdjustment();
      thisStart = tz1.getDaylightStartRule();
      thisEnd   = tz1.getDaylightEndRule();
    }

    if (tz2.isJavaTimeZone())
    {
      RHSUtc = tz2.getUtcOffset();
      RHSAdj = tz2.getDaylightAdjustment();
      RHSStart = (DstRule) DstRule.fw(1104, tz2.getJavaTimeZone(),  Boolean.TRUE, null, null);
      RHSEnd = (DstRule) DstRule.fw(1104, tz2.getJavaTimeZone(), Boolean.FALSE, null, null);
    }
    else
    {
      RHSUtc = tz2.getUtcOffset();
      RHSAdj = tz2.getDaylightAdjustment();
      RHSStart = tz2.getDaylightStartRule();
      RHSEnd   = tz2.getDaylightEndRule();
    }
    
    if (thisUtc != RHSUtc) return false;
    if (thisAdj != RHSAdj) return false;
    
    // with no daylight adjustment on either side the DST rules don't matter
    if (thisAdj == 0)
    {
      return true; 
    }
    
    // try and normalize the rule into a weekday rule for comparison
    DstRule rule1Norm= null;
    DstRule rule2Norm= null;
    // Rules that cannot become nth-weekday rules are compared as they stand.
    try
    {
      rule1Norm = DstRule.asWeekdayRule(thisStart);
    } catch (TimeZoneException ignore) 
    {
      rule1Norm = thisStart;
    }
    
    try
    {
      rule2Norm = DstRule.asWeekdayRule(RHSStart);
    } catch (TimeZoneException ignore) 
    {
      rule2Norm = RHSStart;
    }
    
    // compare the start rules as wall time rules (boundary 0 = start)
    if (TimeZoneUtil.isSupported(
          rule1Norm, tz1, 0, BDstSupportLevel.full))
      rule1Norm = DstRule.getWallTimeRule(rule1Norm, 0, tz1);
    if (TimeZoneUtil.isSupported(
          rule2Norm, tz2, 0, BDstSupportLevel.full))
      rule2Norm = DstRule.getWallTimeRule(rule2Norm, 0, tz2);
    
    if (!DstRule.equals(rule1Norm, rule2Norm)) return false;

    // try and normalize the rule into a weekday rule for comparison
    try
    {
      rule1Norm = DstRule.asWeekdayRule(thisEnd);
    } catch (TimeZoneException ignore) 
    {
      rule1Norm = thisEnd;
    }
          
    try
    {
      rule2Norm = DstRule.asWeekdayRule(RHSEnd);
    } catch (TimeZoneException ignore) 
    {
      rule2Norm = RHSEnd;
    }
   
    // compare the end rules as wall time rules (boundary 1 = end)
    if (TimeZoneUtil.isSupported(
          rule1Norm, tz1, 1, BDstSupportLevel.full))
      rule1Norm = DstRule.getWallTimeRule(rule1Norm, 1, tz1);
    if (TimeZoneUtil.isSupported(
          rule2Norm, tz2, 1, BDstSupportLevel.full))
      rule2Norm = DstRule.getWallTimeRule(rule2Norm, 1, tz2);
    
    return DstRule.equals(rule1Norm,rule2Norm);
  }
  
  /**
   * Returns true if the specified time zone is supported by the platform
   * at the given DST support level.
   */
  public static boolean isSupported(BTimeZone tz,BDstSupportLevel dstSupportLevel)
  {
    // The current time is passed through, though the overload that takes it does not use it.
    return isSupported(System.currentTimeMillis(), tz, dstSupportLevel);
  }
  
  /**
   * Returns true if the specified time zone is supported by the platform
   * at the given DST support level.
   */
  public static boolean isSupported(long millis, BTimeZone tz, BDstSupportLevel dstSupportLevel)
  { 
    return (isSupported(tz.getDaylightStartRule(), tz, 0, dstSupportLevel) &&
            isSupported(tz.getDaylightEndRule(),   tz, 1, dstSupportLevel));
  }
  
  /**
   * Returns true if the specified dstRule is supported by the platform
   * and represents either the START or END boundary of a daylight
   * adjustment. The boundary argument is 0 for START and 1 for END.
   */
  public static boolean isSupported(DstRule rule, BTimeZone tz, int boundary, BDstSupportLevel dstSupportLevel)
  {
    // A null rule, meaning no DST boundary, passes at every level, including none.
    if (rule == null) return true; // null types are valid.
    if (dstSupportLevel == BDstSupportLevel.none) return false;
    
    // FULL has no case and so accepts every day mode; only the time check below can still reject
    // it.
    switch (dstSupportLevel.getOrdinal())
    {
      case BDstSupportLevel.NONE: return false;
      
      case BDstSupportLevel.NTH_WEEKDAY:
        // Day modes 1 and 2 pass only if they convert to a weekday rule, and later checks run on
        // the converted rule.
        if (rule.getDayMode() == 1 ||
            rule.getDayMode() == 2)
        {
          try
          {
           rule = DstRule.asWeekdayRule(rule);
          }
          catch (TimeZoneException e)
          {
            return false;
          }
        }
        else if (rule.getDayMode() != -1)
        {
          return false;
        }
        break;
        
      case BDstSupportLevel.EXACT:
        if (rule.getDayMode() == 1 ||
            rule.getDayMode() == 2)
        {
          try
          {
           rule = DstRule.asWeekdayRule(rule);
          }
          catch (TimeZoneException e)
          {
            return false;
          }
        }
        else if (rule.getDayMode() != -1 &&
                 rule.getDayMode() != 0)
        {
          return false;
        }
        break;
      
    } // end of switch      
    
    // Time mode 2 is read as UTC; the rule fails if that instant falls on another local day. Day 2
    // is used so a shift of up to a day either way stays inside the month.
    if (rule.getTimeMode() == 2)
    {
      // check the instant (in utc time) at which the dst transition 
      // occurs
      BAbsTime time = BAbsTime.make(
          BAbsTime.now().getYear(), rule.getMonth(), 2,    // day 2 of the month
          rule.getTime().getHour(), rule.getTime().getMinute(), 0, 0, 
          BTimeZone.UTC);
      time = BAbsTime.make(time.getMillis(), tz);
      if (time.getDay() != 2) // the transition must stay on the same day locally
      {
        return false;
      }
    }
    else if (rule.getTimeMode() == 1 &&
             boundary  == 1 
            )
    {
      // check the instant (in utc time) at which the dst transition 
      // when dst ends (adjusts to std time).
      BAbsTime time = BAbsTime.make(
          BAbsTime.now().getYear(), rule.getMonth(), 2,   // day 2 of the month
          rule.getTime().getHour(), rule.getTime().getMinute(), 0, 0, 
          BTimeZone.makeIgnoringCache(tz.getId()+ "-std", tz.getUtcOffset()));
      time = BAbsTime.make(time.getMillis(), tz);
      if (time.getDay() != 2) // the transition must stay on the same day locally
      {
        return false;
      }
    }
    
    return true;
  }
  
  /**
   * Converts time zone to use the given DST support level (if needed)
   */
  public static BTimeZone makeCompatible(BTimeZone zone, BDstSupportLevel supportLevel)
  {
    return makeCompatible(System.currentTimeMillis(), zone, supportLevel);
  }

  /**
   * Converts time zone to use the given DST support level (if needed)
   */
  public static BTimeZone makeCompatible(long millis, BTimeZone zone, BDstSupportLevel supportLevel)
  {
    DstRule startRule = zone.getDaylightStartRule();
    DstRule endRule   = zone.getDaylightEndRule();
    
    boolean changedARule = false;
    
    // Below FULL, day mode 1 or 2 rules are rewritten as weekday rules; asWeekdayRule may throw
    // TimeZoneException, which this method does not catch.
    if (startRule != null && 
        (startRule.getDayMode() == 1 || startRule.getDayMode() == 2) &&
        supportLevel.getOrdinal() != BDstSupportLevel.FULL)
    {
      changedARule = true;
      startRule = DstRule.asWeekdayRule(startRule);
    }

    if (endRule != null && 
        (endRule.getDayMode() == 1 || endRule.getDayMode() == 2) &&
        supportLevel.getOrdinal() != BDstSupportLevel.FULL)
    {
      changedARule = true;
      endRule = DstRule.asWeekdayRule(endRule);
    }

    // A new zone is built only when a rule changed; otherwise the same instance is returned.
    if (changedARule)
    {
      // create new instance with new rules.
      return BTimeZone.makeIgnoringCache
      (
        zone.getId(),
        zone.getDisplayName(false, null),
        zone.getShortDisplayName(false, null),
        zone.getDisplayName(true, null),
        zone.getShortDisplayName(true, null),
        zone.getUtcOffset(),
        zone.getDaylightAdjustment(),
        startRule, endRule
      );
    }
    else return zone;
  }

}
