// Stand-in for AE2's PatternProviderBlock: the pattern provider's block state property naming its push side.
package appeng.block.crafting;

import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class PatternProviderBlock {
    public static final EnumProperty<PushDirection> PUSH_DIRECTION = EnumProperty.create("push_direction", PushDirection.class);

    private PatternProviderBlock() {
    }
}
