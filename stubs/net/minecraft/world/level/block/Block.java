// Stand-in for Minecraft's Block: a block type with its state definition, default state and placement hooks.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_INVISIBLE = 4;
    public static final int UPDATE_IMMEDIATE = 8;
    public static final int UPDATE_KNOWN_SHAPE = 16;
    public static final int UPDATE_SUPPRESS_DROPS = 32;
    public static final int UPDATE_MOVE_BY_PISTON = 64;
    public static final int UPDATE_NONE = 4;
    public static final int UPDATE_ALL = 3;
    public static final int UPDATE_ALL_IMMEDIATE = 11;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private Item item;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    public static <B extends Block> MapCodec<B> simpleCodec(java.util.function.Function<Properties, B> factory) {
        return new MapCodec<>() {
            @Override
            public <T> com.mojang.serialization.DataResult<B> decode(com.mojang.serialization.DynamicOps<T> ops, com.mojang.serialization.MapLike<T> input) {
                // Ignores the input and builds the block with default properties, whereas
                // Minecraft's simpleCodec decodes the block's properties.
                return com.mojang.serialization.DataResult.success(factory.apply(Properties.of()));
            }

            @Override
            public <T> com.mojang.serialization.RecordBuilder<T> encode(B input, com.mojang.serialization.DynamicOps<T> ops, com.mojang.serialization.RecordBuilder<T> prefix) {
                return prefix;
            }

            @Override
            public <T> java.util.stream.Stream<T> keys(com.mojang.serialization.DynamicOps<T> ops) {
                return java.util.stream.Stream.empty();
            }
        };
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // Decodes back to this same instance, whereas Minecraft's Block codec builds a new block
        // from decoded properties.
        return MapCodec.unit(this);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultBlockState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
    }

    public void destroy(net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockState state) {
    }

    public void stepOn(Level level, BlockPos pos, BlockState state, net.minecraft.world.entity.Entity entity) {
    }

    public boolean isAirBlock() {
        return this instanceof AirBlock;
    }

    public static boolean isShapeFullBlock(net.minecraft.world.phys.shapes.VoxelShape shape) {
        return !shape.isEmpty() && shape.bounds().equals(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1));
    }

    @Override
    public Item asItem() {
        // Looks up Item.BY_BLOCK on every call and never stores the result, whereas Minecraft
        // caches the found item in the block.
        if (item == null) {
            Item found = Item.BY_BLOCK.get(this);
            return found == null ? Items.AIR : found;
        }
        return item;
    }

    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? "block.unregistered" : id.toLanguageKey("block");
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    public Holder<Block> builtInRegistryHolder() {
        return BuiltInRegistries.BLOCK.wrapAsHolder(this);
    }

    /** A box in pixels, 0 to 16 along each axis. */
    public static net.minecraft.world.phys.shapes.VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return net.minecraft.world.phys.shapes.Shapes.box(minX / 16D, minY / 16D, minZ / 16D, maxX / 16D, maxY / 16D, maxZ / 16D);
    }

    private static java.util.List<BlockState> stateIds = java.util.List.of();

    /** Every state of every registered block, in registry order. */
    private static synchronized java.util.List<BlockState> stateIds() {
        int count = 0;
        for (Block block : BuiltInRegistries.BLOCK) count += block.getStateDefinition().getPossibleStates().size();
        if (count != stateIds.size()) {
            java.util.List<BlockState> states = new java.util.ArrayList<>(count);
            for (Block block : BuiltInRegistries.BLOCK) states.addAll(block.getStateDefinition().getPossibleStates());
            stateIds = java.util.List.copyOf(states);
        }
        return stateIds;
    }

    /** The state's network id; -1 for a state of no registered block. */
    public static int getId(BlockState state) {
        // Gives -1 for a state of no registered block, where Minecraft gives 0.
        return state == null ? 0 : stateIds().indexOf(state);
    }

    /** Air for an unknown id. */
    public static BlockState stateById(int id) {
        java.util.List<BlockState> states = stateIds();
        return id >= 0 && id < states.size() ? states.get(id) : Blocks.AIR.defaultBlockState();
    }

    public static Block byItem(Item item) {
        return item instanceof net.minecraft.world.item.BlockItem blockItem ? blockItem.getBlock() : Blocks.AIR;
    }

    /**
     * Drops the items that the block's loot table (data/NAMESPACE/loot_table/blocks/PATH.json) names: one roll of
     * each pool, its item entries whose block state conditions hold.
     */
    public static void dropResources(BlockState state, Level level, BlockPos pos) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        java.io.InputStream input = id == null || level.isClientSide ? null
                : Block.class.getClassLoader().getResourceAsStream("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
        if (input == null) return;
        com.google.gson.JsonObject table;
        try (java.io.Reader reader = new java.io.InputStreamReader(input, java.nio.charset.StandardCharsets.UTF_8)) {
            table = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // Each passing pool is used once, whatever its rolls, and every passing item entry drops
        // one item with no functions applied; Minecraft's loot tables roll pools, choose among
        // weighted entries and apply functions such as set_count.
        for (com.google.gson.JsonElement pool : table.getAsJsonArray("pools")) {
            if (!conditionsHold(pool.getAsJsonObject(), state)) continue;
            for (com.google.gson.JsonElement element : pool.getAsJsonObject().getAsJsonArray("entries")) {
                com.google.gson.JsonObject entry = element.getAsJsonObject();
                if (!"minecraft:item".equals(entry.get("type").getAsString()) || !conditionsHold(entry, state)) continue;
                popResource(level, pos, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(entry.get("name").getAsString()))));
            }
        }
    }

    /** Only block state conditions are read: each named property must have the given value. */
    private static boolean conditionsHold(com.google.gson.JsonObject owner, BlockState state) {
        if (!owner.has("conditions")) return true;
        for (com.google.gson.JsonElement condition : owner.getAsJsonArray("conditions")) {
            // Conditions of any other kind are skipped, so they count as met, whereas Minecraft
            // tests every condition.
            if (!"minecraft:block_state_property".equals(condition.getAsJsonObject().get("condition").getAsString())) continue;
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> wanted : condition.getAsJsonObject().getAsJsonObject("properties").entrySet()) {
                if (state.getProperties().stream().noneMatch(property -> property.getName().equals(wanted.getKey())
                        && valueName(property, state).equals(wanted.getValue().getAsString()))) return false;
            }
        }
        return true;
    }

    private static <T extends Comparable<T>> String valueName(net.minecraft.world.level.block.state.properties.Property<T> property, BlockState state) {
        return property.getName(state.getValue(property));
    }

    /** Drops as broken by the entity with the tool; the stand-in's loot tables do not read them, so like the plain form. */
    public static void dropResources(BlockState state, Level level, BlockPos pos, net.minecraft.world.level.block.entity.BlockEntity blockEntity,
            net.minecraft.world.entity.Entity entity, ItemStack tool) {
        dropResources(state, level, pos);
    }

    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        if (!level.isClientSide && !stack.isEmpty()) {
            // Spawns at the block's exact centre with no random offset and no doTileDrops check,
            // whereas Minecraft jitters the position and obeys that game rule.
            level.addFreshEntity(new net.minecraft.world.entity.item.ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, stack));
        }
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }
}
