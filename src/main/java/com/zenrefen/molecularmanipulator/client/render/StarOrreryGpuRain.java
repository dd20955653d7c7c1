/*
 * Renders procedural rain for star orreries entirely on the GPU, used only when Iris shaders are
 * active, OpenGL 4.3 is present and the column count fits. capture checks these conditions, builds
 * the shared programs and column tables on demand, and returns a Frame holding one Command.
 * Frame.submit pushes that command onto a Layer's queue and writes a four-vertex marker quad into
 * the buffer source. When the layer is later drawn, each marker pops one command, runs the
 * generator compute pass, then the attribute-packing pass, and issues an indirect indexed draw.
 * The static programs, uniform caches and buffers are shared by both layers and are released
 * together by clear.
 */
package com.zenrefen.molecularmanipulator.client.render;

import static org.lwjgl.opengl.GL11.GL_TRIANGLES;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_DYNAMIC_DRAW;
import static org.lwjgl.opengl.GL15.GL_STATIC_DRAW;
import static org.lwjgl.opengl.GL20.GL_COMPILE_STATUS;
import static org.lwjgl.opengl.GL20.GL_LINK_STATUS;
import static org.lwjgl.opengl.GL20.glAttachShader;
import static org.lwjgl.opengl.GL20.glCompileShader;
import static org.lwjgl.opengl.GL20.glCreateProgram;
import static org.lwjgl.opengl.GL20.glCreateShader;
import static org.lwjgl.opengl.GL20.glDeleteProgram;
import static org.lwjgl.opengl.GL20.glDeleteShader;
import static org.lwjgl.opengl.GL20.glGetProgramInfoLog;
import static org.lwjgl.opengl.GL20.glGetProgrami;
import static org.lwjgl.opengl.GL20.glGetShaderInfoLog;
import static org.lwjgl.opengl.GL20.glGetShaderi;
import static org.lwjgl.opengl.GL20.glGetUniformLocation;
import static org.lwjgl.opengl.GL20.glLinkProgram;
import static org.lwjgl.opengl.GL20.glShaderSource;
import static org.lwjgl.opengl.GL20.glUniform1f;
import static org.lwjgl.opengl.GL20.glUniform1i;
import static org.lwjgl.opengl.GL20.glUniform2i;
import static org.lwjgl.opengl.GL20.glUniform4i;
import static org.lwjgl.opengl.GL20.glUniformMatrix4fv;
import static org.lwjgl.opengl.GL30.glBindBufferBase;
import static org.lwjgl.opengl.GL30.glUniform1ui;
import static org.lwjgl.opengl.GL30.glUniform2ui;
import static org.lwjgl.opengl.GL40.GL_DRAW_INDIRECT_BUFFER;
import static org.lwjgl.opengl.GL40.GL_DRAW_INDIRECT_BUFFER_BINDING;
import static org.lwjgl.opengl.GL40.glDrawElementsIndirect;
import static org.lwjgl.opengl.GL42.GL_COMMAND_BARRIER_BIT;
import static org.lwjgl.opengl.GL42.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT;
import static org.lwjgl.opengl.GL42.glMemoryBarrier;
import static org.lwjgl.opengl.GL43.GL_COMPUTE_SHADER;
import static org.lwjgl.opengl.GL43.GL_DISPATCH_INDIRECT_BUFFER;
import static org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BARRIER_BIT;
import static org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER;
import static org.lwjgl.opengl.GL43.GL_SHADER_STORAGE_BUFFER_BINDING;
import static org.lwjgl.opengl.GL43.glDispatchCompute;
import static org.lwjgl.opengl.GL43.glDispatchComputeIndirect;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/// Generates and draws procedural rain columns on the GPU. A compute pass builds compact quads,
/// a second compute pass packs them into the active vertex layout, and the result is drawn
/// indirectly through ordinary GL state.
final class StarOrreryGpuRain {
    /// Tables with more columns than this fall back to the CPU trails.
    private static final int MAX_COLUMNS = 72;
    /**
     * Column tables cached by a key built from the ring count and detail flag; entries are closed
     * and dropped only by clear.
     */
    private static final Map<Integer, Table> TABLES = new HashMap<>();
    /**
     * Index 0 is the depth layer and index 1 the glow layer, matching the pass number derived from
     * the glow flag.
     */
    private static final Layer[] LAYERS = new Layer[2];
    private static Program generator;
    private static Program attributes;
    private static GeneratorUniforms generatorUniforms;
    private static AttributeUniforms attributeUniforms;
    /**
     * Uniform caches for the shared programs: a uniform is re-sent only when the table, pass or
     * layout differs from the one last sent, because uniform values persist in the program object
     * between dispatches.
     */
    private static Table generatorTable;
    private static SingularityVertexLayout attributeLayout;
    /**
     * Minus one means no Glow value has been sent yet, so the first dispatch always sets it.
     */
    private static int generatorPass = -1;
    /**
     * Name of the static storage buffer holding the rain templates; zero means none is allocated.
     */
    private static int templates;
    /**
     * Set after initialization fails so later captures return null at once instead of retrying the
     * compile each frame.
     */
    private static boolean unavailable;

