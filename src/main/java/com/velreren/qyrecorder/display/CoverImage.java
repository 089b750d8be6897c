/*
 * Renders a bitmap into a chosen sub-rectangle of an offscreen surface with OpenGL ES. prepare
 * sizes a texture for the bitmap and a framebuffer with its own output texture. setCoverImage
 * uploads the bitmap and sets the placement matrix, and drawForTexture draws into the framebuffer
 * and returns the output texture. prepare must run first, on a thread with a current GL context;
 * until then the other two do nothing or return -1, and release undoes prepare so it can run
 * again.
 */
package com.velreren.qyrecorder.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.velreren.qyrecorder.StreamFactory;
import com.velreren.qyrecorder.gl.GlUtils;
import com.velreren.qyrecorder.gl.TextureRenderer;

import java.util.Arrays;

import static net.butterflytv.rtmp_client.RTMPMuxer.SdkCLog;

public class CoverImage {
	private boolean debug = false;
	private TextureRenderer renderer;
	private int texture = -1;
	/**
	 * Column-major 4x4 transform handed to the renderer: indices 0 and 5 hold the x and y scale,
	 * and 12 and 13 hold the x and y translation.
	 */
	private float[] matrix = new float[16];
	private boolean prepared = false;
	private Rect area;
	private int framebuffer = -1;
	private int outputTexture;

	public CoverImage(Context context) {
		debug = false;
		if (StreamFactory.getInstance().isDebugEnabled("display")) {
			debug = true;
		}
		renderer = new TextureRenderer();
		// set matrix
		Arrays.fill(matrix, 0.0f);
		// Ones on the diagonal (0, 5, 10, 15) make the starting matrix the identity.
		matrix[15] = 1.0f;
		matrix[10] = 1.0f;
		matrix[5] = 1.0f;
		matrix[0] = 1.0f;
	}

	/**
	 * Deletes the output texture and its framebuffer as a pair, keyed on the texture id;
	 * createFramebuffer calls this first so a resize does not leave the old pair allocated.
	 */
	private void releaseBuffers() {
		if (outputTexture != -1) {
			GLES20.glDeleteTextures(1, new int[] { outputTexture }, 0);
			GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
			outputTexture = -1;
		}
	}

	private void createFramebuffer(int width, int height) {
		releaseBuffers();
		outputTexture = GlUtils.createTexture(width, height);
		framebuffer = GlUtils.createFramebuffer(outputTexture);
	}

	public int prepare(int surfaceWidth, int surfaceHeight) {
		if (debug)
			SdkCLog(1, "qysdk.CoverImage prepare begin");
		// A repeat call with the same size reuses the existing textures, while any other size
		// rebuilds the renderer setup, texture and framebuffer.
		if (prepared && area.width() == surfaceWidth && area.height() == surfaceHeight) {
			if (debug)
				SdkCLog(1, "qysdk.CoverImage already prepared");
			return texture;
		}

		if (renderer == null) {
			renderer = new TextureRenderer();
		}
		renderer.init();
		renderer.setSize(surfaceWidth, surfaceHeight);
		// set area for usage in setCoverImage
		area = new Rect(0, 0, surfaceWidth, surfaceHeight);
		if (texture != -1) {
			GLES20.glDeleteTextures(1, new int[] { texture }, 0);
		}
		texture = GlUtils.createTexture(surfaceWidth, surfaceHeight);
		// A failed texture is stored as -1, but the framebuffer is still created and prepared is
		// still set, so the caller has to check the returned id.
		if (texture <= 0) {
			SdkCLog(4, "qysdk.CoverImage coverMode texture init failed");
			texture = -1;
		} else if (debug) {
			SdkCLog(1, "qysdk.CoverImage coverMode texture init ok");
		}
		createFramebuffer(surfaceWidth, surfaceHeight);

		prepared = true;
		if (debug)
			SdkCLog(1, "qysdk.CoverImage prepare end");
		return texture;
	}

	public void release() {
		if (debug)
			SdkCLog(1, "qysdk.CoverImage release begin");
		if (!prepared) {
			if (debug)
				SdkCLog(4, "qysdk.CoverImage already released");
			return;
		}
		if (this.texture != -1) {
			GLES20.glDeleteTextures(1, new int[] { this.texture }, 0);
		}
		texture = -1;
		if (renderer != null) {
			renderer.release();
			renderer = null;
		}
		releaseBuffers();
		prepared = false;
		if (debug)
			SdkCLog(1, "qysdk.CoverImage release end");
	}

	public void setCoverImage(Bitmap pic, Rect free) {
		if (!prepared) {
			if (debug)
				SdkCLog(4, "qysdk.CoverImage setCoverImage error, CoverImage not prepared");
			return;
		}
		if (debug)
			SdkCLog(1, "qysdk.CoverImage setCoverModeImage begin, pic==null:" + (pic == null));
		float scaleX = 0.0f;
		float scaleY = 0.0f;
		float x = 0.0f;
		float y = 0.0f;
		// With no bitmap, or a placement rectangle that is empty or lies outside the surface, the
		// scale is 0 and the translation is 1.1, so the image has no size and sits beyond the
		// -1..1 clip range.
		if (pic == null || free == null || free.isEmpty() || !Rect.intersects(free, area)) {
			x = 1.1f;
			y = 1.1f;
			if (debug)
				SdkCLog(3, "qysdk.CoverImage invalid parameter, private mode will show blackscreen");
		} else {
			int dx = free.width();
			int dy = free.height();
			scaleX = dx * 1.0f / area.width();
			scaleY = dy * 1.0f / area.height();
			// Maps the pixel rectangle to clip space: for a 1280x720 surface and free =
			// (0,0,640,360), both scales are 0.5, x = 0.5 - (1 - 0) = -0.5 and y = 1 - 0 - 0.5 =
			// 0.5, which places the image in the top-left quarter.
			x = scaleX - (1.0f - free.left * 1.0f / (area.width() / 2.0f));
			y = 1.0f - free.top * 1.0f / (area.height() / 2.0f) - scaleY;
		}

		matrix[0] = scaleX;
		// The negative y scale flips the image vertically.
		matrix[5] = -(scaleY);
		matrix[12] = x;
		matrix[13] = y;
		renderer.setMatrix(matrix);

		if (pic != null) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, pic, 0);
		}
		if (debug)
			SdkCLog(1, "qysdk.CoverImage setCoverModeImage end");
	};

	public int drawForTexture() {
		if (!prepared) {
			if (debug)
				SdkCLog(4, "qysdk.CoverImage drawForTexture error, CoverImage not prepared");
			return -1;
		}
		int[] restoreFbo = new int[1];
		// Saves the caller's framebuffer binding and restores it after drawing, so surrounding
		// rendering keeps its target.
		GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, restoreFbo, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		GLES20.glViewport(0, 0, area.width(), area.height());
		// Clear previous drawing
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		renderer.draw(texture);

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, restoreFbo[0]);
		return outputTexture;
	}
}
