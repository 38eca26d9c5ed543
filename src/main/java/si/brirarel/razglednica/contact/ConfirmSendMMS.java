/*
 * Shows the postcard send confirmation screen, fills it with billing text and the receiver count,
 * and starts the MMS send on a background SenderThread when the send button is pressed. The thread
 * reports back through the static handler returned by getHandler, and each message's arg1 carries
 * an MMSRazglednica response code. The handler closes the progress dialog and shows a toast. On
 * success it also raises each receiver's frequency, saves the receivers to the database, stores
 * MMSbody and finishes the screen. The handler and helpers reach the screen only through the
 * static instanceCS set in onCreate, so results must not arrive before an instance exists. The
 * fail flag and result message are static, so other classes can read them through the getters.
 */
package si.brirarel.razglednica.contact;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.MMSRazglednica;
import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.RazglednicaDBAdapter;
import si.brirarel.razglednica.data.BillingPrices;
import si.brirarel.razglednica.data.BillingText;
import si.brirarel.razglednica.data.IElementData;
import si.brirarel.razglednica.data.Receiver;
import si.brirarel.razglednica.server.SenderThread;
import si.brirarel.razglednica.util.InternalStorage;
import si.brirarel.razglednica.util.LayoutHelper;
import si.brirarel.razglednica.widget.LeftMenu;

public class ConfirmSendMMS extends FragmentActivity {

    // logging tag
    private static final String TAG = "ConfirmSendMMS";

    /**
     * Request code checked in onActivityResult; a result for it closes this screen.
     */
    private static final int SEND_CARD = 0;

    public static int pictureExceptionCode = -1;

    // messages
    private static String messageMMSsent = "";
    /**
     * Starts true and is cleared only by an OK or INFO response, so any other outcome, or no
     * response at all, leaves the send reported as failed.
     */
    private static boolean mmsFailed = true;
    /**
     * Bundle key that carries progressbar across recreation of the activity.
     */
    private static final String PROGRESS_ACTIVE = "progressbarActive";

    /**
     * Shared dialog that is null until the first send; every cancel call is wrapped in a try so a
     * missing dialog is ignored.
     */
    private static ProgressDialog progress;
    /**
     * Last created instance; the static handler and helpers use it for strings, toasts, system
     * services and finish.
     */
    private static ConfirmSendMMS instanceCS;
    /**
     * Set when a send starts and cleared by handled responses; saved and restored through
     * PROGRESS_ACTIVE.
     */
    private static boolean progressbar = false;

