/*
 * Android activity that hosts the game player and runs several launch checks in sequence before
 * the player's view is shown. onCreate runs the root check and starts the V3 module. V3 then calls
 * OnV3MobilePlusStarted, which begins PureApp verification, and a successful verification with a
 * usable token reaches LoginLast, which sets the player as the content view. Any failed check
 * opens a non-cancelable dialog whose only button finishes the activity. URIs from the launch
 * intent or onNewIntent are split into segments that fill AutoRun and ModeGame or are passed on
 * through NativeCaller. Lifecycle and input callbacks hand mUnityPlayer to NativeCaller as the
 * call target.
 */
package com.syrinex.cxy.catcrush;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.telsarix.a3030.a3030;
import com.telsarix.enginesdk.RootChecker;
import com.telsarix.enginesdk.SDKManager;
import com.telsarix.enginesdk.rc.RootCheckCallback;
import com.telsarix.enginesdk.rc.RootCheckElement;
import com.telsarix.enginesdk.rc.RootCheckInfo;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusCtl;
import com.telsarix.v3mobileplus.interfaces.V3MobilePlusResultListener;
import com.lorsalin.app_shields.LocalShield;
import com.lorsalin.app_shields.PureAppClient;
import com.goggles.Native;
import com.goggles.NativeCaller;
import com.google.firebase.iid.FirebaseInstanceId;
import com.kakao.kakaolink.v2.KakaoLinkResponse;
import com.kakao.kakaolink.v2.KakaoLinkService;
import com.kakao.message.template.ContentObject;
import com.kakao.message.template.FeedTemplate;
import com.kakao.message.template.LinkObject;
import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;
import com.unity3d.player.UnityPlayer;

import java.net.URLDecoder;

public class UnityPlayerActivity extends Activity implements V3MobilePlusResultListener {
    /**
     * Created near the end of onCreate, but only attached as the content view by LoginLast. Every
     * lifecycle and input override passes it to NativeCaller as the target.
     */
    protected UnityPlayer mUnityPlayer;
    /**
     * Set in InitV3. OnInstallCompleted passes it to NativeCaller as the call target.
     */
    private V3MobilePlusCtl mV3MPlusCtl=null;
    /**
     * Created in onCreate before initLocalShield, which hands it this activity and passes it to
     * LocalShield.beginVerification.
     */
    private LocalShieldListener mLocalShieldListener = null;
    /**
     * Set by InitPureApp. onDestroy hands it to NativeCaller once more and then clears it.
     */
    private PureAppClient mPureAppClient = null;

    /**
     * Read in onCreate and OnV3MobilePlusStarted but assigned nowhere else. It stays true, so the
     * content view is reached only through the successful PureApp callback.
     */
    private boolean pureAppState = true;
    /**
     * While true, onCreate starts the local shield, and checkLocalShield may show the exit dialog
     * when the listener's static flag is raised.
     */
    private boolean localShieldState = true;
    /**
     * Replaced by the token from a successful PureApp verification. A returned token equal to this
     * starting value is rejected, so a stored token always differs from it.
     */
    private String pToken = Native.a("0000003034910df18ba53268af853478c967a1b1");
    /**
     * Starts with the same value that the failed-check branch of CheckNewRootChecker assigns. The
     * getter reports that value until a check returns code 0.
     */
    private String rootCheckerResult = Native.a("00001902c7af919ea11bd09119e7080db1bcca4d");
    /**
     * Default value, overwritten by GetSchemeData when the intent carries the expected first
     * segment. Read by Unity-side code through GetAutoRun.
     */
    private String AutoRun = Native.a("000011216d0d00df8dc6715a96f00e93a16b12a6");
    private String ModeGame = Native.a("0000190af5754cb1ecb659285b2d271404d0aef5");
    

