#version 430
// Placeholder: moves each baked vertex by the pose and copies its other attributes unchanged.
layout(local_size_x = 64) in;

layout(std430, binding = 0) readonly buffer Source { uint source[]; };
layout(std430, binding = 1) writeonly buffer Output { uint target[]; };

uniform mat4 Pose;
// Byte stride of a vertex, then the colour, light and normal offsets; the position is at 0.
uniform ivec4 Layout;
uniform uint QuadCount;

void main() {
    uint quad = gl_GlobalInvocationID.x;
    if (quad >= QuadCount) return;
    uint words = uint(Layout.x) / 4u;
    for (uint vertex = quad * 4u; vertex < quad * 4u + 4u; vertex++) {
        uint base = vertex * words;
        for (uint word = 3u; word < words; word++) target[base + word] = source[base + word];
        vec4 moved = Pose * vec4(uintBitsToFloat(source[base]), uintBitsToFloat(source[base + 1u]),
                uintBitsToFloat(source[base + 2u]), 1.0);
        target[base] = floatBitsToUint(moved.x);
        target[base + 1u] = floatBitsToUint(moved.y);
        target[base + 2u] = floatBitsToUint(moved.z);
    }
}
