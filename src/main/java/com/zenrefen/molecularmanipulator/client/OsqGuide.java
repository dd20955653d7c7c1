package com.zenrefen.molecularmanipulator.client;

import com.zenrefen.molecularmanipulator.MolecularManipulator;

import guideme.PageAnchor;
import guideme.internal.GuideMEClient;
import guideme.internal.GuideRegistry;

import net.minecraft.resources.ResourceLocation;

/// GuideME client plumbing.
///
/// Opens a machine page in the first registered guide that contains it.
final class OsqGuide {
    private OsqGuide() { }

    /**
     * Looks up <mod namespace>:items-blocks-machines/<path>.md. The first guide in registry order
     * that has the page wins, and nothing happens if no guide has it.
     */
    static void open(String path) {
        ResourceLocation id = MolecularManipulator.id(
                "items-blocks-machines/" + path + ".md");

        GuideRegistry.getAll().stream()
                .filter(guide -> guide.pageExists(id))
                .findFirst()
                .ifPresent(guide -> GuideMEClient.openGuideAtAnchor(guide, PageAnchor.page(id)));
    }
}