    //RootCheckerCheck NEW
    private void CheckNewRootChecker() {
        // The SDK is initialized with a key before the engine is fetched, and the engine is cast
        // to RootChecker. The check is asynchronous, so rootCheckerResult changes only when
        // onCheck runs. If anything throws, the exception is only logged, and rootCheckerResult
        // keeps its initial value.
        try {
            // SDK 초기화
            SDKManager.initialize(this, Native.a("0000190b085c14e27983c3d10e0912713fe6b585faee59cbff8b065c428b37316f948776"));

            // SDK 인스턴스를 얻어와 엔진 검사 요청
            ((RootChecker) SDKManager.getInstance().getEngine(SDKManager.ENGINE_ID.ROOT_CHECKER)).
                    startCheck(new RootCheckElement.Builder(getApplicationContext())
                                .setOptions(0)
                                .build(),
                            new RootCheckCallback() {
                                @Override
                                public void onCheck(int resultCode, RootCheckElement resultElement, RootCheckInfo resultRootCheckInfo) {
                                    // Only result code 0 counts as a pass. Every other code stores
                                    // the failure value and blocks the app with the exit dialog.
                                    switch (resultCode) {
                                        case 0:
                                            // Normal execution
                                            Log.e(Native.a("00001904176e1eebf673eda5ba1bd5f5b1b9a875"), Native.a("00001905953a7cd5980b4408f30256a1c64349c1"));
                                            rootCheckerResult = Native.a("000013422c775f5572eb62ca6ebfce689fccd5f6");
                                            break;
                                        default:
                                            rootCheckerResult = Native.a("00001902c7af919ea11bd09119e7080db1bcca4d");
                                            ShowExitDialog(Native.a("0000103baed7423d2b3107d68434a8d903d73fbb"), Native.a("0000190352f6b1c4632165e27c4fe8ba4e8809b505d09a7470bfa8ab566c12a2f37f19de"));
                                            break;
                                    }
                                }

                                @Override
                                public void onStop() {
                                    // onStop only logs and leaves rootCheckerResult unchanged.
                                    Log.e(Native.a("000019065c67d81a3dd1a90686a1aa811ff27b79"), Native.a("0000190764d7db3576306ee1c13e164f9440bba1"));
                                }
                            });
        }catch(Exception e){
            // If setup fails, no dialog is shown, so the app keeps running with the starting value
            // of rootCheckerResult.
            Log.e(Native.a("00001904176e1eebf673eda5ba1bd5f5b1b9a875"),e.getMessage());
            e.printStackTrace();
        }
    }



    //RootCheckerCheck
    private void CheckRootChecker() {
        // Any nonzero result from a3030.check counts as a failure and opens the exit dialog.
        if (a3030.check(this, Native.a("0000190c62319b359b0478752b227c9b9ab11583a15a4e34a4b0cc7965e78a587de85ccf")) != 0) {
            ShowExitDialog(Native.a("0000103baed7423d2b3107d68434a8d903d73fbb"), Native.a("0000190d829c6a9b0c0b24799b2b4f267728e032b3599b18c30817b2c71c81539c94603163095191e418cdd97a97834ff9c0dbd5"));
        }
    }


    //Scheme, Notification 데이터 처리
    private void GetSchemeData(String[] bodys) {
        // Acts only when the first segment equals a fixed marker. bodys[1] is split into pieces,
        // and the value after the second separator in each of the first two pieces goes to AutoRun
        // and ModeGame. For example, with separators ';' and '=', "a=1;b=2" would give AutoRun "1"
        // and ModeGame "2". Too few pieces throw an index exception, which both callers catch and
        // log.
        if (bodys[0].equals(Native.a("0000190e1c50b0e801052f25685977731ce116605afe102607f06d1dc78c84937899e0de"))) {
            Log.e(Native.a("0000013e573072f6fbfc7a67ddc431948a103fd9"), bodys[1]);
            String[] Gamedatas = bodys[1].split(Native.a("0000190f1277635b46ec888029b83e37b3c31b67"));
            AutoRun = Gamedatas[0].split(Native.a("0000191042fec79b1b2da44038eff53bdfae734d"))[1];
            ModeGame = Gamedatas[1].split(Native.a("0000191042fec79b1b2da44038eff53bdfae734d"))[1];
            Log.e(Native.a("0000013e573072f6fbfc7a67ddc431948a103fd9"), AutoRun+Native.a("000019114c3399f440fb79e864987cea0a22ef39")+ModeGame);
        }
    }


