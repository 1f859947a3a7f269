package com.cybeto.sdk.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the Bee7 SDK's icon cache: md5 names, files in the cache folder and bitmap
 * decoding. Downloads would reach Bee7's icon servers, so download answers nothing.
 */
public class IconDrawableHelper {

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] readFromDisk(File file) {
        if (!file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    return null;
                }
                read += n;
            }
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    public static void storeToDisk(File dir, byte[] data, URL url) {
        try (FileOutputStream out = new FileOutputStream(new File(dir, md5(url.toString())))) {
            out.write(data);
        } catch (IOException e) {
            Logger.debug("IconDrawableHelper", e, "Failed to store {0}", url);
        }
    }

    public static void deleteFromDisk(File dir, URL url) {
        new File(dir, md5(url.toString())).delete();
    }

    public static Bitmap makeBitmap(byte[] data, int densityDpi, Context context) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            bitmap.setDensity(densityDpi);
        }
        return bitmap;
    }

    public static byte[] download(URL url) {
        return null;
    }
}
