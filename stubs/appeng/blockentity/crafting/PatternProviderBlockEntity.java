// Stand-in for AE2's PatternProviderBlockEntity: a networked pattern provider whose nine pattern slots terminals reach through its grid, pushing through its logic to the side its block names, or to all.
package appeng.blockentity.crafting;

import java.util.EnumSet;
import java.util.Set;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IGrid;
import appeng.block.crafting.PatternProviderBlock;
import appeng.blockentity.grid.AENetworkedBlockEntity;
import appeng.core.definitions.AEBlockEntities;
import appeng.helpers.patternprovider.PatternContainer;
import appeng.helpers.patternprovider.PatternProviderLogic;
import appeng.helpers.patternprovider.PatternProviderLogicHost;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PatternProviderBlockEntity extends AENetworkedBlockEntity implements PatternContainer, InternalInventoryHost, PatternProviderLogicHost {
    /**
     * The nine pattern slots live in this block entity, apart from the logic, and are saved under
     * "patterns"; in AE2 the pattern provider logic owns the pattern inventory, and terminals and
     * saving reach it through the logic.
     */
    private final AppEngInternalInventory patterns = new AppEngInternalInventory(this, 9);
    private final PatternProviderLogic logic = new PatternProviderLogic(this);

    public PatternProviderBlockEntity(BlockPos pos, BlockState state) {
        super(AEBlockEntities.PATTERN_PROVIDER, pos, state);
    }

    public PatternProviderLogic getLogic() {
        return logic;
    }

    @Override
    public Set<Direction> getTargets() {
        Direction side = getBlockState().getValue(PatternProviderBlock.PUSH_DIRECTION).getDirection();
        return side == null ? EnumSet.allOf(Direction.class) : EnumSet.of(side);
    }

    @Override
    public BlockEntity getBlockEntity() {
        return this;
    }

    @Override
    public IGrid getGrid() {
        return getMainNode().getGrid();
    }

    @Override
    public InternalInventory getTerminalPatternInventory() {
        return patterns;
    }

    @Override
    public void onChangeInventory(AppEngInternalInventory inventory, int slot) {
        saveChanges();
    }

    @Override
    public void saveAdditional(CompoundTag data, HolderLookup.Provider registries) {
        super.saveAdditional(data, registries);
        patterns.writeToNBT(data, "patterns", registries);
    }

    @Override
    public void loadTag(CompoundTag data, HolderLookup.Provider registries) {
        super.loadTag(data, registries);
        patterns.readFromNBT(data, "patterns", registries);
    }
}
