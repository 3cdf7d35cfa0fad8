#version 100
#extension GL_OES_EGL_image_external : require
// Colours the quad from the camera or a picture, with the negative filter and the focus frame.

precision mediump float;

uniform samplerExternalOES camera;
uniform sampler2D picture;
uniform int isCamera;      // 1: camera, 0: picture
uniform int filter;        // 0: as is, 1: negative
uniform int showFocus;     // 0: none, 1: focusing, 2: success, 3: fail
uniform int screenShot;    // 1: a saved screenshot, drawn without the focus frame
uniform float focusX;      // frame centre, screen coordinates
uniform float focusY;
uniform float focusSize;   // half side, in screen units up and down
uniform float focusWidth;  // line width, in the same units
uniform float ratio;       // screen width / height

varying vec2 texCoord;
varying vec2 screen;

void main() {
    vec4 color = isCamera == 1 ? texture2D(camera, texCoord) : texture2D(picture, texCoord);
    if (filter == 1)
        color.rgb = 1.0 - color.rgb;
    if (showFocus > 0 && screenShot == 0) {
        // Across, x is stretched by ratio, so the frame is square on the screen.
        float d = max(abs(screen.x - focusX) * ratio, abs(screen.y - focusY));
        if (abs(d - focusSize) < focusWidth / 2.0)
            color = showFocus == 1 ? vec4(1.0, 1.0, 1.0, 1.0)
                  : (showFocus == 2 ? vec4(0.0, 1.0, 0.0, 1.0) : vec4(1.0, 0.0, 0.0, 1.0));
    }
    gl_FragColor = color;
}
