/*
 * Decides whether a crafting pattern must be handled natively, and always answers false unless the
 * ae2lt mod is loaded. With that mod loaded, Lightning first unwraps provider-lookup patterns. It
 * then treats a pattern as native when its class chain contains an overloaded provider-only
 * pattern type. Otherwise it asks a static method, found by reflection under one of two package
 * layouts, whether the CPU has a pending collision with an ordinary pattern.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.crafting.IPatternDetails;

import com.moakiee.thunderbolt.core.crafting.pattern.IProviderLookupPattern;
import com.moakiee.thunderbolt.core.crafting.support.CraftingPatternDelegates;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

public final class OmniNativeSinglePatterns {
	private static final boolean HAS_LIGHTNING = loaded("ae2lt");

	private OmniNativeSinglePatterns() {
	}

	public static boolean requiresNative(Object cpu, IPatternDetails pattern) {
		return HAS_LIGHTNING && Lightning.requiresNative(cpu, pattern);
	}

	private static boolean loaded(String modId) {
		ModList mods = ModList.get();
		// A null mod list counts as not loaded.
		return mods != null && mods.isLoaded(modId);
	}

	private static final class Lightning {
		/**
		 * Caches the class-hierarchy name scan per pattern class, so each class is scanned only
		 * once.
		 */
		private static final ClassValue<Boolean> OVERLOAD_PATTERN =
				new ClassValue<>() {
					@Override
					protected Boolean computeValue(Class<?> type) {
						return isOverloadPattern(type);
					}
				};
		private static final MethodHandle PENDING_COLLISION = collisionMethod();

		private static boolean requiresNative(Object cpu, IPatternDetails pattern) {
			// Only the class check uses the unwrapped pattern; the collision call below receives
			// the original.
			IPatternDetails providerPattern = pattern instanceof IProviderLookupPattern
					? CraftingPatternDelegates.forProviderLookup(pattern)
					: pattern;
			if (OVERLOAD_PATTERN.get(providerPattern.getClass())) {
				return true;
			}
			if (PENDING_COLLISION == null) {
				return false;
			}
			try {
				// invokeExact needs the call types to match the handle exactly: Object and
				// IPatternDetails in, boolean out.
				return (boolean) PENDING_COLLISION.invokeExact(cpu, pattern);
			} catch (RuntimeException | Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new IllegalStateException("Could not check Lightning output ownership", failure);
			}
		}

		private static boolean isOverloadPattern(@Nullable Class<?> type) {
			if (type == null) {
				return false;
			}
			String name = type.getName();
			// Matching on prefix and suffix accepts the type in any subpackage under overload.
			if (name.startsWith("com.moakiee.ae2lt.overload.")
					&& name.endsWith(".OverloadedProviderOnlyPatternDetails")) {
				return true;
			}
			for (Class<?> contract : type.getInterfaces()) {
				if (isOverloadPattern(contract)) {
					return true;
				}
			}
			// Recursion ends at null, which is reached past Object and for interfaces, since they
			// have no superclass.
			return isOverloadPattern(type.getSuperclass());
		}

		@Nullable
		private static MethodHandle collisionMethod() {
			for (String namespace : new String[] { "overload.runtime.cpu", "overload.cpu" }) {
				try {
					// The class is loaded without being initialised. A missing class or method
					// throws ReflectiveOperationException, which moves on to the next layout.
					Class<?> api = Class.forName(
							"com.moakiee.ae2lt." + namespace + ".OverloadCpuInsertSupport",
							false,
							Lightning.class.getClassLoader());
					return MethodHandles.publicLookup().findStatic(
							api,
							"hasPendingCollisionWithOrdinaryPattern",
							MethodType.methodType(boolean.class, Object.class, IPatternDetails.class));
				} catch (ReflectiveOperationException ignored) {
					// Try the next Lightning package layout.
				}
			}
			// Null disables the collision check, so requiresNative then relies on the class check
			// alone.
			return null;
		}
	}
}
