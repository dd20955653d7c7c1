// Stand-in for AE2's AEBaseMenu: a menu for a located host, with named client actions that run on the server and @GuiSync fields sent to the client's copy.
package appeng.menu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.google.gson.Gson;

import appeng.menu.guisync.GuiSync;
import appeng.menu.locator.MenuHostLocator;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.jetbrains.annotations.Nullable;

public abstract class AEBaseMenu extends AbstractContainerMenu {
    private static final Gson GSON = new Gson();
    private final Inventory playerInventory;
    private final Object host;
    private final Map<String, ClientAction<?>> clientActions = new HashMap<>();
    private final Map<SlotSemantic, List<Slot>> semanticSlots = new HashMap<>();
    /** The value of each @GuiSync field last sent to the client, by its id. */
    private final Map<Integer, Object> sentSync = new HashMap<>();
    private MenuHostLocator locator;
    private boolean validMenu = true;

    public AEBaseMenu(MenuType<?> menuType, int id, Inventory playerInventory, Object host) {
        super(menuType, id);
        this.playerInventory = playerInventory;
        this.host = host;
    }

    public Player getPlayer() {
        return playerInventory.player;
    }

    public boolean isClientSide() {
        return getPlayer().level().isClientSide();
    }

    public boolean isServerSide() {
        return !isClientSide();
    }

    public Object getTarget() {
        return host;
    }

    @Nullable
    public BlockEntity getBlockEntity() {
        return host instanceof BlockEntity blockEntity ? blockEntity : null;
    }

    public MenuHostLocator getLocator() {
        return locator;
    }

    public void setLocator(MenuHostLocator locator) {
        this.locator = locator;
    }

    public boolean isValidMenu() {
        return validMenu;
    }

    public void setValidMenu(boolean validMenu) {
        this.validMenu = validMenu;
    }

    /** The player's 36 inventory slots: the hotbar's 9, then the other 27. */
    protected final void createPlayerInventorySlots(Inventory playerInventory) {
        for (int slot = 0; slot < Inventory.INVENTORY_SIZE; slot++) {
            SlotSemantic semantic = Inventory.isHotbarSlot(slot) ? SlotSemantics.PLAYER_HOTBAR : SlotSemantics.PLAYER_INVENTORY;
            semanticSlots.computeIfAbsent(semantic, ignored -> new ArrayList<>()).add(addSlot(new Slot(playerInventory, slot, 0, 0)));
        }
    }

    public List<Slot> getSlots(SlotSemantic semantic) {
        return semanticSlots.getOrDefault(semantic, List.of());
    }

    /**
     * On the server, the @GuiSync fields that changed since they were last sent go to the copy of
     * this menu that the connected client has open, as AE2's sync packet takes them.
     */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (isClientSide() || getPlayer() != NetworkRegistry.clientPlayer() || !FMLEnvironment.dist.isClient()) return;
        Player client = Minecraft.getInstance().player;
        if (client == null || !(client.containerMenu instanceof AEBaseMenu copy) || copy.containerId != containerId
                || copy.getClass() != getClass()) {
            return;
        }
        RegistryFriendlyByteBuf data = new RegistryFriendlyByteBuf(Unpooled.buffer(), getPlayer().level().registryAccess());
        try {
            for (Field field : syncFields()) {
                int id = field.getAnnotation(GuiSync.class).value();
                Object value = field.get(this);
                if (sentSync.containsKey(id) && Objects.equals(sentSync.get(id), value)) continue;
                sentSync.put(id, value);
                data.writeVarInt(id);
                writeSync(data, field.getType(), value);
            }
            while (data.isReadable()) {
                int id = data.readVarInt();
                Field field = copy.syncFields().stream().filter(f -> f.getAnnotation(GuiSync.class).value() == id).findFirst().orElseThrow();
                field.set(copy, readSync(data, field.getType()));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Field> syncFields() {
        List<Field> fields = new ArrayList<>();
        for (Class<?> type = getClass(); type != AEBaseMenu.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (!field.isAnnotationPresent(GuiSync.class)) continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static void writeSync(RegistryFriendlyByteBuf data, Class<?> type, Object value) {
        if (type == int.class) data.writeVarInt((Integer) value);
        else if (type == long.class) data.writeVarLong((Long) value);
        else if (type == boolean.class) data.writeBoolean((Boolean) value);
        else if (type == double.class) data.writeDouble((Double) value);
        else if (type == String.class) data.writeUtf((String) value);
        else if (type.isEnum()) data.writeVarInt(((Enum<?>) value).ordinal());
        else if (appeng.menu.guisync.PacketWritable.class.isAssignableFrom(type)) ((appeng.menu.guisync.PacketWritable) value).writeToPacket(data);
        else throw new IllegalStateException("No @GuiSync encoding for " + type);
    }

    private static Object readSync(RegistryFriendlyByteBuf data, Class<?> type) {
        if (type == int.class) return data.readVarInt();
        if (type == long.class) return data.readVarLong();
        if (type == boolean.class) return data.readBoolean();
        if (type == double.class) return data.readDouble();
        if (type == String.class) return data.readUtf();
        if (type.isEnum()) return type.getEnumConstants()[data.readVarInt()];
        if (appeng.menu.guisync.PacketWritable.class.isAssignableFrom(type)) {
            // A packet value is read back by its constructor that takes the buffer.
            try {
                return type.getConstructor(RegistryFriendlyByteBuf.class).newInstance(data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No packet constructor on " + type, e);
            }
        }
        throw new IllegalStateException("No @GuiSync encoding for " + type);
    }

    protected final void registerClientAction(String name, Runnable callback) {
        registerClientAction(name, Void.class, ignored -> callback.run());
    }

    protected final <T> void registerClientAction(String name, Class<T> argumentClass, Consumer<T> callback) {
        if (clientActions.putIfAbsent(name, new ClientAction<>(argumentClass, callback)) != null) {
            throw new IllegalArgumentException("Duplicate client action " + name);
        }
    }

    protected final void sendClientAction(String name) {
        sendClientAction(name, null);
    }

    /** Sends the action from the client to the same menu on the server, its argument as JSON. */
    protected final void sendClientAction(String name, @Nullable Object argument) {
        if (!clientActions.containsKey(name)) throw new IllegalArgumentException("Unknown client action " + name);
        if (NetworkRegistry.clientPlayer() instanceof Player server && server.containerMenu instanceof AEBaseMenu menu
                && menu.containerId == containerId) {
            menu.receiveClientAction(name, argument == null ? null : GSON.toJson(argument));
        }
    }

    private void receiveClientAction(String name, @Nullable String json) {
        ClientAction<?> action = clientActions.get(name);
        if (action != null && isServerSide()) action.run(json);
    }

    @Override
    public boolean stillValid(Player player) {
        BlockEntity blockEntity = getBlockEntity();
        return validMenu && (blockEntity == null || !blockEntity.isRemoved()
                && player.level().getBlockEntity(blockEntity.getBlockPos()) == blockEntity
                && player.distanceToSqr(blockEntity.getBlockPos().getCenter()) <= 64.0D);
    }

    /**
     * Shift-click moves nothing in this stub, unlike AE2, which moves the clicked stack between
     * the player's inventory and the menu's slots.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    private record ClientAction<T>(Class<T> argumentClass, Consumer<T> callback) {
        void run(@Nullable String json) {
            callback.accept(json == null ? null : GSON.fromJson(json, argumentClass));
        }
    }
}
