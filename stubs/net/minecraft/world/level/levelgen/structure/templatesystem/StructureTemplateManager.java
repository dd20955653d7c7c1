// Stand-in for Minecraft's StructureTemplateManager: loads structure templates from data/<namespace>/structure/<path>.nbt on the class path.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> templates = new HashMap<>();

    /** The template, read once from its gzipped NBT file; empty when there is no such file. */
    public Optional<StructureTemplate> get(ResourceLocation id) {
        return templates.computeIfAbsent(id, StructureTemplateManager::load);
    }

    /** The template, or a new empty one when it does not exist. */
    public StructureTemplate getOrCreate(ResourceLocation id) {
        // On a miss this stub returns a new template and does not cache it, unlike Minecraft,
        // which stores it so later get calls return it.
        return get(id).orElseGet(StructureTemplate::new);
    }

    private static Optional<StructureTemplate> load(ResourceLocation id) {
        String path = "/data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        try (InputStream input = StructureTemplateManager.class.getResourceAsStream(path)) {
            if (input == null) return Optional.empty();
            StructureTemplate template = new StructureTemplate();
            template.load(NbtIo.readCompressed(input, NbtAccounter.unlimitedHeap()));
            return Optional.of(template);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read structure template " + id, e);
        }
    }
}
