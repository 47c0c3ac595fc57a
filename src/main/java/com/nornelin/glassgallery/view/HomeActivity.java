package com.nornelin.glassgallery.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.nornelin.glassgallery.R;
import com.nornelin.glassgallery.utils.Constant;
import com.nornelin.glassgallery.utils.CoreUtils;
import com.nornelin.glassgallery.utils.GenericFileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Launcher. Opens EditImageActivity on a camera photo, a gallery image or the bundled sample room
 * with its wall mask. All images go through files in the fixed cache folder.
 */
public class HomeActivity extends AppCompatActivity {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    /**
     * Longest side of a gallery image; EditImageActivity decodes the image at full size.
     */
    private static final int MAX_IMAGE_SIZE = 1024;
    private static final String FILE_PROVIDER_AUTHORITY = "com.nornelin.glassgallery.fileprovider";

    private File mPickImageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);
        mPickImageFile = new File(Constant.ReflactionImagePath, Constant.PICKIMAGERESULT);

        ((TextView) findViewById(R.id.txt_camera)).setTypeface(CoreUtils.sharedInstace(this).typeMontSerratRegular);
        ((TextView) findViewById(R.id.txt_gallery)).setTypeface(CoreUtils.sharedInstace(this).typeMontSerratRegular);
        ((TextView) findViewById(R.id.txt_try_it_out)).setTypeface(CoreUtils.sharedInstace(this).typeMontSerratRegular);

        findViewById(R.id.layout_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera app writes the photo into the app's cache through the provider; it is
                // scaled into the fixed cache folder like a gallery image.
                Uri outputUri = GenericFileProvider.getUriForFile(HomeActivity.this, FILE_PROVIDER_AUTHORITY, cameraFile());
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CAMERA);
            }
        });

        findViewById(R.id.layout_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_GALLERY);
            }
        });

        findViewById(R.id.layout_try_it_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File room = new File(Constant.ReflactionImagePath, Constant.TryItOut);
                File mask = new File(Constant.ReflactionImagePath, Constant.TryItOutMask);
                try {
                    copyResource(R.drawable.sample_room, room);
                    copyResource(R.drawable.sample_room_mask, mask);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                openEditImage(Uri.fromFile(room), Uri.fromFile(mask), false);
            }
        });

        // Home help is shown until it has been closed once.
        if (!CoreUtils.sharedInstace(this).getPrefBoolean(CoreUtils.home_help)) {
            HelpFragment.newInstance(false).show(getSupportFragmentManager(), "help");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri picked = requestCode == REQUEST_CAMERA ? Uri.fromFile(cameraFile()) : data != null ? data.getData() : null;
        if (picked != null) {
            try {
                saveScaledImage(picked, mPickImageFile);
                openEditImage(Uri.fromFile(mPickImageFile), null, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private File cameraFile() {
        return new File(getCacheDir(), Constant.PICKIMAGERESULT);
    }

    /**
     * EditImageActivity reads the start mode from the preference and the image (and the optional
     * wall mask) from Uri strings in the intent.
     */
    private void openEditImage(Uri image, Uri mask, boolean isFromGallary) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean(Constant.isFromGallaryKey, isFromGallary).commit();
        Intent intent = new Intent(this, EditImageActivity.class);
        intent.putExtra(Constant.KEY_EDIT_IMAGE_PATH, image.toString());
        if (mask != null) {
            intent.putExtra(Constant.TryItOutMaskfilekey, mask.toString());
        }
        startActivity(intent);
    }

    /**
     * Decodes the image subsampled by a power of two, scales it so its longest side is at most
     * MAX_IMAGE_SIZE and writes it as JPEG.
     */
    private void saveScaledImage(Uri source, File target) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream is = getContentResolver().openInputStream(source);
        BitmapFactory.decodeStream(is, null, options);
        is.close();
        int longest = Math.max(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (longest / (options.inSampleSize * 2) >= MAX_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        is = getContentResolver().openInputStream(source);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        is.close();
        if (bitmap == null) {
            throw new IOException("Not an image: " + source);
        }
        float scale = (float) MAX_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        OutputStream os = new FileOutputStream(target);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
    }

    /**
     * Copies the raw bytes of a bundled resource to a file.
     */
    private void copyResource(int resId, File target) throws IOException {
        InputStream is = getResources().openRawResource(resId);
        OutputStream os = new FileOutputStream(target);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
        }
        os.close();
        is.close();
    }
}
