// Stand-in for Minecraft's BlockState: one state of a block, forwarding its behaviour to the block.
package net.minecraft.world.level.block.state;

import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public static final Codec<BlockState> CODEC = net.minecraft.nbt.NbtUtils.BLOCK_STATE_CODEC;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block getBlock() {
        return owner;
    }

    public Holder<Block> getBlockHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(owner);
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return getBlockHolder().is(tag);
    }

    public java.util.stream.Stream<TagKey<Block>> getTags() {
        return getBlockHolder().tags();
    }

    /** Whether the face is solid; the stand-in counts a full block's faces as solid. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
        return Block.isShapeFullBlock(getCollisionShape(level, pos));
    }

    public boolean is(Holder<Block> block) {
        return block.isBound() && block.value() == owner;
    }

    public boolean isAir() {
        return owner.isAirBlock();
    }

    public boolean hasBlockEntity() {
        return owner instanceof net.minecraft.world.level.block.EntityBlock;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return owner.getCollisionShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public BlockState rotate(Rotation rotation) {
        return owner.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return owner.mirror(this, mirror);
    }

    public RenderShape getRenderShape() {
        return owner.getRenderShape(this);
    }

    public FluidState getFluidState() {
        return owner.getFluidState(this);
    }

    public int getLightBlock(BlockGetter level, BlockPos pos) {
        return owner.getLightBlock(this, level, pos);
    }

    public int getLightEmission() {
        return owner.properties().lightEmission.applyAsInt(this);
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext context) {
        return owner.canBeReplaced(this, context);
    }

    /**
     * This stub derives it only from the block's collision and replaceable flags. Minecraft
     * computes isSolid from the collision shape's size unless the block forces it solid or not
     * solid.
     */
    public boolean isSolid() {
        return owner.properties().hasCollision && !owner.properties().replaceable;
    }

    /**
     * Here any block with collision blocks motion. Minecraft's blocksMotion also needs the state
     * to be solid and excludes cobwebs and bamboo saplings.
     */
    public boolean blocksMotion() {
        return owner.properties().hasCollision;
    }

    public boolean isRandomlyTicking() {
        return owner.properties().randomlyTicking;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().getDestroyTime();
    }

    /** NeoForge's harvest check; the stand-in has no tool tiers, so only blocks that need none are harvested. */
    public boolean canHarvestBlock(BlockGetter level, BlockPos pos, net.minecraft.world.entity.player.Player player) {
        return !requiresCorrectToolForDrops();
    }

    public boolean requiresCorrectToolForDrops() {
        return owner.properties().requiresCorrectToolForDrops;
    }

    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() {
        return owner.properties().pushReaction;
    }

    public net.minecraft.world.level.block.SoundType getSoundType() {
        return owner.properties().soundType;
    }

    public boolean isSignalSource() {
        return owner.isSignalSource(this);
    }

    /** A right click with an empty hand, as the game passes it to the block. */
    public net.minecraft.world.ItemInteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useItemOn(stack, this, level, hit.getBlockPos(), player, hand, hit);
    }

    public net.minecraft.world.InteractionResult useWithoutItem(Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return owner.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        owner.onPlace(this, level, pos, oldState, movedByPiston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        owner.onRemove(this, level, pos, newState, movedByPiston);
    }

    public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        owner.neighborChanged(this, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    public void tick(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        owner.tick(this, level, pos, random);
    }
}