    private StarOrreryGpuRain() {
    }

    /// Returns a GPU rain frame, or null when the CPU path must draw the rain.
    static Frame capture(
            PoseStack poses, MultiBufferSource buffers, int lit, int quality, double distanceSqr, float flowTime
    ) {
        StarOrreryGpuModels.IrisApi iris = StarOrreryGpuModels.IRIS;
        if (lit <= 0 || !StarOrreryEffects.effectsVisible(quality, distanceSqr) || unavailable
                || iris == null || !SingularityEffectLayers.shadersActive()
                || !GL.getCapabilities().OpenGL43 || !iris.supports(buffers)) {
            return null;
        }
        // Without a captured vertex layout the packing pass has no target format, so the CPU path
        // draws instead.
        SingularityVertexLayout.State state = SingularityVertexLayout.captureLevel();
        if (state == null) {
            return null;
        }
        if (generator == null) {
            try {
                initialize();
            } catch (IOException | RuntimeException exception) {
                // clear runs before the flag is set, because clear resets unavailable to false.
                clear();
                unavailable = true;
                RateLimitedLog.warn(
                        "GPU Star Orrery rain unavailable; retaining complete CPU trails: {}",
                        exception.toString()
                );
                return null;
            }
        }
        boolean detailed = StarOrreryEffects.isDetailed(quality, distanceSqr);
        // lit is already at least one here, so the clamp only caps it; for example lit 15 becomes
        // 9 rings.
        int rings = Math.clamp(lit, 1, 9);
        // The detail flag occupies the low bit, so every ring and detail pair gets its own key; 9
        // detailed rings map to 19.
        Table table = TABLES.computeIfAbsent(rings * 2 + (detailed ? 1 : 0),
                ignored -> new Table(rings, detailed));
        // The oversized table stays cached, so the check is repeated cheaply on later frames.
        if (table.columns > MAX_COLUMNS) {
            return null;
        }
        // Layers are built once, using the vertex layout of the first capture; later captures
        // reuse it until clear drops the layers.
        for (int index = 0; index < LAYERS.length; index++) {
            if (LAYERS[index] == null) {
                LAYERS[index] = new Layer(index != 0, state.layout());
            }
        }
        // Copy the pose so later changes to the reused PoseStack do not affect the queued command.
        return new Frame(buffers, new Command(new Matrix4f(poses.last().pose()), table, flowTime, state.entityIds()));
    }

    /// Column table shared by every orrery with the same ring count and detail level.
    private static final class Table implements AutoCloseable {
        final int buffer;
        final int columns;
        final int lit;
        final boolean detailed;

        /// Uploads the column data into a static storage buffer.
        Table(int lit, boolean detailed) {
            this.lit = lit;
            this.detailed = detailed;
            List<StarOrreryRainGeometry.Column> data = StarOrreryRainGeometry.columns(lit, detailed);
            this.columns = data.size();
            // The buffer holds exactly COLUMN_BYTES per column, and each column writes its own
            // bytes in order before the flip makes them readable from the start.
            ByteBuffer bytes = MemoryUtil.memAlloc(columns * StarOrreryRainGeometry.COLUMN_BYTES);
            try {
                data.forEach(column -> column.write(bytes));
                bytes.flip();
                buffer = uploadStatic(bytes);
            } finally {
                // The upload has already copied the bytes by this point, so the native staging
                // memory is freed on both the success and failure paths.
                MemoryUtil.memFree(bytes);
            }
        }

