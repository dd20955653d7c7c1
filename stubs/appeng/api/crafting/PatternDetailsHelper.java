// Stand-in for AE2's PatternDetailsHelper: decodes pattern items through the registered decoders.
package appeng.api.crafting;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import appeng.api.stacks.AEItemKey;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class PatternDetailsHelper {
    private static final List<IPatternDetailsDecoder> DECODERS = new CopyOnWriteArrayList<>();

    private PatternDetailsHelper() {
    }

    public static void registerDecoder(IPatternDetailsDecoder decoder) {
        DECODERS.add(decoder);
    }

    /** The first decoder that knows the item decodes it; null when none does. */
    @Nullable
    public static IPatternDetails decodePattern(AEItemKey what, Level level) {
        if (what == null) return null;
        for (IPatternDetailsDecoder decoder : DECODERS) {
            if (decoder.isEncodedPattern(what.toStack())) return decoder.decodePattern(what, level);
        }
        return null;
    }
}
