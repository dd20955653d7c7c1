/*
 * These tests open the singularity hub screen on a fully built structure and check its tabs, its
 * listed collection items and its effect button, plus the layout used for a single-block hub.
 * formedHub sets every non-hub structure block directly, then places the hub as the player would,
 * and checks that it forms. open uses the hub, then ticks the server player and then the client,
 * so the menu data is synced before any assertion. render draws one frame at the mouse origin.
 */
package com.zenrefen.molecularmanipulator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.zenrefen.molecularmanipulator.TestGame;
import com.zenrefen.molecularmanipulator.blockentity.MachineEffectSettings;
import com.zenrefen.molecularmanipulator.blockentity.SingularityBlockEntity;
import com.zenrefen.molecularmanipulator.blockentity.SingularityStructure;
import com.zenrefen.molecularmanipulator.client.gui.theme.OsqSingularityPages;
import com.zenrefen.molecularmanipulator.config.ModConfig;
import com.zenrefen.molecularmanipulator.registry.SingularityContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

class SingularityScreenTest {
    @Test
    void aFormedHubOpensItsScreenWhichListsTheCollection() {
        // A data pack's minecraft:logs, one of the hub's default collection tags.
        BuiltInRegistries.ITEM.bindTag(TagKey.create(Registries.ITEM, ResourceLocation.parse("minecraft:logs")),
                List.of(BuiltInRegistries.ITEM.wrapAsHolder(Items.DIAMOND), BuiltInRegistries.ITEM.wrapAsHolder(Items.ENDER_PEARL)));
        ServerPlayer player = MachineScreensTest.player("collector");
        SingularityBlockEntity hub = formedHub(player, new BlockPos(3300, 64, -3300));
        SingularityScreen screen = open(player, hub);
        // Clicking the collection tab brings up that page before the frame is drawn.
        MachineScreensTest.click(screen, Component.translatable("gui.molecularmanipulator.singularity.collection"));
        render(screen);

        // The three tabs, the effect button and the wireless selector's edge key.
        assertEquals(5, screen.children().size());
        // The list is read from the client menu, which holds the synced data only because open
        // ticked both sides.
        List<Item> listed = screen.getMenu().getCollectionResources().stream().map(ItemStack::getItem).toList();
        assertEquals(List.of(Items.DIAMOND, Items.ENDER_PEARL), listed);
        // The hub's own list must match what the client received, so the server and client views
        // agree.
        assertEquals(hub.collectionItems(), listed);
    }

    @Test
    void aSingleBlockHubsLayoutKeepsTwoTabsAcrossTheStrip() {
        TestGame.get();
        OsqUi ui = new OsqUi("singularity");
        // Passing true rewrites the loaded layout in place for the single-block case, and the
        // finds below read that rewritten layout.
        OsqSingularityPages.configure(ui.layout, true);
        // The overview tab is gone, leaving collection at x 8 and duplication at x 109, 101 wide.
        assertNull(ui.layout.find("overview"));
        assertEquals(List.of(8F, 109F), List.of(ui.layout.find("collection").x, ui.layout.find("duplication").x));
        assertEquals(101F, ui.layout.find("duplication").w);
        // The collection page's quantum status element is removed as well.
        assertNull(ui.layout.find("collection_quantum_status"));
    }

    @Test
    void theEffectButtonSetsTheHubsOverrideAndShowsTheNewLevel() {
        ServerPlayer player = MachineScreensTest.player("tuner");
        SingularityBlockEntity hub = formedHub(player, new BlockPos(3300, 64, -3400));
        SingularityScreen screen = open(player, hub);
        // The button is found by type rather than by label, since its label depends on the current
        // level.
        MachineEffectButton button = screen.children().stream().filter(MachineEffectButton.class::isInstance)
                .map(MachineEffectButton.class::cast).findFirst().orElseThrow();

        // The button is clicked by its own current message, the label click matches.
        MachineScreensTest.click(screen, button.getMessage());
        // The expected level is computed through nextLevel from INHERIT with the configured
        // default, so the test holds whatever the config is set to.
        int level = MachineEffectSettings.nextLevel(MachineEffectSettings.INHERIT, ModConfig.DYNAMIC_EFFECT_LEVEL.get());
        assertEquals(level, hub.getMachineEffects().getOverride());
        // The label is compared only after a render pass.
        render(screen);
        assertEquals(Component.translatable("gui.molecularmanipulator.effects.button",
                Component.translatable("gui.molecularmanipulator.effects.level." + level)).getString(), button.getMessage().getString());
    }

    /** The hub's core and collection node, then the hub, placed as the player faces north. */
    private static SingularityBlockEntity formedHub(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();
        for (SingularityStructure.Part part : SingularityStructure.parts()) {
            // The hub is skipped here so that the helper places it last, after the rest of the
            // structure is in the world.
            if (part.type() == SingularityStructure.Type.HUB) continue;
            // Each part is mapped from the hub position with SOUTH as the facing, and set with
            // full block updates.
            level.setBlock(SingularityStructure.worldPos(pos, Direction.SOUTH, part), SingularityStructure.state(part, Direction.SOUTH), Block.UPDATE_ALL);
        }
        MachineScreensTest.place(player, SingularityContent.SINGULARITY.get(), pos);
        SingularityBlockEntity hub = (SingularityBlockEntity) level.getBlockEntity(pos);
        // The hub must already count as formed right after placement, with no tick in between.
        assertTrue(hub.formed());
        return hub;
    }

    private static SingularityScreen open(ServerPlayer player, SingularityBlockEntity hub) {
        BlockPos pos = hub.getBlockPos();
        // The hub is used with an empty hand on its south face, which opens the screen read back
        // next.
        hub.getBlockState().useWithoutItem(player.level(), player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
        SingularityScreen screen = assertInstanceOf(SingularityScreen.class, Minecraft.getInstance().screen);
        // A server tick sends the menu data, then a client tick applies it to the open screen.
        player.tick();
        Minecraft.getInstance().tick();
        return screen;
    }

    private static void render(SingularityScreen screen) {
        // A frame drawn with the mouse at 0,0 and partial tick 0; it only has to complete without
        // error.
        screen.render(new GuiGraphics(Minecraft.getInstance(), new MultiBufferSource.BufferSource()), 0, 0, 0F);
    }
}
