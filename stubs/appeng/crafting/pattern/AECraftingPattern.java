// Stand-in for AE2's AECraftingPattern: the decoded form of a crafting pattern; the mod only reads it as a pattern.
package appeng.crafting.pattern;

import appeng.blockentity.crafting.IMolecularAssemblerSupportedPattern;

public abstract class AECraftingPattern implements IMolecularAssemblerSupportedPattern {
}
