/*
 * Static helpers for moving image data in and out of Bitmaps: decoding JPEG bytes with
 * downsampling, converting NV21 camera frames into packed ARGB ints, drawing a desaturated copy,
 * and writing a Bitmap as JPEG. When saving, the code passes the written file to a
 * MediaScannerConnection through the nested client. The client holds that connection so it can
 * start the scan once connected and disconnect when its own file is reported done.
 */
package obravia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Some utils used with Bitmaps
 */
public class BitmapUtil {

  /**
   * inSampleSize is passed straight to BitmapFactory, which shrinks each dimension by that factor,
   * so 4 on a 2000x1000 JPEG gives about 500x250; undecodable bytes give null.
   */
  public static Bitmap getBitmapFromJpegBytedata(byte[] imageData, int sampleSize) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = sampleSize;
    return BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
  }

  /**
   * Converts YUV420SP (NV21) data into ARGB pixels.
   */
  public static void decodeYUV(int[] buffer, byte[] yuv420sp, int width, int height) throws NullPointerException,
      IllegalArgumentException {
    final int frameSize = width * height;

    if (buffer == null)
      throw new NullPointerException("buffer out is null");
    if (buffer.length < frameSize)
      throw new IllegalArgumentException("buffer out size " + buffer.length + " < minimum " + frameSize);

    if (yuv420sp == null)
      throw new NullPointerException("buffer 'fg' is null");
    if (yuv420sp.length < frameSize)
      throw new IllegalArgumentException("buffer fg size " + yuv420sp.length + " < minimum " + frameSize * 3 / 2);

    int Y = 0;
    int R = 0, G = 0, B = 0;
    int cOff = 0;
    int w = width, h = height;
    int yPtr = 0;
    int sz = w * h;
    int i = 0, j = 0;
    int Cr = 0, Cb = 0;

    for (j = 0, yPtr = 0; j < h; j++) {
      for (i = 0; i < w; i++, yPtr++) {
        Y = yuv420sp[yPtr];

        // Java bytes are signed, so adding 256 restores the unsigned luma range 0 to 255.
        if (Y < 0)
          Y += 256;
        // Chroma is read only on even columns and reused for the next odd column, since one byte
        // pair after the Y plane serves a 2x2 block; for width 8, height 4, sz is 32 and pixel
        // i=5, j=3 uses the pair read at i=4, offset 32 + 1*8 + 2*2 = 44.
        if ((i & 0x1) != 1) {
          cOff = sz + (j >> 1) * width + (i >> 1) * 2;
          Cb = yuv420sp[cOff];
          // Both branches yield the unsigned byte value minus 128, centring chroma on zero: byte
          // -128 (unsigned 128) becomes 0, byte 0 becomes -128.
          if (Cb < 0) {
            Cb += 128;
          }
          else {
            Cb -= 128;
          }

          Cr = yuv420sp[cOff + 1];
          if (Cr < 0) {
            Cr += 128;
          }
          else {
            Cr -= 128;
          }
        }

        // Shift sums stand in for multiplication: about 1.406 Cr for red, minus 0.156 Cb and 0.281
        // Cr for green, and about 1.766 Cb for blue, each clamped to 0..255.
        R = Y + Cr + (Cr >> 2) + (Cr >> 3) + (Cr >> 5);
        if (R < 0) {
          R = 0;
        }
        else if (R > 255) {
          R = 255;
        }

        G = Y - (Cb >> 2) + (Cb >> 4) + (Cb >> 5) - (Cr >> 1)
            + (Cr >> 3) + (Cr >> 4) + (Cr >> 5);
        if (G < 0) {
          G = 0;
        }
        else if (G > 255) {
          G = 255;
        }

        B = Y + Cb + (Cb >> 1) + (Cb >> 2) + (Cb >> 6);
        if (B < 0) {
          B = 0;
        }
        else if (B > 255) {
          B = 255;
        }

        // Alpha 0xff fills the top byte, B goes to bits 16-23, G to 8-15 and R to 0-7; the
        // clamping above keeps each addition from carrying into the next channel.
        buffer[yPtr] = 0xff000000 + (B << 16) + (G << 8) + R;
      }
    }
  }

  public static Bitmap makeGreyscale(Bitmap bitmap) {
    // RGB_565 has no alpha channel, so the copy is opaque at 16 bits per pixel.
    Bitmap greyscaleBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);
    Canvas c = new Canvas(greyscaleBitmap);
    Paint p = new Paint();
    ColorMatrix cm = new ColorMatrix();

    cm.setSaturation(0);

    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
    p.setColorFilter(filter);
    c.drawBitmap(bitmap, 0, 0, p);

    return greyscaleBitmap;
  }

  /**
   * saveBitmapAsJpeg(Context context, Bitmap bitmap, int quality, String
   * pathname) Constructs a MediaScannerConnectionClient and connects to the
   * MediaScannerConnection with the onScanCompleted method
   * 
   * @param context
   * @param bitmap
   * @param quality
   * @param pathname
   * @return
   */
  public static String saveBitmapAsJpeg(Context context, Bitmap bitmap, int quality, String pathname) {
    try {
      new File(pathname).getParentFile().mkdirs();
      FileOutputStream fileOutputStream = new FileOutputStream(pathname);
      BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
      // Errors while creating or writing the file are only printed and pathname is still returned,
      // so the result alone does not show that the file exists.
      bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
      bos.flush();
      bos.close();

      // The scanner must be set on the client before connect, because onMediaScannerConnected
      // reads that field to start the scan.
      MyMediaConnectionClient client = new MyMediaConnectionClient(pathname);
      MediaScannerConnection scanner = new MediaScannerConnection(context, client);

      client.setScanner(scanner);

      scanner.connect();
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    return pathname;
  }

  /**
   * MyMediaConnectionClient constructs the client to the
   * MediaScannerConnection, which scans the saved file and disconnects
   * once the scan of that file has completed.
   */
  public static class MyMediaConnectionClient implements MediaScannerConnection.MediaScannerConnectionClient {
    MediaScannerConnection MEDIA_SCANNER_CONNECTION;
    String filepath;

    public MyMediaConnectionClient(String filepath) {
      this.filepath = filepath;
    }

    public void setScanner(MediaScannerConnection msc) {
      MEDIA_SCANNER_CONNECTION = msc;
    }

    @Override
    public void onMediaScannerConnected() {
      MEDIA_SCANNER_CONNECTION.scanFile(filepath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
      // Only the completion report for this client's own path closes the connection.
      if (path.equals(filepath)) {
        MEDIA_SCANNER_CONNECTION.disconnect();
      }
    }
  }

}
