package com.nd.cordova.activcast.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.torbemex.innercaller.ScreenUtil;
import com.nd.adhoc.core.api.core.AdhocApi;
import com.nd.adhoc.core.api.core.AdhocServantCallback;
import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenCallback;
import com.nd.adhoc.core.api.remotescreen.api.IStreamServiceCallback;
import com.nd.adhoc.core.api.remotescreen.api.ScreenMonitorCallbackManager;
import com.nd.adhoc.core.api.remotescreen.types.ServantAudioCapType;
import com.nd.adhoc.core.api.screencast.AdhocScreencastApi;
import com.nd.adhoc.core.api.screencast.AdhocScreencastCallback;
import com.nd.adhoc.core.types.AdhocConnectionType;
import com.nd.adhoc.core.types.AdhocError;
import com.nd.adhoc.core.types.AdhocMasterInfo;
import com.nd.adhoc.core.types.AdhocRegion;
import com.nd.casting.sender.CastingSenderApi;
import com.nd.casting.sender.MasterInfoCallback;
import com.nd.casting.sender.bean.MasterInfo;
import com.nd.casting.sender.util.Constants;
import com.nd.cordova.activcast.plugin.broadcast.BroadcastPlayerController;
import com.nd.cordova.activcast.plugin.broadcast.BroadcastPlayerNavigator;
import com.nd.cordova.activcast.plugin.kinesis.service.CaptureFGService;
import com.nd.cordova.activcast.plugin.kinesis.service.KinesisService;
import com.nd.cordova.activcast.plugin.kinesis.target34.CaptureFGServiceTarget34;
import com.nd.cordova.activcast.plugin.kinesis.target34.PromKinesisClient;
import com.nd.cordova.activcast.plugin.kinesis.target34.PromKinesisManager;
import com.nd.cordova.activcast.plugin.kinesis.util.SystemUtils;
import com.nd.cordova.activcast.plugin.rotation.service.RotationService;
import com.prometheanworld.mobile.teacher_app.MainActivity;
import com.prometheanworld.mobile.teacher_app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivCast extends CordovaPlugin implements DefaultLifecycleObserver {
    /**
     * Channel ids are created in createNotificationChannel; the "waiting" notification is posted
     * on the wait channel and the "casting" notification on the cast channel.
     */
    private static final String WAIT_CHANNEL_ID = "activCast_wait_state";
    private static final String CAST_CHANNEL_ID = "activCast_cast_state";

    private static final String TAG = "ActivCast";
    private static final String ACTIVCAST_TAG = "ActivCast";
    private static final int REQUEST_MICROPHONE_PERMISSION = 200;

    /**
     * Set to true by a "stop_casting_use_new_behavior" command, which can arrive over adhoc
     * (OnCmdArrive) or EventBus. It is cleared only by resetUseNewBehaviorIfNoConnection once both
     * transports are down, and it is read back by the "getUseNewBehavior" action.
     */
    private boolean isStopCastingUseNewBehavior = false;

    private Context activityContext;
    private Activity currentActivity;
    private NotificationManager notificationManager;
    private NotificationManagerCompat notificationManagerCompat;
    private PendingIntent goHomePendingIntent, cancelConnectPendingIntent, stopCastingPendingIntent;
    /**
     * One id is shared by the waiting notification and the foreground casting notification, so
     * cancelling it removes whichever of the two was posted under it.
     */
    private final int notificationId = 376401736;
    private String notificationText, notificationTitle, currentPanelName, servantUserId, servantUserName;
    /**
     * True from the moment master info first reports a panel name before adhoc connects, until the
     * connection becomes available, closes or fails.
     */
    private boolean isConnecting = false;
    private boolean isAdhocConnected = false;
    /**
     * Set when a transport fails. A connect attempt reports WRONG_ID only after both the adhoc
     * side and the Kinesis side have failed, and whichever fails second sends the report.
     */
    private boolean isAdhocFailed = false;
    private boolean isKinesisConnected = false;
    private boolean isKinesisFailed = false;
    private boolean isCasting = false;
    private boolean isPanelIdExisted = false;
    /**
     * Written from connection and screencast callbacks and read in lifecycle callbacks; volatile
     * makes a write on one thread visible to readers on another.
     */
    private volatile boolean isAdhocLanAvailable = false;
    /**
     * Records that the app came to the foreground while casting, so the broadcast player creation
     * that onStart deferred is done in setIsCasting(false) instead.
     */
    private boolean wasCastingOnForeground = false;
    private volatile boolean isMulticastEnabled = false;
    private boolean isMasterSupportBroadcast = false;
    /**
     * While true, every screencast callback returns early, the broadcast player is not created and
     * broadcast support is reported as false.
     */
    private volatile boolean isUserLoggedIn = false;
    private MasterInfo masterInfo;
    /**
     * A new random UUID is made in each initialize call; it is passed to castingSenderApi.init and
     * to both Kinesis start paths.
     */
    private static String clientGuid;
    /**
     * These action strings tie the notification buttons' PendingIntents to the matching branches
     * in NotificationActionService.
     */
    private static String cancelConnectAction = "cancel_connect_action";
    private static String stopCastingAction = "stop_casting_action";
    /**
     * Both API-level checks are evaluated once, when the plugin instance is constructed.
     */
    private boolean isAndroid12above = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    private boolean isAndroid10above = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    /**
     * Five worker threads run disconnect, exitWaitingRoom and the "closed" report from
     * OnConnectionClosed off the UI thread; these tasks may overlap one another.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * Holds the callback of the latest connect call; the EventBus Kinesis handlers report
     * "success", "closed" and "failed" through it.
     */
    private CallbackContext connectCallbackContext;
    /**
     * Set by disconnect; it receives a bare OK when the adhoc connection closes while Kinesis is
     * down.
     */
    private CallbackContext disconnectCallbackContext;
    private CallbackContext castingCallbackContext;
    /**
     * Kept so notifyBroadcastSupportChanged can push updates to JavaScript without a new call from
     * it.
     */
    private CallbackContext broadcastSupportCallbackContext;
    private AdhocServantCallback adhocServantCallback;

    /**
     * Static so the static NotificationActionService can reach the same sender instance without a
     * plugin instance.
     */
    private static CastingSenderApi castingSenderApi = CastingSenderApi.getInstance();
    private static AdhocApi adhocApi = AdhocApi.getInstance();

    /**
     * This request code is used for the screen-capture intent and matched again in
     * onActivityResult.
     */
    private static int RETURN_CODE = 1;

    public KinesisCastingBroadcastReceiver broadcastReceiver;
    /**
     * Filled by mServiceConnection once CaptureFGService binds below Android 14 and cleared on
     * unbinding, which is why every use first checks it for null.
     */
    private static CaptureFGService captureFGService;
    private static Intent captureIntent;

    public static final String ActionKinesisCastingStart = "kinesis.casting.start";
    public static final String ActionKinesisOrientationChange = "kinesis.casting.orientation.change";
    public static final String IntentValueOrientation = "orientation";
    public static final String IntentValueRotationDegree = "rotationDegree";
    public static final String ACTION_KINESIS_CASTING = "action.KinesisCasting";
    public static final String ACTION_KINESIS_CASTING_END = "action.KinesisCasting.End";
    /**
     * Holds the last screen-capture consent Intent, or null if none has been received yet; it is
     * handed to both capture services.
     */
    private static Intent mResultData;
    private static int SCREEN_WIDTH, SCREEN_HEIGHT;
    private final static int ORIENTATION_0 = 0;
    private final static int ORIENTATION_270 = 1;
    private final static int ORIENTATION_180 = 2;
    private final static int ORIENTATION_90 = 3;
    private OrientationChangeReceiver receiver;

    /**
     * These EventBus message strings are compile-time constants so they can serve as case labels
     * in onMessageEvent.
     */
    public static final String handleCastingBegin = "activeCast.handleCastingBegin";
    public static final String handleCastingEnd = "activeCast.handleCastingEnd";
    public static final String handleConnectSuccess = "activeCast.handleConnectSuccess";
    public static final String handleConnectClose = "activeCast.handleConnectClose";
    public static final String handleCastingFailed = "activeCast.handleCastingFailed";
    /**
     * Static because NotificationActionService sets it from its Stop button; the next
     * OnSenderCastingEnd adds STOP_FROM_MOBILE to its result and clears it.
     */
    private static boolean isStopByUser;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receives the screen-capture consent. Only results for RETURN_CODE with non-null data are
        // used, so a denial that returns no data is ignored. Below Android 14 the consent goes to
        // the already-bound CaptureFGService; from Android 14 it starts CaptureFGServiceTarget34
        // as a foreground service with the consent and the real screen size.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
        if (requestCode == RETURN_CODE && data != null) {
            mResultData = data;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // This assumes startFGService has already bound the service and captureFGService
                // has been set.
                captureFGService.startScreenCast(mResultData);
            } else {
                // From Android 14 the size is measured here, because startFGService, which
                // measures it on older versions, is not used.
                SCREEN_WIDTH = SystemUtils.getRealScreenWidth(activityContext);
                SCREEN_HEIGHT = SystemUtils.getRealScreenHeight(activityContext);
                Intent captureIntent = new  Intent(
                        activityContext, CaptureFGServiceTarget34.class);
                captureIntent.setAction(ActionKinesisCastingStart);
                captureIntent.putExtra("PermissionResultData", mResultData);
                captureIntent.putExtra("screenWidth", SCREEN_WIDTH);
                captureIntent.putExtra("screenHeight", SCREEN_HEIGHT);
                activityContext.startForegroundService(captureIntent);
            }
        }
    }
    /**
     * Asks the user for screen-capture consent; the answer comes back through onActivityResult. It
     * is reached when KinesisCastingBroadcastReceiver gets ACTION_KINESIS_CASTING.
     */
    public void createMediaProjection()
    {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) activityContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        Log.d(ACTIVCAST_TAG,"startActivityForResult call RETURN_CODE="+RETURN_CODE);
        // Cordova delivers an activity result only to the plugin registered as the result
        // callback, so this plugin registers itself again right before launching the intent.
        cordova.setActivityResultCallback(this);
        if (mediaProjectionManager!=null)
        {
            currentActivity.startActivityForResult(
                    mediaProjectionManager.createScreenCaptureIntent(),
                    RETURN_CODE);
        }
    }
    /**
     * Below Android 14, binds CaptureFGService so mServiceConnection can capture its reference,
     * then starts it as a foreground service. The start intent carries the consent (possibly still
     * null), the servant id and name, clientGuid and the real screen size.
     */
    private void startFGService() {
        Log.e(ACTIVCAST_TAG,"startFGService");
        captureIntent = new Intent(
                activityContext, CaptureFGService.class);
        // 绑定服务
        activityContext.bindService(captureIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // These are static fields; startConnectToKinesis and onActivityResult read the values
        // later.
        SCREEN_WIDTH = SystemUtils.getRealScreenWidth(activityContext);
        SCREEN_HEIGHT = SystemUtils.getRealScreenHeight(activityContext);
        SystemUtils.getRealSize(activityContext);
        captureIntent.putExtra("PermissionResultData", mResultData);
        captureIntent.putExtra("servantUserId",  servantUserId);
        captureIntent.putExtra("servantUserName", servantUserName);
        captureIntent.putExtra("clientGuid", clientGuid);

        captureIntent.putExtra("screenWidth", SCREEN_WIDTH);
        captureIntent.putExtra("screenHeight", SCREEN_HEIGHT);
        activityContext.startForegroundService(captureIntent);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {

        // Order matters: the context, notification channels and pending intents must exist before
        // any connection callback can post a notification, and the GUID must exist before the
        // sender is initialised.
        super.initialize(cordova, webView);

        activityContext = cordova.getActivity();

        currentActivity = cordova.getActivity();

        // The Kinesis manager is initialised here so that getClient() can be used later in
        // connect, disconnect and the orientation handling.
        PromKinesisManager.getInstance().init(activityContext);
        cordova.setActivityResultCallback(this);
        // Channels must exist before the first notify or startForeground on these channel ids.
        createNotificationChannel();

        notificationTitle = activityContext.getString(R.string.notification_activCast);
        notificationManagerCompat = NotificationManagerCompat.from(activityContext);

        Intent notificationIntent = new Intent(activityContext, MainActivity.class);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Android 12 and later require an explicit mutability flag on a PendingIntent; older
        // versions get 0.
        int pendingIntentFlag = isAndroid12above ? PendingIntent.FLAG_MUTABLE : 0;
        goHomePendingIntent = PendingIntent.getActivity(activityContext, 0, notificationIntent, pendingIntentFlag);
        // Both service PendingIntents use request code 0 but carry different actions, so
        // Intent.filterEquals treats them as distinct and neither replaces the other.
        Intent intent = new Intent(activityContext, NotificationActionService.class).setAction(cancelConnectAction);
        cancelConnectPendingIntent = PendingIntent.getService(activityContext, 0, intent, pendingIntentFlag);

        intent = new Intent(activityContext, NotificationActionService.class).setAction(stopCastingAction);
        stopCastingPendingIntent = PendingIntent.getService(activityContext, 0, intent, pendingIntentFlag);

        // The new GUID is created before init and servantStart, which both depend on this client
        // identity.
        clientGuid = UUID.randomUUID().toString();
        castingSenderApi.init(activityContext, false, clientGuid);
        castingSenderApi.servantStart(Constants.BROADCAST_PORT, AdhocRegion.ADHOC_REGION_PROME);


        IntentFilter intentFilter = new IntentFilter();
        //添加action信息
        intentFilter.addAction(ACTION_KINESIS_CASTING);
        intentFilter.addAction(ACTION_KINESIS_CASTING_END);
        // 创建广播接收者对象
        broadcastReceiver = new KinesisCastingBroadcastReceiver();
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from inside the app, which
        // is where the Kinesis start and end actions originate.
        ContextCompat.registerReceiver(activityContext, broadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        receiver = new OrientationChangeReceiver();
        IntentFilter configurationFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
        // From Android 14 the export flag is passed explicitly; older versions use the
        // two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            activityContext.registerReceiver(receiver,configurationFilter,Context.RECEIVER_EXPORTED);
        } else {
            activityContext.registerReceiver(receiver,configurationFilter);
        }

        // 获取ProcessLifecycleOwner实例并添加观察者
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        //注册EvnetBus
        EventBus.getDefault().register(this);

        // RotationService is started once here and stopped in onDestroy.
        Intent serviceIntent = new Intent(activityContext, RotationService.class);
        activityContext.startService(serviceIntent);
        
        // Check for microphone permission
        if (!checkMicrophonePermission()) {
            // Only RECORD_AUDIO is requested, using REQUEST_MICROPHONE_PERMISSION as the request
            // code. On Android 14 a missing foreground-service permission also leads here, because
            // the check covers four permissions.
            requestMicrophonePermission();
        }

        LOG.d("Broadcast", "LoadModule");
        // The screencast module is loaded into AdhocApi before its callback is set on the next
        // lines.
        AdhocApi.getInstance().LoadModule(AdhocScreencastApi.getInstance());

        ScreenUtil.getInstance().Init(activityContext.getApplicationContext());

        // adhocScreencastCallback is a field initialiser, so it already exists when initialize
        // runs.
        AdhocScreencastApi.getInstance().SetCallback(adhocScreencastCallback);
    }

    /**
     * Multicast screen events from the screencast module drive the broadcast player. Each handler
     * returns immediately while a user is logged in.
     */
    private AdhocScreencastCallback adhocScreencastCallback = new AdhocScreencastCallback() {
        @Override
        public void OnRecvMulticastScreenStop() {
            super.OnRecvMulticastScreenStop();
            if (isUserLoggedIn) {
                LOG.d("Broadcast", "OnRecvMulticastScreenStop: Blocked - user is logged in");
                return;
            }
            LOG.d("Broadcast", "OnRecvMulticastScreenStop");
            // A multicast stop hides the player by returning to the previous screen rather than
            // destroying it.
            BroadcastPlayerNavigator.showPreviousScreen(activityContext);
        }

        @Override
        public void OnRecvMulticastScreenStart(int width, int height, int rotation) {
            super.OnRecvMulticastScreenStart(width, height, rotation);
            if (isUserLoggedIn) {
                LOG.d("Broadcast", "OnRecvMulticastScreenStart: Blocked - user is logged in");
                return;
            }
            LOG.d("Broadcast", "OnRecvMulticastScreenStart: " + width + "x" + height + " @" + rotation);
            BroadcastPlayerNavigator.bringPlayerToFront(activityContext);
        }

        @Override
        public void OnReportMulticastAvailable(boolean enable) {
            super.OnReportMulticastAvailable(enable);
            if (isUserLoggedIn) {
                LOG.d("Broadcast", "OnReportMulticastAvailable: Blocked - user is logged in");
                return;
            }
            LOG.d("Broadcast", "OnReportMulticastAvailable: " + enable);
            // The enabled state is stored before the LAN check, so a later OnConnectionUpdated
            // with LAN, or onStart, can still create the player.
            isMulticastEnabled = enable;
            if (enable) {
                if (isAdhocLanAvailable) {
                    // Without a LAN adhoc connection, player creation waits for
                    // OnConnectionUpdated to report LAN.
                    BroadcastPlayerNavigator.ensurePlayerCreated(activityContext);
                }
            } else {
                // When multicast is disabled, the player is destroyed whatever the LAN state.
                BroadcastPlayerNavigator.destroyPlayer();
            }
        }
    };

    @Override
    public void onStart(LifecycleOwner owner) {
        // ProcessLifecycleOwner calls this when the whole app returns to the foreground. If
        // broadcast conditions hold, the player is created at once, or, while casting, creation is
        // deferred through wasCastingOnForeground.
        LOG.d(ACTIVCAST_TAG, "App returned to foreground");
        if (areMulticastAndAdhocLanAvailable() && !isUserLoggedIn) {
            if (!isCasting) {
                BroadcastPlayerNavigator.ensurePlayerCreated(activityContext);
            } else {
                wasCastingOnForeground = true;
                LOG.d(ACTIVCAST_TAG, "App returned to foreground while casting, will show broadcast when casting ends");
            }
        }
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        // When the app goes to the background, the player is destroyed and any deferral is
        // cleared, so a casting end that happens in the background will not create the player.
        LOG.d(ACTIVCAST_TAG, "App moved to background");
        wasCastingOnForeground = false;
        BroadcastPlayerNavigator.destroyPlayer();
    }

    /**
     * @param action          The action to execute.
     * @param args            The exec() arguments.
     * @param callbackContext The callback context used when calling back into JavaScript.
     * @return Whether the action was valid.
     */
    @Override
    public boolean execute(final String action, final CordovaArgs args, final CallbackContext callbackContext) {
        // Every action except minimiseApp is posted to the UI thread and true is returned at once;
        // results arrive later on callbackContext. An unknown action returns false, which Cordova
        // reports to JavaScript as an invalid action.
        LOG.d(ACTIVCAST_TAG, "execute action: " + action);
        switch (action) {
            case "init":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        init(callbackContext);
                    }
                });
                break;
            case "setWanId":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setWanId(action, args, callbackContext);
                    }
                });
                break;
            case "connect":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connect(action, args, callbackContext);
                    }
                });
                break;
            case "disconnect":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        disconnect(callbackContext);
                    }
                });
                break;
            case "exitWaitingRoom":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        exitWaitingRoom(callbackContext);
                    }
                });
                break;
            case "setInfoChangeCallback":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setInfoChangeCallback(callbackContext);
                    }
                });
                break;
            case "setScreeningCallback":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setScreeningCallback(callbackContext);
                    }
                });
                break;
            case "startActivityForSystemAlertPermission":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startActivityForSystemAlertPermission();
                    }
                });
                break;
            case "minimiseApp":
                // minimiseApp runs on the calling thread, sends a HOME intent to put the app
                // behind the launcher and never answers its callback.
                Intent intent = new Intent(
                        Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                activityContext.startActivity(intent);
                break;
            case "setBroadcastSupportCallback":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBroadcastSupportCallback(callbackContext);
                    }
                });
                break;
            case "getBroadcastSupport":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcastSupport(callbackContext);
                    }
                });
                break;
            case "setUserLoggedInStatus":
                LOG.d(ACTIVCAST_TAG, "About to call runOnUiThread for setUserLoggedInStatus");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LOG.d(ACTIVCAST_TAG, "Inside runOnUiThread run() for setUserLoggedInStatus");
                        setUserLoggedInStatus(args, callbackContext);
                    }
                });
                // These log lines bracket the posting of the task, so the order of the logged
                // messages shows when the UI-thread task actually runs.
                LOG.d(ACTIVCAST_TAG, "After runOnUiThread call for setUserLoggedInStatus");
                break;
            case "getUseNewBehavior":
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject result = new JSONObject();
                            result.put("useNewBehavior", isStopCastingUseNewBehavior);
                            PluginResult r = new PluginResult(PluginResult.Status.OK, result);
                            // keepCallback is false here, so this is a single reply, unlike the
                            // callbackSuccess helpers that keep the callback alive.
                            r.setKeepCallback(false);
                            callbackContext.sendPluginResult(r);
                        } catch (Exception e) {
                            PluginResult r = new PluginResult(PluginResult.Status.ERROR, "Unexpected error");
                            r.setKeepCallback(false);
                            callbackContext.sendPluginResult(r);
                        }
                    }
                });
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Registers the master-info and screening callbacks with null contexts. Events still update
     * state and notifications, but callbackSuccess drops every result until setWanId or
     * setScreeningCallback installs a real context.
     */
    private void init(CallbackContext callbackContext) {
        setInfoChangeCallback(null);
        setScreeningCallback(null);
    }

    /**
     * optString returns "" when the argument is missing. The id is stored for the panelId check in
     * OnConnectionAvailable, and this call's context then receives panel names as they change.
     */
    private void setWanId(String action, CordovaArgs args, CallbackContext callbackContext) {
        servantUserId = args.optString(0);
        setInfoChangeCallback(callbackContext);
        castingSenderApi.setWanId(servantUserId);
    }

    private void setUserLoggedInStatus(CordovaArgs args, CallbackContext callbackContext) {
        try {
            // getBoolean throws when argument 0 is missing or not a boolean; the catch turns that
            // into an error callback.
            boolean isLoggedIn = args.getBoolean(0);
            LOG.d(ACTIVCAST_TAG, "setUserLoggedInStatus: " + isLoggedIn);
            boolean wasLoggedIn = isUserLoggedIn;
            isUserLoggedIn = isLoggedIn;
            castingSenderApi.setUserLoggedIn(isLoggedIn);

            // Only a real change acts on the player: logging in destroys it, and logging out
            // recreates it if multicast and LAN are both available.
            if (isUserLoggedIn && !wasLoggedIn) {
                LOG.d(ACTIVCAST_TAG, "User logged in - destroying broadcast player (user mode)");
                BroadcastPlayerNavigator.destroyPlayer();
            } else if (!isUserLoggedIn && wasLoggedIn) {
                LOG.d(ACTIVCAST_TAG, "User logged out - entering teacher mode");
                if (areMulticastAndAdhocLanAvailable()) {
                    LOG.d(ACTIVCAST_TAG, "Creating broadcast player for teacher mode");
                    BroadcastPlayerNavigator.ensurePlayerCreated(activityContext);
                }
            }

            // Always pushed, because the reported broadcast support depends on the login state as
            // well as on the master.
            notifyBroadcastSupportChanged();
            callbackContext.success();
        } catch (Exception e) {
            LOG.e(ACTIVCAST_TAG, "setUserLoggedInStatus error: " + e.getMessage());
            callbackContext.error("Error setting user logged in status: " + e.getMessage());
        }
    }

    private void connect(String action, CordovaArgs args, CallbackContext callbackContext) {
        // Without the overlay permission the attempt stops here and reports "failed" with
        // errorCode 3.
        if (!checkSystemAlertPermission()) {
            connectFailedCallback(callbackContext, ActivCastError.NO_SYSTEM_ALERT_PERMISSION);
            return;
        }


        // Argument 2 is a JSON string with env, ADHOC_HOST, STUN_HOST and P_KINESIS_HOST. An empty
        // or missing string makes the JSONObject constructor throw; the catch logs it and the
        // connect goes on with no new config.
        String jsonString = args.optString(2);

        try {
            // Parse the JSON string
            JSONObject jsonObject = new JSONObject(jsonString);

            // Successfully parsed
            System.out.println("JSON parsing succeeded: " + jsonObject.toString());
            String env = jsonObject.getString("env");
            String stunKey;
            String turnKey;
            String turnValue = jsonObject.getString("ADHOC_HOST");
            String stunValue = jsonObject.getString("STUN_HOST");
            String kUrlHostValue = jsonObject.getString("P_KINESIS_HOST");
            // The default region is set first, so an unrecognised env keeps PROME.
            adhocApi.SetRegion(AdhocRegion.ADHOC_REGION_PROME);
            // Example: env "qa" selects the preproduct region and the promepreproduct_ keys,
            // "staging" selects the staging region, and an unknown value such as "local" keeps the
            // prod keys and the default region.
            if("dev".equals(env)||"qa".equals(env)){
                adhocApi.SetRegion(AdhocRegion.ADHOC_REGION_PROME_PREPRODUCT);
                stunKey = "promepreproduct_nat_stun_server_addr";
                turnKey = "promepreproduct_turn_balance_ip";
            }else if("staging".equals(env)){
                adhocApi.SetRegion(AdhocRegion.ADHOC_REGION_PROME_STAGING);
                stunKey = "promestaging_nat_stun_server_addr";
                turnKey = "promestaging_turn_balance_ip";
            }else if("prod".equals(env)){
                adhocApi.SetRegion(AdhocRegion.ADHOC_REGION_PROME);
                stunKey = "prome_nat_stun_server_addr";
                turnKey = "prome_turn_balance_ip";
            }else{
                stunKey = "prome_nat_stun_server_addr";
                turnKey = "prome_turn_balance_ip";
            }
            // The Kinesis URL must be set before startConnectToKinesis runs at the end of connect.
            KinesisService.setKUrl(kUrlHostValue);
            JSONObject jsonWanConfig = new JSONObject();
            jsonWanConfig.put(stunKey, stunValue);
            jsonWanConfig.put(turnKey, turnValue);

            JSONObject jsonRoot = new JSONObject();
            // This produces {"wan_config":{stunKey: STUN_HOST value, turnKey: ADHOC_HOST value}}.
            jsonRoot.put("wan_config", jsonWanConfig);

            // If any required key is missing, getString throws earlier, so AddConfig is skipped
            // entirely and never receives a partial config.
            adhocApi.AddConfig(jsonRoot.toString());
        } catch (Exception e) {
            // JSON parsing failed
            System.out.println("JSON parsing error: " + e.getMessage());
        }

        connectCallbackContext = callbackContext;

        // Per-attempt state is reset, so failure flags from an earlier attempt cannot combine with
        // this one.
        isPanelIdExisted = false;
        isConnecting = false;
        isKinesisFailed = false;
        isAdhocFailed = false;


        // The anonymous callback captures this call's callbackContext; earlier connects' callbacks
        // are removed further below.
        AdhocServantCallback adhocCallback = new AdhocServantCallback() {

            @Override
            public void OnConnectionFailed(int err) {
                super.OnConnectionFailed(err);
                // The adhoc side alone does not report failure; WRONG_ID goes out here only if
                // Kinesis already failed, and otherwise the handleCastingFailed branch in
                // onMessageEvent reports it later.
                isAdhocFailed = true;
                if (isKinesisFailed) {
                    connectFailedCallback(callbackContext, ActivCast.ActivCastError.WRONG_ID);
                    isConnecting = false;
                }
            }

            @Override
            public void OnConnectionClosed(int err) {
                Log.d(TAG, "adhoc disconnected");
                super.OnConnectionClosed(err);
                // All adhoc-derived state is reset: the connected flag (which clears the
                // notification), master info, broadcast support, LAN and multicast flags, the
                // deferred player flag and the player itself.
                setIsConnected(false);
                isConnecting = false;
                masterInfo = null;
                isMasterSupportBroadcast = false;
                castingSenderApi.setMasterInfoCallback(null);

                isAdhocLanAvailable = false;
                isMulticastEnabled = false;
                wasCastingOnForeground = false;
                BroadcastPlayerNavigator.destroyPlayer();
                // Disable broadcast audio when connection closes
                BroadcastPlayerController.getInstance().setAudioEnabled(false);

                notifyBroadcastSupportChanged();

                // The check runs on the executor and reads isKinesisConnected at that moment.
                // While Kinesis is still up, JavaScript gets no "closed", because the Kinesis path
                // keeps the session alive.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (!isKinesisConnected) {
                            callbackSuccess(callbackContext, createJsonWithStatus("closed"));

                            if (disconnectCallbackContext != null) {
                                callbackSuccess(disconnectCallbackContext);
                            }
                        }
                    }
                });
            }

            @Override
            public void OnConnectionAvailable(AdhocConnectionType adhocConnectionType) {
                Log.d(TAG, "adhoc OnConnectionAvailable: " + adhocConnectionType);
                // Any connection type other than CONNECTION_TYPE_LAN clears the LAN flag.
                isAdhocLanAvailable = AdhocConnectionType.CONNECTION_TYPE_LAN == adhocConnectionType;
                super.OnConnectionAvailable(adhocConnectionType);
                AdhocMasterInfo adhocMasterInfo = new AdhocMasterInfo();

                // If the connected master's panelId differs from the requested servantUserId, the
                // connection is closed and WRONG_ID is reported. If the info cannot be fetched, or
                // its JSON fails to parse or has no panelId, the connection is treated as a
                // success.
                if (AdhocApi.getInstance().GetSelfMasterInfo(adhocMasterInfo) == AdhocError.ADHOC_NO_ERROR.getIntValue()) {
                    try {
                        JSONObject jsonObject = new JSONObject(adhocMasterInfo.getMasterInfo());
                        if (!jsonObject.get("panelId").toString().equals(servantUserId)) {
                            // connected master's panelId does not match the requested one
                            AdhocApi.getInstance().ServantClose();
                            connectFailedCallback(callbackContext, ActivCast.ActivCastError.WRONG_ID);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // "success" is skipped when the Kinesis path already reported it, so JavaScript
                // does not receive it twice for one connect.
                if (!isKinesisConnected) {
                    callbackSuccess(callbackContext, createJsonWithStatus("success"));
                }
                // Marking the adhoc side connected also posts the waiting notification through
                // checkNotification.
                setIsConnected(true);
                // The stream service callback is registered so the capture service can run in the
                // foreground with the casting notification below Android 14.
                injectCastingService();

                isConnecting = false;
                isAdhocFailed = false;
            }

            @Override
            public void OnConnectionUpdated(AdhocConnectionType adhocConnectionType) {
                super.OnConnectionUpdated(adhocConnectionType);
                Log.d(TAG, "adhoc OnConnectionUpdated: " + adhocConnectionType);

                // Connection updates can create the player once LAN and multicast are both
                // present; losing LAN here does not destroy it.
                isAdhocLanAvailable = AdhocConnectionType.CONNECTION_TYPE_LAN == adhocConnectionType;
                if (isAdhocLanAvailable && isMulticastEnabled) {
                    BroadcastPlayerNavigator.ensurePlayerCreated(activityContext);
                }
            }

            @Override
            public void OnCmdArrive(long senderId, String deviceId, byte[] cmdString) {
                super.OnCmdArrive(senderId, deviceId, cmdString);
                try {
                    JSONObject json = new JSONObject(new String(cmdString));
                    String cmd = json.getString("cmd");
                    
                    if ("broadcast_support".equals(cmd)) {
                        JSONObject data = json.getJSONObject("data");
                        isMasterSupportBroadcast = data.getBoolean("supported");
                        LOG.d(ACTIVCAST_TAG, "OnCmdArrive broadcast_support: " + isMasterSupportBroadcast);
                        notifyBroadcastSupportChanged();
                    } else if ("player_mute".equals(cmd)) {
                        JSONObject data = json.getJSONObject("data");
                        // Example: {"cmd":"player_mute","data":{"mute":false}} enables broadcast
                        // audio; if "mute" is missing it defaults to true and audio is disabled.
                        boolean mute = data.optBoolean("mute", true);
                        LOG.d(ACTIVCAST_TAG, "OnCmdArrive player_mute: mute=" + mute + ", applying to broadcast");

                        BroadcastPlayerController.getInstance().setAudioEnabled(!mute);
                    } else if ("stop_casting_use_new_behavior".equals(cmd)) {
                        isStopCastingUseNewBehavior = true;
                        LOG.d(ACTIVCAST_TAG, "OnCmdArrive stop_casting_use_new_behavior: enabled");
                    }
                } catch (Exception e) {
                    LOG.e(ACTIVCAST_TAG, "OnCmdArrive exception: " + e.getMessage());
                }
            }

        };

        // Servant audio capture is on from Android 10 and off on earlier versions.
        if(isAndroid10above){
            castingSenderApi.setServantAudioCapType(ServantAudioCapType.AUDIO_CAP_DEFAULT);
        }else{
            castingSenderApi.setServantAudioCapType(ServantAudioCapType.AUDIO_CAP_NONE);
        }

        // The previous connect's callback is removed, so only this connect's context gets results.
        castingSenderApi.removeServantCallback(adhocServantCallback);
        // The callback is kept in a field so the next connect can remove it before registering its
        // own.
        adhocServantCallback = adhocCallback;
        castingSenderApi.addServantCallback(adhocCallback);

        // Missing arguments become "" through optString; servantUserId is overwritten even if
        // setWanId set it earlier.
        servantUserName = args.optString(1);
        servantUserId = args.optString(0);
        castingSenderApi.servantConnect(servantUserId,servantUserName);

        // The Kinesis connect starts right after the adhoc connect request. Both run in parallel,
        // and the first one to connect reports "success".
        startConnectToKinesis();
    }

    private void startConnectToKinesis() {
        // Below Android 14 the capture service is started and bound; from Android 14 the client
        // connects directly, passing the static screen size fields in height-then-width order.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startFGService();
        } else {
            PromKinesisManager
                    .getInstance()
                    .getClient()
                    .startConnect(servantUserId,servantUserName, clientGuid,SCREEN_HEIGHT,SCREEN_WIDTH);
        }
    }
    /**
     * Check if microphone permission is granted.
     * @return true if permission is granted, false otherwise.
     */
    private boolean checkMicrophonePermission() {
        Log.e(ACTIVCAST_TAG, "checkMicrophonePermission");
        // Below Android 14 only RECORD_AUDIO counts. From Android 14, FOREGROUND_SERVICE,
        // FOREGROUND_SERVICE_MEDIA_PROJECTION and FOREGROUND_SERVICE_MICROPHONE are also checked
        // in that order, and the first one that is missing returns false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return ContextCompat.checkSelfPermission(activityContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } else {
            if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                Log.e(ACTIVCAST_TAG, "checkMicrophonePermission RECORD_AUDIO granted");
                if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                } else {
                    Log.e(ACTIVCAST_TAG, "checkMicrophonePermission FOREGROUND_SERVICE granted");
                    if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    } else {
                        Log.e(ACTIVCAST_TAG, "checkMicrophonePermission FOREGROUND_SERVICE_MEDIA_PROJECTION granted");
                        if (ContextCompat.checkSelfPermission(activityContext, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE) != PackageManager.PERMISSION_GRANTED) {
                            return false;
                        } else {
                            Log.e(ACTIVCAST_TAG, "checkMicrophonePermission FOREGROUND_SERVICE_MICROPHONE granted");
                            return true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Request microphone permission from the user.
     */
    private void requestMicrophonePermission() {
        // The result arrives through the activity's permission callback; this class does not wait
        // for it.
        Log.e(ACTIVCAST_TAG, "requestMicrophonePermission :"+currentActivity.getClass());
        ActivityCompat.requestPermissions(
                currentActivity,
                new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_MICROPHONE_PERMISSION
        );
    }

    private boolean checkSystemAlertPermission() {
        // Before Android 10 the overlay permission is treated as granted; from Android 10,
        // Settings.canDrawOverlays decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(cordova.getContext());
    }

    /**
     * Opens the overlay settings page for this package. Nothing awaits the user's choice, so
     * JavaScript must call connect again afterwards.
     */
    private void startActivityForSystemAlertPermission() {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + cordova.getContext().getPackageName()));
        cordova.getActivity().startActivity(intent);
    }

    /**
     * Stopping runs on the executor, but both connection flags are cleared at once on the calling
     * thread (the adhoc one through setIsConnected, which also removes the notification), so the
     * reset of the behaviour flag sees them down.
     */
    private void disconnect(CallbackContext callbackContext) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stored so OnConnectionClosed can send it a bare OK once the adhoc close arrives
                // with Kinesis down.
                disconnectCallbackContext = callbackContext;

                castingSenderApi.servantDisconnect();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Below Android 14 the service is told to stop and then unbound; an exception
                    // from unbinding, such as for a connection that is not bound, is caught and
                    // logged.
                    if (captureFGService != null) {
                        try {
                            captureFGService.sendStopCommand();
                            activityContext.unbindService(mServiceConnection);
                        } catch (Exception e) {
                            Log.e("unbindService error",e.toString());
                        }
                    }
                } else {
                    // From Android 14 the Kinesis client disconnects itself, if one exists.
                    PromKinesisClient client = PromKinesisManager.getInstance().getClient();
                    if(client!=null) {
                        client.disConnect();
                    }
                }
            }
        });
        setIsConnected(false);
        isKinesisConnected = false;
        wasCastingOnForeground = false;
        resetUseNewBehaviorIfNoConnection();
    }

    /**
     * Installs the master-info callback, which replaces any earlier one. Before a connection, the
     * first panel name marks the attempt as connecting and is sent to JavaScript. While connecting
     * or connected, only a change of name is sent and the notification is refreshed. Example: "A"
     * is sent, a repeat of "A" is dropped, then "B" is sent.
     */
    private void setInfoChangeCallback(CallbackContext callbackContext) {
        MasterInfoCallback masterInfoCallback = new MasterInfoCallback() {
            @Override
            public void onAvailableMasterInfoUpdated() {

                masterInfo = castingSenderApi.getMasterInfo();

                // Updates without master info or without a panel name are ignored.
                if (masterInfo != null) {
                    if ((masterInfo.getPanelName() != null)) {
                        if (isAdhocConnected || isConnecting) {
                            if (!masterInfo.getPanelName().equals(currentPanelName)) {
                                currentPanelName = masterInfo.getPanelName();
                                callbackSuccess(callbackContext, currentPanelName);
                                checkNotification();
                            }
                        } else {
                            isConnecting = true;
                            isPanelIdExisted = true;
                            currentPanelName = masterInfo.getPanelName();
                            callbackSuccess(callbackContext, currentPanelName);
                        }
                    }
                }
            }
        };

        // Only one master-info callback is active at a time; the failure and close paths set it
        // back to null.
        castingSenderApi.setMasterInfoCallback(masterInfoCallback);
    }

    private void setScreeningCallback(CallbackContext callbackContext) {
        // The same context also receives Kinesis "begin" and "end" through onMessageEvent.
        castingCallbackContext = callbackContext;

        // Receiver-side events are only logged; sender-side begin and end update isCasting and are
        // reported as {"status":"begin"} or {"status":"end"}.
        AdhocRemoteScreenCallback adhocRemoteScreenCallback = new AdhocRemoteScreenCallback() {
            @Override
            public void OnReceiverCastingBegin(String deviceId) {
                super.OnReceiverCastingBegin(deviceId);
                Log.d(TAG, "OnReceiverCastingBegin, uuid=" + deviceId);
            }

            @Override
            public void OnReceiverCastingInfo(String deviceId, String jsonInfo) {
                super.OnReceiverCastingInfo(deviceId, jsonInfo);
                Log.d(TAG, "OnReceiverCastingInfo, uuid=" + deviceId + ", info=" + jsonInfo);
            }

            @Override
            public void OnReceiverCastingEnd(String deviceId, int errCode) {
                super.OnReceiverCastingEnd(deviceId, errCode);
                Log.d(TAG, "OnReceiverCastingEnd, uuid=" + deviceId + ", code=" + errCode);
            }

            @Override
            public void OnSenderCastingBegin(String deviceId) {
                super.OnSenderCastingBegin(deviceId);
                Log.d(TAG, "OnSenderCastingBegin, uuid=" + deviceId);
                setIsCasting(true);
                callbackSuccess(callbackContext, createJsonWithStatus("begin"));
            }

            @Override
            public void OnSenderCastingEnd(String deviceId, int errCode) {
                super.OnSenderCastingEnd(deviceId, errCode);
                Log.d(TAG, "OnSenderCastingEnd, uuid=" + deviceId + ", code=" + errCode);
                setIsCasting(false);
                JSONObject jsonObject = createJsonWithStatus("end");
                // When the notification's Stop button ended the cast, the result becomes
                // {"status":"end","errorCode":2}, and the flag is cleared for the next cast.
                if(isStopByUser){
                    try {
                        jsonObject.put("errorCode",ActivCastError.STOP_FROM_MOBILE);
                    } catch (JSONException e) {
                        Log.e(ACTIVCAST_TAG,"Unexpected Error!");
                    }
                    isStopByUser = false;
                }
                callbackSuccess(callbackContext, jsonObject);
            }
        };

        castingSenderApi.setScreenCallback(adhocRemoteScreenCallback);
    }

    /**
     * Clears the connected state, master info and broadcast support, detaches the master-info
     * callback, pushes the support change and reports {"status":"failed"}.
     */
    private void connectFailedCallback(CallbackContext callbackContext) {
        setIsConnected(false);
        masterInfo = null;
        isMasterSupportBroadcast = false;

        castingSenderApi.setMasterInfoCallback(null);
        notifyBroadcastSupportChanged();
        callbackSuccess(callbackContext, createJsonWithStatus("failed"));
    }

    /**
     * Same as the overload above, but the result carries the code, for example
     * {"status":"failed","errorCode":1} for WRONG_ID.
     */
    private void connectFailedCallback(CallbackContext callbackContext, int errorCode) {
        setIsConnected(false);
        masterInfo = null;
        isMasterSupportBroadcast = false;

        castingSenderApi.setMasterInfoCallback(null);
        JSONObject jsonObject = createJsonWithStatus("failed");
        try {
            jsonObject.put("errorCode",errorCode);
        } catch (JSONException e) {
            Log.e(ACTIVCAST_TAG,"Unexpected Error!");
        }
        notifyBroadcastSupportChanged();
        callbackSuccess(callbackContext, jsonObject);
    }

    /**
     * A null context is skipped silently. keepCallback stays true so the same JavaScript callback
     * can receive later events; the same holds for the two overloads below.
     */
    private void callbackSuccess(CallbackContext callbackContext) {
        if (callbackContext == null)
            return;
        PluginResult result = new PluginResult(PluginResult.Status.OK);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    private void callbackSuccess(CallbackContext callbackContext, String message) {
        if (callbackContext == null)
            return;
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    private void callbackSuccess(CallbackContext callbackContext, JSONObject jsonObject) {
        if (callbackContext == null)
            return;
        PluginResult result = new PluginResult(PluginResult.Status.OK, jsonObject);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * While casting, no waiting notification is posted; below Android 14 the service shows the
     * casting one through startForeground instead.
     */
    private void createNotification() {
        if (!isCasting) {
            Notification notification = getNotificationByStatus("waiting");
            notificationManagerCompat.notify(notificationId, notification);
        }
    }

    /**
     * Builds an ongoing, maximum-priority notification that opens the app when tapped. "waiting"
     * uses the wait channel with a Cancel action, "casting" uses the cast channel with a Stop
     * action, and any other status returns null.
     */
    private Notification getNotificationByStatus(String status) {
        // The panel name is formatted into the text; it is empty when no master info has arrived.
        String appName = "";
        if (masterInfo != null) {
            appName = masterInfo.getPanelName();
        }

        NotificationCompat.Builder builder = null;

        if (status.equals("waiting")) {
            builder = new NotificationCompat.Builder(activityContext, WAIT_CHANNEL_ID);
            notificationText = String.format(activityContext.getString(R.string.notification_waiting) + "\n", appName);

            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                    .setContentText(notificationText)
                    .addAction(0, activityContext.getString(R.string.notification_cancel), cancelConnectPendingIntent);
        } else if (status.equals("casting")) {
            notificationText = String.format(activityContext.getString(R.string.notification_casting) + "\n", appName);
            builder = new NotificationCompat.Builder(activityContext, CAST_CHANNEL_ID);

            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText))
                    .setContentText(notificationText)
                    .addAction(0, activityContext.getString(R.string.notification_stop), stopCastingPendingIntent);
        } else {
            Log.e(ACTIVCAST_TAG, "No such state!");
            return null;
        }
        builder.setSmallIcon(R.drawable.ic_activcast_droid_system)
                .setContentTitle(notificationTitle)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setOngoing(true)
                .setContentIntent(goHomePendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX);


        return builder.build();
    }

    private void injectCastingService() {

        // Below Android 14 the stream service is promoted to the foreground with the casting
        // notification under notificationId and demoted on disconnect, with its notification
        // removed. From Android 14 these callbacks do nothing.
        IStreamServiceCallback callback = new IStreamServiceCallback() {

            @Override
            public void onServiceStart(Service service) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    Notification notification = getNotificationByStatus("casting");
                    service.startForeground(notificationId, notification);
                }
            }

            @Override
            public void onServiceDisconnect(Service service) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    service.stopForeground(true);
                }
            }

            @Override
            public void onRequestReject() {

            }
        };

        // The callback is registered globally, so a later call replaces it.
        ScreenMonitorCallbackManager.instance.SetScreenMonitorStreamServiceCallback(callback);
    }

    private void createNotificationChannel() {
        //  更新Wait状态通道
        String name = activityContext.getString(R.string.notification_channel_wait);
        // The wait channel has its sound removed; the cast channel keeps the default sound.
        NotificationChannel waitChannel = new NotificationChannel(WAIT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
        waitChannel.setSound(null, null);

        // 更新Share状态通道
        name = activityContext.getString(R.string.notification_channel_share);
        NotificationChannel castChannel = new NotificationChannel(CAST_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);

        notificationManager = (NotificationManager) activityContext.getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = new ArrayList<>();
        channels.add(waitChannel);
        channels.add(castChannel);
        // Both channels are registered in one call; each is created under its fixed id.
        notificationManager.createNotificationChannels(channels);
    }

    private void deleteNotification() {
        notificationManagerCompat.cancel(notificationId);
    }

    /**
     * When connected, the notification is replaced by a waiting one, which createNotification
     * skips while casting. When disconnected, it is just removed.
     */
    private void checkNotification() {
        if (isAdhocConnected) {
            deleteNotification();
            createNotification();
        } else {
            deleteNotification();
        }

    }

    /**
     * Runs on the IntentService worker thread when a notification button is tapped, using the
     * static sender because no plugin instance is at hand. Both actions disconnect only the adhoc
     * servant and detach the master-info callback. Stop also sets isStopByUser so the next sender
     * casting end reports STOP_FROM_MOBILE.
     */
    public static class NotificationActionService extends IntentService {

        public NotificationActionService() {
            super(NotificationActionService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            if (cancelConnectAction.equals(action)) {
                castingSenderApi.servantDisconnect();
                castingSenderApi.setMasterInfoCallback(null);
            } else if (stopCastingAction.equals(action)) {
                isStopByUser = true;
                castingSenderApi.servantDisconnect();
                castingSenderApi.setMasterInfoCallback(null);
            }
        }
    }

    /**
     * Values sent as "errorCode" in "failed" and "end" results.
     */
    private static class ActivCastError {
        private static final int UNEXPECTED_ERROR = 0;
        private static final int WRONG_ID = 1;
        private static final int STOP_FROM_MOBILE = 2;
        private static final int NO_SYSTEM_ALERT_PERMISSION = 3;
    }

    public void setIsConnected(boolean isConnected) {
        // Only a real change acts. On a change from disconnected to connected, isCasting is
        // cleared first, so a stale flag from an earlier session cannot hide the waiting
        // notification. Then the notification is refreshed and the behaviour flag is reset if
        // Kinesis is also down.
        if (isAdhocConnected != isConnected) {
            if (!isAdhocConnected) {
                isCasting = false;
            }

            isAdhocConnected = isConnected;
            Log.d("isAdhocConnected:",isConnected?"true":"false");
            checkNotification();
            resetUseNewBehaviorIfNoConnection();
        }
    }

    public void setIsCasting(boolean isCasting) {
        // The notification is refreshed only on a change, but the deferred player check below runs
        // on every false call.
        if (this.isCasting != isCasting) {
            this.isCasting = isCasting;
            checkNotification();
        }
        
        // Example: the app returned to the foreground during a cast, so onStart set the flag; when
        // the cast ends, the player is created here if multicast and LAN are available and no user
        // is logged in.
        if (!isCasting && wasCastingOnForeground) {
            wasCastingOnForeground = false;
            LOG.d(ACTIVCAST_TAG, "Casting ended after app returned to foreground, checking broadcast conditions");
            if (areMulticastAndAdhocLanAvailable() && !isUserLoggedIn) {
                LOG.d(ACTIVCAST_TAG, "Conditions met, creating broadcast player");
                BroadcastPlayerNavigator.ensurePlayerCreated(activityContext);
            } else {
                LOG.d(ACTIVCAST_TAG, "Conditions not met for broadcast player");
            }
        }
    }

    /**
     * Returns {"status": status}; the callers add errorCode when needed.
     */
    public JSONObject createJsonWithStatus(String status) {
        Map<String, String> map = new HashMap<>();
        map.put("status", status);
        return new JSONObject(map);
    }

    private void resetUseNewBehaviorIfNoConnection() {
        // The flag survives as long as either transport is still connected.
        if (!isAdhocConnected && !isKinesisConnected) {
            isStopCastingUseNewBehavior = false;
            LOG.d(ACTIVCAST_TAG, "Reset isStopCastingUseNewBehavior=false (no connections)");
        }
    }
    private boolean areMulticastAndAdhocLanAvailable() {
        // Example: multicast enabled and LAN available with no logged-in user gives true; any
        // logged-in user gives false.
        boolean available = isMulticastEnabled && isAdhocLanAvailable && !isUserLoggedIn;
        LOG.d(ACTIVCAST_TAG, "areMulticastAndAdhocLanAvailable: multicast=" + isMulticastEnabled + ", lan=" + isAdhocLanAvailable + ", userLoggedIn=" + isUserLoggedIn + ", result=" + available);
        return available;
    }

    private JSONObject createBroadcastSupportJson() {
        // Support is reported only when the master said it supports broadcast and no user is
        // logged in.
        boolean broadcastSupport = isMasterSupportBroadcast && !isUserLoggedIn;
        LOG.d(ACTIVCAST_TAG, "createBroadcastSupportJson: masterSupport=" + isMasterSupportBroadcast + ", userLoggedIn=" + isUserLoggedIn + ", returning=" + broadcastSupport);
        Map<String, Object> map = new HashMap<>();
        map.put("broadcastSupport", broadcastSupport);
        return new JSONObject(map);
    }

    private void setBroadcastSupportCallback(CallbackContext callbackContext) {
        // The context is stored for later pushes and also gets the current value at once.
        broadcastSupportCallbackContext = callbackContext;
        sendBroadcastSupport(callbackContext);
    }

    private void sendBroadcastSupport(CallbackContext callbackContext) {
        if (callbackContext == null)
            return;
        callbackSuccess(callbackContext, createBroadcastSupportJson());
    }

    /**
     * Before setBroadcastSupportCallback has been called, changes are not pushed anywhere.
     */
    private void notifyBroadcastSupportChanged() {
        if (broadcastSupportCallbackContext != null) {
            callbackSuccess(broadcastSupportCallbackContext, createBroadcastSupportJson());
        }
    }

    private class KinesisCastingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are matched ignoring case. A start requests screen-capture consent, and an
            // end stops the Android 14 capture service.
            Log.e(ACTIVCAST_TAG,"KinesisCastingBroadcastReceiver onReceived:"+intent.getAction());
            if(intent.getAction().equalsIgnoreCase(ACTION_KINESIS_CASTING))
            {
                createMediaProjection();
            }
            else if(intent.getAction().equalsIgnoreCase(ACTION_KINESIS_CASTING_END))
            {
                activityContext.stopService(new Intent(activityContext, CaptureFGServiceTarget34.class));
            }
        }
    }

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // Disconnects both transports and removes the notification before EventBus, the two
        // receivers and the lifecycle observer are unregistered and the rotation service stops.
        super.onDestroy();
        // Only the Kinesis path matching the API level is disconnected; below Android 14 that
        // happens only if the service was bound.
        castingSenderApi.servantDisconnect();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (captureFGService != null)
                captureFGService.disConnect();
        } else {
            PromKinesisManager.getInstance().getClient().disConnect();
        }
        deleteNotification();
        //解注册EventBus
        EventBus.getDefault().unregister(this);
        // Both receivers registered in initialize are unregistered here, so onDestroy must pair
        // with exactly one initialize.
        activityContext.unregisterReceiver(broadcastReceiver);
        activityContext.unregisterReceiver(receiver);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);


        // This stops the RotationService started in initialize.
        activityContext.stopService(new Intent(activityContext, RotationService.class));
    }


    // 绑定服务的回调
    ServiceConnection mServiceConnection = new ServiceConnection() {
        // 当服务被意外中断，例如内存不足，不会调用
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference is cleared so the null checks skip a service that is gone.
            captureFGService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // 当服务被绑定成功后回调
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // The binder is cast only below Android 14, the only case in which startFGService
                // binds this connection.
                CaptureFGService.MyBinder myBinder = (CaptureFGService.MyBinder) binder;
                captureFGService = myBinder.getMyService();
            }
        }
    };

    /**
     * Runs on the main thread. Orientation messages are forwarded to the active Kinesis path as
     * (ORIENTATION_LANDSCAPE, 270) or (ORIENTATION_PORTRAIT, 0), then fall through the switch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // The message is matched in two stages: first against the orientation strings, ignoring
        // case, and then in the case-sensitive switch below.
        String message = messageEvent.getMessage();
        Log.d(TAG, "onMessageEvent:" + message);

        if(message.equalsIgnoreCase("Configuration.ORIENTATION_LANDSCAPE")
                ||message.equalsIgnoreCase("Configuration.ORIENTATION_PORTRAIT")) {
            // Landscape becomes (ORIENTATION_LANDSCAPE, 270) and portrait (ORIENTATION_PORTRAIT,
            // 0), sent to the bound service below Android 14 or to the client from Android 14.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (captureFGService != null) {
                    if (message.equalsIgnoreCase("Configuration.ORIENTATION_LANDSCAPE"))
                        captureFGService.sendOrientationChangeCommand(Configuration.ORIENTATION_LANDSCAPE, 270);
                    else if (message.equalsIgnoreCase("Configuration.ORIENTATION_PORTRAIT"))
                        captureFGService.sendOrientationChangeCommand(Configuration.ORIENTATION_PORTRAIT, 0);

                }
            } else {
                if (message.equalsIgnoreCase("Configuration.ORIENTATION_LANDSCAPE"))
                    PromKinesisManager
                            .getInstance()
                            .getClient()
                            .changeOrientation(Configuration.ORIENTATION_LANDSCAPE, 270);

                else if (message.equalsIgnoreCase("Configuration.ORIENTATION_PORTRAIT"))
                    PromKinesisManager
                            .getInstance()
                            .getClient()
                            .changeOrientation(Configuration.ORIENTATION_PORTRAIT, 0);
            }
        }

        switch (message) {
            // Kinesis marks itself up and reports "success" only if the adhoc side has not already
            // done so.
            case handleConnectSuccess:
                Log.d(TAG, "kinesis connected");
                isKinesisConnected = true;
                isKinesisFailed = false;
                if (!isAdhocConnected) {
                    callbackSuccess(connectCallbackContext, createJsonWithStatus("success"));
                }
                break;

            // "closed" goes to JavaScript only when adhoc is also down, and the behaviour flag is
            // reset once neither transport is connected.
            case handleConnectClose:
                isKinesisConnected = false;
                if (!isAdhocConnected) {
                    Log.d(TAG, "kinesis disconnected");
                    callbackSuccess(connectCallbackContext, createJsonWithStatus("closed"));
                }
                resetUseNewBehaviorIfNoConnection();
                break;

            // Kinesis casting begin and end are forwarded to the casting callback without changing
            // isCasting or the notification.
            case handleCastingBegin:
                callbackSuccess(castingCallbackContext, createJsonWithStatus("begin"));
                break;

            case handleCastingEnd:
                callbackSuccess(castingCallbackContext, createJsonWithStatus("end"));
                break;

            // A Kinesis failure tears down the Kinesis side the same way disconnect does. WRONG_ID
            // is reported only if adhoc already failed; otherwise OnConnectionFailed reports it if
            // adhoc fails later.
            case handleCastingFailed:
                isKinesisConnected = false;
                isKinesisFailed = true;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    if (captureFGService != null) {
                        try {
                            captureFGService.sendStopCommand();
                            activityContext.unbindService(mServiceConnection);
                        } catch (Exception e) {
                            Log.e("unbindService error",e.toString());
                        }
                    }
                } else {
                    PromKinesisClient client = PromKinesisManager.getInstance().getClient();
                    if(client!=null)
                    {
                        client.disConnect();
                    }
                }
                if (isAdhocFailed){
                    Log.d(TAG, "createJsonWithStatus begin ");
                    connectFailedCallback(connectCallbackContext, ActivCast.ActivCastError.WRONG_ID);
                }
                break;
            // This mirrors the adhoc command of the same name for sessions that only reach this
            // class over EventBus.
            case "stop_casting_use_new_behavior":
                isStopCastingUseNewBehavior = true;
                LOG.d(ACTIVCAST_TAG, "EventBus: stop_casting_use_new_behavior received; enabled");
                break;
            default:
                break;
        }
    }

    /**
     * Sends an exit-to-waiting-room command over each transport that is connected, on the
     * executor. Nothing is sent back to JavaScript.
     */
    private void exitWaitingRoom(CallbackContext callbackContext) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isAdhocConnected) {
                    // The command goes to the master with an empty JSON payload.
                    CastingSenderApi.getInstance().sendCmdToMaster("exit_to_waiting_room", new JSONObject());
                } else {
                    Log.d(ACTIVCAST_TAG, "Adhoc not connected; skip exit_to_waiting_room via Adhoc");
                }
                try {
                    if (isKinesisConnected) {
                        // The bound service is used when present; otherwise the command falls back
                        // to the Android 14 client, if one exists.
                        if (captureFGService != null) {
                            captureFGService.sendExitToWaitingRoomCommand();
                        } else {
                            PromKinesisClient client = PromKinesisManager.getInstance().getClient();
                            if (client != null) {
                                client.sendExitToWaitingRoomCommand();
                            }
                        }
                    } else {
                        Log.d(ACTIVCAST_TAG, "Kinesis not connected; skip exit_to_waiting_room via Kinesis");
                    }
                } catch (Exception e) {
                    // A Kinesis send failure is logged and does not affect the adhoc command that
                    // was already sent.
                    Log.e(ACTIVCAST_TAG, "Failed to send exit_to_waiting_room via Kinesis", e);
                }
            }
        });
    }
}
