/*
 * Renders orrery models on the GPU when Iris batching is active, as the alternative to per-vertex
 * CPU submission. submit checks capabilities, compiles the compute shader on first use, and bakes
 * each model once into a read-only storage buffer plus a resident VertexBuffer. It then queues a
 * Command holding the pose, light and colour, and writes a four-vertex placeholder quad into the
 * batch. When the batch flushes, GpuType.draw pops one Command per placeholder, reruns the shader
 * to rewrite the resident vertices, and draws them, so queue order must match placeholder order.
 * Returning false leaves the caller on the CPU path.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.zenrefen.molecularmanipulator.diagnostics.RateLimitedLog;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelResourceLocation;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/** Uploads baked orrery quads once and transforms them with per-frame matrices. */
final class StarOrreryGpuModels implements AutoCloseable {
	/**
	 * Null when the Iris classes are absent or their hooks cannot be resolved, which makes every
	 * submit return false.
	 */
	static final IrisApi IRIS = IrisApi.load();

	/**
	 * Keyed by id alone, so the quads passed on the first submit for an id are the ones baked;
	 * later quads for that id are ignored.
	 */
	private final Map<ModelResourceLocation, Model> models = new HashMap<>();
	private int program;
	private Uniforms uniforms;
	/**
	 * Cache of what was last uploaded to the single shared program; -1 forces the first quad-count
	 * upload.
	 */
	private SingularityVertexLayout configuredLayout;
	private int configuredQuads = -1;
	/**
	 * Latched by any setup failure so later frames skip straight to CPU; only close clears it.
	 */
	private boolean unavailable;
	private boolean used;

	boolean submit(ModelResourceLocation id, List<BakedQuad> quads, MultiBufferSource buffers, RenderType base, PoseStack.Pose pose, int light, float brightness, float alpha) {
		// Cheap checks run before capturing level state or touching GL, so an unsupported setup
		// costs nothing further.
		if (unavailable || IRIS == null || !GL.getCapabilities().OpenGL43 || !IRIS.supports(buffers)) return false;
		var state = SingularityVertexLayout.captureLevel();
		if (state == null) return false;
		if (program == 0) try { initialize(); } catch (IOException | RuntimeException failure) {
			unavailable = true;
			RateLimitedLog.warn("GPU Star Orrery transforms unavailable; retaining CPU submission: {}", failure.toString());
			return false;
		}
		final Model model;
		// If the Model constructor throws, computeIfAbsent stores no entry.
		try { model = models.computeIfAbsent(id, ignored -> new Model(quads, base)); } catch (RuntimeException failure) {
			unavailable = true;
			RateLimitedLog.warn("GPU Star Orrery resident model unavailable; retaining CPU submission: {}", failure.toString());
			return false;
		}
		var target = buffers.getBuffer(model.type);
		var writer = SodiumVertexBatch.of(target);
		// Checked before the command is queued, so a mismatch never leaves an orphan command for
		// draw to consume.
		if (writer == null || SingularityVertexLayout.of(writer.format()) != model.layout) return false;
		// The pose is copied because the caller keeps mutating its PoseStack after this returns.
		var command = new Command(pose.copy(), light, brightness, alpha, state.entityIds());
		model.commands.addLast(command);
		// Placeholder quad; the real geometry comes from the resident buffer at draw time.
		for (int corner = 0; corner < 4; corner++) target.addVertex(0f, 0f, 0f, -1, 0f, 0f, OverlayTexture.NO_OVERLAY, light, 0f, 1f, 0f);
		used = true;
		return true;
	}

	/**
	 * True only once the program exists and at least one command has been queued since the last
	 * close.
	 */
	boolean active() { return program != 0 && used; }

	/**
	 * materials packs two 32-bit halves that transform sends as the two components of the Material
	 * uniform.
	 */
	private record Command(PoseStack.Pose pose, int light, float brightness, float alpha, long materials) {}

