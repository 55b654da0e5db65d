package com.elvaren.android.engine.filter;

import android.opengl.GLES20;

import com.elvaren.android.engine.base.util.TextureCoords;
import com.elvaren.base.util.log.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;

/**
 * One GLSL pass: draws an input texture (sampler sTexture on unit 0) over a quad with attributes
 * aPosition and aTextureCoord. Subclasses set their own uniforms in {@link #applyUniforms()} and
 * bind a second texture in {@link #draw(int)}. GL calls run on the thread with the current GL
 * context, after {@link #init()}.
 */
public class Filter {

    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying mediump vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "gl_Position = aPosition;\n" +
            "vTextureCoord = aTextureCoord.xy;\n" +
            "}\n";

    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "varying mediump vec2 vTextureCoord;\n" +
            "uniform mediump sampler2D sTexture;\n" +
            "void main() {\n" +
            "gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Two floats per vertex, in the same strip order as TextureCoords.
     */
    private static final float[] QUAD_VERTICES = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /** The quad as 4 x (x, y, z, u, v), for {@link #getVertexBuffer()}. */
    private static final float[] QUAD_INTERLEAVED = {
            -1.0f, -1.0f, 0.0f, 0.0f, 0.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 1.0f,
    };

    protected String tag;
    protected boolean flipCenter;
    /**
     * Each draw wipes the target to transparent black unless a subclass turns this off.
     */
    protected boolean clearBeforeDraw = true;
    protected boolean sizeFixed;

    private final String vertexSource;
    private final String fragmentSource;
    private int program;
    private int vertexBufferId;
    private boolean initialized;
    private boolean retained;
    private int width;
    private int height;
    private final HashMap<String, Integer> handles = new HashMap<String, Integer>();

    private final FloatBuffer quadBuffer;
    private final FloatBuffer quadTextureBuffer;

    public Filter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public Filter(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
        quadBuffer = toBuffer(QUAD_VERTICES);
        // Upside down: bottom-left samples (0, 0) instead of DEFAULT_COORDS' (0, 1).
        quadTextureBuffer = toBuffer(TextureCoords.getCoords(null, false, true));
    }

    /**
     * Compiles and links the program and makes the quad's vertex buffer; a filter already set up
     * keeps its program. Then {@link #start()} runs.
     */
    public void init() {
        // To rebuild the program, release() must run first.
        if (initialized) {
            return;
        }
        // A failed build leaves program 0; loadProgram logs the reason.
        program = loadProgram(getVertexSource(), getFragmentSource());
        // Cached locations belong to the previous program.
        handles.clear();

        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        vertexBufferId = ids[0];
        FloatBuffer interleaved = toBuffer(QUAD_INTERLEAVED);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        // Size in bytes: 20 floats x 4 bytes = 80.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, QUAD_INTERLEAVED.length * 4, interleaved, GLES20.GL_STATIC_DRAW);
        // Unbinding keeps the glVertexAttribPointer calls in draw reading the client FloatBuffers,
        // not offsets into this buffer.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        initialized = true;
        // Runs once per set-up, after initialized is true.
        start();
    }

    /** Vertex shader source compiled by {@link #init()}. */
    protected String getVertexSource() {
        return vertexSource;
    }

    /** Fragment shader source compiled by {@link #init()}. */
    protected String getFragmentSource() {
        return fragmentSource;
    }

    /** Hook run once the program exists. */
    public void start() {
    }

    public void useProgram() {
        GLES20.glUseProgram(program);
    }

    /** Id of the GL buffer holding the full-screen quad as 4 x (x, y, z, u, v) floats. */
    public int getVertexBuffer() {
        return vertexBufferId;
    }

    /**
     * Location of a uniform or attribute of this program by name (-1 when it has none); looked up
     * once per program.
     */
    public int getHandle(String name) {
        // Misses are cached too: a name the program lacks is stored as -1 and not looked up again.
        Integer value = handles.get(name);
        if (value != null) {
            return value;
        }
        // For a uniform name the attribute query gives -1, so the uniform query follows.
        int location = GLES20.glGetAttribLocation(program, name);
        if (location == -1) {
            location = GLES20.glGetUniformLocation(program, name);
        }
        handles.put(name, location);
        return location;
    }

