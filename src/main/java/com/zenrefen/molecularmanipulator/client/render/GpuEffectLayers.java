/*
 * Routes effect geometry through an OpenGL 4.3 compute shader. consumer hands out a vertex
 * consumer on a render type kept per base type. When that type draws, its mesh is uploaded to a
 * storage buffer and rewritten by the shader into a second buffer laid out by the captured
 * SingularityVertexLayout, which is then drawn through a vertex array over that buffer. The
 * compiled program, its uniform locations and the layer map are static state shared by every
 * layer. clear deletes all of it on the render thread and re-arms compilation, and logout calls
 * it.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;

@EventBusSubscriber(modid = "molecularmanipulator", value = Dist.CLIENT)
public final class GpuEffectLayers {
  /**
   * One layer per base render type; entries live until clear closes them, and the layout captured
   * when a base is first seen stays with its layer.
   */
  private static final Map<RenderType, Layer> LAYERS = new HashMap<>();
  /**
   * Zero until consumer compiles the compute shader; the four uniform locations below belong to
   * this program and are only valid while it exists.
   */
  private static int program;
  /**
   * Set by a failed compile so later calls return null at once instead of retrying; clear resets
   * it.
   */
  private static boolean unavailable;
  private static int quadCountUniform;
  private static int layoutUniform;
  private static int attributesUniform;
  private static int extendedUniform;

  private GpuEffectLayers() {
  }

  /**
   * Returns null when the Iris API, OpenGL 4.3, buffer support or a captured level state is
   * missing, or when the shader cannot be built; otherwise wraps the layer's buffer in
   * SingularityShaderVertices with the state's entity ids.
   */
  static VertexConsumer consumer(MultiBufferSource buffers, RenderType base) {
    StarOrreryGpuModels.IrisApi iris = StarOrreryGpuModels.IRIS;
    if (unavailable || iris == null || !GL.getCapabilities().OpenGL43 || !iris.supports(buffers)) {
      return null;
    }
    SingularityVertexLayout.State state = SingularityVertexLayout.captureLevel();
    if (state == null) {
      return null;
    }
    // Compiled lazily on first use; any IO or runtime failure marks the feature unavailable and
    // logs through the rate-limited log.
    if (program == 0) {
      try {
        program = compile();
        quadCountUniform = GL20.glGetUniformLocation(program, "QuadCount");
        layoutUniform = GL20.glGetUniformLocation(program, "Layout");
        attributesUniform = GL20.glGetUniformLocation(program, "Attributes");
        extendedUniform = GL20.glGetUniformLocation(program, "Extended");
      } catch (IOException | RuntimeException failure) {
        unavailable = true;
        RateLimitedLog.warn("GPU effect attributes unavailable; retaining CPU vertices: {}", failure.toString());
        return null;
      }
    }
    // The layer's name uses the map size during creation, so successive layers are numbered 0, 1,
    // 2 and so on until clear empties the map.
    VertexConsumer target = buffers.getBuffer(LAYERS.computeIfAbsent(base, ignored -> new Layer(base, state.layout())));
    return new SingularityShaderVertices(target, state.entityIds());
  }

  /**
   * Render type that takes the base type's setup, teardown, buffer size and sorting flags, but
   * uses COLOR_MATERIAL_FORMAT quads and draws through the compute pass; it owns its GL buffers
   * and vertex array until close.
   */
  private static final class Layer extends RenderType implements AutoCloseable {
    private final SingularityVertexLayout layout;
    private final EffectSourceStream sourceStream = new EffectSourceStream();
    private int source;
    private int output;
    private int indices;
    private int array;
    private int capacity;

    Layer(RenderType base, SingularityVertexLayout layout) {
      super(
          "omni_gpu_attributes_" + LAYERS.size(),
          SingularityVertexLayout.COLOR_MATERIAL_FORMAT,
          VertexFormat.Mode.QUADS,
          base.bufferSize(),
          base.affectsCrumbling(),
          base.sortOnUpload(),
          base::setupRenderState,
          base::clearRenderState);
      this.layout = layout;
      StarOrreryGpuModels.IRIS.copyTransparency(base, this);
    }

    /**
     * Creates the source, output and index buffers and the vertex array once, then grows the
     * output buffer to fit the given vertex count at the layout's stride.
     */
    private void allocate(int vertices) {
      if (array == 0) {
        source = GlStateManager._glGenBuffers();
        output = GlStateManager._glGenBuffers();
        indices = GlStateManager._glGenBuffers();
        array = GlStateManager._glGenVertexArrays();
        // Clears the uploader's cached binding, because binding this vertex array directly would
        // leave that cache stale.
        BufferUploader.invalidate();
        GlStateManager._glBindVertexArray(array);
        GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, output);
        // Attribute pointers are recorded in the vertex array against the output buffer, so the
        // compute shader's writes become the vertices the draw reads.
        layout.format.setupBufferState();
      }
      int bytes = vertices * layout.stride;
      if (bytes > capacity) {
        // Grow to the next power of two so repeated small increases do not reallocate
        capacity = Math.max(65536, Integer.highestOneBit(bytes - 1) << 1);
        GlStateManager._glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, output);
        // Reallocating storage under the same buffer name keeps the vertex array's attribute
        // bindings pointing at it.
        GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, capacity, GL15.GL_DYNAMIC_DRAW);
      }
    }

    /**
     * Runs the compute pass that converts the mesh's vertices into the output buffer; the previous
     * program and storage bindings are restored in finally even if a step throws.
     */
    private void transform(MeshData mesh) {
      int previousProgram = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
      int previousBuffer = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
      int previousSource = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, 0);
      int previousOutput = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, 1);
      try {
        allocate(mesh.drawState().vertexCount());
        int uploadedSource = sourceStream.upload(mesh.vertexBuffer());
        // Zero means the stream did not take the data, so the vertices are copied into this
        // layer's own source buffer instead.
        if (uploadedSource == 0) {
          uploadedSource = source;
          GlStateManager._glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, source);
          GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, mesh.vertexBuffer(), GL15.GL_STREAM_DRAW);
        }
        // Orders this pass after earlier shader-storage writes, such as a previous dispatch into
        // the same output buffer.
        GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
        GlStateManager._glUseProgram(GpuEffectLayers.program);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, uploadedSource);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, output);
        GL30.glUniform1ui(quadCountUniform, mesh.drawState().vertexCount() / 4);
        GL20.glUniform4i(layoutUniform, layout.stride, layout.position, layout.color, layout.uv);
        GL20.glUniform4i(attributesUniform, layout.overlay, layout.light, layout.normal, layout.entities);
        GL20.glUniform2i(extendedUniform, layout.midUv, layout.tangent);
        // One invocation per quad, 64 invocations per work group
        GL43.glDispatchCompute((mesh.drawState().vertexCount() / 4 + 63) / 64, 1, 1);
        sourceStream.dispatched();
        // Makes the compute writes visible both to storage reads and to the vertex fetch of the
        // draw that follows.
        GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT | GL43.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT);
      } finally {
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, previousSource);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, previousOutput);
        GlStateManager._glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, previousBuffer);
        GlStateManager._glUseProgram(previousProgram);
      }
    }

    /**
     * Sets up the base render state unless Iris reports a merged pass, transforms the mesh, then
     * draws triangles from the layer's vertex array with either the mesh's sorted indices or the
     * shared sequential quad index buffer; the mesh is closed in every case.
     */
    @Override
    public void draw(MeshData mesh) {
      boolean merged = StarOrreryGpuModels.IRIS.merged();
      try (mesh) {
        if (!merged) {
          setupRenderState();
        }
        try {
          transform(mesh);
          BufferUploader.invalidate();
          GlStateManager._glBindVertexArray(array);
          ByteBuffer sortedIndices = mesh.indexBuffer();
          int indexType;
          if (sortedIndices != null) {
            // Bound while the layer's vertex array is bound, so the element buffer is recorded in
            // that array.
            GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indices);
            GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, sortedIndices, GL15.GL_STREAM_DRAW);
            indexType = mesh.drawState().indexType().asGLType;
          } else {
            RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(VertexFormat.Mode.QUADS);
            sequential.bind(mesh.drawState().indexCount());
            indexType = sequential.type().asGLType;
          }
          ShaderInstance shader = RenderSystem.getShader();
          shader.setDefaultUniforms(
              VertexFormat.Mode.QUADS,
              RenderSystem.getModelViewMatrix(),
              RenderSystem.getProjectionMatrix(),
              Minecraft.getInstance().getWindow());
          shader.apply();
          try {
            RenderSystem.drawElements(GL11.GL_TRIANGLES, mesh.drawState().indexCount(), indexType);
          } finally {
            shader.clear();
          }
        } finally {
          // Unbinds the vertex array so later draws do not change this layer's array.
          VertexBuffer.unbind();
          if (!merged) {
            clearRenderState();
          }
        }
      }
    }

    @Override
    public void close() {
      sourceStream.close();
      if (array != 0) {
        GlStateManager._glDeleteBuffers(source);
        GlStateManager._glDeleteBuffers(output);
        GlStateManager._glDeleteBuffers(indices);
        GlStateManager._glDeleteVertexArrays(array);
      }
      // Zeroing the names lets a repeated close skip deletion and a later allocate start from
      // scratch.
      source = output = indices = array = 0;
      capacity = 0;
    }
  }

  /**
   * Loads, compiles and links the compute shader; a missing resource throws IOException and a
   * compile or link failure throws IllegalStateException carrying the GL log, both of which
   * consumer catches.
   */
  private static int compile() throws IOException {
    String source;
    try (InputStream input = GpuEffectLayers.class.getResourceAsStream(
        "/assets/molecularmanipulator/shaders/core/effect_attributes.comp")) {
      if (input == null) {
        throw new IOException("Missing effect attribute compute shader");
      }
      source = new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }
    int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
    int linked = 0;
    try {
      GL20.glShaderSource(shader, source);
      GL20.glCompileShader(shader);
      if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
        throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
      }
      linked = GL20.glCreateProgram();
      GL20.glAttachShader(linked, shader);
      GL20.glLinkProgram(linked);
      if (GL20.glGetProgrami(linked, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
        throw new IllegalStateException(GL20.glGetProgramInfoLog(linked));
      }
      return linked;
    } catch (RuntimeException failure) {
      if (linked != 0) {
        GL20.glDeleteProgram(linked);
      }
      throw failure;
    } finally {
      // The shader object is deleted in every case; a linked program keeps working without it.
      GL20.glDeleteShader(shader);
    }
  }

  public static void clear() {
    // Off the render thread the work is queued for that thread instead, where the GL objects are
    // deleted.
    if (!RenderSystem.isOnRenderThread()) {
      RenderSystem.recordRenderCall(GpuEffectLayers::clear);
      return;
    }
    GpuEffectSorting.clear();
    LAYERS.values().forEach(Layer::close);
    LAYERS.clear();
    if (program != 0) {
      GL20.glDeleteProgram(program);
    }
    program = 0;
    // Re-arms compilation so a failed shader is retried on the next consumer call.
    unavailable = false;
  }

  @SubscribeEvent
  public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
    ParallelEffectGeometry.clear();
    clear();
  }
}
