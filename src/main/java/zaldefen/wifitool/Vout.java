/*
 * Uploads one RGB565 frame per draw into a power-of-two texture and draws it on a quad sized for
 * the display mode. Code outside this class sets image, frameWidth and frameHeight, and sets
 * mustInit when the size changes; onDrawFrame then rebuilds the texture and bestRatio before
 * placing the quad. The mode, zoom and pan fields are read only when chgdispmode or IsPan is set,
 * so whoever changes them must raise one of those flags.
 */
package zaldefen.wifitool;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of one camera view: draws the latest RGB565 frame (low byte first) as a texture on a
 * quad with OpenGL ES 1.0, in screen pixels.
 */
public class Vout implements GLSurfaceView.Renderer {
	/**
	 * Two bytes per pixel in rows of frameWidth pixels; while it is null, draws only clear the
	 * screen.
	 */
	public byte[] image;
	public int frameWidth;
	public int frameHeight;
	/** Make the texture anew for a new frame size at the next draw. */
	public boolean mustInit = false;
	public boolean hasReceivedFrame = false;
	public boolean hasSnapshot = false;

	/** 0: fit keeping the aspect ratio, 1: stretched, 2: one frame pixel a screen pixel, 3: zoomed. */
	public int dispmode = 0;
	/** Work the quad out anew at the next draw. */
	public boolean chgdispmode = true;
	public int surfaceWidth;
	private int surfaceHeight;
	/** The scale, relative to the fitted frame, at which the frame fills the whole surface. */
	public float bestRatio = 1;
	/** The pinch under way, 1 at rest. */
	public float zoomscale = 1;
	/** The zoom kept from the pinches before. */
	public float zoomedscale = 1;

	// pan in screen pixels: the offsets kept and the drag under way
	public float lastxoff;
	public float lastyoff;
	public float mxoffset;
	public float myoffset;
	public boolean IsPan = false;

	public Quad mQuad = new Quad();

	/**
	 * The one texture name; 0 means none exists on the current GL context.
	 */
	private final int[] mTexture = new int[1];
	/**
	 * Powers of two set by initTexture; the frame fills only the first frameWidth by frameHeight
	 * texels.
	 */
	private int mTexWidth;
	private int mTexHeight;

	public Vout(Context context) {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glClearColor(0, 0, 0, 1);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// a new surface has no texture yet
		mTexture[0] = 0;
		mustInit = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// One unit is one pixel and y grows upward from the bottom left, which the coordinates
		// from placeQuad assume.
		gl.glOrthof(0, width, 0, height, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The ratio depends on the surface, so a resize or rotation recomputes it and the quad.
		updateBestRatio();
		chgdispmode = true;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		// Read once into a local so that the checks and the upload below use the same array even
		// if the field is replaced meanwhile.
		byte[] frame = image;
		if (frame == null || frameWidth <= 0 || frameHeight <= 0)
			return;
		if (mustInit) {
			mustInit = false;
			// initTexture needs positive frame sizes, which the return above guarantees.
			initTexture(gl);
			updateBestRatio();
			chgdispmode = true;
		}
		// Both flags are cleared here, so the quad is rebuilt once per change rather than every
		// frame.
		if (chgdispmode || IsPan) {
			chgdispmode = false;
			IsPan = false;
			placeQuad();
		}
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
		// a buffer shorter than the frame size is not a whole frame of this size
		if (frame.length >= frameWidth * frameHeight * 2) {
			// Only the frame's corner of the texture is updated; the texture coordinates stop at
			// the frame's edge.
			gl.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, frameWidth, frameHeight,
					GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, ByteBuffer.wrap(frame));
		}
		mQuad.draw(gl);
	}