    public int getUniformLocation(String name) {
        return getHandle(name);
    }

    /** Sets this filter's uniforms; runs with the program in use, before the draw. */
    protected void applyUniforms() {
    }

    /** Binds the second input texture; runs after {@link #applyUniforms()}. */
    protected void draw(int texture2) {
    }

    /** Draws the quad. */
    protected void onDraw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Draws the input texture over the full target with the default quad. */
    public void render(int textureId, int texture2) {
        draw(textureId, texture2, quadBuffer, quadTextureBuffer);
    }

    public void draw(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        draw(textureId, 0, vertexBuffer, textureBuffer);
    }

    /**
     * Draws textureId (unit 0) with texture2 as second input into the bound framebuffer.
     */
    public void draw(int textureId, int texture2, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        // Draws nothing before init() or after release().
        if (!initialized) {
            return;
        }
        useProgram();

        // glClear ignores the viewport, so the whole bound target is cleared.
        if (clearBeforeDraw) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        int position = getHandle("aPosition");
        int coord = getHandle("aTextureCoord");
        // Only two-input shaders have this attribute; it gets the same coordinates as
        // aTextureCoord.
        int coord2 = getHandle("inputTextureCoordinate2");

        // Rewound because glVertexAttribPointer reads from the buffer's position.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(position);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(coord, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(coord);
        // getHandle may fall back to a uniform location, which can equal an attribute slot. These
        // checks keep it from re-pointing aPosition or aTextureCoord.
        if (coord2 >= 0 && coord2 != coord && coord2 != position) {
            GLES20.glVertexAttribPointer(coord2, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
            GLES20.glEnableVertexAttribArray(coord2);
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(getHandle("sTexture"), 0);

        // Order: uniforms, then the second texture, then the draw call.
        applyUniforms();
        draw(texture2);
        onDraw();

        // Disabled so the next program does not read these arrays.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(coord);
        if (coord2 >= 0 && coord2 != coord && coord2 != position) {
            GLES20.glDisableVertexAttribArray(coord2);
        }
        // Only unit 0 is reset; a texture bound on another unit by draw(int) stays bound.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Output size of this pass. */
    public void setSize(int width, int height) {
        // Routed through resize, so a subclass overriding resize sees both calls.
        resize(width, height);
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Re-uploads the textures this filter holds. */
    public void updateTextures() {
    }

    /** Switches between the normal and the turned face centres (front/back camera). */
    public void flipCenters() {
        // A toggle: two calls restore the previous state.
        flipCenter = !flipCenter;
    }

    public String getName() {
        return tag;
    }

    public String getLabel() {
        return tag;
    }

    /**
     * A retained filter is shared between chains: {@link #destroy()} leaves it alone, only
     * {@link #release()} frees it.
     */
    public void setRetained(boolean retained) {
        this.retained = retained;
    }

    /** Frees the GL objects unless the filter is retained. */
    public void destroy() {
        // For a retained filter this is a no-op; only release() frees it.
        if (!retained) {
            release();
        }
    }

    /** Frees the program and the vertex buffer; {@link #init()} makes them again. */
    public void release() {
        // Deletes only when set up, so a second call deletes nothing. Run it on the GL thread that
        // built the objects.
        if (initialized) {
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteBuffers(1, new int[]{vertexBufferId}, 0);
        }
        program = 0;
        vertexBufferId = 0;
        handles.clear();
        initialized = false;
    }

    /** A new, not yet initialised filter with the same shaders. */
    public Filter copy() {
        // retained, size, flipCenter and clearBeforeDraw are not copied.
        Filter filter = new Filter(vertexSource, fragmentSource);
        filter.tag = tag;
        return filter;
    }

    @Override
    public Object clone() {
        return copy();
    }

    private static FloatBuffer toBuffer(float[] values) {
        // A direct, native-order buffer lets GL read the floats in place, at 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Logger.e("Filter shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
            // The failed shader is deleted, and 0 marks the failure.
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    /** The linked program, or 0 when a shader does not compile or the program does not link. */
    public static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // Shaders can be deleted once attached. GL frees them only when the program is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        if (linked[0] == 0) {
            Logger.e("Filter program link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }
}
