/*
 * Places one template piece for the high energy lab and restores it from saved structure data. New
 * pieces take an origin and a rotation. Loaded pieces rename a legacy template id first, then
 * rebuild their placement settings from the stored "Rot" name that addAdditionalSaveData writes.
 * Both paths build settings through settings(), so rotation always turns about PIVOT.
 */
package com.zenrefen.molecularmanipulator.world;

import com.zenrefen.molecularmanipulator.registry.HighEnergyLabContent;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public final class HighEnergyLabPiece extends TemplateStructurePiece {
	public static final ResourceLocation TEMPLATE = HighEnergyLabContent.ID;
	/**
	 * This is the rotation pivot relative to the template origin, and HighEnergyLabStructure's
	 * stub sits at the same x and z offset (83, 87) from its origin.
	 */
	public static final BlockPos PIVOT = new BlockPos(83, 0, 87);

	public HighEnergyLabPiece(StructureTemplateManager templates, BlockPos origin, Rotation rotation) {
		// The generation depth is 0, and the template id's string is also passed to the parent as
		// the template name.
		super(HighEnergyLabContent.STRUCTURE_PIECE.get(), 0, templates, TEMPLATE, TEMPLATE.toString(), settings(rotation), origin);
	}

	public HighEnergyLabPiece(StructureTemplateManager templates, CompoundTag tag) {
		super(
				HighEnergyLabContent.STRUCTURE_PIECE.get(),
				migrateTemplate(tag),
				templates,
				id -> settings(Rotation.valueOf(tag.getString("Rot")))
		);
	}

	private static CompoundTag migrateTemplate(CompoundTag tag) {
		// Tags that name the older ring template are redirected to TEMPLATE, and any other tag
		// passes through unchanged.
		if (!tag.getString("Template").equals("molecularmanipulator:end_high_energy_lab_ring")) return tag;
		// The change is made on a copy, so the caller's tag keeps its old template name.
		CompoundTag migrated = tag.copy();
		migrated.putString("Template", TEMPLATE.toString());
		return migrated;
	}

	public static StructurePlaceSettings settings(Rotation rotation) {
		return new StructurePlaceSettings()
				.setRotation(rotation)
				.setRotationPivot(PIVOT)
				.setIgnoreEntities(false);
	}

	@Override
	protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
		super.addAdditionalSaveData(context, tag);
		// Rotation is stored by enum name so that the loading constructor can read it back with
		// valueOf.
		tag.putString("Rot", getRotation().name());
	}

	/**
	 * Data markers in the template trigger no extra placement.
	 */
	@Override
	protected void handleDataMarker(String name, BlockPos pos, ServerLevelAccessor level, RandomSource random, BoundingBox box) {
	}
}
