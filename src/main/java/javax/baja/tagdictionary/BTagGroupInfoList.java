package javax.baja.tagdictionary;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.TagGroupInfo;

/**
 * The tag group definitions of a dictionary or tag rule.
 */
@NiagaraType
public class BTagGroupInfoList
  extends BComponent
  implements Iterable<TagGroupInfo>
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagGroupInfoList.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Iterator<TagGroupInfo> iterator()
  {
    return Arrays.asList(getChildren(TagGroupInfo.class)).iterator();
  }

  public Optional<TagGroupInfo> getTagGroup(Id id)
  {
    for (TagGroupInfo group : this)
    {
      if (group.getGroupId().equals(id)) return Optional.of(group);
    }
    return Optional.empty();
  }
}
