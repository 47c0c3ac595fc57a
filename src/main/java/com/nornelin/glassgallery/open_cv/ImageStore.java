/*
 * Writes a bitmap to disk as a PNG, or moves a stored file, all from the constructor, with the
 * action chosen by the name given. Four names write the bitmap: three to files in a fixed cache
 * directory and one to a path from Constant. "Replace" ignores the bitmap and swaps files instead.
 * Any other name matches no case and does nothing, as happens with most of the step names passed
 * by the image-processing classes.
 */
package com.nornelin.glassgallery.open_cv;

import android.graphics.Bitmap;
import android.util.Log;

import com.nornelin.glassgallery.utils.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageStore {
    String name;

    public ImageStore(String name, Bitmap bitmap) {
        this.name = name;
        switch (name) {
            case "ReflectionMask":
                // Errors, including a null bitmap, are caught and logged rather than thrown; the
                // stream is opened before compress runs, so a failure can leave an empty file. The
                // quality value 100 has no effect on PNG, which is lossless.
                File mFileStoreReflectionMaskImageOnly = new File("/data/data/com.sg.R01A.saintgobaininspire/cache", name + ".PNG");
                try (OutputStream mOutputStream = new FileOutputStream(mFileStoreReflectionMaskImageOnly)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, mOutputStream);
                    mOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("openCv", "image store process error." + e.getMessage());
                }
                break;
            case "ReflectionMask2":
                // name + "2.PNG" produces ReflectionMask22.PNG, which is the file "Replace" later
                // moves onto ReflectionMask.PNG.
                File mFileStoreReflectionMaskImageOnly2 = new File("/data/data/com.sg.R01A.saintgobaininspire/cache", name + "2.PNG");
                try (OutputStream mOutputStream = new FileOutputStream(mFileStoreReflectionMaskImageOnly2)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, mOutputStream);
                    mOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("openCv", "image store process error." + e.getMessage());
                }
                break;
            case "Replace":
                File mainfile = new File("/data/data/com.sg.R01A.saintgobaininspire/cache", "ReflectionMask.PNG");
                File tempFile = new File("/data/data/com.sg.R01A.saintgobaininspire/cache", "ReflectionMask22.PNG");
                // ReflectionMask.PNG is deleted and the temp file renamed over it only when
                // ReflectionMask.PNG exists; if it is absent, the temp file stays where it is.
                if (mainfile.exists()) {
                    mainfile.delete();
                    tempFile.renameTo(mainfile);
                }
                break;
            case "TestImg":
                File testImageFile = new File("/data/data/com.sg.R01A.saintgobaininspire/cache", name + ".PNG");
                try (OutputStream mOutputStream = new FileOutputStream(testImageFile)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, mOutputStream);
                    mOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("openCv", "image store process error." + e.getMessage());
                }
                break;
            case "OriginalReflcation":
                File originalReflectionFile = new File(Constant.OriginalReflcationPath);
                try (OutputStream mOutputStream = new FileOutputStream(originalReflectionFile)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, mOutputStream);
                    mOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("openCv", "image store process error." + e.getMessage());
                }
                break;
        }
    }
}
