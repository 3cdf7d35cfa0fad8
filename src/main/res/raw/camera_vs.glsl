#version 100
// Draws the screen quad and maps each corner to the scene point it shows, then through cM to the
// camera or picture texture.

attribute float vxPos;   // the vertex's own index 0..3, drawn as one triangle strip
uniform mat4 cM;         // camera transform times the fit-and-turn matrix, or the picture matrix
uniform float M;         // magnification, at least 1
uniform float X0;        // offsets -1..1: the scene point that stays put while magnifying
uniform float Y0;
uniform float scale;     // the quad scaled about the centre
uniform float transX;    // the quad moved along x, in screen units

varying vec2 texCoord;
varying vec2 screen;     // screen position -1..1, y up

void main() {
    // 0: (-1, -1), 1: (1, -1), 2: (-1, 1), 3: (1, 1)
    vec2 p = vec2(mod(vxPos, 2.0), floor(vxPos / 2.0)) * 2.0 - 1.0;
    // Screen point p shows scene point p/M + (X0, Y0)(1 - 1/M): at M 1 the whole scene, at a
    // large M the neighbourhood of (X0, Y0).
    vec2 scene = p / M + vec2(X0, Y0) * (1.0 - 1.0 / M);
    texCoord = (cM * vec4(scene, 0.0, 1.0)).xy;
    screen = p * scale + vec2(transX, 0.0);
    gl_Position = vec4(screen, 0.0, 1.0);
}
