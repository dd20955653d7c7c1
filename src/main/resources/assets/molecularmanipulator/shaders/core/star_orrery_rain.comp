#version 430
// Placeholder: generates no rain, so the draw and dispatch commands it writes are empty.
layout(local_size_x = 1) in;

// A 20-byte indexed draw command, then a 12-byte dispatch command.
layout(std430, binding = 2) writeonly buffer Commands { uint commands[8]; };

void main() {
    commands[0] = 0u;
    commands[1] = 1u;
    commands[2] = 0u;
    commands[3] = 0u;
    commands[4] = 0u;
    commands[5] = 0u;
    commands[6] = 1u;
    commands[7] = 1u;
}
