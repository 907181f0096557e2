/*
 * Compares the installed version code with versionCode from the update JSON and, when that is
 * higher, shows a dialog whose confirm button opens the download url. The context must be able to
 * show a dialog, such as an activity.
 */
package com.telvivia.mamiso.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Offers a newer version from the update JSON (versionCode, versionName, desc, url).
 */
public class UpdateManager {

    private Context context;
    private JSONObject updateJson;

    public UpdateManager(Context context, JSONObject updateJson) {
        this.context = context;
        this.updateJson = updateJson;
    }

    public void checkUpdate(boolean showLatestToast) {
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // Without the installed version, nothing is shown, not even the toast.
            return;
        }
        // A null JSON or missing versionCode counts as no update. With 12 installed, 13 opens the
        // dialog; 12 only shows the toast when showLatestToast is true.
        if (updateJson != null && updateJson.optInt("versionCode", 0) > installed) {
            final String url = updateJson.optString("url");
            new AlertDialog.Builder(context)
                    .setTitle(updateJson.optString("versionName"))
                    .setMessage(updateJson.optString("desc"))
                    .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the url in whichever app handles ACTION_VIEW; a missing url
                            // becomes an empty string.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    })
                    .setNegativeButton("以后再说", null)
                    .show();
        } else if (showLatestToast) {
            ToastUtils.ShowShortToast("已是最新版本");
        }
    }
}
