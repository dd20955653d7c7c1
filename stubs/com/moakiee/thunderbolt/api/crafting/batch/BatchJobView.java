// Stand-in for Thunderbolt's BatchJobView: the crafting job a batch is pushed for, its tasks and the outputs it waits for.
package com.moakiee.thunderbolt.api.crafting.batch;

import java.util.Iterator;
import java.util.UUID;

import appeng.api.stacks.AEKey;
import appeng.api.stacks.AEKeyType;
import appeng.crafting.inv.ListCraftingInventory;

import net.minecraft.world.level.Level;

public interface BatchJobView {
    Level level();

    UUID craftingId();

    Iterator<BatchTaskHandle> taskIterator();

    ListCraftingInventory waitingFor();

    default void insertWaitingFor(AEKey key, long amount) {
        waitingFor().list.add(key, amount);
    }

    void addContainerMaxItems(long amount, AEKeyType type);

    default void failDispatch(String reason, Throwable cause) {
        throw new IllegalStateException(reason, cause);
    }
}
