/*
 * Runs the unlocked floating icon as a system overlay window, with an ad banner at the bottom and
 * a button that can hide the ad once a 10-second countdown ends. onCreate takes a partial wake
 * lock, adds the three overlay windows and starts the ad and the countdown. The icon's touch
 * listener lets it be dragged, opens a settings dialog after a 500 ms hold, or on a plain tap
 * starts TransparentChatHeadService and stops this service. The settings dialog writes cf.conf and
 * cf1.conf in the app's files directory, which TransparentChatHeadService and TransparentActivity
 * read. onDestroy releases the wake lock and removes the overlay windows.
 */
package testscanner.solutions.web.simplex.touchblocker;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ChatHeadService extends Service {

    ////ADS/////////////
    private AdView mAdView;
    /**
     * Built once in onCreate and reused by every showADS(true) call.
     */
    private AdRequest adRequest;
    ////////////////////

    private WindowManager windowManager;
    private ImageView chatHead;
    /**
     * Its label doubles as state: a click acts only once the text is exactly "Hide".
     */
    private Button hideInButton;

    /**
     * Set by mLongPressed once the dialog has opened, so the ACTION_UP that ends the same hold is
     * not taken as a tap; cleared again on every ACTION_DOWN.
     */
    private boolean settingsDialog = false;

    /**
     * Drives the close button's label; see its setup in onCreate.
     */
    private CountDownTimer countDown;

    /**
     * A new Handler is created by each showADS(true); onDestroy removes the repost loop from
     * whichever one is stored here.
     */
    private Handler stopwatchHandler;

    private int currentTime = 10;

    // Keeps re-posting itself every 100 ms while ads are shown
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            stopwatchHandler.postDelayed(this, 100);
        }
    };

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means the service can be started but not bound.
        return null;
    }
    /**
     * Showing loads the ad request, starts the 100 ms repost loop, makes the close button visible
     * and starts the countdown, so mAdView, adRequest, hideInButton and countDown must all be set
     * first. Hiding clears the ad view's children and takes the button out of the layout.
     */
    public void showADS(boolean Show){
        if (Show){
            mAdView.loadAd(adRequest);

            stopwatchHandler = new Handler();
            stopwatchHandler.postDelayed(runnable, 100);

            hideInButton.setVisibility(View.VISIBLE);
            countDown.start();
        } else {
            // Only the loaded ad's child views are cleared; the AdView window itself stays added
            // until onDestroy.
            mAdView.removeAllViews();
            hideInButton.setVisibility(View.GONE);
        }
    }
    PowerManager pm;
    PowerManager.WakeLock wl;
    @Override
    public void onCreate() {
        super.onCreate();

        ////Power Manager////////////
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may go off; the tag only
        // labels the lock. It is held for the service's lifetime and released in onDestroy.
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Stay Awake Touch Blocker");
        wl.acquire();
        ///////////////////////////

        ////Chat Head Icon Layout Params Settings/////////////
        chatHead = new ImageView(this);
        chatHead.setImageResource(R.drawable.icon64);

        // A TYPE_PHONE overlay sized to the icon. FLAG_NOT_FOCUSABLE keeps keys and input focus
        // with the app underneath, and touches outside the icon pass through to it.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With LEFT|TOP gravity, x and y are pixel offsets from the top-left corner, so the saved
        // GlobalSettings coordinates apply directly.
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.x = GlobalSettings.iconPosX;
        params.y = GlobalSettings.iconPosY;
        /////////////////////////////////////////////////////////

        //Chat Head Click|Drag Settings//////////////////////////
        chatHead.setOnTouchListener(new View.OnTouchListener() {
            // These hold the window position and the raw finger position at ACTION_DOWN; every
            // move is computed relative to them.
            private int initialX;
            private int initialY;
            private boolean isMoved = false;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        isMoved = false;
                        settingsDialog = false;
                        // Schedules the settings dialog for 500 ms later; a drag past the
                        // threshold or a tap's ACTION_UP cancels it first.
                        handler.postDelayed(mLongPressed, 500);

                        return true;
                    case MotionEvent.ACTION_UP:
                        // A tap means the finger stayed within 20 px and the 500 ms hold did not
                        // fire. It swaps to the full-screen blocking service, and this service's
                        // onDestroy then removes its own windows.
                        if (!isMoved&&!settingsDialog)
                            {
                            startService(new Intent(getApplication().getBaseContext(), TransparentChatHeadService.class));
                            stopService(new Intent(getApplication().getBaseContext(), ChatHeadService.class));
                            // Cancels the pending hold so the settings dialog does not open after
                            // the switch.
                            handler.removeCallbacks(mLongPressed);
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // The window follows the finger. For example, an icon at (135, 120)
                        // touched at raw (150, 140) and dragged to (190, 140) moves to (175, 120).
                        params.x = initialX
                                + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY
                                + (int) (event.getRawY() - initialTouchY);
                        // Saved on every move so TransparentChatHeadService opens its icon at the
                        // same spot.
                        GlobalSettings.iconPosX = params.x;
                        GlobalSettings.iconPosY = params.y;

                        windowManager.updateViewLayout(chatHead, params);
                        // initialX - params.x is the drag distance. A drag under 20 px on both
                        // axes still counts as a tap and keeps the long press pending: 15 px right
                        // stays a tap, while 25 px marks a move and cancels the hold.
                        if (Math.abs(initialX - params.x) < 20
                                && Math.abs(initialY - params.y) < 20) {
                            isMoved = false;
                            return true;
                        }
                        isMoved = true;
                        handler.removeCallbacks(mLongPressed);
                        return true;
                }
                return false;
            }
        });
        ////////////////////////////////////////////
        windowManager.addView(chatHead, params);

        ///Ads close button///////////////////////
        WindowManager.LayoutParams hideInButtonParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // RIGHT|BOTTOM gravity makes x and y offsets from the right and bottom edges. With the
        // icon at (135, 120), the button sits 135 px from the right and 120 px from the bottom.
        hideInButtonParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        hideInButtonParams.x = GlobalSettings.iconPosX;
        hideInButtonParams.y = GlobalSettings.iconPosY;
        hideInButton = new Button(this);
        // Matches the format onTick writes, so the label does not jump on the first tick.
        hideInButton.setText("Hide in (10)");
        hideInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During the countdown the label reads "Hide in (n)" and clicks are ignored; only
                // after onFinish sets "Hide" does a click hide the ad.
                if (!hideInButton.getText().equals("Hide")) return;
                showADS(false);
            }
        });
        windowManager.addView(hideInButton, hideInButtonParams);
        ////////////////////////////////////////////

        //Ads Close Button countdown
        countDown = new CountDownTimer(10000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                hideInButton.setText("Hide in ("+(millisUntilFinished/1000)+")");
            }

            @Override
            public void onFinish() {
                hideInButton.setText("Hide");
            }
        };
        countDown.start();

        //// ADS ////////////////////////////////////
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The banner is defined in the activity_transparent layout; inflating it without a parent
        // just builds the view tree so the AdView can be taken out of it.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.activity_transparent, null, false);
        mAdView = layout.findViewById(R.id.adView);
        adRequest = new AdRequest.Builder().build();
        // Placed after hideInButton, countDown and adRequest are created, since showADS uses every
        // one of them.
        showADS(true);
        ViewGroup parentViewGroup = (ViewGroup) mAdView.getParent();
        // A view can have only one parent, so the AdView is detached from the inflated layout
        // before it becomes its own overlay window; addView would throw otherwise.
        parentViewGroup.removeView(mAdView);
        WindowManager.LayoutParams adParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        adParams.gravity = Gravity.BOTTOM;
        windowManager.addView(mAdView, adParams);

    }
    /**
     * Created as the service object is built, so it posts to the main thread's looper. In this
     * class it carries only the long-press callback.
     */
    private final Handler handler = new Handler();
    /**
     * Runs 500 ms after ACTION_DOWN unless cancelled, then flags settingsDialog so the release of
     * that same hold is ignored.
     */
    Runnable mLongPressed = new Runnable() {
        public void run() {
            showSettingsDialog();
            settingsDialog=true;
        }
    };
    /**
     * Builds the dialog from settings_dialog. It has a button that stops both overlay services, a
     * close button, and two switches that mirror cf.conf and cf1.conf and write "1" or "0" to them
     * on each change.
     */
    public void showSettingsDialog()
    {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ChatHeadService.this);
        final AlertDialog alertDialog = alertDialogBuilder.create();

        // A service has no activity window to attach a dialog to, so the dialog is given a system
        // alert window type instead.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

        LayoutInflater inflater =(LayoutInflater) getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View dialogLayout = inflater.inflate(R.layout.settings_dialog, null);

        Button turnOff = dialogLayout.findViewById(R.id.button3);
        turnOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping both services removes every overlay window through their onDestroy
                // methods.
                stopService(new Intent(getApplication().getBaseContext(),TransparentChatHeadService.class));
                stopService(new Intent(getApplication().getBaseContext(),ChatHeadService.class));
                alertDialog.dismiss();
            }
        });
        Button close = dialogLayout.findViewById(R.id.button4);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // A missing file, or one without a "0", shows the switch as checked; a file holding "0"
        // shows it unchecked.
        if (fileEqualZero("cf.conf")){
            ((Switch)dialogLayout.findViewById(R.id.switch1)).setChecked(false);
        } else {
            ((Switch)dialogLayout.findViewById(R.id.switch1)).setChecked(true);
        }

        if (fileEqualZero("cf1.conf")){
            ((Switch)dialogLayout.findViewById(R.id.switch2)).setChecked(false);
        } else {
            ((Switch)dialogLayout.findViewById(R.id.switch2)).setChecked(true);
        }

        ((Switch)dialogLayout.findViewById(R.id.switch1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FileWriter out = null;
                // FileWriter replaces the file's content, so a successful write leaves just "1" or
                // "0"; errors are dropped and the old value stays. When cf.conf holds "1",
                // TransparentChatHeadService sets its icon window's brightness override to off.
                if (isChecked){
                    try {
                        out = new FileWriter(new File(getApplicationContext().getFilesDir(), "cf.conf"));
                        out.write("1");
                        out.close();
                    }
                    catch (Exception e) { }
                } else {
                    try {
                        out = new FileWriter(new File(getApplicationContext().getFilesDir(), "cf.conf"));
                        out.write("0");
                        out.close();
                    }
                    catch (Exception e) { }
                }
            }
        });
        ((Switch)dialogLayout.findViewById(R.id.switch2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                FileWriter out = null;
                // When cf1.conf holds "1", TransparentActivity shows its help dialog at launch;
                // when it holds "0", it starts ChatHeadService directly.
                if (isChecked){
                    try {
                        out = new FileWriter(new File(getApplicationContext().getFilesDir(), "cf1.conf"));
                        out.write("1");
                        out.close();
                    }
                    catch (Exception e) { }
                } else {
                    try {
                        out = new FileWriter(new File(getApplicationContext().getFilesDir(), "cf1.conf"));
                        out.write("0");
                        out.close();
                    }
                    catch (Exception e) { }
                }
            }
        });

        alertDialog.setView(dialogLayout);
        alertDialog.show();
    }

    /**
     * Returns true only when the named file in the files directory exists, is not a directory, and
     * its lines, joined without line breaks, contain a "0". A missing file gives false, "1" gives
     * false and "0" gives true. A read error keeps whatever was read so far, so an empty read
     * returns false.
     */
    private boolean fileEqualZero(String FileName){
        boolean Return = false;
        File yourFile = new File(getApplicationContext().getFilesDir(),FileName);
        if(yourFile.exists() && !yourFile.isDirectory()){
            Log.e(FileName,"exists");
            BufferedReader reader = null;
            StringBuilder buffer = new StringBuilder();
            try {
                reader = new BufferedReader( new FileReader(new File(getApplicationContext().getFilesDir(),FileName)));
                String mLine;
                while ((mLine = reader.readLine()) != null) {
                    buffer.append(mLine);
                }
                reader.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Any 0 counts, so content "10" also returns true.
            if (buffer.toString().contains("0")){
                Return = true;
            }
        } else {
            Log.e(FileName,"NOT exists");
        }
        return Return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The lock was acquired in onCreate and is released here so the CPU can sleep again.
        if (wl!=null) wl.release();
        // These removals are what clear the icon, the ad and its button after the tap path stops
        // the service.
        if (chatHead != null)
            windowManager.removeView(chatHead);
        if (hideInButton != null) windowManager.removeView(hideInButton);
        if (mAdView != null) windowManager.removeView(mAdView);
        // Ends the 100 ms repost loop on the last stored handler.
        if (stopwatchHandler != null) stopwatchHandler.removeCallbacks(runnable);
        // Runs after the windows are removed and only clears the ad's children and hides the
        // button; it relies on mAdView and hideInButton being non-null.
        showADS(false);

    }
}
