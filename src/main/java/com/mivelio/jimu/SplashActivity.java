/*
 * Startup screen that decides whether to show a splash ad before opening MainActivity. onCreate
 * sets the ad SDK channel and product, handles permissions, then sends a login statistic with the
 * device id. Whether the permissions are granted or denied, the flow continues in
 * getSplashAdvControl, which posts to the control server on a worker thread. A "0" result stores
 * per-type ad probabilities in static fields that AdvEvent reads later. The reply's PrivacyDialog
 * switch then chooses between the privacy dialog and a direct splash ad request. The splash ad
 * runs through AdManager with mHandler, and its error, close and skip callbacks lead to
 * startNextActivity.
 */
package com.mivelio.jimu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ad.adcoresdk.manager.AdManager;
import com.ad.adcoresdk.manager.ReadAssetsConfig;
import com.ad.adcoresdk.module.AdCallBack;
import com.ad.adcoresdk.tools.PrivacyDialog;
import com.ad.adcoresdk.tools.PrivacyDialogCallback;
import com.ad.adcoresdk.tools.SharedPreferencesTools;
import com.mivelio.jimu.adv.AdvEvent;
import com.mivelio.jimu.adv.AdvEventType;
import com.mivelio.jimu.adv.AdvType;
import com.mivelio.jimu.utils.DeviceIdUtil;
import com.mivelio.jimu.utils.HttpUtils;
import com.mivelio.jimu.utils.MyEasyPermissions;
import com.mivelio.jimu.utils.PGSoulUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 闪屏页
 *
 */
