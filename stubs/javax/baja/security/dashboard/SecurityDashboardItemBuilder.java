// Stand-in for the framework's security dashboard (javax.baja.security.dashboard): makes the items
// of one provider agent, whose type names the lexicon of their texts.
package javax.baja.security.dashboard;

public class SecurityDashboardItemBuilder
{
  public SecurityDashboardItemBuilder(BISecurityDashboardProviderAgent agent)
  {
    this.agent = agent;
  }

  public SecurityDashboardItem makeOk() { return new SecurityDashboardItem(agent.getType(), SecurityDashboardItem.OK); }
  public SecurityDashboardItem makeWarning() { return new SecurityDashboardItem(agent.getType(), SecurityDashboardItem.WARNING); }
  public SecurityDashboardItem makeAlert() { return new SecurityDashboardItem(agent.getType(), SecurityDashboardItem.ALERT); }

  private final BISecurityDashboardProviderAgent agent;
}
