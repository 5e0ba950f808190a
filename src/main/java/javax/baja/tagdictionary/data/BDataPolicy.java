/*
 * Looks up the data policy for a tag on an entity by asking the tag dictionary service that a
 * component can reach, and returns an empty Optional for entities that are not components or when
 * the lookup throws.
 */
package javax.baja.tagdictionary.data;

import java.util.Optional;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.DataPolicy;
import javax.baja.tag.Entity;
import javax.baja.tag.Id;
import javax.baja.tagdictionary.BTagDictionaryService;

@NiagaraType
public class BDataPolicy extends BComponent implements DataPolicy
{
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
    @Override
    public Type getType() { return TYPE; }
    /*@ The type for this Baja class. */
    public static final Type TYPE = Sys.loadType(BDataPolicy.class);
    /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public static Optional<DataPolicy> getDataPolicyForTag(Entity entity, Id tagId) {
        // Only components can reach a tag dictionary service, so other kinds of entity go straight
        // to the empty result.
        if( entity instanceof BComponent ) {
          try {
            // If the cast fails or the service is null, the exception is caught below.
            BTagDictionaryService tagDictionaryService = (BTagDictionaryService) ((BComponent) entity).getTagDictionaryService();
            return tagDictionaryService.getDataPolicyForTag(tagId);
          } catch(Exception e) {
            e.printStackTrace();
          }
        }
        // Also reached after a caught failure, so an error and "no policy" look the same to
        // callers.
        return Optional.empty();
    }
}
