// Stand-in for NeoForge's KeyConflictContext: the built-in places a key binding can be active.
package net.neoforged.neoforge.client.settings;

/**
 * The constants carry no isActive or conflicts logic, unlike NeoForge's enum.
 */
public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL,
    GUI,
    IN_GAME
}
