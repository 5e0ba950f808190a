// Stand-in for the framework's agent registry (javax.baja.agent): the agents (views, handlers) that
// apply to an object; the stand-in registry registers none, so a list is empty.
package javax.baja.agent;

public class AgentList
{
}