	/** A texture of the next powers of two that hold the frame; the frame fills its corner. */
	private void initTexture(GL10 gl) {
		// A size change deletes the old texture before making the new one; after onSurfaceCreated
		// the name is 0, so nothing is deleted.
		if (mTexture[0] != 0)
			gl.glDeleteTextures(1, mTexture, 0);
		gl.glGenTextures(1, mTexture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// Next power of two at or above the size: 640 gives highestOneBit(639) = 512, shifted to
		// 1024; 240 gives 128 << 1 = 256; an exact 512 stays 512, as highestOneBit(511) = 256.
		mTexWidth = Integer.highestOneBit(frameWidth - 1) << 1;
		mTexHeight = Integer.highestOneBit(frameHeight - 1) << 1;
		// Null data only allocates the texture; glTexSubImage2D fills it in onDrawFrame.
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, mTexWidth, mTexHeight, 0,
				GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, null);
	}

	private void updateBestRatio() {
		if (frameWidth <= 0 || frameHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0)
			return;
		float sx = (float) surfaceWidth / frameWidth;
		float sy = (float) surfaceHeight / frameHeight;
		// Example: a 1920x1080 surface and a 640x240 frame give sx 3 and sy 4.5, so bestRatio is
		// 1.5, the zoom over the fitted size that covers the whole surface.
		bestRatio = Math.max(sx, sy) / Math.min(sx, sy);
	}

	/** Works out the quad's place on the surface for the display mode. */
	private void placeQuad() {
		// Called only from onDrawFrame after the size checks, so frameWidth and frameHeight are
		// positive here.
		float sx = (float) surfaceWidth / frameWidth;
		float sy = (float) surfaceHeight / frameHeight;
		float fit = Math.min(sx, sy);
		float w, h, xoff = 0, yoff = 0;
		switch (dispmode) {
		case 1:
			w = surfaceWidth;
			h = surfaceHeight;
			break;
		case 2:
			w = frameWidth;
			h = frameHeight;
			break;
		case 3:
			// The zooms multiply onto the fitted size: a kept 2 with a pinch of 1.5 draws the
			// frame at three times its fitted size.
			w = frameWidth * fit * zoomedscale * zoomscale;
			h = frameHeight * fit * zoomedscale * zoomscale;
			xoff = lastxoff + mxoffset;
			yoff = lastyoff + myoffset;
			break;
		default:
			w = frameWidth * fit;
			h = frameHeight * fit;
			break;
		}
		// a drag to the right or down (screen y grows down) takes the picture with it
		float x = (surfaceWidth - w) / 2 - xoff;
		float y = (surfaceHeight - h) / 2 - yoff;
		// u and v are the frame's share of the texture, e.g. 640/1024 = 0.625 and 240/256 =
		// 0.9375, so the padding is not shown.
		mQuad.set(x, y, w, h, (float) frameWidth / mTexWidth, (float) frameHeight / mTexHeight);
	}

	/** The textured quad; reverse shows the picture upside down. */
	public class Quad {
		public boolean reverse = true;
		final FloatBuffer vertices = floatBuffer(8);
		final FloatBuffer texcoords = floatBuffer(8);

		/** Places the quad at x, y (bottom left) with size w, h, showing the texture up to u, v. */
		void set(float x, float y, float w, float h, float u, float v) {
			// The order bottom left, bottom right, top left, top right lets the four-vertex
			// triangle strip in draw cover the rectangle; position(0) rewinds the buffer for GL.
			vertices.put(new float[] {x, y, x + w, y, x, y + h, x + w, y + h}).position(0);
			// texture row 0 is the frame's first line: at the top unless reversed
			float bottom = reverse ? 0 : v;
			float top = reverse ? v : 0;
			texcoords.put(new float[] {0, bottom, u, bottom, 0, top, u, top}).position(0);
		}

		void draw(GL10 gl) {
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			// GL reads the buffers from their current position, which set leaves at 0.
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texcoords);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
	}

	private static FloatBuffer floatBuffer(int floats) {
		// A direct buffer in native byte order, as GL client arrays need, at 4 bytes per float.
		return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
