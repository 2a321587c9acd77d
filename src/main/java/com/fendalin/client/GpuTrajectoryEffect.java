/*
 * Overlays trajectory dots on video frames on the GPU. The effect hands each Program the points
 * function. For each frame, the program copies the input texture to the output through a
 * fullscreen quad, asks the function for the points at that presentation time, packs the visible
 * ones into reused buffers and draws them as blended point sprites. configure must run first so
 * pixel positions are converted with the real frame size, and blending is switched off again when
 * each frame ends.
 */
package com.fendalin.client;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;

import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;
import androidx.media3.effect.b_2;

import c1.m1_2;

import f1.a_2;
import f1.x_2;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * GPU effect that draws the trajectory dots onto each frame, using the
 * [RenderPoint] list that [points] returns for the frame's presentation time.
 */
public final class GpuTrajectoryEffect implements GlEffect {
    /**
     * Called with a presentation time in microseconds; it must return a List of RenderPoint in
     * pixel coordinates, with index 0 being the head.
     */
    private final Function1 points;

    public GpuTrajectoryEffect(Function1 points) {
        this.points = points;
    }

    @Override
    public boolean isNoOp(int inputWidth, int inputHeight) {
        return false; // every frame carries the dots
    }

    @Override
    public long getDurationAfterEffectApplied(long durationUs) {
        return durationUs; // same length
    }

