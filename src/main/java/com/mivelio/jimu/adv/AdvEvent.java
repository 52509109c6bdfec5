/*
 * Singleton that turns Unity ad event ids into ad SDK calls and reports ad and login statistics
 * over HTTP. initAdvSdk must run first: it stores the Activity and UnityPlayer, schedules
 * AdManager.init after 300 ms, and adds a bottom-centered FrameLayout to the UnityPlayer as the
 * banner container. distributeEvent then runs each show or close on the UI thread, and every show
 * first rolls against its probability from SplashActivity. Statistics go through one single-thread
 * executor, so the posts leave one at a time in submission order and read the static deviceId set
 * by sendLoginStatis. Reward videos answer Unity through UnitySendMessage.
 */
package com.mivelio.jimu.adv;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ad.adcoresdk.manager.AdManager;
import com.ad.adcoresdk.module.AdCallBack;
import com.mivelio.jimu.BuildConfig;
import com.mivelio.jimu.MyApplication;
import com.mivelio.jimu.SplashActivity;
import com.mivelio.jimu.utils.HttpUtils;
import com.mivelio.jimu.utils.PGSoulUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdvEvent {
    public static final String TAG = "---AdvEvent";
    private UnityPlayer unityPlayer;
    /**
     * Set by initAdvSdk; distributeEvent and the show methods dereference these, so calls made
     * before initAdvSdk fail with NullPointerException.
     */
    private Activity mActivity;
    /**
     * Ids accepted by hasEventId; each one matches a case in distributeEvent, so a new id needs an
     * entry in both places.
     */
    private String[] eventIdArray = {"banner", "closeBanner", "interstitial", "rewardVideo"};
    /**
     * Banner container created in initAdvSdk and emptied by closeBannerAdv.
     */
    private ViewGroup vGroup;
    /**
     * True after a banner's first onShow; later onShow calls then also send REQUEST, so each
     * refresh counts as a new request.
     */
    private boolean isLoopPlay = false;
    /**
     * Set by a reward video's onSkip and cleared before each video; onClose gives the reward only
     * while it is still false.
     */
    private boolean hasSkiped = false;
    private static final String ADV_STATIS_URL = "http://stats.example/baobao/1.0/prd/index.php";
    /**
     * Sent as partnerid with every statistic.
     */
    private static final String PARTNER_ID = BuildConfig.CHANNELID;
    /**
     * Written by sendLoginStatis and read when each queued statistic runs, not when it is queued.
     */
    public static String deviceId = "";

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static AdvEvent _instance = new AdvEvent();

    private AdvEvent() {
    }

    public static AdvEvent getInstance() {
        return _instance;
    }

    /**
     * One worker thread for all statistic posts, so they run one after another in submission
     * order.
     */
    private static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    public void initAdvSdk(Activity mActivity, UnityPlayer unityPlayer) {
        this.mActivity = mActivity;
        this.unityPlayer = unityPlayer;
        final Timer timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Uses the application context and no handler, unlike the splash path, which
                // passes its mHandler.
                AdManager.getInstance().init(AdvEvent.this.mActivity.getApplicationContext(), null);
                timer.cancel();
            }
        };
        // The SDK init runs 300 ms later on a Timer thread, which ends after it; timerTask is kept
        // only as a field.
        timer.schedule(timerTask, 300);
        // The real display size is only logged.
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        Log.e(TAG, "widthPixel=" + dm.widthPixels + ", heightPixel=" + dm.heightPixels);
        // Sized to wrap its content and anchored bottom-center; showBannerAdv draws banners into
        // it.
        vGroup = new FrameLayout(mActivity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        unityPlayer.addView(vGroup, lp);
    }

    // 测试用代码
    private void testButton() {
        final LinearLayout linearLayout = new LinearLayout(mActivity);
        Button btn1 = new Button(mActivity);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.gravity = Gravity.BOTTOM ;
        btn1.setLayoutParams(lp1);
        btn1.setText("展示插屏");
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInterstitialAdv();
            }
        });
        linearLayout.addView(btn1);

        Button btn2 = new Button(mActivity);
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.BOTTOM ;
        btn2.setLayoutParams(lp2);
        btn2.setText("展示banner");
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBannerAdv();
            }
        });
        linearLayout.addView(btn2);

        Button btn3 = new Button(mActivity);
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp3.gravity = Gravity.BOTTOM ;
        btn3.setLayoutParams(lp3);
        btn3.setText("关闭banner");
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeBannerAdv();
            }
        });
        linearLayout.addView(btn3);

        Button btn4 = new Button(mActivity);
        LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp4.gravity = Gravity.BOTTOM;
        btn4.setLayoutParams(lp4);
        btn4.setText("展示视频");
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRewardVideoAdv("ADStrategy,VideoAdvPlayResult");
            }
        });
        linearLayout.addView(btn4);

        unityPlayer.addView(linearLayout);

    }

    /**
     * Linear, case-sensitive exact match; a null id returns false because equals(null) is false.
     */
    public boolean hasEventId(String eventId) {
        for (String id : eventIdArray) {
            if (id.equals(eventId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The id and data are captured as finals and the switch runs later on the UI thread, so the
     * caller returns before any ad shows. Event calls this only after hasEventId passes, so the
     * default case is reached only from other callers.
     */
    public void distributeEvent(final String eventId, final String eventData) {
        Log.e(TAG, "distributeEvent: eventId=" + eventId);
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (eventId) {
                    case "banner":
                        showBannerAdv();
                        break;
                    case "closeBanner":
                        closeBannerAdv();
                        break;
                    case "interstitial":
                        showInterstitialAdv();
                        break;
                    case "rewardVideo":
                        showRewardVideoAdv(eventData);
                        break;
                    default:
                        Log.e(TAG, "distributeEvent: eventId not exist");
                }
            }
        });
    }


    private void showInterstitialAdv() {
        // Every ad type first rolls against its probability from SplashActivity; with 0 it
        // never shows.
        if (!PGSoulUtil.canPlayAdv(SplashActivity.interstitialProbability)) {
            return;
        }
        // REQUEST is counted once the roll passes, even when no ad is loaded and nothing is shown.
        sendAdvStatis(AdvType.INTERSTITIAL, AdvEventType.REQUEST);
        Log.e(TAG, "showInterstitialAdv: AdManager.getInstance().hasAd()=" + AdManager.getInstance().hasAd());
        if (AdManager.getInstance().hasAd()) {
            // Interstitial callbacks only send CLICK and SHOW statistics; error, close and skip
            // are just logged.
            AdManager.getInstance().showAd(1, mActivity, new AdCallBack() {
                @Override
                public void onClick(View view, int type) {
                    Log.e(TAG, "showInterstitialAdv: onClick");
                    sendAdvStatis(AdvType.INTERSTITIAL, AdvEventType.CLICK);
                }

                @Override
                public void onShow(View view, int type) {
                    Log.e(TAG, "showInterstitialAdv: onShow");
                    sendAdvStatis(AdvType.INTERSTITIAL, AdvEventType.SHOW);
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "showInterstitialAdv: onError,code=" + code + ",message=" + message);
                }

                @Override
                public void onLoaded() {
                    Log.e(TAG, "showInterstitialAdv: onLoaded");
                }

                @Override
                public void onClose() {
                    Log.e(TAG, "showInterstitialAdv: onClose");
                }

                @Override
                public void onSkip() {
                    Log.e(TAG, "showInterstitialAdv: onSkip");
                }
            }, null, 0, 0);
        }
    }

    private TimerTask timerTask;

    /**
     * Same gate and REQUEST counting as the interstitial, then draws the banner into vGroup.
     */
    private void showBannerAdv() {
        if (!PGSoulUtil.canPlayAdv(SplashActivity.bannerProbability)) {
            return;
        }
        sendAdvStatis(AdvType.BANNER, AdvEventType.REQUEST);
        Log.e(TAG, "showBannerAdv: AdManager.getInstance().hasAd()=" + AdManager.getInstance().hasAd());
        if (AdManager.getInstance().hasAd()) {
            AdManager.getInstance().showAd(2, mActivity, new AdCallBack() {
                @Override
                public void onClick(View view, int type) {
                    Log.e(TAG, "showBannerAdv: onClick");
                    sendAdvStatis(AdvType.BANNER, AdvEventType.CLICK);
                    // A click is counted and then the banner is removed.
                    closeBannerAdv();
                }

                @Override
                public void onShow(View view, int type) {
                    Log.e(TAG, "showBannerAdv: onShow");
                    // Example: showBannerAdv sends REQUEST, then the first onShow sets isLoopPlay
                    // and sends SHOW; a second onShow sends REQUEST then SHOW, so each display
                    // pairs with one REQUEST.
                    if (isLoopPlay) {
                        sendAdvStatis(AdvType.BANNER, AdvEventType.REQUEST);
                    } else {
                        isLoopPlay = true;
                    }
                    sendAdvStatis(AdvType.BANNER, AdvEventType.SHOW);
                }

                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "showBannerAdv: onError,code=" + code + ",message=" + message);
                }

                @Override
                public void onLoaded() {
                    Log.e(TAG, "showBannerAdv: onLoaded");
                }

                @Override
                public void onClose() {
                    Log.e(TAG, "showBannerAdv: onClose");
                    closeBannerAdv();
                    isLoopPlay = false;
                }

                @Override
                public void onSkip() {
                    Log.e(TAG, "showBannerAdv: onSkip");
                }
            }, vGroup, 640, 100);
        }
    }

    /**
     * Also called on banner click and close; resetting isLoopPlay means the next banner's first
     * onShow sends no extra REQUEST.
     */
    private void closeBannerAdv() {
        isLoopPlay = false;
        if (vGroup.getChildCount() > 0) {
            vGroup.removeAllViews();
        }
    }

    /**
     * eventData must hold a GameObject name and a method name separated by a comma:
     * "ADStrategy,VideoAdvPlayResult" gives gameObject "ADStrategy" and method
     * "VideoAdvPlayResult". Without a comma, arg[1] throws ArrayIndexOutOfBoundsException.
     */
    private void showRewardVideoAdv(String eventData) {
        // A failed roll or a throttled call returns without sending any message to Unity.
        if (!PGSoulUtil.canPlayAdv(SplashActivity.rewardVideoProbability)) {
            return;
        }

        // 激励视频频繁触发，限制其执行时间间隔
        if (!preventQuickClick(3000)) {
            return;
        }

        sendAdvStatis(AdvType.REWARD_VIDEO, AdvEventType.REQUEST);
        String[] arg = eventData.split(",");
        final String gameObject = arg[0];
        final String method = arg[1];
        // Cleared for each request, so a skip during an earlier video does not withhold this
        // reward.
        hasSkiped = false;
        if (AdManager.getInstance().hasAd()) {
            AdManager.getInstance().showAd(4, mActivity, new AdCallBack() {
                @Override
                public void onClick(View view, int type) {
                    Log.e(TAG, "showRewardVideoAdv: onClick");
                    sendAdvStatis(AdvType.REWARD_VIDEO, AdvEventType.CLICK);
                }

                @Override
                public void onShow(View view, int type) {
                    Log.e(TAG, "showRewardVideoAdv: onShow");
                    sendAdvStatis(AdvType.REWARD_VIDEO, AdvEventType.SHOW);
                }

                @Override
                public void onError(int code, String message) {
                    // Unity gets a reply with no ad or on error ("NoAds") and on an unskipped
                    // close ("success").
                    UnityPlayer.UnitySendMessage(gameObject, method, "NoAds");
                    Log.e(TAG, "showRewardVideoAdv: onError,code=" + code + ",message=" + message);
                }

                @Override
                public void onLoaded() {
                    AdManager.getInstance().showFullAd(mActivity); //强制加载出来的激励视频
                    Log.e(TAG, "showRewardVideoAdv: onLoaded");
                }

                @Override
                public void onClose() {
                    Log.e(TAG, "showRewardVideoAdv: onClose");
                    // Gives the reward and counts COMPLETE only when onSkip did not fire for this
                    // video.
                    if (!hasSkiped) {
                        UnityPlayer.UnitySendMessage(gameObject, method, "success");
                        sendAdvStatis(AdvType.REWARD_VIDEO, AdvEventType.COMPLETE);
                    }
                }

                @Override
                public void onSkip() {
                    Log.e(TAG, "showRewardVideoAdv: onSkip");
                    hasSkiped = true;
                }
            }, null, 0, 0);
        } else {
            // With no ad loaded, Unity gets "NoAds" at once.
            UnityPlayer.UnitySendMessage(gameObject, method, "NoAds");
        }
    }

    /**
     * 广告事件统计接口
     */
    public static void sendAdvStatis(final AdvType advType, final AdvEventType advEventType) {
        // Queues the post and returns at once; ad events post opc "1" with the ad type, event,
        // partner id and device id.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> parmas = new HashMap<>();
                parmas.put("opc", "1");
                parmas.put("advType", advType.getValue());
                parmas.put("advEvent", advEventType.getValue());
                parmas.put("partnerid", PARTNER_ID);
                parmas.put("deviceid", deviceId);
                Log.e(TAG, "sendAdvStatis:" + "advType=" + advType.getValue() + "; advEvent=" + advEventType.getValue());
                String res = HttpUtils.submitPostData(ADV_STATIS_URL, parmas, "utf-8");
                Log.e(TAG, "sendAdvStatis:res=" + res);
            }
        };
        singleThreadExecutor.execute(runnable);
    }

    /**
     * Stores the id before queuing, so every statistic task that runs after this call reads it.
     */
    public static void sendLoginStatis(String id) {
        deviceId = id;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, String> parmas = new HashMap<>();
                parmas.put("opc", "2");
                parmas.put("partnerid", PARTNER_ID);
                parmas.put("deviceid", deviceId);
                String res = HttpUtils.submitPostData(ADV_STATIS_URL, parmas, "utf-8");
                Log.e(TAG, "sendLoginStatis:res=" + res);
            }
        };
        singleThreadExecutor.execute(runnable);
    }

    /**
     * Time in ms of the last accepted call; it starts at 0, so the first call passes.
     */
    long lastTime;

    /**
     * Accepts a call only when more than timeSplit ms have passed since the last accepted one;
     * rejected calls leave lastTime unchanged. With 3000: accepted at 10000, rejected at 12000,
     * accepted at 13001.
     */
    public boolean preventQuickClick(long timeSplit) {
        long time = System.currentTimeMillis();
        if (time - lastTime > timeSplit) {
            lastTime = time;
            return true;
        }
        return false;
    }

    /**
     * Answers Unity's "getChannelId" event through Event.SendEventToNative.
     */
    public String getChannelId(){
        return MyApplication.ch;
    }
}