	private final class Model implements AutoCloseable {
		final SingularityVertexLayout layout; final VertexBuffer output; final int source, outputId, count;
		final ArrayDeque<Command> commands = new ArrayDeque<>(); final GpuType type;
		/**
		 * Uploads the baked mesh twice: into an SSBO the shader only reads, and into the resident
		 * VertexBuffer the shader overwrites per command. Indices follow quad layout; 24 vertices
		 * are 6 quads, so 36 indices.
		 */
		Model(List<BakedQuad> quads, RenderType base) {
			try (var mesh = StarOrreryModelCache.Mesh.bake(quads); var storage = new ByteBufferBuilder(mesh.bytes())) {
				layout = SingularityVertexLayout.of(mesh.format);
				// The shader writes tangents, so only layouts with a tangent slot are accepted.
				if (layout == null || layout.tangent < 0) throw new IllegalStateException("Expected Iris entity vertices");
				count = mesh.count;
				source = GlStateManager._glGenBuffers();
				// The previous SSBO binding is saved and restored in finally so other users of
				// that binding point are unaffected.
				int binding = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
				try {
					GlStateManager._glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, source);
					GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, mesh.transformed(), GL15.GL_STATIC_DRAW);
				} finally { GlStateManager._glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, binding); }
				MemoryUtil.memCopy(mesh.transformedAddress(), storage.reserve(mesh.bytes()), mesh.bytes());
				output = new VertexBuffer(VertexBuffer.Usage.STATIC);
				try {
					output.bind();
					output.upload(new MeshData(storage.build(), new MeshData.DrawState(mesh.format, count, count / 4 * 6, VertexFormat.Mode.QUADS, VertexFormat.IndexType.least(count))));
					// The raw GL id lets the compute shader bind the resident vertex buffer as
					// storage binding 1.
					outputId = IRIS.bufferId(output);
				} finally { VertexBuffer.unbind(); }
			}
			// Created last, while computeIfAbsent has not yet stored this model, so the first
			// model is named star_orrery_resident_0, the next _1.
			type = new GpuType(base, this);
		}

		void transform(Command command) {
			try (var stack = MemoryStack.stackPush(); var ignored = new StarOrreryComputeBindings(stack, 2, false)) {
				// Makes earlier storage-buffer writes visible before this dispatch reads and
				// rewrites the buffers.
				GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT);
				GlStateManager._glUseProgram(program);
				GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, source);
				GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, outputId);
				GL20.glUniformMatrix4fv(uniforms.pose, false, command.pose.pose().get(stack.mallocFloat(16)));
				GL20.glUniformMatrix3fv(uniforms.normalPose, false, command.pose.normal().get(stack.mallocFloat(9)));
				// Layout and quad-count uniforms are re-sent only when they differ from the last
				// upload to this shared program.
				if (configuredLayout != layout) {
					GL20.glUniform4i(uniforms.layout, layout.stride, layout.color, layout.light, layout.normal);
					GL20.glUniform3i(uniforms.extended, layout.entities, layout.midUv, layout.tangent);
					configuredLayout = layout;
				}
				if (configuredQuads != count / 4) { GL30.glUniform1ui(uniforms.quadCount, count / 4); configuredQuads = count / 4; }
				GL30.glUniform1ui(uniforms.sceneLight, command.light);
				// Brightness becomes one grey byte repeated in red, green and blue, with alpha in
				// the top byte; brightness 0.5 and alpha 1 give 127 and 255, so 0xff7f7f7f.
				int channel = ((int) (command.brightness * 255f)) & 0xff;
				int opacity = ((int) (command.alpha * 255f)) & 0xff;
				GL30.glUniform1ui(uniforms.color, channel * 0x010101 | opacity << 24);
				GL30.glUniform2ui(uniforms.material, (int) command.materials, (int) (command.materials >>> 32));
				// Trusted normals skip renormalization in the shader.
				GL20.glUniform1i(uniforms.normalizeNormal, IRIS.trusted(command.pose) ? 0 : 1);
				// A negative 3x3 determinant means the pose mirrors geometry, which the shader is
				// told through Mirrored.
				GL20.glUniform1i(uniforms.mirrored, command.pose.pose().determinant3x3() < 0f ? 1 : 0);
				// Rounds up to groups of 64 quads, so 100 quads dispatch 2 groups.
				GL43.glDispatchCompute((count / 4 + 63) / 64, 1, 1);
				// Vertex-attribute barrier lets the following draw fetch the vertices this
				// dispatch wrote.
				GL43.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT | GL43.GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT);
			}
		}

		@Override public void close() { commands.clear(); output.close(); GlStateManager._glDeleteBuffers(source); }
	}

	/**
	 * Render type whose flushed batch holds only placeholder quads; its draw swaps them for the
	 * resident model.
	 */
	private final class GpuType extends RenderType {
		private final Model model;
		GpuType(RenderType base, Model model) {
			// Copies the base type's format, mode and state hooks with a 256-byte buffer, unsorted
			// on upload.
			super("star_orrery_resident_" + models.size(), base.format(), base.mode(), 256, base.affectsCrumbling(), false, base::setupRenderState, base::clearRenderState);
			this.model = model;
			IRIS.copyTransparency(base, this);
		}

		@Override public void draw(MeshData marker) {
			// While Iris merges rendering, state setup and clear are skipped here.
			boolean merged = IRIS.merged();
			try (var data = marker) {
				if (!merged) setupRenderState();
				try {
					// Each placeholder quad stands for exactly one queued Command, so four
					// vertices mean one draw.
					int draws = marker.drawState().vertexCount() / 4;
					if (draws == 0) return;
					var shader = RenderSystem.getShader();
					shader.setDefaultUniforms(VertexFormat.Mode.QUADS, RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), Minecraft.getInstance().getWindow());
					shader.apply();
					try {
						model.output.bind();
						// The resident buffer holds one transformed copy at a time, so each
						// command must be transformed and drawn before the next.
						for (int draw = 0; draw < draws; draw++) { model.transform(model.commands.removeFirst()); model.output.draw(); }
					} finally {
						// Nested finally runs shader.clear even if unbinding throws.
						try { VertexBuffer.unbind(); } finally { shader.clear(); }
					}
				} finally { if (!merged) clearRenderState(); }
			}
		}
	}

	/**
	 * Uniform locations are looked up once per linked program; a name the shader lacks yields -1,
	 * which GL ignores on upload.
	 */
	private static final class Uniforms {
		final int pose, normalPose, layout, extended, quadCount, sceneLight, color, material, normalizeNormal, mirrored;
		Uniforms(int program) {
			pose = GL20.glGetUniformLocation(program, "Pose");
			normalPose = GL20.glGetUniformLocation(program, "NormalPose");
			layout = GL20.glGetUniformLocation(program, "Layout");
			extended = GL20.glGetUniformLocation(program, "Extended");
			quadCount = GL20.glGetUniformLocation(program, "QuadCount");
			sceneLight = GL20.glGetUniformLocation(program, "SceneLight");
			color = GL20.glGetUniformLocation(program, "Color");
			material = GL20.glGetUniformLocation(program, "Material");
			normalizeNormal = GL20.glGetUniformLocation(program, "NormalizeNormal");
			mirrored = GL20.glGetUniformLocation(program, "Mirrored");
		}
	}

	/**
	 * program is set only after the Uniforms lookup succeeds, so a failure leaves program at 0 and
	 * deletes the linked program.
	 */
	private void initialize() throws IOException {
		int linked = compile();
		try {
			uniforms = new Uniforms(linked);
			program = linked;
		} catch (RuntimeException | Error failure) {
			GL20.glDeleteProgram(linked);
			throw failure;
		}
	}

	/**
	 * Reads the compute shader source from resources, then compiles and links it, throwing with
	 * the GL info log on failure.
	 */
	private static int compile() throws IOException {
		String source;
		try (var input = StarOrreryGpuModels.class.getResourceAsStream("/assets/molecularmanipulator/shaders/core/star_orrery_transform.comp")) {
			if (input == null) throw new IOException("Missing star_orrery transform shader");
			source = new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Deleting the shader in finally is fine after linking; GL keeps it alive while attached
		// to the program.
		int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
		int program = 0;
		try {
			GL20.glShaderSource(shader, source);
			GL20.glCompileShader(shader);
			if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE)
				throw new IllegalStateException(GL20.glGetShaderInfoLog(shader));
			program = GL20.glCreateProgram();
			GL20.glAttachShader(program, shader);
			GL20.glLinkProgram(program);
			if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE)
				throw new IllegalStateException(GL20.glGetProgramInfoLog(program));
			return program;
		} catch (RuntimeException failure) {
			if (program != 0) GL20.glDeleteProgram(program);
			throw failure;
		} finally { GL20.glDeleteShader(shader); }
	}

	/**
	 * Also clears unavailable, so the next submit after close may attempt GPU setup again.
	 */
	@Override public void close() {
		models.values().forEach(Model::close);
		models.clear();
		if (program != 0) GL20.glDeleteProgram(program);
		program = 0;
		uniforms = null;
		configuredLayout = null;
		configuredQuads = -1;
		unavailable = false;
		used = false;
	}

	/**
	 * Method handles reaching Iris batching classes and private vanilla fields without a
	 * compile-time dependency on Iris.
	 */
	record IrisApi(Class<?> full, Class<?> unflushable, Class<?> wrapper, MethodHandle original,
					MethodHandle getTransparency, MethodHandle setTransparency, MethodHandle merge,
					MethodHandle vertexBufferId, MethodHandle trustedNormals) {
		static IrisApi load() {
			try {
				var lookup = MethodHandles.lookup();
				var full = Class.forName("net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource");
				var unflushable = Class.forName(full.getName() + "$UnflushableWrapper");
				var wrapper = Class.forName("net.irisshaders.iris.layer.BufferSourceWrapper");
				var blend = Class.forName("net.irisshaders.batchedentityrendering.impl.BlendingStateHolder");
				var transparency = Class.forName("net.irisshaders.batchedentityrendering.impl.TransparencyType");
				var immediate = Class.forName("net.irisshaders.iris.vertices.ImmediateState");
				// The buffer id and trusted-normals flag are private vanilla fields, opened by
				// reflection and read through getter handles.
				Field bufferId = VertexBuffer.class.getDeclaredField("vertexBufferId");
				bufferId.setAccessible(true);
				Field trusted = PoseStack.Pose.class.getDeclaredField("trustedNormals");
				trusted.setAccessible(true);
				return new IrisApi(full, unflushable, wrapper,
						lookup.unreflect(wrapper.getMethod("getOriginal")).asType(MethodType.methodType(MultiBufferSource.class, Object.class)),
						lookup.unreflect(blend.getMethod("getTransparencyType")).asType(MethodType.methodType(Object.class, Object.class)),
						lookup.unreflect(blend.getMethod("setTransparencyType", transparency)).asType(MethodType.methodType(void.class, Object.class, Object.class)),
						lookup.unreflectGetter(immediate.getField("mergeRendering")),
						lookup.unreflectGetter(bufferId),
						lookup.unreflectGetter(trusted));
			} catch (ClassNotFoundException absent) {
				// Iris absent is expected and returns null silently; only a present but
				// incompatible Iris is logged.
				return null;
			} catch (ReflectiveOperationException incompatible) {
				RateLimitedLog.warn("Iris resident model hooks unavailable, retaining CPU submission: {}", incompatible.toString());
				return null;
			}
		}

		boolean supports(MultiBufferSource buffers) {
			try {
				// Unwraps nested BufferSourceWrapper layers until reaching the underlying source,
				// then accepts only Iris's fully buffered source or its unflushable wrapper.
				for (; wrapper.isInstance(buffers); buffers = (MultiBufferSource) original.invokeExact((Object) buffers));
				return full.isInstance(buffers) || unflushable.isInstance(buffers);
			} catch (Throwable failure) {
				throw new IllegalStateException("Cannot inspect Iris buffer source", failure);
			}
		}

		void copyTransparency(RenderType source, RenderType target) {
			try {
				// Copies the transparency type from the base render type so Iris groups the new
				// type with the same blending phase.
				Object value = (Object) getTransparency.invokeExact((Object) source);
				setTransparency.invokeExact((Object) target, value);
			}
			catch (Throwable failure) { throw new IllegalStateException("Cannot preserve Iris render phase", failure); }
		}

		boolean merged() {
			// Reads Iris's static mergeRendering flag.
			try { return (boolean) merge.invokeExact(); }
			catch (Throwable failure) { throw new IllegalStateException("Cannot inspect Iris batching phase", failure); }
		}

		int bufferId(VertexBuffer buffer) {
			try { return (int) vertexBufferId.invokeExact(buffer); }
			catch (Throwable failure) { throw new IllegalStateException("Cannot access resident vertex buffer", failure); }
		}

		boolean trusted(PoseStack.Pose pose) {
			try { return (boolean) trustedNormals.invokeExact(pose); }
			catch (Throwable failure) { throw new IllegalStateException("Cannot inspect normal transform", failure); }
		}
	}
}
