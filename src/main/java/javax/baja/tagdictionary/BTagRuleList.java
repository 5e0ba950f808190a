package javax.baja.tagdictionary;

import java.util.Arrays;
import java.util.Iterator;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The tag rules of a smart tag dictionary.
 */
@NiagaraType
public class BTagRuleList
  extends BComponent
  implements Iterable<TagRule>
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTagRuleList.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public Iterator<TagRule> iterator()
  {
    return Arrays.asList(getChildren(TagRule.class)).iterator();
  }
}
