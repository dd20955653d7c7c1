#version 150

// Placeholder: shows the copied scene unchanged.
uniform sampler2D SceneColor;

out vec4 fragColor;

void main() {
    fragColor = texelFetch(SceneColor, ivec2(gl_FragCoord.xy), 0);
}
