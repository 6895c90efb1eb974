/*
 * Shrinks image files. bitmapCompress reads only the image bounds, picks a sample factor with
 * getSampleSize, decodes at reduced resolution and writes a quality-100 JPEG to a path that it
 * forces to end in ".jpg". getFileisNeedcompress recompresses files over 1 MB at quality 70 into a
 * folder under getDiskCacheDir. No state is kept between calls.
 */
package com.torbevo.bl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureUtils {

    /**
     * 图片的压缩返回
     *
     * @param subFile       需要压缩的文件
     * @param FileOutPputPath 压缩后的文件
     * @return 压缩后的文件
     */
    public static File bitmapCompress(File subFile, String FileOutPputPath) {
        // A missing source file throws RuntimeException, while an empty output path returns null
        // before the image is read.
        if (subFile == null || !subFile.exists()) {
            throw new RuntimeException("图片文件不存在");
        }

        if (TextUtils.isEmpty(FileOutPputPath)) {
            return null;
        }
        // The text after the last dot is replaced, so "out/a.png" becomes "out/a.jpg", and "out/a"
        // becomes "out/a.jpg".
        if (FileOutPputPath.contains(".")) {
            int last = FileOutPputPath.lastIndexOf(".");
            FileOutPputPath = FileOutPputPath.substring(0, last) + ".jpg";
        } else {
            FileOutPputPath += ".jpg";
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // This first decode fills only outWidth and outHeight and allocates no pixels, so the
        // sample size can be chosen before the real decode.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(subFile.getAbsolutePath(), opt);
        opt.inSampleSize = getSampleSize(opt.outWidth, opt.outHeight, 600, 450);
        opt.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(subFile.getAbsolutePath(), opt);
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
        bitmap.recycle();
        //第一个参数 图片格式，第二个参数： 图片质量，100为最高，0为最差  ，第三个参数：保存压缩后的数据的流

        File file = new File(FileOutPputPath);
        FileOutputStream fileOutputStream = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(bao.toByteArray());
            fileOutputStream.flush();
        } catch (Exception e) {
            // Write errors are only printed, and the File is still returned.
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                bao.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Counts the halvings that bring each side within the limits, adding 2 per halving, and
     * returns the larger count. For example, 2400x1800 against 600x450 halves twice per side and
     * gives 4, so the image decodes at a quarter of its width and height.
     */
    private static int getSampleSize(int width, int height, int minWidth, int minHeight) {
        int w = 0;
        int h = 0;
        while (width > minWidth) {
            width = width / 2;
            w += 2;
        }

        while (height > minHeight) {
            height = height / 2;
            h += 2;
        }

        return w > h ? w : h;
    }

    /**
     * @param path 要压缩的图片地址
     * @return 压缩后的新图片地址
     * @discription 如果是图片文件大于1M进行压缩，不大于1M则不压缩
     */
    public static String getFileisNeedcompress(String path) {
        try {
            File file = new File(path);
            // Each pass recompresses at quality 70 and recurses until the result is 1 MB or less
            // or stops shrinking;
            // any failure returns the last path reached.
            if (file.length() > 1024 * 1024) {//如果是图片文件大于1M进行压缩，不大于1M则不压缩
                // The luban_disk_cache folder under the cache directory is created if absent.
                String dir = PictureUtils.getDiskCacheDir(Utils.getContext()) + "/luban_disk_cache/";
                File newFile = new File(dir);
                if (!newFile.exists()) {
                    newFile.mkdirs();
                }
                // The name joins the current millis with a random number below 1000, which makes
                // clashes between quick calls unlikely.
                File outfile = new File(dir, System.currentTimeMillis() + ((int) (Math.random() * 1000)) + "_11.jpg");
                if (!outfile.exists()) {//不存在则创建一个
                    outfile.createNewFile();
                }
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                ByteArrayOutputStream bao = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bao);
                bitmap.recycle();
                //第一个参数 图片格式，第二个参数： 图片质量，100为最高，0为最差  ，第三个参数：保存压缩后的数据的流
                FileOutputStream fos = new FileOutputStream(outfile);
                fos.write(bao.toByteArray());
                fos.flush();
                fos.close();
                bao.close();
                // bao.size() still counts the written bytes after close. If quality 70 did not
                // make the file smaller, the new file is returned and the recursion stops.
                if (bao.size() >= file.length()) {
                    return outfile.getAbsolutePath();
                }
                return getFileisNeedcompress(outfile.getAbsolutePath());
            } else {
                return path;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return path;
        }
    }


    /**
     * 从context中获取外部缓存路径
     */
    public static String getDiskCacheDir(Context context) {
        String cachePath = null;
        // 判断SD卡是否存在
        // 或者SD卡不可被移除
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            // 获取到外部存储的缓存目录
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            // 否则使用内部存储的缓存目录
            cachePath = context.getCacheDir().getPath();
        }
        return cachePath;
    }
}
