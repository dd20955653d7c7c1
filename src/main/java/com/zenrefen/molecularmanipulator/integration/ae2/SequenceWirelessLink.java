/*
 * Keeps a machine's grid node joined to a bound hub's node through a direct grid connection, and
 * raises the machine's idle power while that link stands. bind, clear and load drop any live
 * connection before the binding changes, and save and load carry the binding through NBT. update
 * is meant to be called repeatedly: it runs its checks in order, reports the first failure as a
 * state and tears the link down through stop, and otherwise reuses or creates the connection and
 * applies the extra power. disconnect is the one place that destroys the connection and restores
 * the base idle power.
 */
package com.zenrefen.molecularmanipulator.integration.ae2;

import appeng.api.networking.GridHelper;
import appeng.api.networking.IGridConnection;
import appeng.api.networking.IGridNode;

import com.zenrefen.molecularmanipulator.blockentity.MolecularCenterBlockEntity.QuantumLinkState;
import com.zenrefen.molecularmanipulator.blockentity.SequenceWirelessHubBlockEntity;

import java.util.function.DoubleSupplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

public final class SequenceWirelessLink {
    /**
     * Extra idle power added on top of the base draw while linked; for example, a base of 10 gives
     * 522.
     */
    public static final double LINK_POWER = 512.0D;

    private static final String BINDING_TAG = "sequence_wireless_binding";

    private final SequenceWirelessHost machine;
    private final DoubleSupplier baseIdlePower;
    private SequenceWirelessBinding binding;
    private IGridConnection connection;
    private IGridNode remoteNode;
    /**
     * Set once update has raised the idle power, so disconnect resets the draw only when it was
     * actually changed.
     */
    private boolean powerApplied;
    private QuantumLinkState state = QuantumLinkState.EMPTY;

    public SequenceWirelessLink(SequenceWirelessHost machine, DoubleSupplier baseIdlePower) {
        this.machine = machine;
        this.baseIdlePower = baseIdlePower;
    }

    public boolean isBound() {
        return binding != null;
    }

    public SequenceWirelessBinding binding() {
        return binding;
    }

    public QuantumLinkState state() {
        return state;
    }

    /**
     * Compares by identity, so only the connection object this link created matches.
     */
    public boolean ownsConnection(IGridConnection candidate) {
        return connection == candidate;
    }

    /**
     * Disconnects first so that a rebind never leaves the node joined to the previous hub.
     */
    public void bind(SequenceWirelessBinding target) {
        disconnect();
        binding = target;
        machine.saveChanges();
    }

    public void clear() {
        disconnect();
        binding = null;
        machine.saveChanges();
    }

    public void save(CompoundTag tag) {
        if (binding == null) {
            tag.remove(BINDING_TAG);
        } else {
            tag.put(BINDING_TAG, binding.save());
        }
    }

    /**
     * Disconnects before replacing the binding because the loaded binding may name a different
     * hub.
     */
    public void load(CompoundTag tag) {
        disconnect();
        binding = SequenceWirelessBinding.load(tag.getCompound(BINDING_TAG));
    }

    /**
     * Checks run in a fixed order: binding, quantum item, server level, local node, wired cables,
     * hub lookup, team, hub node and wiring, then self-link. Every failure goes through stop, so
     * neither the connection nor the extra power outlives a failed check. connectedState is
     * returned only when the link exists and the local node is online.
     */
    public QuantumLinkState update(boolean quantumItemPresent, QuantumLinkState connectedState) {
        if (binding == null) {
            return stop(QuantumLinkState.EMPTY);
        }
        if (quantumItemPresent) {
            return stop(QuantumLinkState.QUANTUM_CONFLICT);
        }
        if (!(machine.getBlockEntity().getLevel() instanceof ServerLevel level)) {
            return stop(QuantumLinkState.SEARCHING);
        }

        IGridNode localNode = machine.getMainNode().getNode();
        if (localNode == null) {
            return stop(QuantumLinkState.SEARCHING);
        }
        // Any in-world cable on the local node counts as a conflict, so the wireless link is used
        // only while the machine is unwired.
        if (!localNode.getInWorldConnections().isEmpty()) {
            return stop(QuantumLinkState.WIRED_CONFLICT);
        }

        SequenceWirelessHubBlockEntity hub = binding.resolve(level.getServer());
        if (hub == null) {
            return stop(QuantumLinkState.REMOTE_MISSING);
        }
        if (!SequenceWirelessAccess.sameTeam(machine, hub)) {
            return stop(QuantumLinkState.ACCESS_DENIED);
        }

        IGridNode targetNode = hub.getMainNode().getNode();
        if (targetNode == null || !hub.hasWiredConnection()) {
            return stop(QuantumLinkState.REMOTE_OFFLINE);
        }
        if (localNode == targetNode) {
            return stop(QuantumLinkState.CONNECTION_ERROR);
        }
        // The existing connection is kept only if it still targets the same hub node and both
        // nodes still list it; otherwise it is dropped here and rebuilt below.
        if (connection != null && (remoteNode != targetNode
                || !localNode.getConnections().contains(connection)
                || !targetNode.getConnections().contains(connection))) {
            disconnect();
        }
        if (connection == null) {
            try {
                connection = GridHelper.createConnection(localNode, targetNode);
                remoteNode = targetNode;
            } catch (IllegalStateException exception) {
                return stop(QuantumLinkState.CONNECTION_ERROR);
            }
        }

        double power = baseIdlePower.getAsDouble() + LINK_POWER;
        // Power is set only when it differs, so repeated updates do not reapply the same value.
        if (localNode.getIdlePowerUsage() != power) {
            machine.getMainNode().setIdlePowerUsage(power);
        }
        powerApplied = true;
        // The connection is kept while the node is offline, but the state reports REMOTE_OFFLINE
        // instead of connectedState.
        state = localNode.isOnline() ? connectedState : QuantumLinkState.REMOTE_OFFLINE;
        return state;
    }

    /**
     * Shared exit for every failed check in update.
     */
    private QuantumLinkState stop(QuantumLinkState nextState) {
        disconnect();
        state = nextState;
        return nextState;
    }

    public void disconnect() {
        IGridNode localNode = machine.getMainNode().getNode();
        IGridConnection oldConnection = connection;
        // The fields are cleared before destroy runs, so the link forgets the connection even when
        // it is not destroyed below.
        connection = null;
        remoteNode = null;
        // The connection is destroyed only if the local node still lists it, so a connection that
        // was already removed is not destroyed a second time.
        if (oldConnection != null && localNode != null && localNode.getConnections().contains(oldConnection)) {
            oldConnection.destroy();
        }
        // Restores the base draw only when update had raised it and the node still exists.
        if (powerApplied && localNode != null) {
            machine.getMainNode().setIdlePowerUsage(baseIdlePower.getAsDouble());
        }
        powerApplied = false;
    }
}
