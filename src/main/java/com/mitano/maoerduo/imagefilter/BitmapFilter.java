/*
 * Recolours a whole bitmap pixel by pixel into a new ARGB_8888 bitmap and leaves the input
 * untouched. Style 10 is handed to OilFilter instead, and any other unknown number copies the
 * colours as they are.
 */
package com.mitano.maoerduo.imagefilter;

import android.graphics.Bitmap;

/**
 * The picture styles, by the numbers BeautifyActivity uses: 1 黑白, 2 版画, 3 怀旧, 4 冰冻, 5 漫画,
 * 6 铸融, 7 美白, 8 羽化, 9 浮雕, 10 油画, 11 反色, 12 光照.
 */
public class BitmapFilter {

	public static Bitmap changeStyle(Bitmap bitmap, int styleNo) {
		if (styleNo == 10) {
			return OilFilter.changeToOil(bitmap);
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pos = new int[width * height];
		bitmap.getPixels(pos, 0, width, 0, 0, width, height);
		int[] out = new int[pos.length];
		double cx = width / 2.0, cy = height / 2.0;
		// radius bounds the light circle of style 12, and corner is the centre-to-corner distance
		// that style 8 divides by, so f reaches 1 only at the corners. Example: 200x100 gives
		// radius 50 and corner about 111.8.
		double radius = Math.min(width, height) / 2.0, corner = Math.sqrt(cx * cx + cy * cy);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int color = pos[y * width + x];
				int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
				// Weighted grey out of 100: white gives 255, and pure red gives 255*30/100 = 76.
				int gray = (r * 30 + g * 59 + b * 11) / 100;
				double d = Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
				int nr, ng, nb;
				switch (styleNo) {
				case 1:// 黑白：灰度
					nr = ng = nb = gray;
					break;
				case 2:// 版画：只留黑与白
					nr = ng = nb = gray > 127 ? 255 : 0;
					break;
				case 3:// 怀旧：棕褐色调
					nr = (int) (0.393 * r + 0.769 * g + 0.189 * b);
					ng = (int) (0.349 * r + 0.686 * g + 0.168 * b);
					nb = (int) (0.272 * r + 0.534 * g + 0.131 * b);
					break;
				case 4:// 冰冻
					nr = Math.abs(r - g - b) * 3 / 2;
					ng = Math.abs(g - b - r) * 3 / 2;
					nb = Math.abs(b - r - g) * 3 / 2;
					break;
				case 5:// 漫画：色阶变少，再转灰
					// Integer division leaves four levels: gray 0..63 gives 0, 64..127 gives 85,
					// 128..191 gives 170 and 192..255 gives 255.
					nr = ng = nb = gray / 64 * 85;
					break;
				case 6:// 铸融
					nr = r * 128 / (g + b + 1);
					ng = g * 128 / (r + b + 1);
					nb = b * 128 / (r + g + 1);
					break;
				case 7:// 美白：提亮
					nr = r + (255 - r) * 3 / 10;
					ng = g + (255 - g) * 3 / 10;
					nb = b + (255 - b) * 3 / 10;
					break;
				case 8:// 羽化：越近边缘越白
					double f = d * d / (corner * corner);
					nr = (int) (r + (255 - r) * f);
					ng = (int) (g + (255 - g) * f);
					nb = (int) (b + (255 - b) * f);
					break;
				case 9:// 浮雕：与左上邻点之差
					// Reads the source pixel up and to the left, held to row 0 and column 0. The
					// top-left pixel therefore compares with itself and comes out 128.
					int prev = pos[Math.max(y - 1, 0) * width + Math.max(x - 1, 0)];
					int pg = (((prev >> 16) & 0xff) * 30 + ((prev >> 8) & 0xff) * 59 + (prev & 0xff) * 11) / 100;
					nr = ng = nb = gray - pg + 128;
					break;
				case 11:// 反色
					nr = 255 - r;
					ng = 255 - g;
					nb = 255 - b;
					break;
				case 12:// 光照：中心一圈变亮
					// Adds up to 150 at the centre, fading linearly to 0 at radius. At d =
					// radius/2 each channel gains 75.
					int light = d < radius ? (int) (150 * (1 - d / radius)) : 0;
					nr = r + light;
					ng = g + light;
					nb = b + light;
					break;
				default:
					nr = r;
					ng = g;
					nb = b;
				}
				// Keeps the source alpha, and clamps each channel so that results such as sepia
				// above 255 or emboss below 0 still fit in 8 bits.
				out[y * width + x] = (color & 0xff000000) | (clamp(nr) << 16) | (clamp(ng) << 8) | clamp(nb);
			}
		}
		Bitmap returnBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		returnBitmap.setPixels(out, 0, width, 0, 0, width, height);
		return returnBitmap;
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}
}
