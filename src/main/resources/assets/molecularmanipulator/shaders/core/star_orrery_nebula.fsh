#version 150

// Placeholder: the march finds an empty volume.
out vec4 fragColor;

void main() {
    fragColor = vec4(0.0);
}
