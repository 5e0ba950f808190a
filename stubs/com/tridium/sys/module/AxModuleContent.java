// Stand-in for the framework's module system (com.tridium.sys.module): what an older (single part)
// module holds, as its manifest's "installable" attribute says: runtime, user interface or docs.
package com.tridium.sys.module;

import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.xml.XElem;

public enum AxModuleContent
{
  runtime(RuntimeProfile.rt), ui(RuntimeProfile.wb), doc(RuntimeProfile.doc);

  AxModuleContent(RuntimeProfile profile) { this.profile = profile; }

  /** The content of the module element of a manifest (runtime when it says none). */
  public static AxModuleContent forModuleManifest(XElem module)
  {
    String s = module.get("installable", null);
    try { return s == null ? runtime : valueOf(s); }
    catch (IllegalArgumentException e) { return runtime; }
  }

  /** The runtime profile of a current module part that holds this content. */
  public RuntimeProfile getEquivalentRuntimeProfile() { return profile; }

  private final RuntimeProfile profile;
}
