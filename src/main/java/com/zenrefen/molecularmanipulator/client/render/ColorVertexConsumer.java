/*
 * Vertex consumer interface whose default implementations of six inherited methods all throw
 * UnsupportedOperationException. An implementing class then only has to supply the remaining
 * methods, and any call to one of these six fails at once instead of being silently ignored.
 */
package com.zenrefen.molecularmanipulator.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Package-private, so only types in this render package can implement it.
 */
interface ColorVertexConsumer extends VertexConsumer {
    @Override
    default VertexConsumer m_7421_(float u, float v) {
        throw new UnsupportedOperationException();
    }

    @Override
    default VertexConsumer m_7120_(int u, int v) {
        throw new UnsupportedOperationException();
    }

    @Override
    default VertexConsumer m_7122_(int u, int v) {
        throw new UnsupportedOperationException();
    }

    @Override
    default VertexConsumer m_5601_(float x, float y, float z) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void m_7404_(int r, int g, int b, int a) {
        throw new UnsupportedOperationException();
    }

    @Override
    default void m_141991_() {
        throw new UnsupportedOperationException();
    }
}
