package com.tridium.systemIndex;

import javax.baja.license.Feature;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BIRestrictedComponent;

/**
 * An abstract component within the {@link BSystemIndexService} that
 * acts as a source for system entities that will be indexed.
 */
@NiagaraType
public abstract class BSystemIndexSource
  extends BAbstractService
  implements BIRestrictedComponent
{
  /*-
   class BSystemIndexSource
   {
   }
   -*/
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE -------------------------- +*/
  /*@ $com.tridium.systemIndex.BSystemIndexSource(2849694994)1.0$ @*/

  @Override
  public Type getType() { return TYPE; }
  /**
   * Type registration for the Niagara type system; getType() above returns it, so it must be
   * initialised when the class loads.
   */
  public static final Type TYPE = Sys.loadType(BSystemIndexSource.class);

/*+ ------------ END BAJA AUTO GENERATED CODE ---------------------------- +*/

  /**
   * The source will update its own status and then the status of the
   * indexers it contains.
   *
   * {@inheritDoc}
   */
  @Override
  public final void updateStatus()
  {
    super.updateStatus();
    // Re-applies the current status through the override below so the service's disabled and fault
    // bits are merged in even if super.updateStatus() did not call setStatus.
    setStatus( getStatus() );
    // The super.updateStatus() should end up calling the setStatus() for this container but we call it
    // again here just to make sure it has happened.

    for( SlotCursor<Property> c = getProperties(); c.next( BSystemIndexer.class ); )
    {
      ( (BSystemIndexer) c.get() ).updateStatus();
    }
  }

  /**
   * Only when this source lives in a plain {@link BComponentSpace} is it
   * "safe" to inherit the disabled and fault status from the {@link BSystemIndexService}.
   * Otherwise the given status is applied as is.
   *
   * {@inheritDoc}
   */
  @Override
  public final void setStatus(BStatus v)
  {
    // A null space or any subclass of BComponentSpace skips the merge and takes the given status
    // unchanged.
    final BComponentSpace space = getComponentSpace();
    if( ( space != null ) && space.getType().equals( BComponentSpace.TYPE ) )
    {
      final int oldStatus = getStatus().getBits();
      int newStatus = v.getBits();
      // Assumes the service is registered whenever this source is in a plain component space; a
      // missing service would fail here.
      final BSystemIndexService service = (BSystemIndexService) Sys.getService( BSystemIndexService.TYPE );
      if( service.isDisabled() )
      {
        // Bits are only ever added, so a disabled or faulty service cannot be masked by the status
        // a caller passes in.
        newStatus |= BStatus.DISABLED;
      }
      if( service.isFault() )
      {
        newStatus |= BStatus.FAULT;
      }
      // Compares the merged bits with the current ones so an unchanged status does not trigger a
      // redundant property change.
      if( oldStatus == newStatus )
      {
        return;
      }
      super.setStatus( BStatus.make( newStatus ) );
    } else
    {
      super.setStatus( v );
    }
  }

  @Override
  public final boolean isParentLegal( BComponent c )
  {
    // Sources may only sit directly under the system index service or a subtype of it.
    return c.getType().is( BSystemIndexService.TYPE );
  }

  @Override
  public final void checkParentForRestrictedComponent( BComponent c,
    Context context )
  {
    // Rejects a second instance of the same source type under the same parent.
    BIRestrictedComponent.checkForDuplicates( c, this, true );
  }

  /**
   * By default, the {@link BSystemIndexSource} requires both the "systemDb" and the
   * "systemIndex" features.
   *
   * {@inheritDoc}
   */
  @Override
  public final Feature getLicenseFeature()
  {
    //Both the systemDb and systemIndex features are required for the System Index module.
    Sys.getLicenseManager().getFeature( "tridium", "systemDb" ).check();
    // Each check throws if its feature is not licensed, so the source's own feature is only
    // consulted after both base features pass.
    Sys.getLicenseManager().getFeature( "tridium", "systemIndex" ).check();

    //Now check any additional features specific to this source.
    return getSourceLicenseFeature();
  }


  /**
   * Return any additional license feature that is required by this source.
   * By default, this just returns the "systemIndex" feature.
   *
   * In concrete implementations, you would generally override this method
   * instead of {@link #getLicenseFeature()}.
   *
   * @return The license feature required by this source.
   */
  protected Feature getSourceLicenseFeature()
  {
    // Default is the feature already checked above, so a subclass that does not override this
    // needs no extra licence.
    return Sys.getLicenseManager().getFeature( "tridium", "systemIndex" );
  }

  @Override
  public BIcon getIcon() { return icon; }
  /**
   * Standard index icon overlaid with the find badge.
   */
  private static final BIcon icon = BIcon.make( BIcon.std( "index.png" ),
    BIcon.std( "badges/find.png" ) );

}
