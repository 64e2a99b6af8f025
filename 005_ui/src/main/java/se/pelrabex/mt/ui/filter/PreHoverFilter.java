/*
 * Makes translucent copies of images by scaling every pixel's alpha by a fixed factor and leaving
 * its colour unchanged. createPreHoverIcon filters each resolution variant of a multi-resolution
 * image on its own and puts them back together, so every variant fades by 0.5.
 */
package se.pelrabex.mt.ui.filter;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.MultiResolutionImage;
import java.awt.image.RGBImageFilter;
import java.util.List;
import java.util.stream.Collectors;

public class PreHoverFilter extends RGBImageFilter {

	private final double alpha;

	public static Image createPreHoverIcon(Image i) {
		if (i instanceof MultiResolutionImage) {
			List<Image> images = ((MultiResolutionImage) i).getResolutionVariants().stream()
					.map(img -> createPreHoverImage(img))
					.collect(Collectors.toList());
			return new BaseMultiResolutionImage(images.toArray(new Image[0]));
		} else {
			return createPreHoverImage(i);
		}
	}

	private static Image createPreHoverImage(Image i) {
		PreHoverFilter filter = new PreHoverFilter(0.5);
		ImageProducer prod = new FilteredImageSource(i.getSource(), filter);
		return Toolkit.getDefaultToolkit().createImage(prod);
	}

	public PreHoverFilter(double alpha) {
		if (alpha < 0 || alpha > 1) throw new IllegalArgumentException("Alpha must be between 0 and 1");
		this.alpha = alpha;
		// The output for each pixel ignores x and y, so indexed images can be filtered through
		// their colour map.
		canFilterIndexColorModel = true;
	}

	@Override
	public int filterRGB(int x, int y, int argb) {
		int curA = (argb >> 24) & 0xFF;
		// Alpha 200 with factor 0.5 becomes 100, and the constructor's range check keeps the
		// result within 0 to 255.
		int a = (int) (curA * alpha);
		int r = (argb >> 16) & 0xFF;
		int g = (argb >> 8) & 0xFF;
		int b = (argb >> 0) & 0xFF;
		return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | ((b & 0xFF) << 0);
	}

}
