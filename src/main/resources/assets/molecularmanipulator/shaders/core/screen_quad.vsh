#version 150

// The post passes draw a quad whose positions are already in clip space.
in vec3 Position;

void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
}
