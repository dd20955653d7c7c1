/*
 * Advances a block one step along a fixed chain each time the seed is used on it, consuming one
 * seed outside creative mode. The first four steps walk extendedae's entro budding blocks, looked
 * up by registry id, from fully to hardly. The chain then continues through this mod's star marrow
 * parent rock, from heavily damaged to damaged to flawed. Blocks outside the chain are ignored.
 */
package com.zenrefen.molecularmanipulator.item;

import com.zenrefen.molecularmanipulator.registry.ModContent;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class StarMarrowSeedItem extends Item {
    /**
     * Only the paths of these ids are used, to look the blocks up again on each check.
     */
    private static final ResourceLocation ENTRO_FULLY = extendedae("entro_budding_fully");
    private static final ResourceLocation ENTRO_MOSTLY = extendedae("entro_budding_mostly");
    private static final ResourceLocation ENTRO_HALF = extendedae("entro_budding_half");
    private static final ResourceLocation ENTRO_HARDLY = extendedae("entro_budding_hardly");

    public StarMarrowSeedItem(Properties properties) { super(properties); }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var level = context.getLevel();
        var pos = context.getClickedPos();
        var state = level.getBlockState(pos);
        // The next block is computed on both sides, so the client returns success for the same
        // blocks the server converts.
        var next = nextBlock(state);
        // Blocks outside the chain, flawed rock included, leave the seed unused.
        if (next == null) return InteractionResult.PASS;
        if (!level.isClientSide) {
            // The replacement always takes the default state, so properties of the old block are
            // not carried over.
            level.setBlockAndUpdate(pos, next.defaultBlockState());
            // Pitch varies between 0.75 and 1.0; the null player makes the sound play for everyone
            // nearby, the user included.
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.9F,
                    0.75F + level.random.nextFloat() * 0.25F);
            if (level instanceof ServerLevel serverLevel) {
                serverLevel.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5D, pos.getY() + 0.7D,
                        pos.getZ() + 0.5D, 12, 0.45D, 0.4D, 0.45D, 0.02D);
                serverLevel.sendParticles(ParticleTypes.ENCHANT, pos.getX() + 0.5D, pos.getY() + 0.55D,
                        pos.getZ() + 0.5D, 14, 0.55D, 0.5D, 0.55D, 0.05D);
            }
            var player = context.getPlayer();
            // Use without a player also consumes the seed; only a creative player with instabuild
            // keeps it.
            if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.molecularmanipulator.star_marrow_seed").withStyle(ChatFormatting.GRAY));
    }

    /**
     * For example, entro_budding_hardly becomes the heavily damaged rock, and a second use turns
     * that into damaged rock.
     */
    private static Block nextBlock(BlockState state) {
        if (isState(state, ENTRO_FULLY)) return extBlock("entro_budding_mostly");
        if (isState(state, ENTRO_MOSTLY)) return extBlock("entro_budding_half");
        if (isState(state, ENTRO_HALF)) return extBlock("entro_budding_hardly");
        if (isState(state, ENTRO_HARDLY)) return ModContent.HEAVILY_DAMAGED_STAR_MARROW_PARENT_ROCK.get();
        if (state.is(ModContent.HEAVILY_DAMAGED_STAR_MARROW_PARENT_ROCK.get()))
            return ModContent.DAMAGED_STAR_MARROW_PARENT_ROCK.get();
        if (state.is(ModContent.DAMAGED_STAR_MARROW_PARENT_ROCK.get()))
            return ModContent.FLAWED_STAR_MARROW_PARENT_ROCK.get();
        return null;
    }

    private static boolean isState(BlockState state, ResourceLocation id) {
        var block = extBlock(id.getPath());
        // If the extendedae block is not registered, the lookup yields null and the check is
        // false, so only this mod's rock steps can match.
        return block != null && state.is(block);
    }

    private static Block extBlock(String path) {
        return BuiltInRegistries.BLOCK.getOptional(ResourceLocation.fromNamespaceAndPath("extendedae", path)).orElse(null);
    }

    private static ResourceLocation extendedae(String path) {
        return ResourceLocation.fromNamespaceAndPath("extendedae", path);
    }
}
