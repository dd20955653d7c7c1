#version 430
// Placeholder: copies each compact vertex's position and colour into the output layout, at full light.
layout(local_size_x = 64) in;

layout(std430, binding = 0) readonly buffer Source { uint source[]; };
layout(std430, binding = 1) writeonly buffer Output { uint target[]; };

uniform uint QuadCount;
// Byte offsets in the output vertex, -1 when absent: stride, position, colour, uv.
uniform ivec4 Layout;
// Overlay, light, normal, entities.
uniform ivec4 Attributes;
// Mid texture coordinate, tangent.
uniform ivec2 Extended;

void main() {
    uint quad = gl_GlobalInvocationID.x;
#ifndef PROCEDURAL_RAIN
    if (quad >= QuadCount) return;
#endif
    for (uint vertex = quad * 4u; vertex < quad * 4u + 4u; vertex++) {
        // Compact vertices are 24 bytes: position, colour, materials.
        uint from = vertex * 6u;
        uint to = vertex * uint(Layout.x) / 4u;
        uint position = to + uint(Layout.y) / 4u;
        target[position] = source[from];
        target[position + 1u] = source[from + 1u];
        target[position + 2u] = source[from + 2u];
        target[to + uint(Layout.z) / 4u] = source[from + 3u];
        if (Attributes.y >= 0) target[to + uint(Attributes.y) / 4u] = 0x00F000F0u;
    }
}