        /// Returns this table's packed quad capacity for one pass.
        int maxQuads(boolean glow) {
            return StarOrreryRainGeometry.maxQuads(lit, detailed, glow);
        }

        @Override
        public void close() {
            GlStateManager._glDeleteBuffers(buffer);
        }
    }

    /// One queued frame's shader command.
    private record Command(Matrix4f pose, Table table, float flowTime, long materials) {
    }

    /// Queues one captured command into each rain layer at most once.
    static final class Frame {
        private final MultiBufferSource buffers;
        private final Command command;
        /**
         * Bit mask of the passes already queued: bit 0 is the depth pass and bit 1 the glow pass.
         */
        private int submitted;

        private Frame(MultiBufferSource buffers, Command command) {
            this.buffers = buffers;
            this.command = command;
        }

        /// Reserves the layer's marker quad and queues its shader input.
        void submit(boolean glow) {
            int pass = glow ? 1 : 0;
            int bit = 1 << pass;
            if ((submitted & bit) != 0) {
                throw new IllegalStateException("A GPU rain pass cannot be submitted twice");
            }
            submitted |= bit;
            Layer layer = LAYERS[pass];
            VertexConsumer marker = buffers.getBuffer(layer);
            // Commands and marker quads must stay paired one to one, because draw pops one command
            // for every four marker vertices it receives.
            layer.commands.addLast(command);
            // Four placeholder vertices form the marker quad that triggers this layer's draw.
            for (int vertex = 0; vertex < 4; vertex++) {
                marker.addVertex(0.0F, 0.0F, 0.0F).setColor(-1);
            }
        }
    }

    /// Render layer that replaces each marker quad with GPU-generated rain from one queued command.
    private static final class Layer extends RenderType implements AutoCloseable {
        /**
         * FIFO queue filled by Frame.submit and drained by draw in the same order the marker quads
         * were written.
         */
        final ArrayDeque<Command> commands = new ArrayDeque<>();
        final boolean glow;
        final SingularityVertexLayout layout;
        /**
         * Quad count the compact and output buffers are currently sized for; it only grows, except
         * that close resets it to zero.
         */
        private int capacity;
        private int compact;
        private int output;
        private int indirect;
        private int array;
        private boolean closed;

        Layer(boolean glow, SingularityVertexLayout layout) {
            this(OmniRenderLayers.starOrreryRainLayer(glow), glow, layout);
        }

        private Layer(RenderType base, boolean glow, SingularityVertexLayout layout) {
            // The marker quads use plain position and colour; the real vertices come from the
            // output buffer in the active layout.
            super("omni_star_orrery_gpu_rain_" + (glow ? "glow" : "depth"), DefaultVertexFormat.POSITION_COLOR,
                    VertexFormat.Mode.QUADS, 256, base.affectsCrumbling(), false,
                    base::setupRenderState, base::clearRenderState);
            // A base layer that sorts on upload is rejected; this layer itself is registered with
            // sorting off.
            if (base.sortOnUpload()) {
                throw new IllegalArgumentException("Procedural rain requires its original unsorted layer");
            }
            this.glow = glow;
            this.layout = layout;
            StarOrreryGpuModels.IRIS.copyTransparency(base, this);
        }

