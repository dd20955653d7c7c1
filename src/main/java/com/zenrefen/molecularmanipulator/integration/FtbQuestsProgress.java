/*
 * Checks whether a team has completed an FTB Quests quest or task, given as a hexadecimal ID,
 * using reflection so the mod stays optional. The public check passes the installed flag and a
 * lazily discovered Api to the package-private overload. That overload validates its inputs in a
 * fixed order (installed, server, team, ID) and then has the bound Accessors query the live quest
 * file. Discovery resolves the quest classes and checks each field and method signature once; a
 * mismatch is stored as an Api with null accessors and a reason. Failures the code catches become
 * a Result with available false and a readable reason, while JVM errors and ThreadDeath are
 * rethrown.
 */
package com.zenrefen.molecularmanipulator.integration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

public final class FtbQuestsProgress {
    private FtbQuestsProgress() {}

    /**
     * available false means completion could not be determined, and completed is then false. title
     * can be filled even when available is false. reason is empty only when the target is
     * available and completed.
     */
    public record Result(boolean available, boolean completed, String title, String reason) {}

    public static Result check(MinecraftServer server, UUID teamId, String hexId) {
        try {
            ModList mods = ModList.get();
            // The supplier is only called after the input checks pass, so an invalid request never
            // triggers class discovery.
            return check(mods != null && mods.isLoaded("ftbquests"), server, teamId, hexId,
                    () -> ApiHolder.API);
        } catch (RuntimeException | LinkageError failure) {
            return unavailable(apiError(failure));
        }
    }

    /**
     * Because the installed flag, an untyped server and the Api supplier are parameters, this path
     * can run without the mod or a live server.
     */
    static Result check(boolean installed, Object server, UUID teamId, String hexId,
                final Supplier<Api> apiSupplier) {
        if (!installed) return unavailable("FTB Quests is not installed");
        if (server == null) return unavailable("FTB Quests server is not ready");
        if (teamId == null) return unavailable("FTB Quests bound team is not ready");
        final long id;
        try {
            id = parseHexId(hexId);
        } catch (IllegalArgumentException invalidId) {
            // parseHexId signals every bad input, including overflow, with
            // IllegalArgumentException or its subclass NumberFormatException.
            return unavailable("Invalid FTB Quests ID: expected hexadecimal text in 1..7FFFFFFFFFFFFFFF");
        }
        try {
            Api api = apiSupplier.get();
            // Null accessors means discovery failed earlier, and the stored reason is returned on
            // every call.
            return api.accessors == null ? unavailable(api.reason) : api.accessors.query(server, teamId, id);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            return unavailable(apiError(failure));
        }
    }

    /**
     * Example: " 0x1A2B " is trimmed, loses its prefix and parses to 6699. "0" is rejected as
     * non-positive, and signs are rejected by the character check.
     */
    static long parseHexId(String hexId) {
        if (hexId == null) throw new IllegalArgumentException("Missing ID");
        String digits = hexId.trim();
        if (digits.startsWith("0x") || digits.startsWith("0X")) digits = digits.substring(2);
        // Sixteen digits is the most a long can hold; sixteen-digit values from 8000000000000000
        // upward still overflow in parseLong, which throws NumberFormatException.
        if (digits.isEmpty() || digits.length() > 16) throw new IllegalArgumentException("Invalid ID length");
        for (int i = 0; i < digits.length(); i++) {
            char character = digits.charAt(i);
            if (!((character >= '0' && character <= '9')
                    || (character >= 'a' && character <= 'f')
                    || (character >= 'A' && character <= 'F'))) {
                throw new IllegalArgumentException("Non-hexadecimal ID");
            }
        }
        long id = Long.parseLong(digits, 16);
        if (id <= 0) throw new IllegalArgumentException("Non-positive ID");
        return id;
    }

    private static Result unavailable(String reason) {
        return new Result(false, false, "", reason);
    }

    private static String apiError(Throwable failure) {
        Throwable cause = failure;
        // Unwraps nested InvocationTargetExceptions so the reason names the exception the quest
        // mod itself threw.
        while (cause instanceof InvocationTargetException invocation && invocation.getCause() != null) {
            cause = invocation.getCause();
        }
        // Fatal errors can arrive as the cause of a reflective call, so they are rethrown here
        // instead of being turned into a reason.
        if (cause instanceof VirtualMachineError fatal) throw fatal;
        if (cause instanceof ThreadDeath death) throw death;
        // The result reads, for example, "...dependency missing (NoSuchMethodException:
        // <message>)".
        return "FTB Quests API incompatible, failed, or dependency missing ("
                + cause.getClass().getSimpleName()
                + (cause.getMessage() == null ? "" : ": " + cause.getMessage()) + ")";
    }

    private static final class ApiHolder {
        /**
         * Holder-class initialisation makes discovery run once and is thread-safe; a failed Api is
         * cached as well.
         */
        private static final Api API = Api.discover(FtbQuestsProgress.class.getClassLoader());
    }

