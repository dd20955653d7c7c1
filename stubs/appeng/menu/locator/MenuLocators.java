// Stand-in for AE2's MenuLocators: the locators for menus opened on a block entity or through a carried item.
package appeng.menu.locator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class MenuLocators {
    private static final Map<Class<?>, Codec<?>> CODECS = new ConcurrentHashMap<>();

    private MenuLocators() {
    }

    /** A locator type a mod adds, with how it travels to the client. */
    public static <T extends MenuHostLocator> void register(Class<T> type, BiConsumer<T, FriendlyByteBuf> writer,
            Function<FriendlyByteBuf, T> reader) {
        // The codec is only stored here and nothing in this stub reads it back; AE2 also uses the
        // registered writer and reader to send a locator to the client when a menu opens.
        CODECS.put(type, new Codec<>(writer, reader));
    }

    public static MenuHostLocator forBlockEntity(BlockEntity blockEntity) {
        return new BlockEntityLocator(blockEntity.getBlockPos());
    }

    public static ItemMenuHostLocator forInventorySlot(int slot) {
        return new InventorySlotLocator(slot);
    }

    public static ItemMenuHostLocator forHand(Player player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? new InventorySlotLocator(player.getInventory().selected)
                : new InventorySlotLocator(net.minecraft.world.entity.player.Inventory.SLOT_OFFHAND);
    }

    record Codec<T>(BiConsumer<T, FriendlyByteBuf> writer, Function<FriendlyByteBuf, T> reader) {
    }

    record BlockEntityLocator(BlockPos pos) implements MenuHostLocator {
        @Override
        public <T> T locate(Player player, Class<T> hostInterface) {
            BlockEntity blockEntity = player.level().getBlockEntity(pos);
            return hostInterface.isInstance(blockEntity) ? hostInterface.cast(blockEntity) : null;
        }
    }

    record InventorySlotLocator(int slot) implements ItemMenuHostLocator {
        @Override
        public ItemStack locateItem(Player player) {
            return player.getInventory().getItem(slot);
        }

        @Override
        public Integer getPlayerInventorySlot() {
            return slot;
        }
    }
}
