// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a function of the page: here a Java function set on an object.
package com.teamdev.jxbrowser.chromium;

public class JSFunction extends JSObject
{
  JSFunction(JSFunctionCallback callback) { this.callback = callback; }

  @Override public boolean isFunction() { return true; }

  /** Call the function: its arguments as the Java side takes them, its result as a page value. */
  public JSValue invoke(JSObject thisObject, Object... args)
  {
    Object[] java = new Object[args.length];
    for (int i = 0; i < args.length; i++) java[i] = create(args[i]).toJava();
    return create(callback.invoke(java));
  }

  @Override
  public String toString() { return "function () { [native code] }"; }

  private final JSFunctionCallback callback;
}
