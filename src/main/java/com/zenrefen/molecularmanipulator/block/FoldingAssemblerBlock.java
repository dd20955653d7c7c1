/*
 * AEBaseEntityBlock pairs this block with FoldingAssemblerBlockEntity. The constructor sets its
 * hardness, blast resistance and metal sound.
 */
package com.zenrefen.molecularmanipulator.block;

import appeng.block.AEBaseEntityBlock;

import com.zenrefen.molecularmanipulator.blockentity.FoldingAssemblerBlockEntity;

import net.minecraft.world.level.block.SoundType;

/** The Folding Assembler, an ME crafting provider that folds building materials into packages. */
public final class FoldingAssemblerBlock extends AEBaseEntityBlock<FoldingAssemblerBlockEntity> {
    public FoldingAssemblerBlock() {
        super(Properties.of().strength(2.2F, 11.0F).sound(SoundType.METAL));
    }
}
