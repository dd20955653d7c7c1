// Stand-in for the loader's mixin start: a Java agent that applies the mod's mixins with the served Mixin and MixinExtras.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.util.Annotations;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

public final class MixinAgent {
    private static final String CONFIG = StandInHost.MOD_ID + ".mixins.json";
    /** The classes whose mixins failed, with the reason: the JVM swallows a transformer's exception and loads the class untransformed. */
    private static final List<String> failures = new CopyOnWriteArrayList<>();
    private static boolean started;

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws ReflectiveOperationException {
        System.setProperty("mixin.service", MixinAgentService.class.getName());
        MixinBootstrap.init();
        Mixins.addConfiguration(CONFIG);
        // The host starts the game's client.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((MixinAgentService) MixinService.getService()).transformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader == null || name == null || name.startsWith("org/spongepowered/") || name.startsWith("com/llamalad7/")
                        || name.startsWith("org/objectweb/")) return null;
                try {
                    byte[] transformed = transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                    // Null tells the JVM to keep the bytes it has, so a class that no mixin
                    // touches loads as read.
                    return transformed == bytes ? null : transformed;
                } catch (Throwable e) {
                    failures.add(name.replace('/', '.') + ": " + e + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
                    return null;
                }
            }
        });
        started = true;
    }

    /**
     * Loads the target of each mixin that the config lists for the side, so that the agent applies them all; stops the
     * start where one failed. Answers which were applied and which were skipped: a @Pseudo mixin none of whose targets is loaded.
     */
    static String applyAll(boolean client) {
        if (!started) throw new IllegalStateException("The mod's mixins are not applied: start the JVM with -javaagent:target/molecularmanipulator-1.0.0-mixin-agent.jar");
        ClassLoader loader = ClassLoader.getSystemClassLoader();
        JsonObject config;
        try (InputStream input = loader.getResourceAsStream(CONFIG)) {
            config = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> names = new ArrayList<>();
        config.getAsJsonArray("mixins").forEach(name -> names.add(name.getAsString()));
        if (client) config.getAsJsonArray("client").forEach(name -> names.add(name.getAsString()));
        List<String> applied = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (String name : names) {
            String className = config.get("package").getAsString() + "." + name;
            ClassNode node;
            try {
                node = MixinService.getService().getBytecodeProvider().getClassNode(className);
            } catch (ClassNotFoundException | IOException e) {
                throw new IllegalStateException(e);
            }
            AnnotationNode mixin = Annotations.getInvisible(node, Mixin.class);
            List<String> targets = new ArrayList<>();
            Annotations.<Type>getValue(mixin, "value", true).forEach(type -> targets.add(type.getClassName()));
            Annotations.<String>getValue(mixin, "targets", true).forEach(target -> targets.add(target.replace('/', '.')));
            boolean pseudo = Annotations.getInvisible(node, Pseudo.class) != null;
            int missing = 0;
            for (String target : targets) {
                try {
                    // Loading without initializing is enough: the agent applies a class's mixins
                    // when the JVM defines it, and Mixin then records the mixin as applied.
                    Class.forName(target, false, loader);
                } catch (ClassNotFoundException e) {
                    missing++;
                }
            }
            // A @Pseudo mixin is skipped only where none of its targets is loaded; it applies to those that are.
            // Mixin records where a mixin was applied on the mixin's own class info.
            if (pseudo && missing == targets.size()) skipped.add(name);
            else if (!pseudo && missing > 0) failures.add(className + ": a target class is missing");
            else if (Mixins.getMixinsForClass(className).isEmpty()) failures.add(className + " was not applied to " + targets);
            else applied.add(name);
        }
        if (!failures.isEmpty()) throw new IllegalStateException("The mod's mixins failed to apply:\n  " + String.join("\n  ", failures));
        return "mixins applied: " + applied.size() + " " + applied + "\nmixins skipped (@Pseudo, their mod is not loaded): " + skipped.size() + " " + skipped + "\n";
    }
}
