package javax.baja.tagdictionary;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Id;
import javax.baja.tag.TagInfo;

/**
 * The tag definitions of a dictionary, tag group or tag rule.
 */
@NiagaraType
public class BTagInfoList
  extends BComponent
  implements Iterable<TagInfo>
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagInfoList.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Iterator<TagInfo> iterator()
  {
    return Arrays.asList(getChildren(TagInfo.class)).iterator();
  }

  public Optional<TagInfo> getTag(Id id)
  {
    for (TagInfo tag : this)
    {
      if (tag.getTagId().equals(id)) return Optional.of(tag);
    }
    return Optional.empty();
  }
}
