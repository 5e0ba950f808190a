// Stand-in for the framework's security dashboard (javax.baja.security.dashboard): one finding of a
// dashboard section: its level (ok, warning, alert), summary and description.
package javax.baja.security.dashboard;

import javax.baja.sys.Type;

public class SecurityDashboardItem
{
  public static final int OK = 0;
  public static final int WARNING = 1;
  public static final int ALERT = 2;

  SecurityDashboardItem(Type type, int level)
  {
    this.type = type;
    this.level = level;
  }

  public SecurityDashboardItem withSummary(String key, Object... args)
  {
    summary = LexiconFormatInfo.make(type, key, args);
    return this;
  }

  public SecurityDashboardItem withDescription(String key, Object... args)
  {
    description = LexiconFormatInfo.make(type, key, args);
    return this;
  }

  public int getLevel() { return level; }
  public LexiconFormatInfo getSummary() { return summary; }
  public LexiconFormatInfo getDescription() { return description; }

  private final Type type;
  private final int level;
  private LexiconFormatInfo summary;
  private LexiconFormatInfo description;
}
