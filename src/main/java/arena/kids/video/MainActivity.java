/*
 * Runs the home screen of a kids' video songs app. It shows a horizontal list of songs, plays
 * looping background music and a chime on taps, shows a banner ad unless a no-ad purchase is
 * recorded, and sells that upgrade through Play Billing. onCreate sets up the window and click
 * handlers, then posts the rest of setup to the main looper. That task counts the launch, connects
 * billing, builds the list and decides on ads. Shared state lives in the "Shared" preferences:
 * "sound" drives the music, "adUpgrade" decides whether ads load, and "opentime" decides whether
 * exit shows a dialog. A newly acknowledged purchase restarts the activity so the ad footer is
 * decided again.
 */
package arena.kids.video;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Opened in onCreate before the posted setup task and the click handlers run. Every exit,
     * sound and ad decision in this class reads its keys, so it must be assigned before any of
     * them fire.
     */
    public SharedPreferences p;
    private BillingClient billingClient;
    /**
     * Static so that the static ad helpers and purchase can reach the current screen. It is
     * assigned in onCreate before the posted setup task runs, which is what lets initializeAds use
     * it.
     */
    private static Activity activity;
    public static final String TAG = MainActivity.class.getSimpleName();
    private long mLastPurchaseClickTime = 0;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Holds the first product returned by getAvailableProducts. It stays null until that
     * asynchronous query answers, and purchase builds the billing flow from it.
     */
    public ProductDetails pd;
    /**
     * Static banner view found from the layout in the posted setup task; loadBannerAd and
     * showBannerAd assume it has already been found.
     */
    private static AdView mAdMobAdView;
    PopupWindow mypopupWindow;
    private List<String> mSkuList = new ArrayList<>();
    private List<SkuDetails> mSkuDetailsList = new ArrayList<>();
    private ProgressDialog pDialog;
    /**
     * Dialog id that onCreateDialog turns into a progress dialog; any other id gets no dialog.
     */
    public static final int progress_bar_type = 0;
    private static String file_url = "http://techslides.com/demos/sample-videos/small.mp4";
    private Animation mShakeAnimation;
    private CoordinatorLayout mCLayout;

    private Button mButton;
    /**
     * mediaPlayer plays the one-shot chime for button taps and is released before each new chime.
     * mediaPlayer2 plays the looping background music. It is created in onResume or by the sound
     * toggle, and released on pause, low memory, destroy or mute.
     */
    MediaPlayer mediaPlayer, mediaPlayer2;

    /**
     * This is the listener actually given to the billing client in onCreate, so finished purchase
     * flows arrive here. Only an OK result with a non-null list is handled, with each purchase
     * passed to handlePurchase; any other response is dropped without logging.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        setContentView(R.layout.activity_main);

        // Keeps the display awake for as long as this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Lets the window extend under the system bars. On Android 9 and later, the cutout mode
        // below also lets content draw into the display cutout on the short edges.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        System.out.println("MainActivity Load");

        // Must be assigned before the posted task and the click handlers, all of which read p.
        p = getApplicationContext().getSharedPreferences("Shared", MODE_PRIVATE);

        ImageView mImage = findViewById(R.id.img);
        ImageView mButtonSound = findViewById(R.id.imgSound);
        ImageView mButtonNoAd = findViewById(R.id.img_noad);
        ImageView mButtonLogout = findViewById(R.id.img_logout);
        ImageView mButtonLove = findViewById(R.id.img_love);
        ImageView mButtonFeedback = findViewById(R.id.ic_feedback);
        ImageView mButtonShare = findViewById(R.id.ic_share);
        mButton = findViewById(R.id.btnSetting);

        mShakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);

        // Lifts StrictMode thread checks on the main thread, so disk or network work done there is
        // not flagged; the posted task sets the same policy again.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // This Runnable runs later on the main thread, after onCreate returns. By then activity
        // and p are assigned and the click handlers below are registered.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Counts this launch: the stored opentime goes from the default 1 to 2 on the
                // first run, and the exit rule reads this count.
                updateTotalOpenTime();
                mSkuList.add("no_ad_upgrade");
                // The client is built with the field listener, so purchase results go to
                // purchasesUpdatedListener. It must exist before setupBillingClient connects it
                // and before purchase can launch a flow.
                billingClient = BillingClient.newBuilder(getApplicationContext()).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
                setupBillingClient();
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);

                List<DownloadInfo> downloadInfo = new ArrayList<>();

                // Each entry pairs a song key with the same number, 100. The list is handed to the
                // adapter in exactly this order.
                downloadInfo.add(new DownloadInfo("babyshark", 100));
                downloadInfo.add(new DownloadInfo("wheelsonthebus", 100));
                downloadInfo.add(new DownloadInfo("oldmacdonald", 100));
                downloadInfo.add(new DownloadInfo("fivemonkeys", 100));
                downloadInfo.add(new DownloadInfo("humptydumpty", 100));
                downloadInfo.add(new DownloadInfo("rowyourboat", 100));
                downloadInfo.add(new DownloadInfo("twinkle", 100));
                downloadInfo.add(new DownloadInfo("marylamb", 100));
                downloadInfo.add(new DownloadInfo("ifyouhappy", 100));
                downloadInfo.add(new DownloadInfo("johnypapa", 100));
                downloadInfo.add(new DownloadInfo("learnabc", 100));
                downloadInfo.add(new DownloadInfo("dingdong", 100));
                downloadInfo.add(new DownloadInfo("jinglebells", 100));
                downloadInfo.add(new DownloadInfo("babysleep", 100));
                downloadInfo.add(new DownloadInfo("blacksheep", 100));
                downloadInfo.add(new DownloadInfo("rhymes", 100));

                RecyclerView recyclerView = findViewById(R.id.rvAnimals);
                recyclerView.setHasFixedSize(true);
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);
                MyRecyclerViewAdapter myAdapter = new MyRecyclerViewAdapter(MainActivity.this, downloadInfo);
                recyclerView.setAdapter(myAdapter);


                // bgmusic is created and started by onResume.
                if (p.getString("sound", "on").contains("on")) {
                    // Only the icon is set here. "on" is the default, so a fresh install shows the
                    // unmuted icon. The test uses contains, so any stored value containing "on"
                    // counts as on.
                    mButtonSound.setImageResource(R.drawable.ic_sound);

                } else {
                    mButtonSound.setImageResource(R.drawable.ic_sound_mute);
                }

                LinearLayout layout = findViewById(R.id.footerLayout);
                mAdMobAdView = findViewById(R.id.ad_view);
                // 0, the default, loads ads; any other value hides the whole footer and the no-ad
                // button. The value read here is the one stored before this run, because the
                // billing connection started just above answers asynchronously.
                int adUpgrade = p.getInt("adUpgrade", 0);
                System.out.println("addate adupgrade" + adUpgrade);
                if (adUpgrade == 0) {
                    initializeAds();
                } else {
                    layout.setVisibility(View.GONE);
                    mButtonNoAd.setVisibility(View.GONE);
                }


                // Sets the next ad time to now plus 120 seconds, stored in milliseconds, and
                // resets adtimeTotal and firstTime on every creation. commit writes synchronously
                // before the task ends.
                Calendar cal = Calendar.getInstance();
                SharedPreferences.Editor editor = p.edit();
                cal.add(Calendar.SECOND, 120);
                System.out.println("addatematch-showingads");
                editor.putLong("adtime", cal.getTimeInMillis());
                editor.putInt("adtimeTotal", 0);
                editor.putInt("firstTime", 0);
                editor.commit();
            }
        });
        // Assigned before the posted task runs; initializeAds and getBannerAdSize depend on this
        // static.
        activity = this;


        // checkPermission only reports whether write-storage access is already granted; this call
        // shows no prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        }


        // Follows the same exit rule as onBackPressed. When the stored launch count is a multiple
        // of 7 and "dnd" still contains "no", showDialog2 appears instead of quitting; for
        // example, opentime 14 shows it and 15 quits. Otherwise the activity finishes and
        // System.exit(0) ends the process.
        mButtonLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonLogout.startAnimation(mShakeAnimation);
                long openCount = p.getLong("opentime", 1);
                String dnd = p.getString("dnd", "no");
                System.out.println("rtetotal main - " + openCount + "DND" + dnd);
                if (openCount % 7 == 0 && dnd.contains("no")) {
                    ViewDialog alert = new ViewDialog();
                    alert.showDialog2(MainActivity.this, "");
                } else {
                    finish();
                    System.exit(0);
                }

            }
        });

        mButtonNoAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonNoAd.startAnimation(mShakeAnimation);
                // The flow can only launch after getAvailableProducts has filled pd.
                purchase("no_ad_upgrade");
            }
        });

        mButtonFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonFeedback.startAnimation(mShakeAnimation);
                // Builds a send intent with a fixed recipient, subject and body, and lets the user
                // pick the sending app through a chooser.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "User Feedback - " + "Kids Video Songs");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Describe your Issue/Feedback : ");
                startActivity(Intent.createChooser(emailIntent, "Report Issue/Feedback..."));

            }
        });

        mButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mButtonShare.startAnimation(mShakeAnimation);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The store link is built from this app's package name, so the shared text follows
                // whatever package the app is installed under.
                Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Famous Kids Video Songs  " + uri);
                startActivity(Intent.createChooser(shareIntent, "Share Me"));
            }
        });

        mButtonLove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Releases any previous chime before creating a new one, so repeated taps don't
                // leave players alive. This chime plays at 0.7, ten times louder than the sound
                // toggle's 0.07.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.chime);
                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(0.7f, 0.7f);
                mediaPlayer.start();
                mButtonLove.startAnimation(mShakeAnimation);
                ViewDialog alert = new ViewDialog();
                alert.showDialog(MainActivity.this, "Love us!");
            }
        });
        mButtonSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap plays a quiet chime, then flips the stored "sound" value. On becomes
                // off, and the background player is reset and released. Any other value becomes
                // on, and a new looping bgmusic player starts at volume 0.07. The icon always
                // follows the new state.
                SharedPreferences.Editor editor = p.edit();
                mButtonSound.startAnimation(mShakeAnimation);
                System.out.println("Sound My- " + p.getString("sound", "on"));
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.chime);
                mediaPlayer.setLooping(false);
                mediaPlayer.setVolume(0.07f, 0.07f);
                mediaPlayer.start();

                if (p.getString("sound", "on").contains("on")) {
                    editor.putString("sound", "off");
                    mButtonSound.setImageResource(R.drawable.ic_sound_mute);
                    if (mediaPlayer2 != null) {
                        // Errors from reset or release are only logged, so the preference still
                        // flips and is saved.
                        try {
                            mediaPlayer2.reset();
                            mediaPlayer2.release();
                        } catch (Exception e) {
                            Log.d("Nitif Activity", e.toString());
                        }
                    }
                } else {
                    editor.putString("sound", "on");
                    mButtonSound.setImageResource(R.drawable.ic_sound);
                    mediaPlayer2 = MediaPlayer.create(getApplicationContext(), R.raw.bgmusic);
                    mediaPlayer2.setLooping(true);
                    mediaPlayer2.setVolume(0.07f, 0.07f);
                    mediaPlayer2.start();
                }
                // apply queues the write and commit then writes it synchronously; either way, the
                // new value is stored before onResume next reads it.
                editor.apply();
                editor.commit();
            }
        });
    }

    /**
     * Connects the billing client. On OK setup, it loads product details and asks for owned in-app
     * purchases. The purchase answer overwrites adUpgrade: 1 if any purchase comes back, 0 if the
     * list is empty. The stored flag therefore follows what the billing service reports on each
     * connection, and onCreate acts on it the next time it runs.
     */
    private void setupBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    getAvailableProducts();
                    System.out.println("Billing5 Getting Puchaselist");
                    SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("Shared", MODE_PRIVATE);
                    billingClient.queryPurchasesAsync(
                            QueryPurchasesParams.newBuilder()
                                    .setProductType(BillingClient.ProductType.INAPP)
                                    .build(),
                            new PurchasesResponseListener() {
                                // Only the list's size is read: one or more entries of any state
                                // or product count as upgraded.
                                public void onQueryPurchasesResponse(BillingResult billingResult, List purchaseList) {
                                    System.out.println("Billing5 Puchaselist" + purchaseList.toString());
                                    if (purchaseList.size() == 0) {
                                        Log.e(TAG, "billing nack prod");
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putInt("adUpgrade", 0);
                                        editor.apply();
                                    } else {
                                        Log.e(TAG, "billing ack prod");
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putInt("adUpgrade", 1);
                                        editor.apply();
                                    }
                                }
                            });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Runs only if the activity itself is registered as the purchase listener, since the client
     * built in onCreate was given the field listener. Results that are not OK only print their
     * response code.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            System.out.println("billing purchases " + purchases);
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            int state = billingResult.getResponseCode();
            System.out.println("billing error " + state);
        }
    }

    /**
     * Acts only on purchases that are PURCHASED and not yet acknowledged. Pending and
     * already-acknowledged purchases are skipped; the latter get their flag from the purchase
     * query in setupBillingClient. After a successful acknowledgement it stores the flag, purchase
     * time and order id, then restarts this activity so onCreate reads adUpgrade again and hides
     * the ad footer.
     */
    private void handlePurchase(Purchase purchase) {
        int state = purchase.getPurchaseState();

        System.out.println("billing purchase state " + state);
        System.out.println("billing Ack response purchase.getPurchaseState()" + purchase.getPurchaseState());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            System.out.println("billing Ack response isAcknowledged()" + purchase.isAcknowledged());
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        System.out.println("billing Ack response" + " " + "billingResult.getResponseCode()" + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            System.out.println("billing Ack response" + " " + "billingResult.getResponseCode()" + "inside" + billingResult.getResponseCode());
                            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("Shared", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putInt("adUpgrade", 1);
                            editor.putLong("adUpgradeTime", purchase.getPurchaseTime());
                            editor.putString("adUpgradeOrderID", purchase.getOrderId());
                            editor.apply();
                            // finish followed by startActivity(getIntent()) recreates the screen
                            // from the same intent. The toast is then shown with this finishing
                            // activity as its context.
                            finish();
                            startActivity(getIntent());
                            Utils.showToast(MainActivity.this, "Hurray! No more ads! Please restart the app in case ads still appears!");
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the stored opentime (default 1) and stores one more. The first launch writes 2 and the
     * sixth writes 7, which makes exit show the dialog. apply writes asynchronously.
     */
    public void updateTotalOpenTime() {

        long openCount = p.getLong("opentime", 1);
        SharedPreferences.Editor editor = p.edit();
        System.out.println("rtetotalopen" + (openCount + 1));
        System.out.println("addatematch-showingads");
        editor.putLong("opentime", openCount + 1);
        editor.apply();
    }

    /**
     * Builds a one-product flow from pd and launches it on the static activity. If pd has not
     * arrived or building or launching throws, the exception is recorded in Crashlytics and a
     * three-second custom toast asks the user to try again later.
     */
    public void purchase(String productid) {
        try {
            ImmutableList productList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(pd)
                            .build()
            );
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productList).build();
            billingClient.launchBillingFlow(activity, billingFlowParams);

        } catch (Exception e) {

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
            MakeOwnToast.myMakeText(getApplicationContext(),
                    "Oops! Check your internet or Google Billing is not ready! Please try in some time!",
                    3000).showMe();
        }
    }


    /**
     * Requests details for the single in-app product and stores the first result in pd. A null or
     * empty answer returns without touching pd. Exceptions thrown while building or sending the
     * request are only recorded.
     */
    private void getAvailableProducts() {
        try {
            Log.e(TAG, "billing5 -getAvailableProducts");
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(
                            ImmutableList.of(
                                    QueryProductDetailsParams.Product.newBuilder()
                                            .setProductId("no_ad_upgrade")
                                            .setProductType(BillingClient.ProductType.INAPP)
                                            .build()))
                    .build();

            billingClient.queryProductDetailsAsync(
                    queryProductDetailsParams,
                    new ProductDetailsResponseListener() {
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            if (productDetailsList == null || productDetailsList.isEmpty()) {
                                return;
                            }
                            Log.e(TAG, "billing5 -getAvailableProducts" + productDetailsList.get(0));
                            pd = productDetailsList.get(0);
                        }
                    }
            );
        } catch (Exception e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
    }


    /**
     * Initialises the Mobile Ads SDK with an empty completion callback, applies the request
     * configuration, and loads the banner straight away without waiting for initialisation. Relies
     * on activity and mAdMobAdView already being set, which the order in onCreate's posted task
     * provides.
     */
    private static void initializeAds() {

        RequestConfiguration requestConfiguration
                = new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList("")).build();
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        MobileAds.setRequestConfiguration(requestConfiguration);
        loadBannerAd();
    }

    /**
     * Converts the screen width to density-independent pixels for an adaptive banner. For example,
     * 1080 px at density 2.625 gives 1080 / 2.625 = 411.4, which the cast truncates to 411.
     */
    private static AdSize getBannerAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        DisplayMetrics outMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }


    /**
     * Registers the load listener before loadAd so the first load is seen. When the ad arrives,
     * the view is made visible. Only if the view has no parent is it first wrapped in a new
     * full-screen layout, added over the content and centred at the top.
     */
    private static void loadBannerAd() {
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        mAdMobAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mAdMobAdView.getParent() == null) {
                    // add adMobView parent so that we can bring banner in front
                    LinearLayout adMobLayout = new LinearLayout(activity);
                    adMobLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                    activity.addContentView(adMobLayout, new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    adMobLayout.addView(mAdMobAdView, params);
                }
                showBannerAd();
            }
        });
        mAdMobAdView.loadAd(adRequestBuilder.build());
    }

    /**
     * Static so the static load listener can call it.
     */
    static void showBannerAd() {
        mAdMobAdView.setVisibility(View.VISIBLE);
    }


    /**
     * Inflates the popup layout into a focusable window 300 px wide and as tall as its content. It
     * is only stored in mypopupWindow, not shown here.
     */
    private void setPopUpWindow() {
        //instantiate the popup.xml layout file
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.popup, null);

        //instantiate popup window
        mypopupWindow = new PopupWindow(customView, 300, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bottom_nav_menu, menu);
        return true;
    }

    /**
     * Shows a toast naming the picked item. Every id, unknown ones included, returns true, so the
     * event always counts as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message;

        switch (item.getItemId()) {
            case R.id.ic_share:
                message = "You selected option 1!";
                break;
            case R.id.ic_feedback:
                message = "You selected option 2!";
                break;
            default:
                message = "Why would you select that!?";
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        return true;
    }

    /**
     * Uses the same rule as the exit button. A stored opentime that is a multiple of 7, with "dnd"
     * still containing "no", shows showDialog2 and keeps the activity open; otherwise finish and
     * System.exit(0) end the process.
     */
    @Override
    public void onBackPressed() {
        long openCount = p.getLong("opentime", 1);
        String dnd = p.getString("dnd", "no");
        System.out.println("rtetotal main - " + openCount + "DND" + dnd);
        if (openCount % 7 == 0 && dnd.contains("no")) {
            ViewDialog alert = new ViewDialog();
            alert.showDialog2(this, "");
        } else {
            finish();
            System.exit(0);
            super.onBackPressed();
        }
    }

    /**
     * Releases the background player to free memory. The field keeps referring to the released
     * player until onResume or the sound toggle creates a new one.
     */
    @Override
    public void onLowMemory() {
        System.out.println("App event : LowMemory");
        try{
            if(mediaPlayer2!= null) {
                mediaPlayer2.release();
            }
        }catch (Exception e){
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
    }

    @Override
    public void onDestroy() {
        System.out.println("App event : Destroy");
        // super runs first, then the background player is released; any failure goes to
        // Crashlytics.
        super.onDestroy();

        try{
            if(mediaPlayer2!= null) {
                System.out.println("App event : Destroy Media Player");
                mediaPlayer2.release();
            }
        }catch (Exception e){
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
    }

    /**
     * Pairs with onResume: each pause releases the player that the last resume created, so the
     * music stops whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        System.out.println("App event : Pause");
        super.onPause();
        try{
            if(mediaPlayer2!= null) {
                mediaPlayer2.release();
            }
        }catch (Exception e){
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
    }


    /**
     * On each resume with sound on, creates a fresh looping bgmusic player at volume 0.07. When
     * sound is off, mediaPlayer2 is left as it was. Failures, including create returning null, are
     * recorded in Crashlytics instead of crashing.
     */
    @Override
    public void onResume() {
        System.out.println("App event : Resume");
        super.onResume();
        try {
            SharedPreferences p = getApplicationContext().getSharedPreferences("Shared", MODE_PRIVATE);

            if (p.getString("sound", "on").contains("on")) {
                mediaPlayer2 = MediaPlayer.create(getApplicationContext(), R.raw.bgmusic);
                mediaPlayer2.setLooping(true);
                // MediaPlayer.create has already prepared the player: start it here.
                mediaPlayer2.setVolume(0.07f, 0.07f);
                mediaPlayer2.start();
            }
        } catch (Exception e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
    }

    /**
     * True only when write-storage access is already granted; it never prompts.
     */
    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * If the system says a rationale should be shown, only a toast points the user to the app
     * settings. Otherwise the permission prompt is shown with request code 1.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows us to do store images. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Shakes the settings button and opens ViewDialog.showDialog with an empty message.
     */
    public void openSetting(View v) {
        mButton.startAnimation(mShakeAnimation);
        ViewDialog alert = new ViewDialog();
        alert.showDialog(this, "");
    }

    /**
     * Id 0 builds, shows and returns a horizontal, cancelable progress dialog scaled 0 to 100. Any
     * other id returns null, so no dialog is created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case progress_bar_type: // we set this to 0
                pDialog = new ProgressDialog(this);
                pDialog.setMessage("Downloading file. Please wait...");
                pDialog.setIndeterminate(false);
                pDialog.setMax(100);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setCancelable(true);
                pDialog.show();
                return pDialog;
            default:
                return null;
        }
    }
}
