/*
 * Shares a bitmap as a JPEG with a fixed activity of WeChat, QQ or QZone. Each public method only
 * names the target package, the activity and the app name for the toast, then calls shareImage.
 * shareImage checks the install, writes one cache file, wraps it in a content URI and starts the
 * target.
 */
package com.sellatia.plugin.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sends an image to the share screen of WeChat, QQ or QZone with ACTION_SEND. The image is saved in
 * the cache and handed on through the app's FileProvider ("<package>.fileprovider").
 */
public class NativeShareTool {
    private final Context context;

    private NativeShareTool(Context context) {
        this.context = context;
    }

    public static NativeShareTool getInstance(Context context) {
        return new NativeShareTool(context);
    }

    public void shareWechatFriend(Bitmap bitmap) {
        shareImage("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI", "微信", bitmap);
    }

    public void shareWechatMoment(Bitmap bitmap) {
        shareImage("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", "微信", bitmap);
    }

    public void shareImageToQQ(Bitmap bitmap) {
        shareImage("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", "QQ", bitmap);
    }

    public void shareImageToQQZone(Bitmap bitmap) {
        shareImage("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity", "QQ空间", bitmap);
    }

    private void shareImage(String packageName, String className, String appName, Bitmap bitmap) {
        if (!MTools.isInstalled(context, packageName)) {
            Toast.makeText(context, "您还没有安装" + appName, Toast.LENGTH_SHORT).show();
            return;
        }
        // Every share writes the same path, so each call overwrites the previous image; mkdirs
        // does nothing when the directory already exists.
        File file = new File(context.getCacheDir(), "share/share.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            // A failed write or close returns here, so no intent is sent pointing at a partial
            // file.
            Log.e("TAG", "" + e.getMessage());
            return;
        }
        // The authority must match a FileProvider declared for this app whose paths cover this
        // cache file, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(packageName, className));
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // The read grant lets the target app open the content URI, and NEW_TASK allows starting it
        // from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
