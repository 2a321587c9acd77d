// Stand-in for media3 GlProgram (obfuscated f1.l_2): compiles and links a GLES2 program, feeds
// attribute arrays and sampler uniforms.
package f1;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public final class l_2 {
    private final int program;
    private final Map<String, float[]> attributes = new LinkedHashMap<>();
    private final Map<String, Integer> attributeSizes = new LinkedHashMap<>();
    private final Map<String, int[]> samplers = new LinkedHashMap<>();

    /**
     * Compile or link failure throws IllegalStateException here, where media3's GlProgram throws
     * its checked GlUtil.GlException instead.
     */
    public l_2(String vertexShader, String fragmentShader) {
        program = GLES20.glCreateProgram();
        attach(GLES20.GL_VERTEX_SHADER, vertexShader);
        attach(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("Unable to link shader program: " + GLES20.glGetProgramInfoLog(program));
        }
    }

    private void attach(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException(GLES20.glGetShaderInfoLog(shader) + ", source: " + source);
        }
        GLES20.glAttachShader(program, shader);
        GLES20.glDeleteShader(shader);
    }

    /** setBufferAttribute(name, values, size) */
    public void d(String name, float[] values, int size) {
        // Any name is kept, even one the program lacks, whereas media3 rejects a name the linked
        // program does not declare.
        attributes.put(name, values.clone());
        attributeSizes.put(name, size);
    }

    /** use() */
    public void i() {
        GLES20.glUseProgram(program);
    }

    /** setSamplerTexIdUniform(name, texId, texUnitIndex) */
    public void h(int texId, int texUnitIndex, String name) {
        samplers.put(name, new int[] {texId, texUnitIndex});
    }

    /** bindAttributesAndUniforms() */
    public void b() {
        for (Map.Entry<String, float[]> entry : attributes.entrySet()) {
            int location = GLES20.glGetAttribLocation(program, entry.getKey());
            FloatBuffer buffer = ByteBuffer.allocateDirect(entry.getValue().length * 4)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer().put(entry.getValue());
            buffer.position(0);
            GLES20.glEnableVertexAttribArray(location);
            GLES20.glVertexAttribPointer(location, attributeSizes.get(entry.getKey()), GLES20.GL_FLOAT, false, 0, buffer);
        }
        for (Map.Entry<String, int[]> entry : samplers.entrySet()) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + entry.getValue()[1]);
            // This always binds GL_TEXTURE_2D, whereas media3 binds an external OES sampler's
            // texture to GL_TEXTURE_EXTERNAL_OES.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, entry.getValue()[0]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, entry.getKey()), entry.getValue()[1]);
        }
    }

    /** delete() */
    public void c() {
        GLES20.glDeleteProgram(program);
    }
}
