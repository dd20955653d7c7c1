// Stand-in for NeoForge's mod loader and game start: loads the mod as FML does and starts a server with its levels.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class StandInHost {
    public static final String MOD_ID = "molecularmanipulator";
    private static Game game;
    private static String mixins;

    private StandInHost() {
    }

    /** What the host started: the mod's bus and container, and the running server. */
    public record Game(IEventBus modBus, ModContainer container, Object mod, MinecraftServer server, Path gameDir, List<String> subscribers) {
    }

    public static void main(String[] args) {
        Game started = start(Path.of(args.length > 0 ? args[0] : "run"), Dist.CLIENT);
        System.out.print(registrations(started));
    }

    /** Starts the game once per JVM; later calls return the running game. */
    public static synchronized Game start(Path gameDir, Dist dist) {
        if (game != null) return game;
        // The event bus logs through Log4j, which the loader would configure.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        FMLEnvironment.dist = dist;
        mixins = MixinAgent.applyAll(dist.isClient());
        FMLPaths.setGameDir(gameDir);
        // Bootstrap: the vanilla content registers itself as its classes load.
        load(net.minecraft.core.component.DataComponents.class);
        load(net.minecraft.world.level.material.Fluids.class);
        load(net.minecraft.world.level.block.Blocks.class);
        load(net.minecraft.world.item.Items.class);
        // The AE2 stand-in's content, which AE2 registers when it loads.
        load(appeng.api.ids.AEComponents.class);
        load(appeng.core.definitions.AEItems.class);
        load(appeng.core.definitions.AEBlocks.class);
        load(appeng.core.definitions.AEBlockEntities.class);

        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        // Every container made here, the mod's and the three listed beside it, is given this one
        // mod bus, whereas FML gives each mod a bus of its own.
        ModContainer container = new ModContainer(MOD_ID, "1.0.0", modBus);
        // Beside the mod, the loader lists the mods whose stand-ins the host carries and that the mod asks for by id.
        ModList.of(container, new ModContainer("neoecoae", "1.0.0", modBus), new ModContainer("extendedae", "1.0.0", modBus),
                new ModContainer("megacells", "4.11.0", modBus));
        Scan scan = scan();
        Object mod = construct(scan.modClass, modBus, container);
        List<String> subscribers = new ArrayList<>();
        for (Subscriber subscriber : scan.subscribers) {
            if (!subscriber.dists.contains(dist)) continue;
            Class<?> type = load(subscriber.className);
            (subscriber.modBus ? modBus : NeoForge.EVENT_BUS).register(type);
            subscribers.add(type.getName() + (subscriber.modBus ? " (mod bus)" : ""));
        }
        modBus.start();
        NeoForge.EVENT_BUS.start();

        BuiltInRegistries.REGISTRY.forEach(registry -> modBus.post(new RegisterEvent(registry.key(), registry)));
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new FMLCommonSetupEvent()).runQueuedWork();
        modBus.post(new net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent());
        appeng.core.definitions.AEBlockEntities.registerCapabilities(new net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent());
        // NeoForge's own provider: a chest's slots as an item handler.
        new net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent().registerBlockEntity(net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK,
                net.minecraft.world.level.block.entity.BlockEntityType.CHEST, (chest, side) -> new net.neoforged.neoforge.items.wrapper.InvWrapper(chest));
        if (dist.isClient()) modBus.post(new net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent(
                (net.minecraft.server.packs.resources.ReloadableResourceManager) net.minecraft.client.Minecraft.getInstance().getResourceManager()));
        if (dist.isClient()) modBus.post(new net.neoforged.neoforge.client.event.RegisterShadersEvent(net.minecraft.client.Minecraft.getInstance().getResourceManager()));
        if (dist.isClient()) modBus.post(new net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent(net.minecraft.client.Minecraft.getInstance().options));
        if (dist.isClient()) modBus.post(new net.neoforged.neoforge.client.event.RegisterMenuScreensEvent());
        if (dist.isClient()) modBus.post(new net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers(
                net.minecraft.client.Minecraft.getInstance().getBlockEntityRenderDispatcher(), net.minecraft.client.Minecraft.getInstance().getEntityRenderDispatcher()));
        if (dist.isClient()) bakeStandaloneModels(modBus);
        if (dist.isClient()) modBus.post(new FMLClientSetupEvent()).runQueuedWork();

        // The worldgen registries stay empty: the stand-in server generates no terrain.
        RegistryAccess.Frozen registries = RegistryAccess.withDynamic(new net.minecraft.core.MappedRegistry<>(net.minecraft.core.registries.Registries.STRUCTURE),
                new net.minecraft.core.MappedRegistry<>(net.minecraft.core.registries.Registries.STRUCTURE_SET));
        MinecraftServer server = new MinecraftServer(gameDir.resolve("world"), registries, 0L, !dist.isClient());
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // Commands register here after ServerStartedEvent, whereas in the game
        // RegisterCommandsEvent fires as the server's data packs load, before the server starts.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.RegisterCommandsEvent(server.getCommands().getDispatcher()));
        if (dist.isClient()) {
            // JEI starts once the client is in a level and has the server's recipes.
            net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
            client.level = new net.minecraft.client.multiplayer.ClientLevel(net.minecraft.world.level.Level.OVERWORLD, server.registryAccess());
            client.level.getRecipeManager().replaceRecipes(server.getRecipeManager().getRecipes());
            StandInJei.start(scan.jeiPlugins.stream().map(name -> (mezz.jei.api.IModPlugin) instantiate(name)).toList());
        }
        game = new Game(modBus, container, mod, server, gameDir, List.copyOf(subscribers));
        return game;
    }

    /** The models the mod asks for on ModelEvent.RegisterAdditional are baked with the game's. */
    private static void bakeStandaloneModels(IEventBus modBus) {
        java.util.Set<net.minecraft.client.resources.model.ModelResourceLocation> standalone = new java.util.HashSet<>();
        modBus.post(new net.neoforged.neoforge.client.event.ModelEvent.RegisterAdditional(standalone));
        net.minecraft.client.Minecraft.getInstance().getModelManager().bakeStandalone(standalone,
                net.minecraft.client.Minecraft.getInstance().getResourceManager());
    }

    /** The mod's entries in each registry, its payloads and its config files. */
    public static String registrations(Game game) {
        StringBuilder out = new StringBuilder("Started " + game.mod().getClass().getName() + " on the stand-in host\n");
        Map<String, List<String>> byRegistry = new TreeMap<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            for (ResourceLocation id : registry.keySet()) {
                if (id.getNamespace().equals(MOD_ID)) byRegistry.computeIfAbsent(registry.key().location().toString(), key -> new ArrayList<>()).add(id.toString());
            }
        }
        byRegistry.forEach((registry, ids) -> out.append(registry).append(": ").append(ids.size()).append(' ').append(ids).append('\n'));
        List<String> payloads = NetworkRegistry.payloadIds().stream().filter(id -> id.getNamespace().equals(MOD_ID)).map(ResourceLocation::toString).toList();
        out.append("payloads: ").append(payloads.size()).append(' ').append(payloads).append('\n');
        out.append("levels: ").append(game.server().levelKeys().stream().map(key -> key.location().toString()).toList()).append('\n');
        out.append("recipes loaded: ").append(game.server().getRecipeManager().getRecipes().stream().filter(recipe -> recipe.id().getNamespace().equals(MOD_ID)).count()).append('\n');
        List<String> keyTypes = appeng.api.stacks.AEKeyTypes.getAll().stream().map(type -> type.getId().toString()).filter(id -> id.startsWith(MOD_ID + ":")).toList();
        out.append("AE2 key types: ").append(keyTypes).append('\n');
        out.append(mixins);
        out.append("event subscribers: ").append(game.subscribers().size()).append(' ').append(game.subscribers()).append('\n');
        if (StandInJei.running() != null) StandInJei.running().categories.forEach((type, category) -> out.append("JEI category ")
                .append(type.uid()).append(": ").append(StandInJei.running().recipes.getOrDefault(type, List.of()).size()).append(" recipes\n"));
        out.append("configs: ").append(game.container().getConfigs().stream().map(config -> config.getType() + " " + config.getFileName()).toList()).append('\n');
        return out.toString();
    }

    private static Object construct(String className, IEventBus modBus, ModContainer container) {
        if (className == null) throw new IllegalStateException("No @Mod(\"" + MOD_ID + "\") class on the class path");
        Class<?> type = load(className);
        if (!MOD_ID.equals(type.getAnnotation(Mod.class).value())) throw new IllegalStateException(className + " is not the mod " + MOD_ID);
        try {
            // Only the first public constructor in reflection's order is tried, and a parameter
            // other than the three below throws at once; FML refuses a mod class that lacks
            // exactly one public constructor.
            for (Constructor<?> constructor : type.getConstructors()) {
                Class<?>[] parameters = constructor.getParameterTypes();
                Object[] args = new Object[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    if (parameters[i] == IEventBus.class) args[i] = modBus;
                    else if (parameters[i] == ModContainer.class) args[i] = container;
                    else if (parameters[i] == Dist.class) args[i] = FMLEnvironment.dist;
                    else throw new IllegalStateException("Unsupported @Mod constructor parameter " + parameters[i]);
                }
                return constructor.newInstance(args);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + className, e.getCause() == null ? e : e.getCause());
        }
        throw new IllegalStateException(className + " has no public constructor");
    }

    private static Object instantiate(String className) {
        try {
            return load(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + className, e);
        }
    }

    /**
     * A class literal alone does not run static initializers; this goes through Class.forName with
     * initialize set, so content that registers itself in static fields does so here.
     */
    private static Class<?> load(Class<?> type) {
        return load(type.getName());
    }

    static Class<?> load(String className) {
        try {
            return Class.forName(className, true, StandInHost.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private record Subscriber(String className, boolean modBus, List<Dist> dists) {
    }

    private static final class Scan {
        String modClass;
        final List<String> jeiPlugins = new ArrayList<>();
        final List<Subscriber> subscribers = new ArrayList<>();
    }

    /** Reads the annotations of every class file on the class path without loading the classes, as FML's scan does. */
    private static Scan scan() {
        Scan scan = new Scan();
        String modDescriptor = Type.getDescriptor(Mod.class);
        String subscriberDescriptor = Type.getDescriptor(EventBusSubscriber.class);
        String jeiPluginDescriptor = Type.getDescriptor(mezz.jei.api.JeiPlugin.class);
        java.util.Enumeration<java.net.URL> roots;
        try {
            roots = StandInHost.class.getClassLoader().getResources("");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        while (roots.hasMoreElements()) {
            java.net.URL url = roots.nextElement();
            // Only file-system directories on the class path are walked, so annotated classes
            // inside jars are never found, whereas FML scans every mod file, jars included.
            if (!"file".equals(url.getProtocol())) continue;
            Path root;
            try {
                root = Path.of(url.toURI());
            } catch (java.net.URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                    try (InputStream input = Files.newInputStream(file)) {
                        new ClassReader(input).accept(new ClassVisitor(Opcodes.ASM9) {
                            private String name;

                            @Override
                            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                                this.name = name.replace('/', '.');
                            }

                            @Override
                            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                                if (descriptor.equals(modDescriptor)) {
                                    return new AnnotationVisitor(Opcodes.ASM9) {
                                        @Override
                                        public void visit(String key, Object value) {
                                            if ("value".equals(key) && MOD_ID.equals(value)) scan.modClass = name;
                                        }
                                    };
                                }
                                if (descriptor.equals(jeiPluginDescriptor)) scan.jeiPlugins.add(name);
                                if (!descriptor.equals(subscriberDescriptor)) return null;
                                return new SubscriberVisitor(name, scan);
                            }
                        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return scan;
    }

    private static final class SubscriberVisitor extends AnnotationVisitor {
        private final String className;
        private final Scan scan;
        /**
         * A subscriber that leaves modid unset keeps this empty value and is dropped in visitEnd,
         * whereas FML assigns it to the mod whose file holds the class.
         */
        private String modId = "";
        private boolean modBus;
        private final List<Dist> dists = new ArrayList<>();

        SubscriberVisitor(String className, Scan scan) {
            super(Opcodes.ASM9);
            this.className = className;
            this.scan = scan;
        }

        @Override
        public void visit(String key, Object value) {
            if ("modid".equals(key)) modId = (String) value;
        }

        @Override
        public void visitEnum(String key, String descriptor, String value) {
            // ASM visits only values written in the class file, so a bus left at its default is
            // never seen and the subscriber stays on the game bus, as EventBusSubscriber's default
            // GAME does.
            if ("bus".equals(key)) modBus = "MOD".equals(value);
        }

        @Override
        public AnnotationVisitor visitArray(String key) {
            if (!"value".equals(key)) return null;
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visitEnum(String name, String descriptor, String value) {
                    dists.add(Dist.valueOf(value));
                }
            };
        }

        @Override
        public void visitEnd() {
            if (!MOD_ID.equals(modId)) return;
            // Dists left at their default are not visited either, so an empty list stands for the
            // annotation's default of CLIENT and DEDICATED_SERVER, which are all of Dist's values.
            scan.subscribers.add(new Subscriber(className, modBus, dists.isEmpty() ? List.of(Dist.values()) : List.copyOf(dists)));
        }
    }
}
