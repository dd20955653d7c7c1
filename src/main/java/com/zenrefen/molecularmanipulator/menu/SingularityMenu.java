package com.zenrefen.molecularmanipulator.menu;

import appeng.menu.implementations.MenuTypeBuilder;

import com.zenrefen.molecularmanipulator.MolecularManipulator;
import com.zenrefen.molecularmanipulator.blockentity.SingularityBlockEntity;
import com.zenrefen.molecularmanipulator.network.SingularityCollectionPayload;
import com.zenrefen.molecularmanipulator.network.SingularityCollectionState;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Singularity hub's menu. The server sends the list of collected resources in chunks whenever
 * it changes, and the client puts the chunks back together.
 */
public final class SingularityMenu extends BuildingMenu {
    public static final MenuType<SingularityMenu> TYPE = MenuTypeBuilder.create(SingularityMenu::new, SingularityBlockEntity.class)
            .buildUnregistered(MolecularManipulator.id("singularity"));

    /**
     * Read on both sides; on the server it is the source of the collection list.
     */
    private final SingularityBlockEntity hub;
    private final SingularityCollectionState collection = new SingularityCollectionState();
    /**
     * The last list sent; null until the first send.
     */
    private List<Item> sentResources;
    /**
     * Each new list sent gets the next number, starting at 0, and every chunk of it carries that
     * number.
     */
    private long generation = -1L;

    private SingularityMenu(int id, Inventory playerInventory, SingularityBlockEntity hub) {
        super(TYPE, id, playerInventory, hub);
        this.hub = hub;
        // Runs on the server when the client's effect action arrives.
        registerClientAction(MachineEffectMenuAccess.ACTION, Integer.class, level -> MachineEffectMenuAccess.apply(this, hub, level));
    }

    public SingularityBlockEntity getMachine() {
        return hub;
    }

    public boolean isSingleBlock() {
        return hub.isSingleBlock();
    }

    /** The collected resources as the client last put them together; empty on the server. */
    public List<ItemStack> getCollectionResources() {
        return collection.resources();
    }

    /** Sets the structure's effect level, or INHERIT for the client's own setting. */
    public void requestMachineEffect(int level) {
        if (isClientSide()) sendClientAction(MachineEffectMenuAccess.ACTION, level);
    }

    /** Chunks for another menu are dropped. */
    public void acceptCollectionResources(SingularityCollectionPayload payload) {
        if (payload.containerId() == containerId) collection.accept(payload);
    }

    @Override
    public void broadcastChanges() {
        // The resource list is cached, so a new list instance means it changed.
        if (isServerSide() && getPlayer() instanceof ServerPlayer player && hub.collectionItems() != sentResources) {
            sentResources = hub.collectionItems();
            generation++;
            // Every chunk goes to this menu's player only, tagged with containerId so other menus
            // drop it.
            for (SingularityCollectionPayload chunk : SingularityCollectionPayload.chunks(containerId, generation, sentResources)) {
                PacketDistributor.sendToPlayer(player, chunk);
            }
        }
        // Runs whether or not a list was sent, so the usual slot and data sync still happens.
        super.broadcastChanges();
    }
}