        /// Creates the buffers on first use and grows them to the requested quad count.
        private void allocate(int requested) {
            if (array == 0) {
                compact = GlStateManager._glGenBuffers();
                output = GlStateManager._glGenBuffers();
                indirect = GlStateManager._glGenBuffers();
                array = GlStateManager._glGenVertexArrays();
                // The cached vertex buffer state is invalidated before binding a new vertex array,
                // so later vanilla draws do not assume their own array is still bound.
                BufferUploader.invalidate();
                GlStateManager._glBindVertexArray(array);
                // output is bound as the array buffer while the vertex array is bound, so the
                // layout's attribute pointers read the packed vertices from it.
                GlStateManager._glBindBuffer(GL_ARRAY_BUFFER, output);
                layout.format.setupBufferState();
                GlStateManager._glBindBuffer(GL_SHADER_STORAGE_BUFFER, indirect);
                // The indirect buffer holds a 20-byte indexed draw command (five uints) at offset
                // 0, followed by a 12-byte dispatch command (three uints) at offset 20, which is
                // 32 bytes in all.
                GL15.glBufferData(
                        GL_SHADER_STORAGE_BUFFER,
                        32L,
                        GL_DYNAMIC_DRAW
                );
            }
            if (requested > capacity) {
                capacity = requested;
                GlStateManager._glBindBuffer(GL_SHADER_STORAGE_BUFFER, compact);
                // Compact quads take 24 bytes per vertex, so 96 bytes per quad; 200 quads need
                // 19200 bytes. Reallocating discards the old contents, which is harmless because
                // every generate pass rewrites them.
                GL15.glBufferData(GL_SHADER_STORAGE_BUFFER,
                        capacity * 4L * 24L,
                        GL_DYNAMIC_DRAW);
                GlStateManager._glBindBuffer(GL_SHADER_STORAGE_BUFFER, output);
                GL15.glBufferData(GL_SHADER_STORAGE_BUFFER,
                        capacity * 4L * layout.stride,
                        GL_DYNAMIC_DRAW);
            }
        }

