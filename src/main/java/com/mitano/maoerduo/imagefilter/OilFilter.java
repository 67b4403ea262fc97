/*
 * Makes a painterly copy of a bitmap by replacing each inner pixel with the one a random 0 to 3
 * steps further along the diagonal, then writes the result into a new RGB_565 bitmap.
 */
package com.mitano.maoerduo.imagefilter;

import android.graphics.Bitmap;

import java.util.Random;

/** 
 * 油画 
 */
public class OilFilter {
    /** 
     * 油画特效 
     */
    public static Bitmap changeToOil(Bitmap bitmap) {
        int color;
        int width = bitmap.getWidth();//获取位图的宽 
        int height = bitmap.getHeight();//获取位图的高 

        int[] pos = new int[width * height];

        bitmap.getPixels(pos, 0, width, 0, 0, width, height);//获取位图的像素点数组 

        Random random = new Random();
        int count = 0;
        int iModel = 4;

        // The bounds keep i+count and j+count inside the image, leaving the first two and last
        // three columns and rows unchanged. Because the scan runs downward, a read may hit a pixel
        // already replaced in this pass.
        for (int i = width - iModel; i > 1; i--) {
            for (int j = height - iModel; j > 1; j--) {
                count = random.nextInt(100000000) % iModel;
                color = pos[(j + count) * width + (i + count)];
                pos[j * width + i] = color;
            }
        }
        Bitmap returnBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        returnBitmap.setPixels(pos, 0, width, 0, 0, width, height);
        return returnBitmap;
    }
}
