/*
 * Holds the lexicon editor's user options: five boolean hide flags and a value filter enum,
 * defaulting to false and all. Every property change passes through changed. When the filter
 * changes, changed logs the filter and links of the shared default instance, and for every change
 * it fires propertyChanged carrying the property's name, so listeners need only one topic.
 * getDefault loads that shared instance lazily and caches it in a static field.
 */
package com.tridium.devkit.ui.lexicon;

import java.util.logging.Logger;

import javax.baja.sys.BLink;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.options.BUserOptions;

public class BLexiconEditorOptions extends BUserOptions {
    /**
     * The hideRefValues property indicates if the reference value
     * should be hidden.
     */
    public boolean getHideRefValues() { return getBoolean(hideRefValues); }
    public void setHideRefValues( boolean v ) { setBoolean(hideRefValues, v, null); }
    /**
     * Each property is declared with no slot flags and a default value; its getter and setter read
     * and write through this slot.
     */
    public final static Property hideRefValues = newProperty(0, false, null);
                                          
    /**
     * The hideAccelerators property indicates if the accelerator
     * portion of keys should be hidden.
     */
    public boolean getHideAccelerators() { return getBoolean(hideAccelerators); } 
    public void setHideAccelerators( boolean v ) { setBoolean(hideAccelerators, v, null); }
    public final static Property hideAccelerators = newProperty(0, false, null);                             
                                        
    /**
     * The hideColors property hides, or shows all color lexicon
     * properties.
     */
    public boolean getHideColors() { return getBoolean(hideColors); }
    public void setHideColors( boolean v ) { setBoolean(hideColors, v, null); }
    public final static Property hideColors = newProperty(0, false, null);                                        
        
    /**
     * The hideFonts property hides, or shows all font lexicon 
     * properties.  
     */
    public boolean getHideFonts() { return getBoolean(hideFonts); } 
    public void setHideFonts( boolean v ) { setBoolean(hideFonts, v, null); }                     
    public final static Property hideFonts = newProperty(0, false, null);                                    
    
    /** 
     * The hideTypes property indicates if type lexicon
     * properties should be hidden.
     */         
    public boolean getHideTypes() { return getBoolean(hideTypes); } 
    public void setHideTypes( boolean v ) { setBoolean(hideTypes, v, null); }                                              
    public final static Property hideTypes = newProperty(0, false, null);
    
    /**
     * The showValueFilter enum selects which values are shown.
     */                                    
    public BLexiconEditorValueFilterEnum getShowValueFilter() 
    { return (BLexiconEditorValueFilterEnum)get(showValueFilter); }
    public void setShowValueFilter( BLexiconEditorValueFilterEnum v ) { set(showValueFilter, v, null); }
    public final static Property showValueFilter = newProperty(0, BLexiconEditorValueFilterEnum.all, null);
    
    /**
     * Wraps the property name in a BString as the event payload, with a null context.
     */
    public void firePropertyChanged( BString event ) { fire(propertyChanged, event, null); }
    public final static Topic propertyChanged = newTopic(0, null);
    
    public Type getType() { return TYPE; }
    /**
     * Registers the class with the type system; getType returns this same Type for every instance.
     */
    public final static Type TYPE = Sys.loadType(BLexiconEditorOptions.class);
    
    @Override
    public void changed( Property property, Context context )
    {
        super.changed( property, context );
        // The log reads the cached default instance rather than this one, so the values logged
        // come from options even when another instance changed; the null check skips logging until
        // getDefault has loaded it.
        if (property.equals(showValueFilter) && options != null)
        {
            log.fine("BLexiconEditorOptions.showValueFilter changed to: " + options.getShowValueFilter().getOrdinal());
            BLink[] links = options.getLinks();
            for (int i=0; i<links.length; i++)
            {
                log.fine( "BLexiconEditorOptions.slot " + i + " = " + links[i].getName() );
            }
        }
        // Fires for every property, including showValueFilter, after the superclass has handled
        // the change.
        firePropertyChanged( BString.make( property.getName() ) );
    }          
    
    /** Get the default options */
    public static BLexiconEditorOptions getDefault()
    {
        // The first call loads the saved options for TYPE; later calls return the same cached
        // object.
        if ( options == null )
            options = (BLexiconEditorOptions)load( TYPE );
        return options; 
    }

    /**
     * Shared cache filled by getDefault; changed also reads it for logging.
     */
    private static BLexiconEditorOptions options;
    
    /**
     * Messages are logged at FINE level, so they appear only when the sys.lexicon logger is set to
     * FINE or lower.
     */
    private static Logger log = Logger.getLogger( "sys.lexicon" );
}
