/*
 * Adds no members; it behaves exactly as the inherited NewDriverWizard2.
 */
package com.tridium.devkit.codegen;

import com.tridium.devkit.wizards.NewDriverWizard2;

public class NewEitherDriverWizard
    extends NewDriverWizard2
{
}