        /// Runs the generation and packing compute passes for one command.
        private void generate(Command command) {
            try (MemoryStack stack = MemoryStack.stackPush();
                 StarOrreryComputeBindings bindings =
                         // Generation reads the column table and templates and writes compact quads;
                         // packing writes the final vertex bytes consumed by the draw.
                         new StarOrreryComputeBindings(stack, 4, true)) {
                allocate(command.table.maxQuads(glow));
                // This barrier makes earlier shader-storage writes to the reused buffers complete
                // before this command's generator writes to them again.
                glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT);
                GlStateManager._glUseProgram(generator.id);
                glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, command.table.buffer);
                glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, compact);
                glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 2, indirect);
                glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 3, templates);
                glUniformMatrix4fv(generatorUniforms.pose, false,
                        command.pose.get(stack.mallocFloat(16)));
                if (generatorTable != command.table) {
                    glUniform1ui(generatorUniforms.columnCount, command.table.columns);
                    glUniform1i(generatorUniforms.detailed,
                            command.table.detailed ? 1 : 0);
                    generatorTable = command.table;
                }
                int pass = glow ? 1 : 0;
                if (generatorPass != pass) {
                    glUniform1i(generatorUniforms.glow, pass);
                    generatorPass = pass;
                }
                glUniform1f(generatorUniforms.flowTime, command.flowTime);
                // The 64-bit material value is split into its low and high 32 bits;
                // 0x0000000500000003 is sent as 3 and 5.
                glUniform2ui(generatorUniforms.material, (int) command.materials,
                        (int) (command.materials >>> 32));
                // A single work group builds every quad for the table and writes the counts into
                // the indirect buffer.
                glDispatchCompute(1, 1, 1);
                // The command barrier makes the indirect dispatch below read the parameters the
                // generator has just written.
                glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT | GL_COMMAND_BARRIER_BIT);
                GlStateManager._glUseProgram(attributes.id);
                glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 0, compact);
                glBindBufferBase(GL_SHADER_STORAGE_BUFFER, 1, output);
                if (attributeLayout != layout) {
                    glUniform4i(attributeUniforms.layout, layout.stride, layout.position,
                            layout.color, layout.uv);
                    glUniform4i(attributeUniforms.attributes, layout.overlay, layout.light,
                            layout.normal, layout.entities);
                    glUniform2i(attributeUniforms.extended, layout.midUv, layout.tangent);
                    attributeLayout = layout;
                }
                GlStateManager._glBindBuffer(GL_DISPATCH_INDIRECT_BUFFER, indirect);
                // The dispatch arguments are read from offset 20, the part of the indirect buffer
                // after the draw command.
                glDispatchComputeIndirect(20L);
                // The vertex-attribute and command bits make the following indirect draw see the
                // packed vertices and the final draw parameters.
                glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT | GL_COMMAND_BARRIER_BIT
                        | GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT);
            }
        }

        @Override
        public void draw(MeshData marker) {
            boolean merged = StarOrreryGpuModels.IRIS.merged();
            // The caller's indirect-buffer binding is saved here and restored in the outer
            // finally, since the loop rebinds it for each draw.
            int previousIndirect = glGetInteger(GL_DRAW_INDIRECT_BUFFER_BINDING);
            // The marker mesh only carries the draw count, so it is closed on every path,
            // including when the layer is already closed.
            try (marker) {
                if (closed) {
                    return;
                }
                // When Iris has merged this layer, its render state is left to Iris.
                if (!merged) {
                    setupRenderState();
                }
                try {
                    // Each submitted frame added four marker vertices, so 12 vertices mean three
                    // queued commands to generate and draw.
                    int draws = marker.drawState().vertexCount() / 4;
                    for (int draw = 0; draw < draws; draw++) {
                        Command source = commands.removeFirst();
                        generate(source);
                        // Draw each command right after generating it, since the layer's buffers are reused.
                        BufferUploader.invalidate();
                        GlStateManager._glBindVertexArray(array);
                        GlStateManager._glBindBuffer(GL_DRAW_INDIRECT_BUFFER, indirect);
                        RenderSystem.AutoStorageIndexBuffer indices =
                                RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
                        // Six indices per quad (two triangles), sized for the largest count the
                        // table can produce; the actual index count comes from the indirect
                        // buffer.
                        indices.bind(source.table.maxQuads(glow) * 6);
                        ShaderInstance shader = RenderSystem.getShader();
                        shader.setDefaultUniforms(VertexFormat.Mode.QUADS, RenderSystem.getModelViewMatrix(),
                                RenderSystem.getProjectionMatrix(),
                                Minecraft.getInstance().getWindow());
                        shader.apply();
                        try {
                            // Draws with the index count, instance count and offsets the compute
                            // passes wrote at offset 0 of the bound indirect buffer.
                            glDrawElementsIndirect(GL_TRIANGLES, indices.type().asGLType, 0L);
                        } finally {
                            shader.clear();
                        }
                    }
                } finally {
                    VertexBuffer.unbind();
                    if (!merged) {
                        clearRenderState();
                    }
                }
            } finally {
                GlStateManager._glBindBuffer(GL_DRAW_INDIRECT_BUFFER, previousIndirect);
            }
        }

        @Override
        public void close() {
            // Once closed, later draw calls only close their marker mesh.
            closed = true;
            commands.clear();
            if (array != 0) {
                GlStateManager._glDeleteBuffers(compact);
                GlStateManager._glDeleteBuffers(output);
                GlStateManager._glDeleteBuffers(indirect);
                GlStateManager._glDeleteVertexArrays(array);
            }
            compact = output = indirect = array = capacity = 0;
        }
    }

    private static void initialize() throws IOException {
        generator = Program.compile("star_orrery_rain.comp", "");
        generatorUniforms = new GeneratorUniforms(generator);
        attributes = Program.compile(
                "effect_attributes.comp", "PROCEDURAL_RAIN"
        );
        attributeUniforms = new AttributeUniforms(attributes);
        // Zero-filled allocation, so any template bytes left unwritten are zero instead of
        // leftover memory.
        ByteBuffer data = MemoryUtil.memCalloc(StarOrreryRainGeometry.TEMPLATE_BYTES);
        try {
            StarOrreryRainGeometry.writeTemplates(data);
            data.flip();
            templates = uploadStatic(data);
        } finally {
            MemoryUtil.memFree(data);
        }
    }

    private static int uploadStatic(ByteBuffer data) {
        // The previous storage-buffer binding is saved and restored in the finally block, so
        // uploads leave GL state as they found it.
        int binding = glGetInteger(GL_SHADER_STORAGE_BUFFER_BINDING);
        int buffer = GlStateManager._glGenBuffers();
        try {
            GlStateManager._glBindBuffer(GL_SHADER_STORAGE_BUFFER, buffer);
            GL15.glBufferData(GL_SHADER_STORAGE_BUFFER, data, GL_STATIC_DRAW);
            return buffer;
        } catch (RuntimeException | Error exception) {
            // Errors as well as runtime exceptions delete the new buffer before rethrowing, so a
            // failed upload leaves no buffer behind.
            GlStateManager._glDeleteBuffers(buffer);
            throw exception;
        } finally {
            GlStateManager._glBindBuffer(GL_SHADER_STORAGE_BUFFER, binding);
        }
    }

    private record GeneratorUniforms(
            int pose, int columnCount, int flowTime, int detailed, int glow, int material
    ) {
        GeneratorUniforms(Program program) {
            this(program.uniform("Pose"), program.uniform("ColumnCount"),
                    program.uniform("FlowTime"), program.uniform("Detailed"),
                    program.uniform("Glow"), program.uniform("Material"));
        }
    }

    private record AttributeUniforms(int layout, int attributes, int extended) {
        AttributeUniforms(Program program) {
            this(program.uniform("Layout"), program.uniform("Attributes"), program.uniform("Extended"));
        }
    }

    private record Program(int id) implements AutoCloseable {
        int uniform(String name) {
            return glGetUniformLocation(id, name);
        }

        static Program compile(String name, String define) throws IOException {
            String source;
            try (var input = StarOrreryGpuRain.class.getResourceAsStream(
                    "/assets/molecularmanipulator/shaders/core/" + name)) {
                if (input == null) {
                    throw new IOException("Missing compute shader " + name);
                }
                source = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (!define.isEmpty()) {
                // The define goes after the first line, because GLSL requires #version to come
                // before other directives. With no newline, indexOf returns minus one, lineEnd
                // becomes zero and the define is prepended.
                int lineEnd = source.indexOf('\n') + 1;
                source = source.substring(0, lineEnd) + "#define " + define + "\n"
                        + source.substring(lineEnd);
            }
            int shader = glCreateShader(GL_COMPUTE_SHADER);
            int id = 0;
            try {
                glShaderSource(shader, source);
                glCompileShader(shader);
                if (glGetShaderi(shader, GL_COMPILE_STATUS) == 0) {
                    throw new IllegalStateException(name + ": " + glGetShaderInfoLog(shader));
                }
                id = glCreateProgram();
                glAttachShader(id, shader);
                glLinkProgram(id);
                if (glGetProgrami(id, GL_LINK_STATUS) == 0) {
                    throw new IllegalStateException(name + ": " + glGetProgramInfoLog(id));
                }
                return new Program(id);
            } catch (RuntimeException exception) {
                if (id != 0) {
                    glDeleteProgram(id);
                }
                throw exception;
            } finally {
                // The shader object is deleted on every path; a linked program keeps working
                // without it.
                glDeleteShader(shader);
            }
        }

        @Override
        public void close() {
            glDeleteProgram(id);
        }
    }

    /// Releases cached layer arenas and shader resources.
    static void clear() {
        // GL objects may only be deleted on the render thread, so calls from other threads queue
        // this method to run there.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(StarOrreryGpuRain::clear);
            return;
        }
        for (int index = 0; index < LAYERS.length; index++) {
            if (LAYERS[index] != null) {
                LAYERS[index].close();
            }
            // Slots are nulled even when empty, so the next capture builds fresh layers with the
            // current vertex layout.
            LAYERS[index] = null;
        }
        TABLES.values().forEach(Table::close);
        TABLES.clear();
        if (templates != 0) {
            GlStateManager._glDeleteBuffers(templates);
        }
        if (generator != null) {
            generator.close();
        }
        if (attributes != null) {
            attributes.close();
        }
        attributes = generator = null;
        generatorUniforms = null;
        attributeUniforms = null;
        generatorTable = null;
        attributeLayout = null;
        // Resetting the caches makes the next dispatches send every uniform to the newly compiled
        // programs.
        generatorPass = -1;
        templates = 0;
        // Clearing the flag lets a later capture try initialization again.
        unavailable = false;
    }
}
