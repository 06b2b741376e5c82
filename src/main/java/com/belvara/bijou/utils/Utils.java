/*
 * Static helpers for validating email text, putting product sizes into display order, guessing
 * whether the user is in the UK, converting dp, dates and screen size, drawing a count on the bag
 * icon, and loading, caching or sharing images with Glide. The only state kept is the compiled
 * email pattern. The methods are independent except that shareImage saves its loaded bitmap
 * through getLocalBitmapUri before sending that file's Uri in a share Intent. Glide loads finish
 * asynchronously, so the image methods return at once and do their work in callbacks.
 */
package com.belvara.bijou.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.davemorrissey.labs.subscaleview.ScaleImageView;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.ProductSizeStock;
import com.belvara.bijou.data.model.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    private static Pattern mEmailPattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[" +
            "A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    public static final boolean checkEmail (String inputEmail) {
        Matcher matcher = mEmailPattern.matcher(inputEmail.trim());

        return matcher.matches();
    }

    /**
     * Reorders the list in place, and lists with zero or one entry are left as they are. Only the
     * first entry decides the strategy: if its comparison key is non-empty, every entry is sorted
     * by key ignoring case; otherwise the list is rebuilt in fixed letter-size order.
     */
    public static void sortSizes(ArrayList<ProductSizeStock> sizes) {

        if (sizes.size() > 1) {

            if (sizes.get(0).getSize().forCompare().length() > 0) {
                Collections.sort(sizes, new Comparator<ProductSizeStock>() {
                    @Override
                    public int compare(ProductSizeStock lhs, ProductSizeStock rhs) {
                        // This is a plain string comparison, so keys order character by character
                        // and "10" sorts before "8".
                        return lhs.getSize().forCompare().compareToIgnoreCase(rhs.getSize().forCompare());
                    }
                });
            } else {
                Size[] orderedSizes = new Size[]{
                        new Size("XXXS"),
                        new Size("XXS"),
                        new Size("XS"),
                        new Size("S"),
                        new Size("S/M"),
                        new Size("M"),
                        new Size("M/L"),
                        new Size("L"),
                        new Size("XL"),
                        new Size("XXL"),
                        new Size("XXXL")
                };

                ArrayList<ProductSizeStock> orderedSizeList = new ArrayList<ProductSizeStock>();

                // Walks the fixed order and takes the first entry equal to each size, so [L, S, M]
                // becomes [S, M, L]. Entries matching none of the listed sizes are dropped, and of
                // duplicates only the first is kept.
                for (Size size : orderedSizes) {
                    for (ProductSizeStock productSizeStock : sizes) {
                        if (productSizeStock.getSize().equals(size)) {
                            orderedSizeList.add(productSizeStock);
                            break;
                        }
                    }
                }

                // If nothing matched, the original list is kept rather than being emptied.
                if (orderedSizeList.size() > 0) {
                    sizes.clear();
                    sizes.addAll(orderedSizeList);
                }
            }
        }
    }

    /**
     * Returns true at once when the SIM country is gb. Otherwise it needs both a device locale
     * whose country is GB or US and a default time zone equal to one of the listed zones. A US
     * locale with Europe/London gives true, and a GB locale with Europe/Paris gives false.
     */
    public static boolean isUserInUK(final Context context) {

        boolean result = false;

        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Check SIM first
        String countryCode = telManager.getSimCountryIso();
        if (countryCode != null && !countryCode.isEmpty() && countryCode.toLowerCase().equals("gb")) {
            // SIM country code is correct, jump out early
            return true;
        }

        // If no SIM code found, check the other methods
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        Locale locale = config.locale;
        TimeZone tz = TimeZone.getDefault();

        // Check if locale is set to GB or US
        if (locale.getCountry().equals(Locale.UK.getCountry())
                || locale.getCountry().equals(Locale.US.getCountry())) {
            // If locale is correctly set to GB or US, move forward with further checks
            result = (tz.equals(TimeZone.getTimeZone("GMT"))
                    || tz.equals(TimeZone.getTimeZone("GB"))
                    || tz.equals(TimeZone.getTimeZone("GMT+0"))
                    || tz.equals(TimeZone.getTimeZone("GMT-0"))
                    || tz.equals(TimeZone.getTimeZone("GMT0"))
                    || tz.equals(TimeZone.getTimeZone("Greenwich"))
                    || tz.equals(TimeZone.getTimeZone("UTC"))
                    || tz.equals(TimeZone.getTimeZone("Europe/London")));
        }


        return result;
    }

    /**
     * Scales by the screen's physical horizontal dpi relative to the 160 dpi baseline, then
     * rounds: with xdpi 320, 10 dp becomes 20 px.
     */
    public static int dpToPx(int dp, Context context){
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    public static int[] getScreenDimensions(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        return new int[]{ size.x, size.y };
    }

    /**
     * A new formatter is built on each call, so no instance is shared between threads. Locale.UK
     * fixes month and day names, and UTC makes the same Date give the same text on any device.
     */
    public static String convertDateToFormat(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.UK);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(date);
    }

    /**
     * The argument goes straight to the Date constructor, so it must be milliseconds since the
     * epoch, not seconds.
     */
    public static Date getDateFromUnixTime(long unixTimestamp) {
        return new Date(unixTimestamp);
    }

    public static long getCurrentTimeInMilliseconds() {
        return System.currentTimeMillis();
    }

    public static Bitmap getBagIcon(Context context, int numberOfItems, int resourceId) {

        Bitmap bagIcon = BitmapFactory.decodeResource(context.getResources(), resourceId);

        Resources r = context.getResources();
        float px = r.getDisplayMetrics().density;

        // Decoded resource bitmaps are immutable and Canvas needs a mutable one, so drawing
        // happens on an ARGB_8888 copy and the resource is left unchanged.
        Bitmap mutableBitmap = bagIcon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(r.getColor(R.color.bag_counter));
        // The text size is 10 dp in pixels, for example 20 px at density 2.
        paint.setTextSize((int) (10 * px));

        String text = "" + numberOfItems;
        Rect r2 = new Rect();
        paint.getTextBounds(text, 0, text.length(), r2);
        // Centres the text using its measured bounds. For a 48×48 bitmap and bounds 12 wide by 14
        // high, x is 18 and y is 31; at density 2 the draw call adds 8, putting the baseline at
        // 39.
        int x = (mutableBitmap.getWidth() - r2.width())/2;

        int y = (mutableBitmap.getHeight() + r2.height() ) / 2;

        canvas.drawText(text, x, y + (int) (4 * px), paint);
        return mutableBitmap;
    }

    public static Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        try {
            File file =  new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "share_image.png");
            // Creates the Downloads folder if it is missing, so opening the stream does not fail
            // on a missing directory.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 is ignored.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            bmpUri = Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }

    /**
     * Loads imageUrl into view scaled to fit inside width×height, and caches both the downloaded
     * source and the resized result on disk. Later the listener hides progressView and calls
     * onSuccess or onFail. Both may be null.
     */
    public static void loadImage(Context context, final ImageView view, int width, int height, String imageUrl, final View progressView, final OnImageLoaded onImageLoaded) {
        Glide.with(context).load(imageUrl).fitCenter().override(width, height).diskCacheStrategy(DiskCacheStrategy.ALL).listener(new RequestListener<Object, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, Object model, Target<GlideDrawable> target, boolean isFirstResource) {
                if (e != null)
                    e.printStackTrace();

                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }

                if (onImageLoaded != null) {
                    onImageLoaded.onFail();
                }

                // Returning false leaves Glide to finish the failure on the target as usual, such
                // as showing an error drawable.
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, Object model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                if (progressView != null) {
                    progressView.setVisibility(View.GONE);
                }

                if (onImageLoaded != null) {
                    onImageLoaded.onSuccess();
                }

                // Returning false lets Glide set the drawable on view itself.
                return false;
            }
        }).into(view);
    }

    /**
     * Decodes imageUrl as a Bitmap sized to width×height. When it arrives, this hides progressView
     * and hands the bitmap to the ScaleImageView.
     */
    public static void getImageBitmap(Context context, final ScaleImageView view, int width, int height, String imageUrl, final View progressView) {
        Glide.with(context).load(imageUrl).asBitmap().into(new SimpleTarget<Bitmap>(width, height) {
                                                               @Override
                                                               public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                                                                   if (progressView != null) {
                                                                       progressView.setVisibility(View.GONE);
                                                                   }
                                                                   view.setImageBitmap(bitmap);
                                                               }
                                                           }
        );
    }

    /**
     * Loads the image without transformation or animation and saves it through getLocalBitmapUri.
     * It then opens the system chooser with an ACTION_SEND intent carrying the file Uri, subject
     * and text. If saving returns null, a Toast is shown instead.
     */
    public static void shareImage(final Activity activity, int width, int height, String imageUrl, final String shareSubject, final String shareText) {
        SimpleTarget target = new SimpleTarget<Bitmap>(width, height) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
                Uri bmpUri = getLocalBitmapUri(bitmap);

                if (bmpUri != null) {
                    // Construct a ShareIntent with link to image
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                    shareIntent.putExtra(Intent.EXTRA_TEXT,shareText);
                    shareIntent.setType("image/*");
                    // Launch sharing dialog for image
                    activity.startActivity(Intent.createChooser(shareIntent, "Share Product"));
                } else {
                    // ...sharing failed, handle error
                    Toast.makeText(activity, "Couldn't share item, please try again", Toast.LENGTH_SHORT).show();
                }
            }
        };
        Glide.with(activity).load(imageUrl).asBitmap().dontTransform().dontAnimate()
                .into(target);
    }

    /**
     * Downloads the image at its original size into Glide's cache without showing it, so a later
     * load of the same URL can skip the download.
     */
    public static void preLoadImage(Context context, String imageUrl) {
        Glide.with(context).load(imageUrl).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
    }

    public interface OnImageLoaded {
        void onSuccess();
        void onFail();
    }

    /**
     * The view must already have non-zero width and height, because Bitmap.createBitmap rejects
     * zero dimensions.
     */
    public static Bitmap viewToBitmap(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Lay the view out at its current bounds
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        //Draw the view inside the canvas
        view.draw(canvas);
        //Return the bitmap
        return returnedBitmap;
    }
}
