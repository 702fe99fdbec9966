// Stand-in for GifEncoder.AnimatedGifEncoder, the Android Bitmap port of Kevin Weiner's GIF encoder that
// ConvertToVideoFileActivity imports and no registry serves under that name. The encoding is handed on to
// com.madgag:animated-gif-lib (same encoder on java.awt BufferedImage); this class only adds addFrame(Bitmap).
package GifEncoder;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;

public class AnimatedGifEncoder extends com.madgag.gif.fmsware.AnimatedGifEncoder {

	public boolean addFrame(Bitmap bitmap) {
		boolean output = false;
		if (bitmap != null) {
			final int iWidth = bitmap.getWidth();
			final int iHeight = bitmap.getHeight();
			final int[] pixels = new int[iWidth * iHeight];
			bitmap.getPixels(pixels, 0, iWidth, 0, 0, iWidth, iHeight);
			final BufferedImage image = new BufferedImage(iWidth, iHeight, BufferedImage.TYPE_3BYTE_BGR);
			image.setRGB(0, 0, iWidth, iHeight, pixels, 0, iWidth);
			output = addFrame(image);
		}
		return output;
	}
}
