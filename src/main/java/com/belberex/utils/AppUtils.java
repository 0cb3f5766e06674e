/*
 * Static helpers for an Android app: view sizing and text, runtime permission requests, and
 * picking or shooting a photo. getMyFileImage creates a file and goPickImageFromCamera hands its
 * Uri to the camera. Other helpers cover EXIF rotation and sample sizing for decoding, hashing,
 * XOR-with-key Base64 encoding, alert dialogs, animation, screen and system-bar measurement,
 * resource lookups by name, and number, distance and date formatting. The class keeps no state of
 * its own. Dialogs and bar sizes read AppSettings statics, and logging goes through MyLog. Dialog
 * text and theme are resolved at runtime by name through the getID* helpers, so those resources
 * must exist under the expected names.
 */
package com.belberex.utils;

import android.Manifest;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.belberex.faceinhole.common.AppSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class AppUtils {

    /**
     * Width and height are applied only when positive, so 0 or a negative value keeps the current
     * size. Margins use -1 or less as "leave unchanged", so 0 is a valid margin. Floats are
     * truncated, e.g. 12.9 becomes 12.
     */
    public static void setLayoutParams(ViewGroup.LayoutParams param, float w, float h, float mTop, float mBottom, float mStart, float mEnd) {
        if(w > 0) param.width = (int) w;
        if(h > 0) param.height = (int) h;

        // Margins are skipped without notice when the params are not MarginLayoutParams. Start and
        // end go through setMarginStart/End so they follow layout direction.
        if((mTop > -1 ||  mBottom > -1 || mStart > -1 || mEnd > -1) && param instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) param;

            if (mTop > -1) marginParams.topMargin = (int) mTop;
            if (mBottom > -1) marginParams.bottomMargin = (int) mBottom;
            if (mStart > -1) marginParams.setMarginStart((int) mStart);
            if (mEnd > -1) marginParams.setMarginEnd((int) mEnd);
        }
    }

    public static void setTextProperties(TextView textView, Typeface typeface, float pixTextSize) {
        textView.setTypeface(typeface);
        // COMPLEX_UNIT_PX makes the size raw pixels, bypassing the sp scaling that
        // setTextSize(float) applies.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixTextSize);
    }

    public static boolean checkReadWritePermissions(Activity activity) {
        // Below API 23 permissions are granted at install, so true is returned directly. If any of
        // the three is missing, all three are requested with request code 0 and false is returned
        // at once. The user's answer arrives later in the activity's permission-result callback,
        // so the caller has to retry from there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ContextCompat.checkSelfPermission (activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            ActivityCompat.requestPermissions(activity, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            return false;
        }
        return true;
    }

    public static void goPickImageFromLibrary(Activity activity, int requestCode, Fragment fragment){
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // With a fragment the result goes to that fragment's onActivityResult with
            // requestCode, otherwise to the activity. A null activity makes the method do nothing.
            if(fragment != null) fragment.startActivityForResult(Intent.createChooser(intent, ""), requestCode);
            else activity.startActivityForResult(Intent.createChooser(intent, ""), requestCode);
        }
    }

    public static void goPickImageFromCamera(Activity activity, MyFile photoFile, int requestCode, Fragment fragment){
        // A null photoFile is how getMyFileImage reports failure, so it is shown as the camera
        // error instead of launching.
        if (photoFile == null) {
            showOKAlert(activity, activity.getResources().getString(getIDString("STR_TITLE_ERROR", activity)), activity.getResources().getString(getIDString("STR_PRIVACYERROR_CAMERA", activity)), null);
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        // The camera writes the full picture to this Uri instead of returning it in the result
        // Intent, so the image ends up in photoFile.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile.fileUri);
        takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", 1); // 0 = rear, 1 = front
        takePictureIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1); // 0 = rear, 1 = front
        // If no app handles the capture Intent, nothing is launched and no message is shown.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                if(fragment != null) fragment.startActivityForResult(takePictureIntent, requestCode);
                else activity.startActivityForResult(takePictureIntent, requestCode);
            } catch (SecurityException secEx) {
                // A SecurityException, such as a declared but ungranted camera permission, shows
                // the same error as a missing file.
                secEx.printStackTrace();
                showOKAlert(activity, activity.getResources().getString(getIDString("STR_TITLE_ERROR", activity)), activity.getResources().getString(getIDString("STR_PRIVACYERROR_CAMERA", activity)), null);
            }
        }
    }

    /**
     * Hex string for a byte array
     *
     * @param bytes the byte array to convert
     * @return the hex string version of bytes
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static String bytesToHex(byte[] bytes) {
        // Lookup table: index 0 to 15 gives the lowercase hex digit.
        final char[] hexDigit = {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // High nibble first. The & 0x0f drops the sign bits that >> spreads for negative
            // bytes: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0f is 10, giving 'a'. Then 0xAB
            // & 0x0f gives 'b'.
            sb.append(hexDigit[(b >> 4) & 0x0f]);
            sb.append(hexDigit[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Generate a fast repeatable ID for a given string
     * @param text the text to hash
     * @return a repeatable SHA1 string
     * @throws NoSuchAlgorithmException if SHA-1 is not available
     */
    static public String SHA1(String text) throws NoSuchAlgorithmException {
        // Using the char count as the byte count holds because ISO-8859-1 encodes each char as one
        // byte, with characters above U+00FF becoming '?'. The 20-byte digest gives a 40-character
        // result.
        final int len = text.length();
        final MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(text.getBytes(StandardCharsets.ISO_8859_1), 0, len);
        byte[] sha1hash = md.digest();
        return bytesToHex(sha1hash);
    }

    public static void showKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the current state, so a keyboard already showing can be hidden by
        // this call. HIDE_IMPLICIT_ONLY limits such hiding to a keyboard that was not explicitly
        // requested.
        if (imm != null) imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(Context context, IBinder windowToken){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // windowToken has to belong to a window that currently has focus, or nothing is hidden.
        if(imm != null) imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static Bitmap rotateImageIfRequired(ContentResolver contentResolver, Bitmap img, Uri selectedImage) throws java.io.IOException {
        ExifInterface ei;
        // The decoded Bitmap carries no EXIF data, so the orientation tag is read from a fresh
        // stream of the source Uri. Try-with-resources closes that stream once ExifInterface has
        // parsed it. A null stream becomes a NullPointerException.
        try (java.io.InputStream in = Objects.requireNonNull(contentResolver.openInputStream(selectedImage))) {
            ei = new ExifInterface(in);
        }
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only pure rotations are handled. Mirrored or transposed orientations fall to default and
        // return img unchanged. exifToDegrees maps the same three cases to angles.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return TransformationUtils.rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return TransformationUtils.rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return TransformationUtils.rotateImage(img, 270);
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return img;
        }
    }

    /**
     * options.outWidth and outHeight must already hold the source size, as a bounds-only decode
     * leaves them. The factor comes from the shorter side, rounded: 4000x3000 with 1000x1000
     * requested gives 3000 / 1000 = 3. An image already within the request gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height)inSampleSize = Math.round((float) height / (float) reqHeight);
            else inSampleSize = Math.round((float) width / (float) reqWidth);
        }
        return inSampleSize;
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text hashes differently
            // here than in SHA1.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
            {
                // 0xFF & maps the signed byte to 0 to 255, and the loop left-pads to two digits,
                // e.g. 0x0A gives "a" and then "0a". The 16-byte digest yields 32 characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable; callers then get an empty string, not null.
        return "";
    }

    public static double getScreenInches (Context context){
        double screenInches;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Each axis is converted to inches with its own dpi, and the diagonal follows by
            // Pythagoras. For example, 1080x1920 at 440 dpi gives 2.45 and 4.36 inches, about 5.0
            // diagonal.
            float widthInch = dm.widthPixels / dm.xdpi;
            float heightInch = dm.heightPixels / dm.ydpi;
            screenInches = Math.sqrt(Math.pow(widthInch, 2) + Math.pow(heightInch, 2));
        } catch (Throwable t) {
            // Any failure yields 0, so 0 means the size could not be read.
            screenInches = 0;
        }
        return screenInches;
    }

    public static void showYesNoAlert(Context context, String titleAlert, String msgAlert, DialogInterface.OnClickListener ClickYes, DialogInterface.OnClickListener ClickNo){
        if (context != null) {
            // Theme and button labels are looked up by resource name. A missing label name yields
            // id 0, and getString then throws.
            AlertDialog.Builder builder = new AlertDialog.Builder(context, getIDStyle("DialogTheme", context));
            if (titleAlert != null) builder.setTitle(titleAlert);
            builder.setMessage(msgAlert)
                    .setPositiveButton(context.getResources().getString(getIDString("STR_YES", context)), ClickYes)
                    .setNegativeButton(context.getResources().getString(getIDString("STR_NO", context)), ClickNo);

            AlertDialog alert = builder.create();
            alert.show();
            // The width is set after show(), once the dialog's window exists, to 80% of
            // AppSettings.screenWidth. The height is kept from the window's current attributes.
            alert.getWindow().setLayout((int) (AppSettings.screenWidth * 0.8), alert.getWindow().getAttributes().height);
        }
    }

    /**
     * Same construction and sizing as showYesNoAlert with a single OK button. A null title leaves
     * the dialog without one.
     */
    public static void showOKAlert(Context context, String titleAlert, String msgAlert, DialogInterface.OnClickListener ClickOK){
        if ( context != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(context, getIDStyle("DialogTheme", context));
            if (titleAlert != null) builder.setTitle(titleAlert);
            builder.setMessage(msgAlert)
                    .setPositiveButton(context.getResources().getString(getIDString("STR_OK", context)), ClickOK);

            AlertDialog alert = builder.create();
            alert.show();
            alert.getWindow().setLayout((int) (AppSettings.screenWidth * 0.8), alert.getWindow().getAttributes().height);
        }
    }

    public static void playAnimatorFloat(View v, String property, float value, float valueTo, long duration, TimeInterpolator interpolator, AnimatorListenerAdapter listenerAdapter) {
        // property names a setter the animator finds by reflection, e.g. "alpha" calls
        // setAlpha(float). value and valueTo are the start and end values.
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, property, value, valueTo);
        // Wrapping the single animator in an AnimatorSet lets duration, interpolator and listener
        // be set on the set, which passes them to its child. A null interpolator means
        // AccelerateDecelerate.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(duration);
        if (interpolator == null) animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        else animatorSet.setInterpolator(interpolator);
        if (listenerAdapter != null) animatorSet.addListener(listenerAdapter);
        animatorSet.playTogether(animator);
        animatorSet.start();
    }

    public static MyFile getMyFileImage(Context context, boolean useLocalFolder, String PREFIX, String SUFFIX){
        MyFile myFile;
        try {
            // The stamp uses the default locale, pattern year-month-day_hour-minute-second.
            // createTempFile also inserts random digits between prefix and suffix, so two calls
            // within one second still get distinct names.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File imageFile;
            if (SUFFIX == null) SUFFIX = ".jpg";
            if(useLocalFolder) {
                if (PREFIX == null) PREFIX = "FIH_"+stamp;

                //local folder creation if necessary
                File fihDir = new File(Environment.getExternalStorageDirectory(), "FiH");
                if (!fihDir.exists()) {
                    boolean res = fihDir.mkdir();
                    MyLog.d("CREATE APP DIR: " + res);
                }
                imageFile = File.createTempFile(PREFIX,  /* prefix */ SUFFIX,  /* suffix */ fihDir  /* directory */);
            } else {
                if (PREFIX == null) PREFIX = ".JPG_"+stamp + "_";
                // The app-specific external cache directory needs no storage permission from API
                // 19. Index 0 is the primary volume.
                imageFile = File.createTempFile(PREFIX, SUFFIX, ContextCompat.getExternalCacheDirs(context)[0]);
            }

            myFile = new MyFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                myFile.file = imageFile;
                myFile.fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", imageFile);
            } else {
                myFile.file = imageFile;
                myFile.fileUri = Uri.fromFile(imageFile);
            }
            return myFile;
        } catch (Exception ex){
            // Any failure returns null, which goPickImageFromCamera turns into an error alert. The
            // trace prints only when MyLog.LEVEL is exactly Log.ERROR.
            if(MyLog.LEVEL == Log.ERROR) ex.printStackTrace();
            return null;
        }
    }

    /**
     * @param activity The parent activity.
     * @return A point of the screen real dimensions (width,height).
     */
    public static android.graphics.Point getScreenSize(Activity activity){
        // getRealMetrics includes the status and navigation bars, unlike getMetrics, so this is
        // the full panel size.
        DisplayMetrics realMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
        return new android.graphics.Point(realMetrics.widthPixels, realMetrics.heightPixels);
    }

    /**
     * Obtain the Status Bar height in pixels.
     * @param activity Parent Activity.
     * @return The Status Bar height in pixels, or zero when the display has a raw height gap.
     */
    public static int getStatusBarHeight(Activity activity) {
        int result = 0;

        // When the reflective raw height exceeds the usable height, 0 is returned. Otherwise the
        // framework's status_bar_height dimen is used, or 0 if it does not exist.
        if (!hasRawHeightGap(activity)){
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)  result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Obtain the Navigation bar height in pixels.
     * @param activity Parent Activity.
     * @return The  Navigation bar height in pixels or zero whether there is no Navigation bar.
     */
    public static int getNavigationBarHeight(Activity activity) {
        int result = 0;
        boolean hasNavBar = hasNavBar(activity);
        MyLog.d("HAS NAVIGATION BAR: " + hasNavBar);
        if (hasNavBar){
            int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            // The framework dimen is read only when hasNavBar found a gap. Without that dimen, 48
            // dp is scaled by AppSettings.density, e.g. density 2.75 gives 132 px.
            if (resourceId > 0)  result = activity.getResources().getDimensionPixelSize(resourceId);
            else result = (int) (48 * AppSettings.density);
        }

        MyLog.d("NAVIGATION BAR HEIGHT: " + result);
        return result;
    }

    /**
     * Detects a Navigation bar by comparing the real display metrics with the usable ones.
     * @param activity Parent Activity.
     * @return True whether it has the Navigation bar.
     */
    public static boolean hasNavBar(Activity activity) {
        Display d = activity.getWindowManager().getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        // Both axes are compared because the bar can take width instead of height. For example,
        // real 1080x2340 against usable 1080x2214 is a 126 px height gap and returns true.
        return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0 ;
    }

    private static boolean hasRawHeightGap(Activity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rawHeight = 0;
        try {
            // getRawHeight is looked up by reflection. If it cannot be found or invoked, rawHeight
            // stays 0, the difference is not positive, and false is returned.
            Method getRawHeight = Display.class.getMethod("getRawHeight");
            rawHeight = (Integer)getRawHeight.invoke(display);
        }
        catch (Exception e){
            // don't care
        }
        return (rawHeight - display.getHeight()) > 0;
    }

    public static void deleteRecursive(java.io.File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (java.io.File child : fileOrDirectory.listFiles()){
                // delete() removes files and empty directories right away. A non-empty child
                // directory is emptied by the recursive call, whose final delete() then removes
                // it.
                child.delete();
                deleteRecursive(child);
            }
        fileOrDirectory.delete();
    }

    //region Devices and screen management
    public static boolean isFireDevice() {
        // Requires the exact manufacturer string plus "KF" somewhere in the model.
        return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.contains("KF");
    }

    /**
     * Calculate if the screen has a wide, or not
     * @param width screen width
     * @param height screen height
     * @return true -> wide screen, false -> otherwise
     */
    public static boolean isWide(int width, int height) {
        //if we compare the 4/3 and 16/9 ratios, corresponding to 1.333... and 1.777... respectively,
        //then the wide is closer to that 16/9 ratio in value
        float ratio = (float) width / (float) height;
        // True when the ratio is closer to 16/9 than to 4/3, i.e. above their midpoint of about
        // 1.556. 1920x1080 gives 1.78 and true, 1024x768 gives 1.33 and false, and 3:2 gives 1.5
        // and false.
        return Math.abs(ratio - (4f / 3f)) > Math.abs(ratio - (16f / 9f));
    }
    //endregion

    //region GET and reflection
    public static int getIDDrawable(String name, Context context) {
        // Each getID* helper resolves a name to a resource id of one type in the app's own
        // package. An unknown name returns 0, which fails later where the id is used rather than
        // here.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
    public static int getIDString(String name, Context context) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
    public static int getID(String name, Context context) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
    public static int getIDLayout(String name, Context context) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
    public static int getIDAnim(String name, Context context) {
        return context.getResources().getIdentifier(name, "anim", context.getPackageName());
    }
    public static int getIDAnimator(String name, Context context) {
        return context.getResources().getIdentifier(name, "animator", context.getPackageName());
    }

    public static int getIDStyle(String name, Context context) {
        return context.getResources().getIdentifier(name, "style", context.getPackageName());
    }

    public static int getIDRaw(String name, Context context) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }
    public static int getIDColor(String name, Context context) {
        return context.getResources().getIdentifier(name, "color", context.getPackageName());
    }

    public static final int[] getResourceDeclareStyleableIntArray(Context context, String name){
        try {
            // Loads the app package's generated R$styleable class by name and returns the static
            // int[] field called name, the attribute ids of that styleable. Null comes back when
            // no field matches or anything throws, including a missing class.
            Field[] fields = Class.forName(context.getPackageName() + ".R$styleable").getFields();
            for (Field f : fields)
                if (f.getName().equals(name)) return (int[]) f.get(null);
        } catch (Throwable e) {
        }
        return null;
    }
    //endregion

    public static String xorEncrypt(String input, String key){
        // Input bytes in the default charset are XORed with key bytes at indices cycling from 0 to
        // key length minus 2. The result is then Base64-encoded so it is printable; Base64.DEFAULT
        // wraps lines every 76 characters.
        byte[] inputBytes = input.getBytes();
        int inputLen = inputBytes.length;
        byte[] keyBytes = key.getBytes();
        int keyLen = keyBytes.length - 1;

        byte[] output = new byte[inputLen];

        for (int i = 0; i < inputLen; i++) {
            output[i] = (byte) (inputBytes[i] ^ keyBytes[i % keyLen]);
        }
        return new String(Base64.encode(output, Base64.DEFAULT));
    }

    public static String xorDecrypt(String input, String key){
        // XOR is its own inverse, so decoding the Base64 and applying the same key cycle restores
        // the bytes given to xorEncrypt. They become a String in the default charset.
        byte[] inputBytes = Base64.decode(input, Base64.DEFAULT);
        int inputLen = inputBytes.length;
        byte[] keyBytes = key.getBytes();
        int keyLen = keyBytes.length - 1;

        byte[] output = new byte[inputLen];

        for (int i = 0; i < inputLen; i++) {
            output[i] = (byte) (inputBytes[i] ^ keyBytes[i % keyLen]);
        }
        return new String(output);
    }

    /**
     * Example: 1500 at scale 1000 gives scaledV 15, prev 1 and last 5, so "1.5k". 12345 gives 123
     * and prev 12, so "12k". 2000 gives 20 and last 0, so "2k".
     */
    @SuppressLint("DefaultLocale")
    private static String formatScaled(long value, long scale, String suffix) {
        //Get the scaled value keeping one decimal digit (integer division truncates)
        long scaledV = value / (scale / 10);
        //Take the integer part and module with it to extract the decimal part
        long prev = scaledV / 10;
        long last = scaledV % 10;
        //If last decimal is not 0 and integer part is less than 10 show the decimal
        if (last != 0 && prev < 10)
            return String.format("%d.%d%s", scaledV / 10, scaledV % 10, suffix);
        else return String.format("%d%s", scaledV / 10, suffix);
    }

    public static String Xlat(long value) {
        // Each band passes the scale of its lower bound. Values from 10^18 up, Long.MAX_VALUE
        // included, use "u", e.g. "9.2u". Negative values are below 1000 and print as is.
        if (value < 1000) return Long.toString(value);
        if (value < 1000000) return formatScaled(value, 1000, "k");
        if (value < 1000000000) return formatScaled(value, 1000000, "m");
        if (value < 1000000000000L) return formatScaled(value, 1000000000, "b");
        if (value < 1000000000000000L) return formatScaled(value, 1000000000000L, "t");
        if (value < 1000000000000000000L) return formatScaled(value, 1000000000000000L, "q");
        return formatScaled(value, 1000000000000000000L, "u");
    }

    public static String getDistanceStringWithVerbose(double distance) {
        String distanceStr;
        // distance is in meters. Metric shows whole meters under 1000, km with one decimal under
        // 5000, then whole km. The cast binds before the division, so 7800 gives 7800 / 1000 = 7
        // km.
        if (isMetricSystem()) { //Use the metric system
            // Locale.US keeps '.' as the decimal separator whatever the device language.
            if (distance < 1000) distanceStr = String.format(Locale.US, "%d meter away", (int) distance);
            else if (distance < 5000) distanceStr = String.format(Locale.US, "%.1f km away", distance / 1000.0);
            else distanceStr = String.format(Locale.US, "%d km away", (int) distance / 1000);
        } else { // Use the imperial system
            // 0.000621371192 converts meters to miles. Under 0.1 mile the value is shown in feet:
            // 100 m is 0.0621 mi, times 5280 is "328.08 feet away".
            double milesFloat = distance * 0.000621371192;
            if (milesFloat < 0.1) distanceStr = String.format(Locale.US, "%.2f feet away", milesFloat * 5280.0);
            else if (milesFloat < 10) distanceStr = String.format(Locale.US, "%.1f miles away", milesFloat);
            else distanceStr = String.format(Locale.US, "%d miles away", (int) milesFloat);
        }
        return distanceStr;
    }

    public static String getDistanceString(double distance) {
        String distanceStr;
        // Same bands and conversions as getDistanceStringWithVerbose, with short unit names.
        if (isMetricSystem()) { //Use the metric system
            if (distance < 1000) distanceStr = String.format(Locale.US, "%d m", (int) distance);
            else if (distance < 5000) distanceStr = String.format(Locale.US, "%.1f km", distance / 1000.0);
            else distanceStr = String.format(Locale.US, "%d km", (int) distance / 1000);
        } else { // Use the imperial system
            double milesFloat = distance * 0.000621371192;
            if (milesFloat < 0.1) distanceStr = String.format(Locale.US, "%.2f ft", milesFloat * 5280.0);
            else if (milesFloat < 10) distanceStr = String.format(Locale.US, "%.1f mi", milesFloat);
            else distanceStr = String.format(Locale.US, "%d mi", (int) milesFloat);
        }
        return distanceStr;
    }

    public static String formatDate(Date date, Context context) {
        // The date format follows the locale of the context's configuration rather than the JVM
        // default.
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, context.getResources().getConfiguration().locale);
        return format.format(date.getTime());
    }

    public static String formatTime(Date date, Context context) {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT, context.getResources().getConfiguration().locale);
        return format.format(date.getTime());
    }

    public static String formatDateTime(Date date, Context context) {
        // Unlike formatDate and formatTime, this uses the JVM default locale; context is not read.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        return format.format(date.getTime());
    }

    public static boolean isMetricSystem() {
        // An empty country code, as in a language-only locale, counts as metric.
        String countryCode = Locale.getDefault().getCountry();
        // These countries use the Imperial System
        return !"US".equals(countryCode) && !"LR".equals(countryCode) && !"MM".equals(countryCode);
    }

    public static int exifToDegrees(int exifOrientation) {
        // Same three rotations as rotateImageIfRequired. Every other value, mirrored ones
        // included, gives 0.
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        return 0;
    }
}
