// Stand-in for AE2's IMolecularAssemblerSupportedPattern: a pattern a molecular assembler can craft from its grid.
package appeng.blockentity.crafting;

import appeng.api.crafting.IPatternDetails;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.Level;

public interface IMolecularAssemblerSupportedPattern extends IPatternDetails {
    ItemStack assemble(CraftingInput input, Level level);
}
