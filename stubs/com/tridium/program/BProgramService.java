// Stand-in for the program module's service (com.tridium.program): runs robot code in the
// station: it loads the robot's classes from the code's class files and runs the robot, keeping
// what it logged. Like the station it stands in for, it runs only signed code: code without a
// signature is refused.
package com.tridium.program;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.BBlob;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BProgramService
  extends BAbstractService
  implements javax.baja.util.BIRestrictedComponent
{
  public BRobotResult runRobot(BRobotCode code)
  {
    if (code.getClassFile().length() == 0) return new BRobotResult(false, "the robot has no compiled code", "");
    if (code.getSignature().length() == 0) return new BRobotResult(false, "the robot's code is not signed", "");
    Map<String, byte[]> classes = new HashMap<>();
    classes.put(code.getClassName(), code.getClassFile().copyBytes());
    for (Property p : code.getInnerClassFiles()) classes.put(p.getName(), ((BBlob)code.get(p)).copyBytes());
    StringWriter text = new StringWriter();
    try (PrintWriter log = new PrintWriter(text))
    {
      ClassLoader loader = new ClassLoader(BProgramService.class.getClassLoader())
      {
        protected Class<?> findClass(String name) throws ClassNotFoundException
        {
          byte[] b = classes.get(name);
          if (b == null) throw new ClassNotFoundException(name);
          return defineClass(name, b, 0, b.length);
        }
      };
      Robot robot = (Robot)loader.loadClass(code.getClassName()).getDeclaredConstructor().newInstance();
      robot.setLog(log);
      robot.run();
    }
    catch (Throwable e)
    {
      return new BRobotResult(false, String.valueOf(e), text.toString());
    }
    return new BRobotResult(true, "", text.toString());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProgramService.class);
}
