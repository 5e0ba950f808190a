/*
 * Frozen enum with three values, all, missing and complete, at ordinals 0, 1 and 2; the lexicon
 * editor options use it as their value filter. Instances are created only by the static constants,
 * and the factories look them up through the range reached from all.
 */
package com.tridium.devkit.ui.lexicon;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLexiconEditorValueFilterEnum is used to define how
 * a value should be displayed in the lexicon table.
 */

public final class BLexiconEditorValueFilterEnum extends BFrozenEnum
{   
    private BLexiconEditorValueFilterEnum(int ordinal)
    {
        super(ordinal);
    }
  
///////////////////////////////////////////////////////////////////////////
// Factories
///////////////////////////////////////////////////////////////////////////

    public static BLexiconEditorValueFilterEnum make(int ordinal)
    { return (BLexiconEditorValueFilterEnum)all.getRange().get(ordinal, false); }

    /**
     * Looks the value up by tag in the range that all three constants share.
     */
    public static BLexiconEditorValueFilterEnum make(String tag)
    { return (BLexiconEditorValueFilterEnum)all.getRange().get(tag); }

///////////////////////////////////////////////////////////////////////////
// Constants
///////////////////////////////////////////////////////////////////////////

    public final static int ALL = 0;
    /**
     * Each int constant is the ordinal its instance is built with, so ordinal 1 maps to missing.
     */
    public final static int MISSING = 1;
    public final static int COMPLETE = 2;
  
    public static final BLexiconEditorValueFilterEnum all = new BLexiconEditorValueFilterEnum(ALL);    
    public static final BLexiconEditorValueFilterEnum missing = new BLexiconEditorValueFilterEnum(MISSING);
    public static final BLexiconEditorValueFilterEnum complete = new BLexiconEditorValueFilterEnum(COMPLETE);

///////////////////////////////////////////////////////////////////////////
// BFrozenEnum overrides
///////////////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }
    public final static Type TYPE = Sys.loadType(BLexiconEditorValueFilterEnum.class);
    
    /**
     * DEFAULT is the same object as all, which matches the showValueFilter default.
     */
    public static final BLexiconEditorValueFilterEnum DEFAULT = all;

}