    /**
     * Builds the PureApp client with the verification URL, two flags and two 10000 limits. The
     * completion listener posts its work to the UI thread because it either shows a dialog or
     * calls setContentView, and both must run on the main thread.
     */
    private void InitPureApp() {
        final String pureAppUrl = Native.a("00001912092c9980f6d8192eda1e0e648cc96258f6151b0a5aa6146a5b312d5f60bbde834530cd52576d4440d8829cfe1220ee8b");
        Log.e(Native.a("0000103a383d155effba9a38c7c41cd57764c336"), Native.a("000017f5be21637f1e516e53495b2ca0102db835"));
        // The client is created only here. That happens when V3 reports it has started and
        // pureAppState is true.
        mPureAppClient = new PureAppClient(getApplicationContext(), pureAppUrl, true, false, 10000, 10000, new PureAppClient.OnEndVerificationListener1() {
            @Override
            public void onEndVerification(final int code, final String token) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (code) {
                            case PureAppClient.ERR_SUCCESS:
                            // 성공
                                if(token == null || Native.a("0000003034910df18ba53268af853478c967a1b1").equals(token))
                                {
                                    ShowExitDialog(Native.a("0000103baed7423d2b3107d68434a8d903d73fbb"), Native.a("0000103c00960ea3fe3909a45057108b62f871b9fa191dbf23eeea34f330d367b0b671e028e6e73bed235fabfc1f0ae9437560f6"));
                                    break;
                                }
                                // The token is stored before LoginLast so that GetpToken returns
                                // it once the player view is up.
                                pToken = token;
                                LoginLast();
                                break;
                            case PureAppClient.ERR_AUTH:
                            // 유효성 인증 실패
                                ShowExitDialog(Native.a("0000103baed7423d2b3107d68434a8d903d73fbb"), Native.a("0000103c00960ea3fe3909a45057108b62f871b9fa191dbf23eeea34f330d367b0b671e028e6e73bed235fabfc1f0ae9437560f6"));
                                break;
                            case PureAppClient.ERR_NET:
                                ShowExitDialog(Native.a("0000103baed7423d2b3107d68434a8d903d73fbb"), Native.a("0000103d552d857230591d4e29c24509289f13b6c73c91828da2da3814ffbf96212eecc567aad75c3e7a0aa5bbafe58655f2a198d787de4440dff40fa5a0eb219f0ffc62"));
                                break;
                            case PureAppClient.ERR_NO_OBFS:
                                ShowExitDialog(Native.a("0000103baed7423d2b3107d68434a8d903d73fbb"), Native.a("0000103ef97507cc68ec4efee5e7735962fcc0aa69b31e799e81bb83c83e85c8ff71afc419c1a3b83b173c84f3a9c1c03915871a"));
                                break;
                            // Unlisted codes are only logged. No dialog appears and no content
                            // view is set, so the screen stays empty.
                            default:
                                Log.d(Native.a("0000103a383d155effba9a38c7c41cd57764c336"), String.valueOf(code));
                                break;
                        }
                    }
                });
            }
        });
        Log.e(Native.a("0000103a383d155effba9a38c7c41cd57764c336"), Native.a("00001913a077a2ef4909cee5ae5fba37d0ec6eca"));
        // If starting the async verification throws, the app still ends through the exit dialog
        // instead of staying blank.
        try {
            mPureAppClient.beginVerificationAsync();
        } catch (Exception e) {
            ShowExitDialog(Native.a("0000103baed7423d2b3107d68434a8d903d73fbb"), Native.a("0000191401c297f363242c89c2465c7cb4b9af62"));
        }
    }


    //Init V3 module
    private void InitV3()
    {
        //V3MobilePlusResultLisener setlisner
        mV3MPlusCtl=V3MobilePlusCtl.getInstance(getApplicationContext());
        // The listener is registered before the start command so that OnV3MobilePlusStarted, which
        // starts PureApp verification, can be delivered.
        mV3MPlusCtl.registerResultListener(this);

        mV3MPlusCtl.checkV3MPatchVersion();

        //set intro popup type
        mV3MPlusCtl.setIntroType(V3MobilePlusCtl.INTRO_TYPE_TOAST);

        //setting service type
        int ctlret = mV3MPlusCtl.RmCtlV3MobilePlus(V3MobilePlusCtl.RMCTLV3_CMD_START,Native.a("00001915608f7519e19ce741dbb3b8a3bb505aeb59351a0dbd8db34175e1851380090798"));
        // When the V3 product is missing, the market installer is opened. Installation is then
        // reported through OnInstallCompleted.
        if (V3MobilePlusCtl.ERR_NOT_INSTALLED == ctlret) {
            mV3MPlusCtl.startProductMarketInstaller();
        }
    }

    /**
     * The shield flag is checked again just before the player becomes visible. If the flag is
     * raised, the dialog is shown, yet the view is still attached right after.
     */
    private void LoginLast()
    {
        checkLocalShield();
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    /**
     * The dialog cannot be canceled, and its single button finishes the activity. Every failed
     * check ends here, so closing the dialog is the only way forward.
     */
    private void ShowExitDialog(String title, String Content)
    {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(UnityPlayerActivity.this);
        alert_confirm.setTitle(title);
        alert_confirm.setMessage(Content).setCancelable(false).setPositiveButton(Native.a("0000191680c2eedf93b69ec3efa4c07c10a0dc62"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UnityPlayerActivity.this.finish();

                    }
                });
        AlertDialog alert = alert_confirm.create();
        alert.show();
    }

    /**
     * Shows the exit dialog only when the shield is enabled and the static appFinishFlag, which
     * initLocalShield resets to false, has been raised. It is called from onCreate, onPause,
     * onResume, onNewIntent and LoginLast, so a raised flag is caught on the next of these events.
     */
    private void checkLocalShield()
    {
        if(localShieldState&&LocalShieldListener.appFinishFlag) {
            ShowExitDialog(Native.a("0000103baed7423d2b3107d68434a8d903d73fbb"), Native.a("00001917f154c16732b9d84db0ca708d46b2570c8701a41c1798e15c33879fe0c7065067d4512c0d5034ad4db962536a4722d9c08995876d09904f9b3b1711352bc99340"));

        }
    }

    /**
     * The static flag and message are reset before verification starts, so a raised flag from an
     * earlier run does not trigger the dialog at once.
     */
    private void initLocalShield()
    {
        LocalShieldListener.appFinishFlag = false;
        LocalShieldListener.appFinishMessage = null;
        mLocalShieldListener.setActivity(this);
        if(null != mLocalShieldListener) {
            //  Local 보안기능 실행
            LocalShield.beginVerification(mLocalShieldListener);
        }
    }


    //FireBaseToken 값 전달
    public String GetToken()
    {
        // Two NativeCaller steps run in order. The first returns a FirebaseInstanceId, and the
        // second, with that instance as target, returns the token string. String.valueOf lets the
        // log line accept a null token, and the raw value, possibly null, is returned.
        NativeCaller nativeCaller = new NativeCaller();
        nativeCaller.setIndex(2433);
        FirebaseInstanceId instanceId = (FirebaseInstanceId)nativeCaller.objectMethod();
        nativeCaller.setIndex(2434, instanceId instanceof FirebaseInstanceId, instanceId);
        String refreshedToken = (String)nativeCaller.objectMethod();
        Log.e(Native.a("0000191b3eaf01442fb5f16099df04924c6c0b36"), String.valueOf(refreshedToken));
        return refreshedToken;
    }


    //자동로그인 전달
    public String GetAutoRun(){ return AutoRun; }


    /**
     * Returns ModeGame, which holds its default until GetSchemeData overwrites it.
     */
    public String GetGameMode(){return ModeGame;}


    //pToken전달
    public String GetpToken()
    {
        // Returns the starting value until a successful PureApp verification replaces it.
        return pToken;
    }

    //RootCheckerResult값 전달
    public String GetRootCheckerResult()
    {
        // Returns the failure value unless the asynchronous root check has already reported code
        // 0.
        return rootCheckerResult;
    }

    //권한 유무 확인
    public boolean CheckPermission()
    {
        // Returns true only when all three permissions are granted. Any single denial gives false.
        if (ContextCompat.checkSelfPermission(this, Native.a("0000110e3d4dedd82caad2662d113da63f7e6a952d62c1f508eaf6682493151d40a0d8a1"))!= PackageManager.PERMISSION_GRANTED
                ||ContextCompat.checkSelfPermission(this, Native.a("000004683d4dedd82caad2662d113da63f7e6a957016e4dc15a69661d4fd2c6df91a431d4df070e1782e09855e983dd5bb7a2e8a"))!= PackageManager.PERMISSION_GRANTED
                ||ContextCompat.checkSelfPermission(this, Native.a("0000032b3d4dedd82caad2662d113da63f7e6a95e44cf53d6c6ed45fe11ffbe3c5cd7825a6904640aa0abc9c859554d849df6f25"))!= PackageManager.PERMISSION_GRANTED)
        {
            return  false;
        }
        else{
            return true;
        }
    }


    //유저 퍼미션 설정 팝업 띄우기
    public void OpenUserPermission()
    {
        // The data URI is a fixed prefix followed by this app's package name. The activity
        // finishes right after starting the settings screen, so the game closes.
        startActivity(new Intent(Native.a("0000097c3aa97f2bd55ac068b10bb5cbe320a50cfda8f9105cff823426a46cdb798d625a024f7fa0b605946ec164009f9ff3211f"))
                .setData(Uri.parse(Native.a("000019217f4dae5b62b74b07e891b8ce3261e7e7")+ getApplicationContext().getPackageName())));
        finish();
    }

    //설치 확인
    public boolean CheckApp(String packagename)
    {
        // An app counts as installed only if it has a launch intent. A package installed without a
        // launcher entry also returns false.
        PackageManager pm = this.getPackageManager();
        Intent appIntent = pm.getLaunchIntentForPackage(packagename);
        if(appIntent == null) {
            return false;
        }
        else {
            return true;
        }
    }

    //설치된 앱 실행
    public void RunApp(String packagename)
    {
        // getLaunchIntentForPackage returns null for a package with no launch intent, so this
        // expects a package for which CheckApp returned true.
        PackageManager pm = this.getPackageManager();

        Intent appIntent = pm.getLaunchIntentForPackage(packagename);
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        startActivity(appIntent);
    }



    /**
     * The access token is appended unchanged to a fixed URI prefix and opened with a fixed action
     * and category. The log lines before and after mark the start and end of the call.
     */
    public void AccessTokenLiivMate(String accessToken) {
        Log.e(Native.a("00001918f66fa132c73967b4f640a7255df91e08"), Native.a("000017f5be21637f1e516e53495b2ca0102db835"));
        Intent intent = new Intent(Native.a("00000006ad33e4aebe69ebf40350c3083485a2032c1dc4cd9d6c2dab77ffed141934ca1a"));
        intent.addCategory(Native.a("000006f5c51e79d5d28dea66abb10dc3909275652f020b1b1337632084bf6c1054637b9c"));
        intent.setData(Uri.parse(Native.a("000d417ee4dfd0688187ccec1882400045f1d578fcadf258223180f5bd1da6c142632f0a") + accessToken));
        startActivity(intent);
        Log.e(Native.a("00001918f66fa132c73967b4f640a7255df91e08"), Native.a("0000191a46a4e5b70d3bf858b8acf8a899b70dde"));
    }


    //Kakao
    public void KakaoSend()    {
        // Builds a feed message in stages through one NativeCaller. Each step passes the builder
        // from the previous step as the next target: first the link builder with its URLs, then
        // the link, then the content with title, description, link and image, then the feed
        // template. The final call sends the template through the link service with this activity
        // and the callback.
        final String title = Native.a("0000191c8a9a8a59e92f8168d97d2d03c4aa3989");
        final String description = Native.a("0000191d4ff6f003c591aeb55d78b97a2eeec0068e1c04d246011cea13777e21b8fe0361c0ca3a1d740663d0cc3adc18fb00274bee12a1cc9fbb3a10e6d384b3cca419b1");
        final NativeCaller nativeCaller = new NativeCaller();
        nativeCaller.setIndex(1127);
        LinkObject.Builder linkBuilder = (LinkObject.Builder)nativeCaller.objectMethod();
        nativeCaller.setIndex(2289, linkBuilder instanceof LinkObject.Builder, linkBuilder);
        LinkObject.Builder linkBuilder1 = (LinkObject.Builder)nativeCaller.objectMethod(Native.a("0000191e29c2f9cc96937657858dc8ad5e62499806dd0f04f3be9932947a8a4153277aca11373f2d1e21345026d388179927bcbf7eaebb274f0c129194e6dd2d2ce6e613dbf50ff3e99d0fef686913cb54b335c8"));
        nativeCaller.setIndex(2286, linkBuilder1 instanceof LinkObject.Builder, linkBuilder1);
        LinkObject.Builder linkBuilder2 = (LinkObject.Builder)nativeCaller.objectMethod(Native.a("0000191f6744b3849e063eb869914f4921a49e39fec232e53e574aae5518eaec9ac668f5c260fcd2d11623352ecb162871e2b996"));
        nativeCaller.setIndex(2287, linkBuilder2 instanceof LinkObject.Builder, linkBuilder2);
        LinkObject.Builder linkBuilder3 = (LinkObject.Builder)nativeCaller.objectMethod(Native.a("0000191e29c2f9cc96937657858dc8ad5e62499806dd0f04f3be9932947a8a4153277aca11373f2d1e21345026d388179927bcbf7eaebb274f0c129194e6dd2d2ce6e613dbf50ff3e99d0fef686913cb54b335c8"));
        nativeCaller.setIndex(2290, linkBuilder3 instanceof LinkObject.Builder, linkBuilder3);
        LinkObject.Builder linkBuilder4 = (LinkObject.Builder)nativeCaller.objectMethod(Native.a("0000191e29c2f9cc96937657858dc8ad5e62499806dd0f04f3be9932947a8a4153277aca11373f2d1e21345026d388179927bcbf7eaebb274f0c129194e6dd2d2ce6e613dbf50ff3e99d0fef686913cb54b335c8"));
        nativeCaller.setIndex(2288, linkBuilder4 instanceof LinkObject.Builder, linkBuilder4);
        LinkObject link = (LinkObject)nativeCaller.objectMethod();
        nativeCaller.setIndex(2598);
        ContentObject.Builder contentBuilder = (ContentObject.Builder)nativeCaller.objectMethod(title, description, link);
        nativeCaller.setIndex(2391, contentBuilder instanceof ContentObject.Builder, contentBuilder);
        ContentObject.Builder contentBuilder1 = (ContentObject.Builder)nativeCaller.objectMethod(Native.a("00001920acb1dfe931ef20b1dd5898fbb8dcf370789387ad8201cacd75e9ba278936d2ae6cb602c0cf7e4f9ae2e80f5c678bf3a0beff8bfc03be00c4081b3d0c9d7eb45276fcf6af84d3df8feefcc440d48f9e7a40cafd1960a6df30871d4e2d3d1416d844010a27af3206cc113e2313750c0bdc"));
        nativeCaller.setIndex(2392, contentBuilder1 instanceof ContentObject.Builder, contentBuilder1);
        ContentObject content = (ContentObject)nativeCaller.objectMethod();
        nativeCaller.setIndex(529);
        FeedTemplate.Builder templateBuilder = (FeedTemplate.Builder)nativeCaller.objectMethod(content);
        nativeCaller.setIndex(1483, templateBuilder instanceof FeedTemplate.Builder, templateBuilder);
        FeedTemplate params = (FeedTemplate)nativeCaller.objectMethod();
        nativeCaller.setIndex(392);
        KakaoLinkService linkService = (KakaoLinkService)nativeCaller.objectMethod();
        ResponseCallback<KakaoLinkResponse> callback = new ResponseCallback<KakaoLinkResponse>() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                // The error message is taken from errorResult and logged. A boolean call with this
                // activity as target and a fixed string argument then decides whether a fixed URL
                // is opened with the same intent action used by AccessTokenLiivMate.
                final NativeCaller nativeCaller = new NativeCaller();
                nativeCaller.setIndex(706, errorResult instanceof ErrorResult, errorResult);
                String   errorMessage = (String )nativeCaller.objectMethod();
                Log.e(Native.a("00001908d397a0b2f921eea0c9b09ca5bf3c0727"), errorMessage);
                UnityPlayerActivity activity = UnityPlayerActivity.this;
                nativeCaller.setIndex(3012, activity instanceof UnityPlayerActivity, activity);
                if (nativeCaller.booleanMethod(Native.a("000018fe833302e05f39887669ec4aba3b5e8907")) == false) {
                    Intent intent = new Intent(Native.a("00000006ad33e4aebe69ebf40350c3083485a2032c1dc4cd9d6c2dab77ffed141934ca1a"));
                    intent.setData(Uri.parse(Native.a("0000190929c2f9cc96937657858dc8ad5e62499806dd0f04f3be9932947a8a4153277aca11373f2d1e21345026d388179927bcbff27fb2b1f18e892fda17df367a62b2d0")));
                    startActivity(intent);
                }
            }
            @Override
            public void onSuccess(KakaoLinkResponse result) {
                // A successful send needs no follow-up.
                return;
            }
        };
        nativeCaller.setIndex(390, linkService instanceof KakaoLinkService, linkService);
        nativeCaller.voidMethod(
                new Object[] {
                        this,
                        params,
                        callback
                }
        );
    }

    /**
     * requestWindowFeature has to come before any content is added, so it runs before
     * super.onCreate. The order that follows matters: root check, V3 start (which later triggers
     * PureApp), local shield, intent parsing, and then creation of the player. LoginLast runs here
     * only when PureApp is disabled.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //Init COde Start
        //Check RootCheckerResult
        CheckNewRootChecker();

        //Init V3
        InitV3();

        //Listener setting
        mLocalShieldListener = new LocalShieldListener();
        // The shield runs only when enabled. The checkLocalShield call after it catches a flag
        // raised during initialization.
        if(localShieldState) {
            initLocalShield();
        }
        checkLocalShield();
        //Init COde End



        //Scheme,Notification 데이터 처리 Start
        if (getIntent() != null) {
            getIntent().getData();
            // Splitting a null data string or finding too few segments throws. The catch turns a
            // plain launch without a URI into a log line instead of a crash.
            try {
                Log.e(Native.a("0000192214241185e49476a202c6034752a7ec2d"),getIntent().getDataString());
                final String[] bodys= getIntent().getDataString().split(Native.a("00001923e8640dac5b12e321c81a091b8b483f11"));
                GetSchemeData(bodys);
            }catch (Exception ex){
                Log.e(Native.a("0000192481cf89374371be26ea681d6ad245e3fa8fb37de0fd72c8d7e98171dfa3bebe63"),Native.a("00001925faef92e1f50a474279ed93cd4db76a62"));
            }

        }
        //Scheme,Notification 데이터 처리 Start Close


        getWindow().setFormat(PixelFormat.RGBX_8888);
        // The pixel format is set on the window before the player is created, and the player
        // exists before any verification callback calls LoginLast.
        mUnityPlayer = new UnityPlayer(this);

        if(!pureAppState){
            LoginLast();
        }
    }

    /**
     * super runs first, then the new focus flag is passed on with mUnityPlayer as target.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        NativeCaller nativeCaller = new NativeCaller();
        super.onWindowFocusChanged(hasFocus);
        nativeCaller.setIndex(52, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
        nativeCaller.voidMethod(hasFocus);
        return;
    }

    /**
     * The shield flag is checked before pausing, so a flag raised while the app was in the
     * foreground shows the dialog.
     */
    protected void onPause()
    {
        NativeCaller nativeCaller = new NativeCaller();
        checkLocalShield();
        super.onPause();
        nativeCaller.setIndex(50, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
        nativeCaller.voidMethod();
    }


    /**
     * Only TRIM_MEMORY_RUNNING_CRITICAL is passed on, using index 53, the same call onLowMemory
     * makes. Lower trim levels are ignored.
     */
    public void onTrimMemory(int level)
    {
        NativeCaller nativeCaller = new NativeCaller();
        super.onTrimMemory(level);
        if(level == TRIM_MEMORY_RUNNING_CRITICAL)
        {
            nativeCaller.setIndex(53, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
            nativeCaller.voidMethod();
        }
    }

    /**
     * Makes the same index-53 call as the critical branch of onTrimMemory.
     */
    @Override
    public void onLowMemory()
    {
        NativeCaller nativeCaller= new NativeCaller();
        super.onLowMemory();
        nativeCaller.setIndex(53, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
        nativeCaller.voidMethod();
        return;
    }

    /**
     * The shield is checked again on every return to the foreground.
     */
    protected void onResume()
    {
        NativeCaller nativeCaller = new NativeCaller();
        checkLocalShield();
        super.onResume();
        nativeCaller.setIndex(51, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
        nativeCaller.voidMethod();
    }

    /**
     * The player call runs before super.onDestroy. The PureApp client then gets its own call and
     * is cleared, so a second destroy skips it.
     */
    protected void onDestroy ()
    {
        NativeCaller nativeCaller = new NativeCaller();
        nativeCaller.setIndex(55, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
        nativeCaller.voidMethod();
        super.onDestroy();

        if (mPureAppClient != null) {
            nativeCaller.setIndex(1953, this.mPureAppClient instanceof PureAppClient, this.mPureAppClient);
            nativeCaller.voidMethod();

            mPureAppClient = null;
        }
    }

    /**
     * super runs first, then the new configuration is passed on with mUnityPlayer as target.
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        NativeCaller nativeCaller = new NativeCaller();
        super.onConfigurationChanged(newConfig);
        nativeCaller.setIndex(56, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
        nativeCaller.voidMethod(newConfig);
    }

    /**
     * The key event goes to index 49 with the player as target. The boolean returned tells Android
     * whether the event was consumed, and super is not called.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        NativeCaller nativeCaller = new NativeCaller();
        nativeCaller.setIndex(49, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
        return nativeCaller.booleanMethod(event);
    }

    /**
     * Uses the same index-49 call as onKeyDown, so key-down and key-up events share one path.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        NativeCaller nativeCaller = new NativeCaller();
        nativeCaller.setIndex(49, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
        return nativeCaller.booleanMethod(event);
    }

    /**
     * Touch events use the same index-49 path, and its result is reported as whether the event was
     * handled.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        NativeCaller nativeCaller = new NativeCaller();
        nativeCaller.setIndex(49, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
        return nativeCaller.booleanMethod(event);
    }

    /**
     * Generic motion events, such as joystick or mouse input, also use index 49.
     */
    public boolean onGenericMotionEvent(MotionEvent event)
    {
        NativeCaller nativeCaller = new NativeCaller();
        nativeCaller.setIndex(49, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
        return nativeCaller.booleanMethod(event);
    }

    /**
     * Only ACTION_MULTIPLE events, which onKeyDown and onKeyUp do not receive, are sent straight
     * to index 49. All other key events use the default dispatch and arrive in those overrides.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        NativeCaller nativeCaller = new NativeCaller();
        if(event.getAction() == KeyEvent.ACTION_MULTIPLE)
        {
            nativeCaller.setIndex(49, this.mUnityPlayer instanceof UnityPlayer, this.mUnityPlayer);
            return nativeCaller.booleanMethod(event);
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * setIntent comes first, so the later getIntent calls see the new URI rather than the launch
     * intent.
     */
    @Override
    protected void onNewIntent(Intent intent){
        NativeCaller nativeCaller = new NativeCaller();
        //Scheme 데이터 처리 Start
        setIntent(intent);
        checkLocalShield();
        Log.e(Native.a("0000013e573072f6fbfc7a67ddc431948a103fd9"),Native.a("00001926899def2b083466505262c7a90d879ad9"));

        if (getIntent() != null) {
            Uri uri = getIntent().getData();
            try {
                String[] bodys =getIntent().getDataString().split(Native.a("00001923e8640dac5b12e321c81a091b8b483f11"));
                GetSchemeData(bodys);

                Log.e(Native.a("0000013e573072f6fbfc7a67ddc431948a103fd9"),Native.a("00001927d75d24b7b552dc2dd6eba460a15c22b7")+bodys[0]+Native.a("00001927d75d24b7b552dc2dd6eba460a15c22b7"));
                // When the first segment matches the marker GetSchemeData looks for, a fixed app
                // name, function name and value are passed with index 54. The parsed AutoRun and
                // ModeGame stay in their fields for the getters.
                if (bodys[0].equals(Native.a("0000190e1c50b0e801052f25685977731ce116605afe102607f06d1dc78c84937899e0de"))) {
                    String appName = Native.a("0000192819f0939d94d67a8c4c5fbb06615551f2");
                    String funcName = Native.a("0000192ba812327c12d8469857c31f219cd66db9");
                    String autoData = Native.a("0000003034910df18ba53268af853478c967a1b1");
                    nativeCaller.setIndex(54);
                    nativeCaller.voidMethod(appName, funcName, autoData);
                } else if (!bodys[0].equals(Native.a("0000192a468b6a02bb1646494fc93709c5696a95"))) {
                    String schema_value = URLDecoder.decode(bodys[1], Native.a("0000023487f07c471e45e916e49c5bddb29e83eb"));

                    if (uri != null) {
                        String appName = Native.a("0000192819f0939d94d67a8c4c5fbb06615551f2");
                        String funcName = Native.a("00001929fb60efee70128a5dd7f431bfe455bde2");
                        nativeCaller.setIndex(54);
                        nativeCaller.voidMethod(appName, funcName, schema_value);
                    }
                }

            }catch (Exception ex){
                Log.e(Native.a("0000192481cf89374371be26ea681d6ad245e3fa8fb37de0fd72c8d7e98171dfa3bebe63"),Native.a("00001925faef92e1f50a474279ed93cd4db76a62"));
            }
        }
        //Scheme 데이터 처리 End
    }
    /**
     * Called through V3MobilePlusResultListener once the start command has taken effect. PureApp
     * verification starts only at this point, so the content view cannot appear before V3 has
     * started.
     */
    public void OnV3MobilePlusStarted() {
        if(pureAppState){
            InitPureApp();
        }
    }

    /*
      설치 완료 시 호출된다.
    */
    public void OnInstallCompleted() {
        // After the V3 product has been installed, a call is made with the controller as target,
        // passing 1 and the same service string that InitV3 sends with its start command.
        NativeCaller nativeCaller = new NativeCaller();
        nativeCaller.setIndex(2297, this.mV3MPlusCtl instanceof V3MobilePlusCtl, this.mV3MPlusCtl);
        nativeCaller.intMethod(
                new Object[] {
                        1,
                        Native.a("00001915608f7519e19ce741dbb3b8a3bb505aeb59351a0dbd8db34175e1851380090798")
                }
        );
    }
    public void OnPatchState(boolean chk) {
    }



}