    @Override
    public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) {
        return new Program(useHdr, points);
    }

    /** Passthrough copy of the input frame, then the dots on top. */
    public static final class Program extends b_2 {
        private final Function1 points;

        private final f1.l_2 copy;
        private final f1.l_2 dots;
        private int width = 1;
        private int height = 1;

        // Dot/ring fragments drawn as a disc/ring by distance from gl_PointCoord
        // ((gl_PointCoord − 0.5) × 20 ≈ pixels at the fixed point size of 20).
        public Program(boolean useHdr, Function1 points) {
            super(3, useHdr);
            this.points = points;
            // The copy shader maps clip corners −1..1 to texture coordinates 0..1, so the quad
            // samples the whole input unchanged.
            this.copy = new f1.l_2(
                    "\n            attribute vec4 aPosition; varying vec2 vTex;\n"
                            + "            void main(){gl_Position=aPosition;vTex=aPosition.xy*0.5+0.5;}\n        ",
                    "\n            precision mediump float; uniform sampler2D uTex; varying vec2 vTex;\n"
                            + "            void main(){gl_FragColor=texture2D(uTex,vTex);}\n        ");
            // Each dot is a white disc of radius+1 under a colored disc of radius, which leaves a
            // one-pixel white rim. A radius above 3.5 (only the head's 4) adds a white ring at
            // radius+2, and a hit adds a white ring at radius+5 with a colored ring at radius+4.
            this.dots = new f1.l_2(
                    "\n            attribute vec4 aPoint; attribute vec3 aColor;\n"
                            + "            varying vec3 vColor; varying float vRadius; varying float vHit;\n"
                            + "            void main(){gl_Position=vec4(aPoint.xy,0.0,1.0);gl_PointSize=20.0;\n"
                            + "              vRadius=aPoint.z;vHit=aPoint.w;vColor=aColor;}\n        ",
                    "\n            precision mediump float; varying vec3 vColor; varying float vRadius; varying float vHit;\n"
                            + "            float disc(float d,float r){return 1.0-smoothstep(r-0.5,r+0.5,d);}\n"
                            + "            float ring(float d,float r){return 1.0-smoothstep(0.0,1.0,abs(d-r));}\n"
                            + "            void main(){\n"
                            + "              float d=length((gl_PointCoord-0.5)*20.0);\n"
                            + "              float a=disc(d,vRadius+1.0);vec3 c=vec3(1.0);\n"
                            + "              if(vRadius>3.5) a=max(a,ring(d,vRadius+2.0));\n"
                            + "              if(vHit>0.5){a=max(a,ring(d,vRadius+5.0));\n"
                            + "                float inner=ring(d,vRadius+4.0);c=mix(c,vColor,inner);a=max(a,inner);}\n"
                            + "              c=mix(c,vColor,disc(d,vRadius));\n"
                            + "              gl_FragColor=vec4(c,a);\n            }\n        ");
            // fullscreen quad for the passthrough draw (clip space, drawn as TRIANGLE_STRIP)
            this.copy.d("aPosition", new float[] {
                    -1f, -1f, 0f, 1f,
                    1f, -1f, 0f, 1f,
                    -1f, 1f, 0f, 1f,
                    1f, 1f, 0f, 1f,
            }, 4);
        }

        // Reused dot buffers — at most 8 points per frame.
        private final float[] positions = new float[32];
        /**
         * There are four floats per point in positions (clip x, clip y, radius, hit flag) and
         * three per point here (red, green, blue in 0..1).
         */
        private final float[] colors = new float[24];

        @Override
        public x_2 configure(int inputWidth, int inputHeight) {
            // The stored size is the divisor that turns point pixels into clip coordinates.
            this.width = inputWidth;
            this.height = inputHeight;
            return new x_2(width, height);
        }

        @Override
        public void drawFrame(int inputTexId, long presentationTimeUs) throws m1_2 {
            try {
                // keeps the f1.m_2 catch valid where no callee declares it
                if (false) {
                    throw (f1.m_2) null;
                }
                GLES20.glDisable(GLES20.GL_BLEND); // opaque passthrough
                this.copy.i();
                this.copy.h(inputTexId, 0, "uTex");
                this.copy.b();
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                List<RenderPoint> frame = (List<RenderPoint>) points.invoke(presentationTimeUs);
                int n = 0;
                // Walks the list backwards so the head at index 0 is drawn last, on top of the
                // tail; invisible points take no slot.
                for (int i = frame.size() - 1; i >= 0; i--) {
                    RenderPoint p = frame.get(i);
                    if (!p.getVisible()) continue;
                    // On a 1920×1080 frame, x=480 gives 480/1920×2−1 = −0.5 and y=270 gives
                    // 1−270/1080×2 = 0.5; y is flipped so the top of the frame is +1.
                    positions[n * 4] = (p.getX() / width) * 2f - 1f;
                    positions[n * 4 + 1] = 1f - (p.getY() / height) * 2f;
                    // The head's radius of 4, against 3 for the tail, is what triggers the
                    // shader's extra ring above 3.5.
                    positions[n * 4 + 2] = (i == 0) ? 4f /* head */ : 3f;
                    positions[n * 4 + 3] = p.getHit() ? 1f : 0f;
                    colors[n * 3] = Color.red(p.getColor()) / 255f;
                    colors[n * 3 + 1] = Color.green(p.getColor()) / 255f;
                    colors[n * 3 + 2] = Color.blue(p.getColor()) / 255f;
                    n++;
                }
                if (n > 0) {
                    this.dots.i();
                    this.dots.d("aPoint", positions, 4);
                    this.dots.d("aColor", colors, 3);
                    this.dots.b();
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFuncSeparate( // source-alpha blending for color, accumulated alpha
                            GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                            GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    // Only the first n entries are drawn, so values left over from a frame with
                    // more visible points are ignored.
                    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, n);
                }
                a_2.e();
            } catch (f1.m_2 e) {
                throw new m1_2(e, presentationTimeUs);
            } finally {
                // Runs even when drawing throws, which leaves blending disabled for whatever draws
                // next.
                GLES20.glDisable(GLES20.GL_BLEND);
            }
        }

        public final Function1 getPoints() {
            return points;
        }

        @Override
        public void release() {
            // The finally block makes sure the base class is released even if freeing either
            // shader program throws.
            try {
                this.copy.c();
                this.dots.c();
            } finally {
                super.release();
            }
        }
    }
}
