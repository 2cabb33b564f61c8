/*
 * Static entry points for blending and resampling images held in byte arrays. Each passes its
 * arguments unchanged to acspJNI and returns nothing.
 */
package com.evvitro.acsp;

public class acsp {
	public static void blendImages(byte[] srcImage, int srcwidth, int srcheight, byte[] resampledImage, int dstwidth, int dstheight, double scaleh, double scalev) {
		acspJNI.blendImages(srcImage, srcwidth, srcheight, resampledImage, dstwidth, dstheight, scaleh, scalev);
	}

	public static void resampleImage(byte[] matrix, byte[] buffer, int width, int height, double factor) {
		acspJNI.resampleImage(matrix, buffer, width, height, factor);
	}

}
