/*
 * Each test runs the app's real activities and bridge through AppLaunch against StubServers, with
 * the ad SDK reset before every test. It then checks what reached the stats server, the screen,
 * the toasts and the messages logged for the game. The control answer is chosen per test by
 * writing a switches file, and the game screen's ad probabilities are forced to 100. Time-based
 * rules are crossed by counting AppLaunch.settle calls, each worth 1.5 s of looper time.
 */
package com.mivelio.jimu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ad.adcoresdk.manager.AdManager;
import com.ad.adcoresdk.manager.ReadAssetsConfig;
import com.ad.adcoresdk.tools.SharedPreferencesTools;
import com.mivelio.jimu.utils.HttpUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.StubServers;

/**
 * The app's jobs, through the app's own classes as the app joins them, against the stub servers.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The ANDROID_ID that AppLaunch.launch installs, which every stat carries as deviceid.
     */
    private static final String DEVICE = "9774d56d682e549c";
    /**
     * Passed as event data to rewardVideo; the reward answer comes back as a UnitySendMessage to
     * ADStrategy.VideoAdvPlayResult.
     */
    private static final String REWARD = "ADStrategy,VideoAdvPlayResult";

    @Before
    public void newProcess() throws Exception {
        // start returns at once when the servers already run, so only the first test binds the
        // ports.
        StubServers.start();
        // Tests that call control point this at a temp file, so it is put back before each test.
        StubServers.controlFile = "stubs/control.json";
        StubServers.stats.clear();
        noAd();
    }

    /** The ad SDK as a new process has it, with no ad loaded yet. */
    private static void noAd() throws Exception {
        Field ads = AdManager.class.getDeclaredField("instance");
        ads.setAccessible(true);
        // Nulling the singleton makes the next getInstance build a fresh AdManager, whose hasAd
        // stays false until init runs.
        ads.set(null, null);
    }

    private static void control(String switches) throws Exception {
        Path file = Files.createTempFile("control", ".json");
        Files.write(file, switches.getBytes(StandardCharsets.UTF_8));
        // The control server reads this file at each request, so a test may switch answers between
        // launches.
        StubServers.controlFile = file.toString();
    }

    /** The ad stats the stats server received, as advType/advEvent. */
    private static List<String> adStats() {
        List<String> events = new ArrayList<>();
        for (Map<String, String> form : StubServers.stats) {
            // opc 1 marks an ad stat; the login stat sent at launch has opc 2.
            if ("1".equals(form.get("opc"))) {
                events.add(form.get("advType") + "/" + form.get("advEvent"));
            }
        }
        return events;
    }

    /** What the game was sent through UnitySendMessage. */
    private static List<String> unity() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // UnityPlayer.UnitySendMessage logs under tag Unity with this prefix.
            if (item.msg.startsWith("UnitySendMessage")) {
                sent.add(item.msg);
            }
        }
        return sent;
    }

    private static String event(String id, String data) throws Exception {
        String answer = Event.SendEventToNative(id, data);
        // Settling after the call lets the answer's threads, views and activity starts take effect
        // before the test looks.
        AppLaunch.settle();
        return answer;
    }

    /** The game screen, with the ad probabilities the control server would give. */
    private static UnityPlayer game() throws Exception {
        // canPlayAdv(100) is always true, since nextInt(100) never reaches 100.
        SplashActivity.bannerProbability = SplashActivity.interstitialProbability = SplashActivity.rewardVideoProbability = 100;
        // Opens the game screen directly, skipping launch, permissions and splash.
        AppLaunch.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        AppLaunch.settle();
        return ((MainActivity) AppLaunch.current).mUnityPlayer;
    }

    @Test
    public void launchAsksPermissionsAndSendsTheLoginStat() throws Exception {
        AppLaunch.launch(true);
        assertTrue(AppLaunch.current instanceof SplashActivity);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(AppLaunch.current).getLastRequestedPermission().requestedPermissions));
        // The launch screen is put in immersive mode.
        assertNotEquals(0, AppLaunch.current.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertEquals(BuildConfig.yehuo_sdk_channel, ReadAssetsConfig.keyChannel);
        assertEquals(BuildConfig.yehuo_sdk_product, ReadAssetsConfig.keyProduct);
        // The first form posted is the login stat: opc 2 with partner id 9 and the device id.
        assertEquals(Map.of("opc", "2", "partnerid", "9", "deviceid", DEVICE), StubServers.stats.get(0));
    }

    @Test
    public void deniedPermissionsToastAndFetchTheControlAllTheSame() throws Exception {
        // A control file with no entry for the channel makes the server answer result 1.
        control("{}");
        AppLaunch.launch(false);
        assertEquals("获取权限失败", ShadowToast.getTextOfLatestToast());
        assertTrue(AppLaunch.current instanceof MainActivity);
    }

    @Test
    public void privacyDialogAgreedThenSplashAdThenGame() throws Exception {
        AppLaunch.launch(true);
        assertEquals(Arrays.asList("Refuse", "Agree"), AppLaunch.shown().subList(2, 4));
        AppLaunch.tap("Agree");
        AppLaunch.settle();
        assertFalse(SharedPreferencesTools.getIsShowPrivacyDialog(AppLaunch.current));
        // After Agree, the splash ad panel is the container's one child.
        assertEquals(1, ((FrameLayout) AppLaunch.current.findViewById(R.id.splash_container)).getChildCount());
        AppLaunch.tap("AD");
        AppLaunch.tap("Close");
        AppLaunch.settle();
        assertTrue(AppLaunch.current instanceof MainActivity);
        assertEquals(Arrays.asList("splash/request", "splash/show", "splash/click"), adStats());
        assertEquals(Map.of("opc", "1", "advType", "splash", "advEvent", "request", "partnerid", "9", "deviceid", DEVICE),
                StubServers.stats.get(1));
    }

    @Test
    public void controlAnswersMalformedNoDialogAndUnknownChannel() throws Exception {
        // An empty switches object for the channel still shows the privacy dialog.
        control("{\"test_bbajm\":{}}");
        AppLaunch.launch(true);
        assertTrue(AppLaunch.shown().contains("Agree"));
        // PrivacyDialog "0" skips the dialog and SplashProbability 100 shows the splash ad
        // straight away, so its texts are the whole screen.
        control("{\"test_bbajm\":{\"PrivacyDialog\":\"0\",\"SplashProbability\":100}}");
        AppLaunch.launch(true);
        assertEquals(Arrays.asList("AD", "Skip", "Close"), AppLaunch.shown());
        // With no entry for the channel, the launch reaches the game without any ad stat.
        control("{}");
        StubServers.stats.clear();
        AppLaunch.launch(true);
        assertTrue(AppLaunch.current instanceof MainActivity);
        assertEquals(Collections.emptyList(), adStats());
    }

    @Test
    public void splashGoesOnWithoutAdOnSdkAnswer101OrProbabilityZero() throws Exception {
        AppLaunch.launch(true);
        ((SplashActivity) AppLaunch.current).mHandler.sendEmptyMessage(101);
        AppLaunch.settle();
        assertTrue(AppLaunch.current instanceof MainActivity);
        // With the dialog off and no SplashProbability, no splash ad is requested.
        control("{\"test_bbajm\":{\"PrivacyDialog\":\"0\"}}");
        AppLaunch.launch(true);
        assertTrue(AppLaunch.current instanceof MainActivity);
        assertEquals(Collections.emptyList(), adStats());
    }

    @Test
    public void bannerAtTheBottomCentreGoesOnClickOrClose() throws Exception {
        UnityPlayer player = game();
        assertSame(player, ((ViewGroup) AppLaunch.current.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(AdManager.getInstance().hasAd());
        ViewGroup banners = (ViewGroup) player.getChildAt(0);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banners.getLayoutParams()).gravity);
        event("banner", "");
        assertEquals(640, banners.getChildAt(0).getLayoutParams().width);
        assertEquals(100, banners.getChildAt(0).getLayoutParams().height);
        // A tap on the banner counts as a click and removes it, as the empty container shows.
        AppLaunch.tap("AD");
        assertEquals(0, banners.getChildCount());
        event("banner", "");
        // closeBanner removes the second banner and posts no stat of its own.
        event("closeBanner", "");
        assertEquals(0, banners.getChildCount());
        assertEquals(Arrays.asList("banner/request", "banner/show", "banner/click", "banner/request", "banner/show"), adStats());
    }

    @Test
    public void bridgeAnswersTheChannelAndIgnoresOtherIds() throws Exception {
        game();
        assertEquals(BuildConfig.CH, event("getChannelId", ""));
        // An id the bridge does not handle answers "" and shows and posts nothing.
        assertEquals("", event("video", ""));
        assertEquals(Collections.emptyList(), AppLaunch.shown());
        assertEquals(Collections.emptyList(), adStats());
    }

    @Test
    public void interstitialShowsOverTheGame() throws Exception {
        game();
        assertEquals("", event("interstitial", ""));
        // The player has no text, so only the interstitial panel's texts are shown.
        assertEquals(Arrays.asList("AD", "Skip", "Close"), AppLaunch.shown());
        assertEquals(Arrays.asList("interstitial/request", "interstitial/show"), adStats());
    }

    @Test
    public void rewardVideoRewardsAnUnskippedCloseOnceInThreeSeconds() throws Exception {
        game();
        // The second call comes within 3 s of the first and shows nothing, so a single Close gives
        // the one reward.
        event("rewardVideo", REWARD);
        event("rewardVideo", REWARD);
        AppLaunch.tap("Close");
        assertEquals(Collections.singletonList("UnitySendMessage ADStrategy.VideoAdvPlayResult(success)"), unity());
        // two settles, over 3 s, after the first call
        event("rewardVideo", REWARD);
        // Skip before Close gives no reward: the game still has only the one message, and no
        // complete stat is posted.
        AppLaunch.tap("Skip");
        AppLaunch.tap("Close");
        AppLaunch.settle();
        assertEquals(1, unity().size());
        assertEquals(Arrays.asList("rewardVideo/request", "rewardVideo/show", "rewardVideo/complete",
                "rewardVideo/request", "rewardVideo/show"), adStats());
        // with no ad loaded, over 3 s after the last call, the game is still answered
        noAd();
        AppLaunch.settle();
        event("rewardVideo", REWARD);
        assertEquals("UnitySendMessage ADStrategy.VideoAdvPlayResult(NoAds)", unity().get(1));
    }

    @Test
    public void failedPostGivesAnEmptyAnswer() {
        // A post that cannot connect returns the empty string instead of throwing.
        assertEquals("", HttpUtils.submitPostData("http://stats.example:1/", new HashMap<>(), "utf-8"));
    }
}
