package javax.baja.platform.install;

/**
 * A dependency on a platform part: the part it asks for and how the
 * installed version must relate to that part's version.
 */
public interface PlatformDependency
{
  PlatformPart getPartPrototype();

  BVersionRelation getVersionRelation();
}
