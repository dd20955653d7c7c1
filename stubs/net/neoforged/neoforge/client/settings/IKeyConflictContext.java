// Stand-in for NeoForge's IKeyConflictContext: where a key binding is active.
package net.neoforged.neoforge.client.settings;

/**
 * Declares no isActive or conflicts methods, unlike NeoForge's interface.
 */
public interface IKeyConflictContext {
}
