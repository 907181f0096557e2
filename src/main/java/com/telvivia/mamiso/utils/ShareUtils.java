/*
 * Sends a title, description and link to the WeChat, QQ or Weibo client as an ACTION_SEND text
 * intent aimed at that client's package, and for WeChat at a chat or moments activity. A bitmap,
 * when given, is first saved to the media store and attached as an image stream. The install
 * checks ask PackageManager for the package, and getGreyImageFromDrable makes a greyscale copy of
 * an icon.
 */
package com.telvivia.mamiso.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Shares a link to the WeChat, QQ and Weibo clients with ACTION_SEND intents.
 */
public class ShareUtils {

    private static final String WX = "com.tencent.mm";
    private static final String QQ = "com.tencent.mobileqq";
    private static final String WEIBO = "com.sina.weibo";

    private Activity activity;

    public ShareUtils(Activity activity) {
        this.activity = activity;
    }

    public boolean isWXAppInstalled() {
        return isInstalled(activity, WX);
    }

    public boolean isQQClientAvailable(Context context) {
        return isInstalled(context, QQ);
    }

    public boolean isWeiboAppInstalled() {
        return isInstalled(activity, WEIBO);
    }

    private static boolean isInstalled(Context context, String pkg) {
        try {
            // Throws NameNotFoundException when the package is absent, which is read as not
            // installed.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A grey copy of the drawable, for clients that are not installed.
     */
    public static Bitmap getGreyImageFromDrable(Drawable drawable) {
        // Bitmap.createBitmap throws for a width or height of 0 or less, so the drawable needs an
        // intrinsic size; a ColorDrawable, for example, reports -1.
        int w = drawable.getIntrinsicWidth(), h = drawable.getIntrinsicHeight();
        Bitmap src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(src));
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps each pixel to its luminance grey and keeps its alpha.
        cm.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawBitmap(src, 0, 0, paint);
        return bmp;
    }

    public void shareQQ(String url, String title, String desc, String picUrl) {
        send(QQ, null, url, title, desc, null);
    }

    public void shareToQzone(String url, String title, String desc, String picUrl) {
        send(QQ, null, url, title, desc, null);
    }

    /**
     * flag 0: a chat, 1: the moments.
     */
    public void shareWeixin(int flag, String url, String title, String desc, String picUrl) {
        // 0 opens the chat activity; any other value opens the moments activity.
        send(WX, flag == 0 ? "com.tencent.mm.ui.tools.ShareImgUI" : "com.tencent.mm.ui.tools.ShareToTimeLineUI",
                url, title, desc, null);
    }

    public void shareWeibo(String url, String title, String desc, Bitmap bitmap) {
        send(WEIBO, null, url, title, desc, bitmap);
    }

    private void send(String pkg, String cls, String url, String title, String desc, Bitmap bitmap) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // A title "A", desc "B" and url "u" give "A\nB\nu"; a null part appears as the text
        // "null".
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + desc + "\n" + url);
        intent.setPackage(pkg);
        if (cls != null) {
            // Naming the activity makes the intent explicit; if that activity does not exist,
            // startActivity throws ActivityNotFoundException and the toast below is shown.
            intent.setClassName(pkg, cls);
        }
        if (bitmap != null) {
            try {
                String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, title, desc);
                if (uri != null) {
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
                }
            } catch (Exception e) {
                // no picture then, the text is still shared
            }
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.ShowShortToast("未安装该应用");
        }
    }
}
