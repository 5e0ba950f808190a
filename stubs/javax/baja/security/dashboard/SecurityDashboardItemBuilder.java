// Stand-in for the framework's security dashboard (javax.baja.security.dashboard): makes the items
// of one provider agent, whose type names the lexicon of their texts.
package javax.baja.security.dashboard;

public class SecurityDashboardItemBuilder
{
  public SecurityDashboardItemBuilder(BISecurityDashboardItemProvider agent)
  {
    this.agent = agent;
  }

  public SecurityDashboardItem makeOk() { return new SecurityDashboardItem(agent.getType(), SecurityDashboardItem.OK); }
  public SecurityDashboardItem makeWarning() { return new SecurityDashboardItem(agent.getType(), SecurityDashboardItem.WARNING); }
  public SecurityDashboardItem makeAlert() { return new SecurityDashboardItem(agent.getType(), SecurityDashboardItem.ALERT); }

  /** An item of the given score (info items count as ok). */
  public ItemBuild make(BSecurityItemStatus status)
  {
    int level = status == BSecurityItemStatus.securityStatusAlert ? SecurityDashboardItem.ALERT
      : status == BSecurityItemStatus.securityStatusWarning ? SecurityDashboardItem.WARNING : SecurityDashboardItem.OK;
    return new ItemBuild(agent.getType(), level, status);
  }

  /** An item made by score, which keeps its score. */
  public static class ItemBuild extends SecurityDashboardItem
  {
    ItemBuild(javax.baja.sys.Type type, int level, BSecurityItemStatus status) { super(type, level); this.status = status; }
    public BSecurityItemStatus getStatus() { return status; }
    private final BSecurityItemStatus status;
  }

  private final BISecurityDashboardItemProvider agent;
}
