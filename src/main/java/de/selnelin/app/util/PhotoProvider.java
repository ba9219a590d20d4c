/*
 * A content provider that exposes one app-private file, photo.jpg, so a camera app can write a
 * capture into it through contentUri. It also offers static helpers that decode, downscale,
 * rotate, re-encode and store images. onCreate creates the file and sets the static URIs, so
 * putOutputExtra and saveCapturedPhoto need the provider created first. Images go through
 * decodeScaled and are written as JPEG quality 75 into the app files directory by
 * saveScaledRotated. The Downloadable helpers store the resulting paths in the object's local
 * image fields.
 */
package de.selnelin.app.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Base64;

import de.selnelin.app.R;
import de.selnelin.app.model.Downloadable;
import de.selnelin.app.model.Persistence;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class PhotoProvider extends ContentProvider {

    /**
     * Both are set in onCreate; contentUri uses the package name as its authority.
     */
    public static Uri contentUri;
    public static Uri photoUri;

    @Override
    public boolean onCreate() {
        if (contentUri == null)
            contentUri = Uri.parse("content://" + getContext().getPackageName() + "/");
        try {
            File file = new File(getContext().getFilesDir(), "photo.jpg");

            if (!file.exists()) {
                // An empty file must exist beforehand, because openFile rejects a missing file and
                // the camera writes through openFile.
                file.createNewFile();
            }

            photoUri = Uri.fromFile(file);

            getContext().getContentResolver().notifyChange(contentUri, null);
        } catch (IOException ex) {
            Logger.logException((Throwable) ex);
            return false;
        }

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI path and the mode are ignored: every request opens photo.jpg read-write.
        File file = new File(getContext().getFilesDir(), "photo.jpg");

        if (file.exists()) {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } else {
            throw new FileNotFoundException(uri.getPath());
        }
    }

    public static void putOutputExtra(Intent intent) {
        // The camera writes to contentUri, which openFile resolves to the file behind photoUri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
    }

    /**
     * First reads only the bounds, then decodes with a power-of-two sample and crops to a target
     * size; NONE skips all scaling. SMALL targets 100 px wide and LARGE 1080 px, keeping the
     * aspect ratio, and narrower images keep their own size. On any exception or a null decode it
     * returns a video thumbnail of the URI path, which can itself be null.
     */
    public static Bitmap decodeScaled(Uri imageUri, Context context, ImageSize imageSize) {
        try {
            if (imageSize == ImageSize.NONE)
                return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri));

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null, options);
            int maxWidth = imageSize == ImageSize.SMALL ? 100 : 1080;
            int maxHeight;
            if (options.outWidth > maxWidth) {
                // Height keeps the aspect ratio: a 4000x3000 photo with LARGE gives 1080 wide and
                // 3000*1080/4000 = 810 high.
                maxHeight = (options.outHeight * maxWidth) / options.outWidth;
            } else {
                maxHeight = options.outHeight;
                maxWidth = options.outWidth;
            }
            options.inSampleSize = 1;
            if (options.outHeight > maxHeight || options.outWidth > maxWidth) {
                int heightRatio = options.outHeight / 2;
                int widthRatio = options.outWidth / 2;
                // Halving first keeps the sampled bitmap at least as large as the target. For
                // 4000x3000 into 1080x810 the halves are 2000x1500. Sample 1 passes both tests, so
                // it becomes 2. Then 1500/2 = 750 is not above 810, so the loop stops and decoding
                // yields 2000x1500.
                while (heightRatio / options.inSampleSize > maxHeight && widthRatio / options.inSampleSize > maxWidth) {
                    options.inSampleSize *= 2;
                }
            }
            options.inJustDecodeBounds = false;
            Bitmap sourceBitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null, options);
            if (sourceBitmap != null) {
                // extractThumbnail scales and centre-crops to exactly maxWidth by maxHeight and
                // recycles the sampled bitmap.
                return ThumbnailUtils.extractThumbnail(sourceBitmap, maxWidth, maxHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        } catch (Exception ex) {
            Logger.logException((Throwable) ex);
        }
        return ThumbnailUtils.createVideoThumbnail(imageUri.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);
    }

    /**
     * imageUrl is a local file path, as the *Local image fields hold it.
     */
    public static String encodeBase64(String imageUrl, Context context) {
        return encodeUriToBase64(Uri.fromFile(new File(imageUrl)), context);
    }

    public static String encodeUriToBase64(Uri imageUri, Context context) {
        if (imageUri != null) {
            // NONE decodes at full size, so the Base64 text grows with the source resolution.
            Bitmap bitmap = decodeScaled(imageUri, context, ImageSize.NONE);
            if (bitmap != null) {
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                    byte[] byteArray = stream.toByteArray();
                    stream.close();
                    return Base64.encodeToString(byteArray, Base64.DEFAULT);
                } catch (IOException ex) {
                    Logger.logWarning(ex);
                } catch (Exception ex) {
                    Logger.logException((Throwable) ex);
                }
                // Reached only when compression or encoding threw; a null decode returns null
                // without a toast.
                AppUtils.showToast(context, R.string.toast_photo_selection_failed);
            }
        }
        return null;
    }

    public enum ImageSize {
        NONE, SMALL, LARGE
    }

    public static void setLargeImage(Uri image, boolean deleteSource, Downloadable self, Context context) throws IOException {
        if (image != null) {
            // The file name is the class's simple name plus the id, so each save for the same
            // object replaces the same "_l.jpg" file.
            Uri large = saveScaled(image, self.getClass().getSimpleName() + self.getId() + "_l.jpg", ImageSize.NONE, context);
            self.setImgLLocal(large.getPath());
            if (deleteSource)
                Persistence.deleteFile(image.toString());
        }
    }

    public static void setImages(Uri image, Downloadable self, Context context) {
        if (image != null) {
            try {
                boolean delete = self.getImgLLocal() != null;
                Uri small = saveScaled(image, self.getClass().getSimpleName() + self.getId() + "_s.jpg", ImageSize.SMALL, context);
                self.setImgSLocal(small.getPath());
                Uri large = saveScaled(image, self.getClass().getSimpleName() + self.getId() + "_l.jpg", ImageSize.NONE, context);
                self.setImgLLocal(large.getPath());
                // The source is deleted only after both copies are saved; an IOException from
                // either save skips the deletion.
                Persistence.deleteFile(image.toString());
                if (delete) {
                    AppUtils.invalidateImageCache("file://" + self.getImgLLocal(), context);
                    AppUtils.invalidateImageCache("file://" + self.getImgSLocal(), context);
                }
            } catch (IOException ex) {
                Logger.logException(ex);
            }
        }
    }

    public static Uri saveCapturedPhoto(Context context) throws IOException {
        // The capture is first copied under a random name into the public Pictures folder and
        // scanned so the media store lists it. A failed copy is only logged.
        String filename = UUID.randomUUID().toString() + ".jpg";
        String newPath = getPhotoDirectory(context) + File.separator + filename;
        String imagePath = photoUri.getPath();
        try {
            copyFile(new File(imagePath), new File(newPath));
            scanFile(newPath, context);
        } catch (IOException ex) {
            Logger.logException((Throwable) ex);
        }
        ExifInterface oldExif = AppUtils.openExif(photoUri);
        // Reads the capture back through contentUri, that is from photo.jpg via openFile. It is
        // scaled to LARGE, rotated by the EXIF angle and stored in app files under the same random
        // name. EXIF tags are copied afterwards because Bitmap.compress writes none.
        Uri returnValue = saveScaledRotated(contentUri, filename, ImageSize.LARGE, AppUtils.getExifRotation(oldExif), context);
        AppUtils.copyExifAttributes(oldExif, AppUtils.openExif(returnValue));
        return returnValue;
    }

    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    private static void scanFile(String path, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri fileUri = Uri.fromFile(f);
        mediaScanIntent.setData(fileUri);
        context.sendBroadcast(mediaScanIntent);
    }

    private static File getPhotoDirectory(Context context) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        // mkdirs also returns false when the folder already exists, so this message is logged on
        // every call after the first.
        if (!folder.mkdirs()) {
            Logger.logError("Directory not created");
        }
        return folder;
    }

    public static Uri copyWithOrientation(Uri imageUri, Context context) throws IOException {
        String imagePath = null;
        // Looks up the file path behind a MediaStore URI, which is needed to read the EXIF
        // rotation. It stays null when the resolver returns no cursor.
        Cursor cursor = context.getContentResolver().query(imageUri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
            imagePath = cursor.getString(column_index);
            cursor.close();
        }
        ExifInterface oldExif = AppUtils.openExif(imagePath);
        float exifRotation = AppUtils.getExifRotation(oldExif);
        Uri returnUri = saveScaledRotated(imageUri, UUID.randomUUID().toString() + ".jpg", ImageSize.LARGE, exifRotation, context);
        // If the content URI cannot be decoded, the raw file path is tried as a URI instead.
        if (returnUri == null && imagePath != null) {
            returnUri = saveScaledRotated(Uri.parse(imagePath), UUID.randomUUID().toString() + ".jpg", ImageSize.LARGE, exifRotation, context);
        }
        if (returnUri != null) {
            AppUtils.copyExifAttributes(oldExif, AppUtils.openExif(returnUri));
        }
        return returnUri;
    }

    private static Uri saveScaled(Uri bigPhoto, String filename, ImageSize imageSize, Context context) throws IOException {
        Uri saved = saveScaledRotated(bigPhoto, filename, imageSize, 0, context);
        if (saved == null)
            throw new IOException("Image could not be decoded: " + bigPhoto);
        return saved;
    }

    /**
     * Rotation happens after scaling, so the smaller bitmap is rotated. The file is written with
     * MODE_PRIVATE, replacing any file of that name. Returns null only when decoding fails.
     */
    private static Uri saveScaledRotated(Uri bigPhoto, String filename, ImageSize imageSize, float rotation, Context context) throws IOException {
        Bitmap scaled = decodeScaled(bigPhoto, context, imageSize);
        if (scaled == null)
            return null;
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, false);
            // createBitmap may return the same instance when nothing changes, and that instance is
            // still needed.
            if (rotated != scaled)
                scaled.recycle();
            scaled = rotated;
        }
        FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        scaled.compress(Bitmap.CompressFormat.JPEG, 75, out);
        out.close();
        scaled.recycle();
        // openFileOutput writes into getFilesDir(), so this URI points at the file just written.
        return Uri.fromFile(new File(context.getFilesDir(), filename));
    }

}
