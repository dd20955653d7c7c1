// Stand-in for Mixin's @WrapOperation: at a call a stand-in marks, runs the handlers of the mod's listed mixins as the applied mixin would.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

public final class StandInMixins {
    private static final String CONFIG = StandInHost.MOD_ID + ".mixins.json";
    private static Map<String, List<Method>> handlers;
    private static final Map<Class<?>, Object> instances = new HashMap<>();

    private StandInMixins() {
    }

    /**
     * The call of {@code at} (a constructed class, or an invoked owner, name and descriptor) inside {@code method} of the
     * target's class, through each handler wrapping it; an instance call has its receiver first among the arguments.
     */
    @SuppressWarnings("unchecked")
    public static <T> T wrap(Object target, String method, String at, Operation<T> original, Object... args) {
        Operation<?> operation = original;
        for (Method handler : handlers().getOrDefault(target.getClass().getName().replace('.', '/') + " " + method + " " + at, List.of())) {
            Operation<?> inner = operation;
            operation = callArgs -> {
                Object[] withOperation = java.util.Arrays.copyOf(callArgs, callArgs.length + 1);
                withOperation[callArgs.length] = inner;
                try {
                    return handler.invoke(instance(handler.getDeclaringClass()), withOperation);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException runtime) throw runtime;
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
        }
        return (T) operation.call(args);
    }

    /** The @WrapOperation handlers of the config's common mixins, by target class, method and call. */
    private static synchronized Map<String, List<Method>> handlers() {
        if (handlers != null) return handlers;
        handlers = new HashMap<>();
        ClassLoader loader = StandInMixins.class.getClassLoader();
        JsonObject config;
        try (InputStream input = loader.getResourceAsStream(CONFIG)) {
            config = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement name : config.getAsJsonArray("mixins")) {
            String className = config.get("package").getAsString() + "." + name.getAsString();
            List<String> targets = new ArrayList<>();
            Map<String, List<String>> sites = new HashMap<>();
            try (InputStream input = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
                new ClassReader(input).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;")) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public AnnotationVisitor visitArray(String key) {
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public void visit(String unused, Object value) {
                                        targets.add(value instanceof Type type ? type.getInternalName() : ((String) value).replace('.', '/'));
                                    }
                                };
                            }
                        };
                    }

                    @Override
                    public MethodVisitor visitMethod(int access, String handler, String descriptor, String signature, String[] exceptions) {
                        return new MethodVisitor(Opcodes.ASM9) {
                            @Override
                            public AnnotationVisitor visitAnnotation(String annotation, boolean visible) {
                                if (!annotation.equals("Lcom/llamalad7/mixinextras/injector/wrapoperation/WrapOperation;")) return null;
                                List<String> site = sites.computeIfAbsent(handler, key -> new ArrayList<>());
                                return new AnnotationVisitor(Opcodes.ASM9) {
                                    @Override
                                    public AnnotationVisitor visitArray(String key) {
                                        return new AnnotationVisitor(Opcodes.ASM9) {
                                            @Override
                                            public void visit(String unused, Object value) {
                                                if (key.equals("method")) site.add("method " + value);
                                            }

                                            @Override
                                            public AnnotationVisitor visitAnnotation(String unused, String at) {
                                                return new AnnotationVisitor(Opcodes.ASM9) {
                                                    @Override
                                                    public void visit(String atKey, Object value) {
                                                        if (atKey.equals("target")) site.add("at " + value);
                                                    }
                                                };
                                            }
                                        };
                                    }
                                };
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (sites.isEmpty()) continue;
            Class<?> mixin = StandInHost.load(className);
            for (Method handler : mixin.getDeclaredMethods()) {
                List<String> site = sites.get(handler.getName());
                if (site == null) continue;
                handler.setAccessible(true);
                for (String target : targets) {
                    for (String method : site) {
                        if (!method.startsWith("method ")) continue;
                        for (String at : site) {
                            if (at.startsWith("at ")) handlers.computeIfAbsent(target + " " + method.substring(7) + " " + at.substring(3),
                                    key -> new ArrayList<>()).add(handler);
                        }
                    }
                }
            }
        }
        return handlers;
    }

    /** The handlers' receiver: the mixin class, made concrete by a subclass with only a constructor. */
    private static synchronized Object instance(Class<?> mixin) {
        return instances.computeIfAbsent(mixin, type -> {
            String superName = Type.getInternalName(type);
            ClassWriter writer = new ClassWriter(0);
            writer.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, superName + "$Applied", null, superName, null);
            MethodVisitor constructor = writer.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
            constructor.visitVarInsn(Opcodes.ALOAD, 0);
            constructor.visitMethodInsn(Opcodes.INVOKESPECIAL, superName, "<init>", "()V", false);
            constructor.visitInsn(Opcodes.RETURN);
            constructor.visitMaxs(1, 1);
            constructor.visitEnd();
            writer.visitEnd();
            try {
                return MethodHandles.privateLookupIn(type, MethodHandles.lookup()).defineClass(writer.toByteArray()).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
