package com.tridium.ace.ux;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tridium.ace.point.BAcePointDeviceExt;
import com.tridium.ace.point.BAcePointFolder;

import javax.baja.agent.AgentList;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;

/**
 * The browser point manager and its menu agent are the agents of the ace point extension and
 * folders, ahead of the generic ones, and load their scripts from the ace build.
 */
class AceUxTest
{
  @Test
  void pointManagerAndMenuAgentServeTheAcePoints()
  {
    for (javax.baja.sys.Type t : new javax.baja.sys.Type[] { BAcePointDeviceExt.TYPE, BAcePointFolder.TYPE })
    {
      AgentList agents = Sys.getRegistry().getAgents(t.getTypeInfo());
      assertEquals(true, agents.indexOf("ace:AcePointUxManager") >= 0, t.toString());
      assertEquals(true, agents.indexOf("ace:AcePointUxManagerJavaScriptMenuAgent") >= 0, t.toString());
    }
    assertEquals("module://ace/rc/AcePointManager.js", BAcePointUxManager.INSTANCE.getJsInfo(null).getJs().toString());
    assertEquals(BAceDriverJsBuild.TYPE, BAcePointUxManager.INSTANCE.getJsInfo(null).getBuildType());
  }
}