    record Api(Accessors accessors, String reason) {
        static Api discover(ClassLoader loader) {
            try {
                // Classes are loaded with initialize set to false, so their static initialisers
                // are not run here.
                String prefix = "dev.ftb.mods.ftbquests.quest.";
                return bind(Class.forName(prefix + "ServerQuestFile", false, loader),
                        Class.forName(prefix + "QuestObjectBase", false, loader),
                        Class.forName(prefix + "QuestObject", false, loader),
                        Class.forName(prefix + "Quest", false, loader),
                        Class.forName(prefix + "task.Task", false, loader),
                        Class.forName(prefix + "TeamData", false, loader),
                        MinecraftServer.class);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                return new Api(null, apiError(failure));
            }
        }

        /**
         * The hierarchy check guarantees that a Quest or Task target can be passed to
         * isCompleted(QuestObject) and getTitle on the base class, as query does.
         */
        static Api bind(Class<?> fileClass, Class<?> baseClass, Class<?> objectClass, Class<?> questClass,
                        Class<?> taskClass, Class<?> teamDataClass, Class<?> serverClass) {
            try {
                if (!baseClass.isAssignableFrom(objectClass)
                        || !objectClass.isAssignableFrom(questClass)
                        || !objectClass.isAssignableFrom(taskClass)) {
                    throw new NoSuchMethodException("Incompatible Quest/Task hierarchy");
                }
                Accessors accessors = new Accessors(questClass, taskClass,
                        field(fileClass, "INSTANCE", fileClass, true),
                        field(fileClass, "server", serverClass, false),
                        method(fileClass, "isLoading", boolean.class),
                        method(fileClass, "getBase", baseClass, long.class),
                        method(fileClass, "getNullableTeamData", teamDataClass, UUID.class),
                        method(teamDataClass, "getTeamId", UUID.class),
                        method(baseClass, "getTitle", Component.class),
                        method(teamDataClass, "isCompleted", boolean.class, objectClass),
                        method(taskClass, "getMaxProgress", long.class),
                        method(teamDataClass, "getProgress", long.class, taskClass));
                return new Api(accessors, "");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                return new Api(null, apiError(failure));
            }
        }

        private static Field field(Class<?> owner, String name, Class<?> expected, boolean isStatic)
                throws NoSuchFieldException {
            // getField finds only public fields, including inherited ones. The type must match
            // exactly and the static flag must be as requested: INSTANCE is static, server is an
            // instance field.
            Field field = owner.getField(name);
            if (field.getType() != expected || Modifier.isStatic(field.getModifiers()) != isStatic) {
                throw new NoSuchFieldException(owner.getName() + "." + name
                        + " has an incompatible type/modifier");
            }
            return field;
        }

        private static Method method(Class<?> owner, String name, Class<?> returned, Class<?>... parameters)
                throws NoSuchMethodException {
            Method method = owner.getMethod(name, parameters);
            // The return type must match exactly, and the method must be an instance method,
            // because query invokes every method on an object.
            if (method.getReturnType() != returned || Modifier.isStatic(method.getModifiers())) {
                throw new NoSuchMethodException(owner.getName() + "." + name
                        + " has an incompatible return type/modifier");
            }
            return method;
        }
    }

    private record Accessors(Class<?> quest, Class<?> task, Field instance, Field owningServer,
                             Method isLoading, Method getBase, Method getNullableTeamData,
                             Method getTeamId, Method getTitle, Method isCompleted,
                             Method getMaxProgress, Method getProgress) {
        Result query(Object server, UUID teamId, long id) throws ReflectiveOperationException {
            Object file = instance.get(null);
            // The identity comparison rejects a quest file that belongs to a different server
            // instance, and a file still loading is treated as not ready.
            if (file == null || owningServer.get(file) != server || Boolean.TRUE.equals(isLoading.invoke(file))) {
                return unavailable("FTB Quests server data is not ready for this server");
            }
            Object target = getBase.invoke(file, id);
            if (target == null) return unavailable("FTB Quests quest/task not found: " + Long.toHexString(id));
            // Task is tested first, and any target that is neither a Task nor a Quest is rejected.
            boolean isTask = task.isInstance(target);
            if (!isTask && !quest.isInstance(target)) {
                return unavailable("FTB Quests ID is not a Quest or Task: " + Long.toHexString(id));
            }
            String title = ((Component) getTitle.invoke(target)).getString();
            Object team = getNullableTeamData.invoke(file, teamId);
            if (team == null) {
                // Returns the title even when the team data is missing, so the caller can still
                // show what was asked for.
                return new Result(false, false, title, "FTB Quests bound team data is not ready: " + teamId);
            }
            if (!teamId.equals(getTeamId.invoke(team))) {
                return new Result(false, false, title, "FTB Quests API returned data for a different team");
            }
            boolean completed;
            if (isTask) {
                // A task is complete when its progress reaches its maximum: with max 10, progress
                // 10 gives completed and 9 does not. A max of 0 or less, or a negative progress,
                // is reported as invalid.
                long max = (Long) getMaxProgress.invoke(target);
                long progress = (Long) getProgress.invoke(team, target);
                if (max <= 0 || progress < 0) {
                    return new Result(false, false, title, "FTB Quests task progress/max is invalid");
                }
                completed = progress >= max;
            } else {
                // A quest's completion comes directly from the team data's isCompleted.
                completed = (Boolean) isCompleted.invoke(team, target);
            }
            return new Result(true, completed, title,
                    completed ? "" : "FTB Quests quest/task is not completed");
        }
    }
}