    // db handler
    private RazglednicaDBAdapter mDbHelper;
    /**
     * Response codes not matched by any branch only close the dialog and set a fixed failure
     * message, leaving mmsFailed unchanged and showing no toast.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // On success, receivers are updated in memory before updateReceivers writes them, and
            // MMSbody is stored before the activity finishes.
            if (msg.arg1 == MMSRazglednica.MMS_RESPONSE_OK) {
                progressbar = false;
                try {
                    progress.cancel();
                } catch (Exception ex) {
                    Log.d(TAG, "Ignoring exception.");
                }
                messageMMSsent = instanceCS.getString(R.string.mms_success);
                Toast.makeText(instanceCS, R.string.mms_success, Toast.LENGTH_LONG).show();

                setMmsFail(false);

                for (IElementData ie : MMSbody.getReceivers()) {
                    Receiver recv = (Receiver) ie;
                    recv.increaseFreq();
                }

                // The adapter is closed in finally, so a failed update still releases the
                // database.
                RazglednicaDBAdapter dbAdapter = new RazglednicaDBAdapter(instanceCS);
                try {
                    dbAdapter.open();
                    dbAdapter.updateReceivers(MMSbody.getReceivers());
                } finally {
                    dbAdapter.close();
                }

                MMSbody.pushToStore(instanceCS);

                wifiConf();
                instanceCS.finish(); // Finish this activity
                instanceCS.overridePendingTransition(0, 0);
            }
            else if (MMSRazglednica.MMS_RESPONSE_NOT_OK == msg.arg1) {

                // NOT_OK and MISSING_FILE re-enable wifi as success does; the login, no-connection
                // and bad-connection responses skip wifiConf.
                wifiConf();
                handleMMSApplication(MMSRazglednica.MMS_RESPONSE_NOT_OK);

            } else if (MMSRazglednica.MMS_RESPONSE_NOT_OK_MISSING_FILE == msg.arg1) {

                wifiConf();
                handleMMSApplication(MMSRazglednica.MMS_RESPONSE_NOT_OK_MISSING_FILE);

            } else if (MMSRazglednica.MMS_RESPONSE_NOT_OK_LOGIN == msg.arg1) {

                handleMMSApplication(MMSRazglednica.MMS_RESPONSE_NOT_OK_LOGIN);

            } else if (MMSRazglednica.MMS_RESPONSE_NOT_OK_NO_CONNECTION == msg.arg1) {

                handleMMSApplication(msg.arg1);

            } else if (MMSRazglednica.MMS_RESPONSE_INFO == msg.arg1) {

                // An INFO response only marks the send as not failed; the dialog stays open and no
                // toast is shown.
                setMmsFail(false);

            } else if (MMSRazglednica.MMS_RESPONSE_NOT_OK_BAD_CONNECTION == msg.arg1) {

                handleMMSApplication(msg.arg1);

            } else {
                try {
                    progress.cancel();
                } catch (Exception ex) {
                    Log.d(TAG, "Ignoring exception.");
                }
                messageMMSsent = "Napaka pri pošiljanju.";
            }
        }
    };

    /**
     * Turns wifi back on only when MmsConfig.WIFI_ENABLED is set; any exception here is swallowed
     * without logging.
     */
    private static void wifiConf() {
        try {
            WifiManager wifiManager = (WifiManager)instanceCS.getSystemService(Context.WIFI_SERVICE);
            if (MmsConfig.WIFI_ENABLED)
                wifiManager.setWifiEnabled(true);
        } catch (Exception ex) {

        }
    }

    /**
     * Clears the progress flag, closes the dialog and shows the toast for errorcode; OK and INFO
     * show nothing, and unknown codes get the default failure text.
     */
    private static void handleMMSApplication(int errorcode) {

        progressbar = false;
        try {
            progress.cancel();
        } catch (Exception ex) {
            Log.d(TAG, "Progress exception.");
        }
        switch (errorcode) {

            case MMSRazglednica.MMS_RESPONSE_OK:
                break;
            case MMSRazglednica.MMS_RESPONSE_NOT_OK:
                Toast.makeText(instanceCS, R.string.mms_fail, Toast.LENGTH_LONG).show();
                break;
            case MMSRazglednica.MMS_RESPONSE_NOT_OK_BAD_CONNECTION:
                Toast.makeText(instanceCS, R.string.mms_fail_bad_connection, Toast.LENGTH_LONG).show();
                break;
            case MMSRazglednica.MMS_RESPONSE_INFO:
                break;
            case MMSRazglednica.MMS_RESPONSE_NOT_OK_MISSING_FILE:
                Toast.makeText(instanceCS, R.string.mms_fail_missing_file, Toast.LENGTH_LONG).show();
                break;
            case MMSRazglednica.MMS_RESPONSE_NOT_OK_NO_CONNECTION:
                Toast.makeText(instanceCS, R.string.mms_fail_no_connection, Toast.LENGTH_LONG).show();
                break;
            case MMSRazglednica.MMS_RESPONSE_NOT_OK_LOGIN:
                Toast.makeText(instanceCS, R.string.mms_fail_need_login, Toast.LENGTH_LONG).show();
                break;
            default:
                Toast.makeText(instanceCS, R.string.mms_fail_default, Toast.LENGTH_LONG).show();
                break;
        }
    }

