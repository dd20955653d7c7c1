// Stand-in for AE2's EncodedProcessingPattern: what a processing pattern item holds, its inputs and outputs.
package appeng.crafting.pattern;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import appeng.api.stacks.GenericStack;

/**
 * Pattern input and output stack lists, coded under keys inputs and outputs.
 */
public record EncodedProcessingPattern(List<GenericStack> sparseInputs, List<GenericStack> sparseOutputs) {
    public static final Codec<EncodedProcessingPattern> CODEC = RecordCodecBuilder.create(builder -> builder.group(
            GenericStack.CODEC.listOf().fieldOf("inputs").forGetter(EncodedProcessingPattern::sparseInputs),
            GenericStack.CODEC.listOf().fieldOf("outputs").forGetter(EncodedProcessingPattern::sparseOutputs))
            .apply(builder, EncodedProcessingPattern::new));
}