public class SplashActivity extends Activity implements MyEasyPermissions.PermissionCallbacks {
    private static final String TAG = "---SplashActivity";
    /**
     * Holds the splash ad: it is passed to showAd for message 100 and emptied in startNextActivity
     * before leaving.
     */
    private FrameLayout mSplashContainer;
    /**
     * Target of getSplashAdvControl's POST; its JSON reply sets the probabilities below and the
     * privacy dialog switch.
     */
    public static final String controlUrl =
            "https://control.example/1.0/1.0.0/getcontrol_prd.php";
    /**
     * Chances in percent that each ad type shows, rolled by PGSoulUtil.canPlayAdv; set from the
     * control server's switches, 0 until then.
     */
    public static int splashProbability = 0;
    public static int bannerProbability = 0;
    public static int interstitialProbability = 0;
    public static int rewardVideoProbability = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_ad);
        mSplashContainer = findViewById(R.id.splash_container);
        Log.e(TAG, "--- SplashActivity onCreate");
        PGSoulUtil.hideNavigationBar(this);
        // 设置渠道号和小游戏名
        setSDKChannelAndProduct();
        // Leads to getSplashAdvControl either at once, when the permissions are held, or later
        // from a permission callback.
        requestPermissions();
        // sendLoginStatis stores this id in AdvEvent.deviceId, so later ad statistics carry it
        // too.
        String deviceId = DeviceIdUtil.getDeviceId(this);
        AdvEvent.sendLoginStatis(deviceId);
    }

    /**
     * Checked and requested together under REQUEST_PERMISSIONS.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};

    private void requestPermissions() {
        if (MyEasyPermissions.hasPermissions(this, PERMISSIONS_STORAGE)) {
            // Already have permission, do the thing
            Log.e(TAG, "-------have Permissions");
            getSplashAdvControl();
        } else {
            // Do not have permissions, request them now
            MyEasyPermissions.requestPermissions(this, "", REQUEST_PERMISSIONS, PERMISSIONS_STORAGE);
        }
    }


    /**
     * Runs in onCreate before the control request, so the values are set before requestSplashAdv
     * calls AdManager.init.
     */
    void setSDKChannelAndProduct() {
        ReadAssetsConfig.setKeyChannel(BuildConfig.yehuo_sdk_channel);
        ReadAssetsConfig.setKeyProduct(BuildConfig.yehuo_sdk_product);
    }

    /**
     * Runs the control request on a new thread, since Android disallows network calls on the main
     * thread; every later step of the splash flow starts from this thread.
     */
    private void getSplashAdvControl() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Form fields of the control request; ch is the build channel from MyApplication.
                Map<String, String> parmas = new HashMap<>();
                parmas.put("idg", "20200708");
                parmas.put("env", "PRD");
                parmas.put("version", "1.0.0");
                parmas.put("ch", MyApplication.ch);
                parmas.put("plf", "Android");
                // Blocks this worker thread until the reply arrives; res is then parsed as JSON.
                String res = HttpUtils.submitPostData(controlUrl, parmas, "utf-8");
                Log.e(TAG, "---------getSplashAdvControl:" + res);
                try {
                    JSONObject result = new JSONObject(res);
                    // Any result other than "0" skips the probabilities and the privacy step and
                    // opens MainActivity; a missing result key throws JSONException and lands in
                    // the catch.
                    if("0".equals(result.getString("result"))){
                        // SwitchControl is parsed as its own JSON object; optInt below leaves a
                        // missing or non-numeric probability at 0.
                        JSONObject data = new JSONObject(result.getString("SwitchControl"));
                        splashProbability = data.optInt("SplashProbability");
                        bannerProbability = data.optInt("BannerProbability");
                        interstitialProbability = data.optInt("InterstitialProbability");
                        rewardVideoProbability = data.optInt("RewardVideoProbability");
                        // getString throws when PrivacyDialog is missing, which leads to the catch
                        // and so to the privacy dialog path.
                        String switchControl = data.getString("PrivacyDialog");
                        // Takes the dialog path when "1" ends with the switch value, so "1" shows
                        // the dialog and "0" goes straight to the splash ad request.
                        if (("1").endsWith(switchControl)) {
                            enablePrivacyDialog();
                            Log.i(TAG, "隐私政策开");
                        } else {
                            Log.i(TAG, "隐私政策关");
                            requestSplashAdv();
                        }
                    } else {
                        startNextActivity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparseable reply falls back to the privacy dialog path, which still
                    // reaches requestSplashAdv when no dialog is needed or the user agrees.
                    enablePrivacyDialog();
                }

            }
        }).start();
    }

    /**
     * Opens MainActivity without an ad when the splashProbability roll fails. Otherwise it
     * initializes AdManager on the UI thread with mHandler, whose messages 100 and 101 are handled
     * below, and counts a splash REQUEST.
     */
    private void requestSplashAdv() {
        if(!PGSoulUtil.canPlayAdv(splashProbability)){
            startNextActivity();
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                Log.e(TAG, "requestSplashAdv: start");
                AdManager.getInstance().init(SplashActivity.this,mHandler);
                AdvEvent.sendAdvStatis(AdvType.SPLASH, AdvEventType.REQUEST);
            }
        });
    }



    /**
     * Switches to the UI thread because getSplashAdvControl calls this from its worker thread and
     * a dialog must be shown on the UI thread.
     */
    private void enablePrivacyDialog() {

        runOnUiThread(new Runnable() {
            public void run() {
                showPrivacyDialog();
            }
        });
    }


    /**
     * Bound to the main looper, so the ad is shown on the UI thread whichever thread sends the
     * message.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            Log.e(TAG, "handleMessage: msg.what=" + msg.what);

            try {
                // Message codes other than 100 and 101 fall through the switch and are only
                // logged.
                switch (msg.what) {
                    // AppHandlerMsg.SHOW_FULL_AD
                    case 100:
                        Log.e(TAG, "handleMessage: AppHandlerMsg.SHOW_FULL_AD");
                        // Shows type 3 into mSplashContainer; error, close and skip each move on
                        // to MainActivity, while show and click only send statistics.
                        AdManager.getInstance().showAd(3, SplashActivity.this, new AdCallBack() {
                            @Override
                            public void onClick(View view, int type) {
                                Log.e(TAG, "AdCallBack: onClick");
                                AdvEvent.sendAdvStatis(AdvType.SPLASH, AdvEventType.CLICK);
                            }

                            @Override
                            public void onShow(View view, int type) {
                                Log.e(TAG, "AdCallBack: onShow");
                                AdvEvent.sendAdvStatis(AdvType.SPLASH, AdvEventType.SHOW);
                            }

                            @Override
                            public void onError(int code, String message) {
                                Log.e(TAG, "AdCallBack: onError,code=" + code + ",message=" + message);
                                startNextActivity();
                            }

                            @Override
                            public void onLoaded() {
                                Log.e(TAG, "AdCallBack: onLoaded");
                            }

                            @Override
                            public void onClose() {
                                Log.e(TAG, "AdCallBack: onClose");
                                startNextActivity();
                            }

                            @Override
                            public void onSkip() {
                                Log.e(TAG, "AdCallBack: onSkip");
                                startNextActivity();
                            }
                        }, mSplashContainer, 0, 0);
                        break;
                    // AppHandlerMsg.GO_NEXT_PAGE
                    case 101:
                        Log.e(TAG, "handleMessage: AppHandlerMsg.GO_NEXT_PAGE");
                        startNextActivity();
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // A failure while showing still moves on to MainActivity, so the splash screen
                // does not stay open.
                startNextActivity();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Clears any splash ad views, opens MainActivity with the alpha_in and alpha_out transitions,
     * and finishes this activity 5 s (5 * 1000 ms) later rather than at once.
     */
    private void startNextActivity() {
        if (mSplashContainer.getChildCount() > 0) {
            mSplashContainer.removeAllViews();
        }
        Log.e(TAG, "startNextActivity");
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        // A missing anim name yields 0 from getResourceId, and 0 here means no animation for that
        // side.
        overridePendingTransition(getResourceId("alpha_in", "anim"), getResourceId("alpha_out", "anim"));
        new Handler(this.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SplashActivity.this.finish();
                Log.e(TAG, "run:  SplashActivity.this.finish()");
            }
        }, 5 * 1000);

    }

    /**
     * Shows the privacy dialog only when AdManager has no ad and the stored preference asks for
     * it; otherwise it goes straight on to requestSplashAdv.
     */
    private void showPrivacyDialog() {
        Log.e(TAG, "showPrivacyDialog: AdManager.getInstance().hasAd()=" + AdManager.getInstance().hasAd());
        Log.e(TAG, "showPrivacyDialog: getIsShowPrivacyDialog=" + SharedPreferencesTools.getIsShowPrivacyDialog(SplashActivity.this.getApplicationContext()));
        if (!AdManager.getInstance().hasAd() && SharedPreferencesTools.getIsShowPrivacyDialog(SplashActivity.this.getApplicationContext())) {
            Log.e(TAG, "showPrivacyDialog");
            PrivacyDialog.showPrivacyDialog(SplashActivity.this.getApplicationContext(), SplashActivity.this, new PrivacyDialogCallback() {
                @Override
                public void onAgree() {
                    requestSplashAdv();
                }

                @Override
                public void onRefuse() {
                    // Refusing ends the whole process with status 0, not just this activity.
                    System.exit(0);
                }
            });
        } else {
            requestSplashAdv();
        }

    }

    /**
     * Looks a resource up by name and type in this package; Resources.getIdentifier returns 0 when
     * none matches.
     */
    private int getResourceId(String name, String defType) {
        return getResources().getIdentifier(name, defType, getPackageName());
    }
    /**
     * Request code shared by the request and both callbacks; results that carry another code are
     * ignored.
     */
    private static final int REQUEST_PERMISSIONS = 10000;

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        Log.e(TAG, "-------onPermissionsGranted:" + requestCode);
        if (requestCode == REQUEST_PERMISSIONS) {
            getSplashAdvControl();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.e(TAG, "-------onPermissionsDenied:" + requestCode);
        Toast.makeText(SplashActivity.this, "获取权限失败", Toast.LENGTH_LONG).show();
        // Denial still runs the control request after the toast, so the ad flow goes on without
        // the permissions.
        if (requestCode == REQUEST_PERMISSIONS) {
            getSplashAdvControl();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        MyEasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