    public static boolean getMmsFail() {
        return mmsFailed;
    }

    public static void setMmsFail(boolean fail) {
        mmsFailed = fail;
    }

    public static String getMmsMessage() {
        return messageMMSsent;
    }

    public static void setMmsMessage(String ms) {
        messageMMSsent = ms;
    }

    /**
     * Handler that the sender thread posts its response codes to.
     */
    public static Handler getHandler() {
        return mHandler;
    }

    private View mSendButton;
    private ArrayList<BillingText> mBillingTexts;

    private LeftMenu leftMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // MMSbody is restored from storage before anything else runs, since onResume counts its
        // receivers and the send button needs its URI.
        MMSbody.popFromStore(this);
        // Restores whether a send was in progress before the activity was recreated.
        if (savedInstanceState != null)
            progressbar = savedInstanceState.getBoolean(PROGRESS_ACTIVE);
        instanceCS = this;
        // Clears any message left by an earlier send, while mmsFailed keeps its previous value.
        messageMMSsent = "";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_confirm);

        LayoutHelper.setHeader(this, R.string.confirm_title);

        leftMenu = new LeftMenu(this, 400);
    }

    @Override
    protected void onStart() {
        leftMenu.create();

        // onStart runs each time the screen becomes visible, so the button and its listener are
        // rebuilt here and the old button is removed to avoid duplicates.
        View.OnClickListener submitListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // On SDK level 3 a click only clears the progress state; nothing is sent and no
                // toast appears, because handleMMSApplication shows nothing for the OK code.
                if (Build.VERSION.SDK.equals("3"))
                {
                    handleMMSApplication(MMSRazglednica.MMS_RESPONSE_OK);
                } else {
                    try {
                        TelephonyManager telephonManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // Roaming state, network country ISO and a fixed country name are put on
                        // MMSbody before the sender thread reads it.
                        MMSbody.setRoaming(telephonManager.isNetworkRoaming());
                        MMSbody.setCurrentISOCountry(telephonManager.getNetworkCountryIso());
                        MMSbody.setCountry("Slovenija");

                        // Without a card URI nothing is sent, and only the generic failure toast
                        // appears.
                        if (MMSbody.getUri() != null) {
                            final Thread mmsSender = new Thread(new SenderThread(instanceCS));
                            mmsSender.start();

                            // The flag is set and the cancelable indeterminate dialog shown after
                            // the thread has started, so a quick response can arrive before
                            // progress refers to this dialog.
                            progressbar = true;

                            // show indeterminate progress dialog
                            progress = ProgressDialog.show(instanceCS, "", getResources().getString(R.string.mms_progress), true, true);
                        } else {
                            Toast.makeText(instanceCS, R.string.mms_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (Exception ex) {
                        // Any failure while reading telephony state or starting the thread shows
                        // the generic failure toast.
                        Toast.makeText(instanceCS, R.string.mms_fail, Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }
            }};

        // Phones use full width; tablets use one fifth of the screen width, so a 1280 px wide
        // screen gives a 256 px button.
        int buttonWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        if (getResources().getBoolean(R.bool.isTablet))
            buttonWidth = getResources().getDisplayMetrics().widthPixels / 5;

        LinearLayout layout = (LinearLayout)findViewById(R.id.submitConfirmMMS);
        // On tablets only the previous send button is removed, keeping the container's other
        // children, and the new one is moved to index 0 so it comes first; phones clear the whole
        // container.
        if (getResources().getBoolean(R.bool.isTablet)) {
            if (mSendButton != null)
                layout.removeView(mSendButton);
            mSendButton = LayoutHelper.pushButtonInvert(this, layout, R.string.confirm_send, submitListener, LayoutHelper.BEACON_NONE, buttonWidth);
            layout.removeView(mSendButton);
            layout.addView(mSendButton, 0);
        } else {
            layout.removeAllViews();
            mSendButton = LayoutHelper.pushButton(this, layout, R.string.confirm_send, submitListener, LayoutHelper.BEACON_NONE, buttonWidth);
        }

        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        leftMenu.update();

        try {
            // Prices are copied into the shared MmsConfig values; if loading or the cast fails,
            // the error is logged and the earlier values stay.
            BillingPrices prices = (BillingPrices)InternalStorage.loadFromStore(this, InternalStorage.STORE_BILLING_PRICE);
            MmsConfig.PRICE_ROAM = prices.getRoamPrice();
            MmsConfig.PRICE_WIFI = prices.getWifiPrice();
        } catch (Exception ex) {
            Log.e(TAG, "Storage exception: ", ex);
        }
        boolean useDefaultText = true;

        TextView tvB = (TextView)findViewById(R.id.priceMMSfoot);

        LinearLayout layout = (LinearLayout)findViewById(R.id.billing_text_container);

        layout.removeAllViews();

        // set pCards amount
        try {
            TextView tv = (TextView)findViewById(R.id.confirmPCardsAmount);
            String text = getResources().getString(R.string.confirm_pcards_amount);
            // Shows the number of receivers, one card each, after the label text.
            tv.setText(text + " " + MMSbody.getReceivers().size());
        } catch (ClassCastException ex) {
            Log.e(TAG, "Failed to set button price.");
        }

        try {
            mBillingTexts = (ArrayList<BillingText>)InternalStorage.loadFromStore(instanceCS, InternalStorage.STORE_BILLING_INFO);
            if (mBillingTexts != null) {

                // Adds each billing text except the last as a colored body line; with three
                // entries this gives two body lines, and the third becomes the footer below.
                for (int i = 0; i < mBillingTexts.size() - 1; ++i) {

                    TextView tv = new TextView(this);

                    String body = mBillingTexts.get(i).getText();
                    String color = mBillingTexts.get(i).getColor();
                    // An invalid color string throws here, which ends processing before
                    // useDefaultText is cleared, so the default text is added after any lines
                    // already shown.
                    int c = Color.parseColor(color);

                    tv.setText(Html.fromHtml(body));
                    tv.setTextColor(c);
                    layout.addView(tv);
                }

                if (mBillingTexts.size() >= 2) {

                    int i = mBillingTexts.size() - 1;
                    String foot = mBillingTexts.get(i).getText();
                    String fcolor = mBillingTexts.get(i).getColor();
                    int fc = Color.parseColor(fcolor);

                    tvB.setText(Html.fromHtml(foot));
                    tvB.setTextColor(fc);
                }

                // Any non-empty list suppresses the default text, including a single entry, which
                // adds no body line and leaves the footer unchanged.
                if (mBillingTexts.size() != 0)
                    useDefaultText = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Billing text load exception: " + e.getMessage(), e);
        }

        // use default text
        if (useDefaultText) {
            // Fallback used when no billing texts are stored or loading them failed: a black body
            // line and the default footer.
            TextView tv = new TextView(this);
            String body = getResources().getString(R.string.price_body);
            tv.setText(Html.fromHtml(body));
            tv.setTextColor(Color.BLACK);

            layout.addView(tv);

            String foot = getResources().getString(R.string.price_foot);
            tvB.setText(Html.fromHtml(foot));
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            // Closes the dialog when leaving the screen; nothing here stops the sender thread, so
            // its result can still reach the handler.
            progress.cancel();
        } catch (Exception ex) {}

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    protected void onDestroy() {
        // make sure body is stored if there is something left
        MMSbody.pushToStore(this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the progress flag so onCreate can restore it.
        if (outState != null)
            outState.putBoolean(PROGRESS_ACTIVE, progressbar);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SEND_CARD:
                // Only SEND_CARD results are handled, and they close this screen; other request
                // codes are ignored.
                finish();
                instanceCS.overridePendingTransition(0, 0);
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
