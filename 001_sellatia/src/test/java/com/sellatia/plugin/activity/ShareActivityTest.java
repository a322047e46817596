/*
 * Drives the share screen under Robolectric against a TestServer. open stores uid, user_token and
 * base_url as show would, starts the screen with an item id and a profit, waits for the loading
 * dialog to close, and returns the form that was posted. The tests then check how the share info
 * fills the text, prices and picture slots, and that errors leave the layout as it was. They also
 * cover copying to the clipboard, the pair of radios, and the share popup, whose targets send a
 * cached image through a FileProvider Intent to an installed app. Each test gets a fresh server
 * and FileProvider cache.
 */
package com.sellatia.plugin.activity;

import static com.sellatia.plugin.TestServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sellatia.plugin.Config;
import com.sellatia.plugin.R;
import com.sellatia.plugin.TestServer;
import com.sellatia.plugin.util.SPUtil;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private TestServer server;
    private ShareActivity activity;

    /**
     * A 40 by 30 PNG that the server sends for every GET, so that pictures decode and the
     * chosen-picture test can expect a width of 40.
     */
    private static byte[] picture() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * errno selects a success reply (0) or an error reply; both itempic entries point at the test
     * server, so the picture views load real bytes.
     */
    private String info(int errno) {
        return "{\"errno\":" + errno + ",\"data\":{\"itemtitle\":\"好物\",\"tkl\":\"￥AbC￥\",\"itemprice\":\"30\",\"itemendprice\":\"20\","
                + "\"qrcode\":\"https://s.click.taobao.com/x\",\"itempic\":[\"" + server.baseUrl() + "/pic/0.png\",\"" + server.baseUrl() + "/pic/1.png\"]}}";
    }

    /**
     * Opens the screen as WebviewActivity opens it, after show stored the user and the server's
     * address, and waits for the share info.
     */
    private Map<String, String> open(int errno) throws Exception {
        server = new TestServer(picture());
        server.reply = info(errno);
        Application application = RuntimeEnvironment.getApplication();
        SPUtil.getInstance().putString(application, "uid", "7");
        SPUtil.getInstance().putString(application, "user_token", "t7");
        SPUtil.getInstance().putString(application, "base_url", server.baseUrl());
        // The id comes back in the post as itemid, and the profit extra becomes the profit line of
        // the share text.
        Intent intent = new Intent(application, ShareActivity.class).putExtra("id", "522855154430").putExtra("profit", "3.5");
        activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // The dialog must already exist, since the wait below reads the latest dialog on every
        // round.
        assertNotNull(ShadowDialog.getLatestDialog());
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Waiting on the dialog ties this poll to the screen having handled the reply; it still
        // gives null if no post arrived.
        return server.posts.poll();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering a PackageInfo with the shadow package manager is what makes a share target
        // count as installed.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Opens the share popup and taps target in it.
     */
    private PopupWindow share(int target) {
        activity.findViewById(R.id.btn_share).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // While the popup shows, the window is dimmed to alpha 0.5; the share tests check that it
        // returns to 1.0 afterwards.
        assertEquals(0.5f, activity.getWindow().getAttributes().alpha, 0);
        popup.getContentView().findViewById(target).performClick();
        return popup;
    }

    /**
     * FileProvider keeps the cache folder of the first test that shared; each test has its own.
     */
    @Before
    public void forgetSharedFolders() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /**
     * The width of the image that the last share saved.
     */
    private int sharedWidth() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the image header, so outWidth is filled without decoding
        // pixels.
        options.inJustDecodeBounds = true;
        // share/share.jpg under the cache folder is the file that the shared content URI names.
        BitmapFactory.decodeFile(new File(activity.getCacheDir(), "share/share.jpg").getPath(), options);
        return options.outWidth;
    }

    @After
    public void stopServer() {
        // Every test begins with open, which creates the server, so there is always one to stop.
        server.stop();
    }

    @Test
    public void shareInfoFillsTheScreen() throws Exception {
        Map<String, String> form = open(0);

        assertEquals(Config.SHARE_INFO, form.get("path"));
        assertEquals("522855154430", form.get("itemid"));
        assertEquals("7", form.get("uid"));
        assertEquals("t7", form.get("user_token"));
        // The content joins itemtitle and tkl, then adds lines with itemprice 30, itemendprice 20
        // and the profit extra 3.5.
        assertEquals("好物￥AbC￥\n【在售价】30元\n【券后价】20元\n【用优邻生活再省】3.5元\n或復·制这段描述后到👉淘♂寳♀👈", text(R.id.et_content));
        assertEquals("好物", text(R.id.tv_product_title));
        assertEquals("20", text(R.id.tv_price));
        assertEquals("天猫价 ￥30", text(R.id.tv_o_price));
        assertEquals("奖励预估收益：3.5元", text(R.id.tv_profit));
        // The two itempic entries show the first two picture slots and leave the third hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crl_item1).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crl_item2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.crl_item3).getVisibility());
        for (int id : new int[]{R.id.iv_qrcode, R.id.riv_image, R.id.riv_image2}) {
            ImageView image = activity.findViewById(id);
            // Pictures load asynchronously from the server, so each view is awaited before its
            // drawable is checked.
            idleUntil(() -> image.getDrawable() != null);
            assertNotNull(image.getDrawable());
        }
    }

    @Test
    public void errorsLeaveTheScreenAsLaidOut() throws Exception {
        // With errno 1 the text stays empty and the picture slots stay hidden.
        open(1);
        assertEquals("", text(R.id.et_content));
        assertEquals(View.GONE, activity.findViewById(R.id.crl_item1).getVisibility());

        server.status = 500;
        server.reply = "";
        // A fresh screen is built from the same Intent, so the same id and profit meet an HTTP 500
        // with an empty body.
        activity = Robolectric.buildActivity(ShareActivity.class, activity.getIntent()).setup().get();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("", text(R.id.et_content));
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() throws Exception {
        open(0);
        activity.findViewById(R.id.btn_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(R.id.et_content), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void picturesKeepOneChecked() throws Exception {
        open(0);
        RadioButton first = activity.findViewById(R.id.rb_check1);
        RadioButton second = activity.findViewById(R.id.rb_check2);
        // Clicking either radio unchecks the other, in both directions.
        second.performClick();
        assertTrue(second.isChecked());
        assertFalse(first.isChecked());
        first.performClick();
        assertTrue(first.isChecked());
        assertFalse(second.isChecked());
    }

    @Test
    public void eachTargetSendsTheSnapshotToItsApp() throws Exception {
        open(0);
        // Each row pairs a target's package with the screen class its Intent must name; ids lists
        // the popup entries in the same order.
        String[][] targets = {
                {"com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"},
                {"com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"},
                {"com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"},
                {"com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity"}};
        int[] ids = {R.id.ll_wechat, R.id.ll_wechat_friend, R.id.ll_qq, R.id.ll_qzone};
        for (int i = 0; i < ids.length; i++) {
            // Each package is installed before its share, so no target falls into the missing-app
            // toast.
            install(targets[i][0]);
            PopupWindow popup = share(ids[i]);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(targets[i][1], sent.getComponent().getClassName());
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream is a content URI under the app's FileProvider authority, pointing at the
            // cached share.jpg.
            assertEquals("content://com.sellatia.hybrid.fileprovider/share/share.jpg", image.toString());
            assertFalse(popup.isShowing());
            assertEquals(1.0f, activity.getWindow().getAttributes().alpha, 0);
        }
        // With no picture chosen, the saved image is a snapshot as wide as the rl_share_image
        // layout.
        assertEquals(activity.findViewById(R.id.rl_share_image).getWidth(), sharedWidth());
    }

    @Test
    public void aChosenPictureIsSentInsteadOfTheSnapshot() throws Exception {
        open(0);
        install("com.tencent.mm");
        // Checking the second radio makes the share send a server picture, 40 pixels wide from
        // picture(), instead of the snapshot.
        activity.findViewById(R.id.rb_check2).performClick();
        PopupWindow popup = share(R.id.ll_wechat);
        // This path closes the popup asynchronously, so the test waits before it reads the started
        // Intent.
        idleUntil(() -> !popup.isShowing());
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(40, sharedWidth());
    }

    @Test
    public void aMissingAppGetsAToastAndCancelCloses() throws Exception {
        open(0);
        activity.findViewById(R.id.rb_check2).performClick();
        // No package is installed for this target, so the share shows a toast and starts nothing.
        PopupWindow shared = share(R.id.ll_qq);
        idleUntil(() -> !shared.isShowing());
        assertEquals("您还没有安装QQ", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // tv_cancel closes the popup and restores full window alpha.
        PopupWindow cancelled = share(R.id.tv_cancel);
        idleUntil(() -> !cancelled.isShowing());
        assertFalse(cancelled.isShowing());
        assertEquals(1.0f, activity.getWindow().getAttributes().alpha, 0);
    }

    @Test
    public void backCloses() throws Exception {
        open(0);
        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
