// Stand-in for the printer maker's SDK: draws a picture and gives it as an ESC/POS raster image (GS v 0).
package com.zj.btsdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class PrintPic {
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private int width;
    private int length;

    public void initCanvas(int w) {
        width = w;
        bitmap = Bitmap.createBitmap(w, w * 4, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        length = 0;
    }

    public void initPaint() {
        paint = new Paint();
        paint.setColor(Color.BLACK);
    }

    public void drawImage(float x, float y, String path) {
        Bitmap image = BitmapFactory.decodeFile(path);
        if (image != null) {
            canvas.drawBitmap(image, x, y, paint);
            length = Math.max(length, Math.min(bitmap.getHeight(), (int) y + image.getHeight()));
        }
    }

    // A set bit is a dark pixel; a light or transparent one is paper.
    public byte[] printDraw() {
        int rowBytes = width / 8;
        byte[] data = new byte[8 + rowBytes * length];
        byte[] head = {0x1D, 0x76, 0x30, 0, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) length, (byte) (length >> 8)};
        System.arraycopy(head, 0, data, 0, 8);
        for (int y = 0; y < length; y++) {
            for (int x = 0; x < rowBytes * 8; x++) {
                int p = bitmap.getPixel(x, y);
                int luma = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) >= 128 && luma < 128) {
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
