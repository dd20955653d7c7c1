/*
 * Turns a star orrery template into render parts, dropping air blocks, and gives them to the
 * interactive preview base along with their vertical span. The span is maxY minus minY plus one:
 * parts at y 0 through 4 give a minimum of 0 and a height of 5, and an empty list gives 0 and 1.
 */
package com.zenrefen.molecularmanipulator.integration.jei;

import com.zenrefen.molecularmanipulator.building.BuildingType;

import java.util.List;

final class StarOrreryStructurePreviewWidget extends InteractiveStructurePreviewWidget {
    StarOrreryStructurePreviewWidget(BuildingType type) {
        this(type, StructureJeiLayout.previewHeight());
    }

    StarOrreryStructurePreviewWidget(BuildingType type, int previewHeight) {
        this(renderParts(type), previewHeight);
    }

    private StarOrreryStructurePreviewWidget(List<RenderPart> parts, int previewHeight) {
        super(parts, parts, minY(parts), maxY(parts) - minY(parts) + 1, previewHeight);
    }

    static List<RenderPart> renderParts(BuildingType type) {
        if (!type.isStarOrrery()) {
            throw new IllegalArgumentException("A star orrery building type is required");
        }
        return type.template().stream()
                .filter(entry -> !entry.state().isAir())
                .map(entry -> new RenderPart(entry.offset(), entry.state()))
                .toList();
    }

    private static int minY(List<RenderPart> parts) {
        return parts.stream().mapToInt(RenderPart::y).min().orElse(0);
    }

    private static int maxY(List<RenderPart> parts) {
        return parts.stream().mapToInt(RenderPart::y).max().orElse(0);
    }
}
