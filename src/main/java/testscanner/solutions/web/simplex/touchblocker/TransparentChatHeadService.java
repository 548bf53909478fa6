/*
 * Puts the touch-blocking layer on screen: a full-screen background window that takes the touches
 * meant for the apps beneath, with a small unlock icon above it at the position saved in
 * GlobalSettings. onCreate takes a partial wake lock, builds both windows, and keeps the screen on
 * through the icon's window. When cf.conf contains "1", it also sets that window's brightness
 * override to off. Releasing the icon switches back to ChatHeadService, and a long press stops
 * both services. onDestroy releases the wake lock and removes both windows.
 */
package testscanner.solutions.web.simplex.touchblocker;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class TransparentChatHeadService extends Service {

        private WindowManager windowManager;
        private ImageView chatHead;
        private ImageView background;

        @Override
        public IBinder onBind(Intent arg0) {
            return null;
        }

        PowerManager pm;
        private PowerManager.WakeLock wl;
        @Override
        public void onCreate() {
            super.onCreate();

            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Stay Awake Touch Blocker");
            wl.acquire();

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

            background = new ImageView(this);
            background.setImageResource(R.drawable.background);
            // If the view receives the back key, returning true consumes it; every other key is
            // passed on.
            background.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if( keyCode == KeyEvent.KEYCODE_BACK )
                    {
                        return true;
                    }
                    return false;
                }
            });

            // The window covers the whole screen and is marked neither not-focusable nor
            // not-touchable, so touches anywhere land on it instead of the apps below.
            // FLAG_ALT_FOCUSABLE_IM only affects how it relates to the soft keyboard.
            final WindowManager.LayoutParams backgroundParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    PixelFormat.TRANSLUCENT);

            chatHead = new ImageView(this);
            chatHead.setImageResource(R.drawable.icon32_unlock);

            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // Same placement as the icon in ChatHeadService: top-left gravity at the saved
            // coordinates.
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.x = GlobalSettings.iconPosX;
            params.y = GlobalSettings.iconPosY;

            // Keep screen on
            params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

            //Brightness 0
            File yourFile = new File(getApplicationContext().getFilesDir(),"cf.conf");
            // Mirrors fileEqualZero but tests for "1". A missing file, a read error or content
            // without "1" leaves brightness untouched; "1" or "10" sets the override.
            if(yourFile.exists() && !yourFile.isDirectory()){
                Log.e("cf.conf","exists");
                BufferedReader reader = null;
                StringBuilder buffer = new StringBuilder();
                try {
                    reader = new BufferedReader( new FileReader(new File(getApplicationContext().getFilesDir(),"cf.conf")));
                    String mLine;
                    while ((mLine = reader.readLine()) != null) {
                        buffer.append(mLine);
                    }
                    reader.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (buffer.toString().contains("1")){
                    // The override is set on the icon's window, the same window that carries the
                    // keep-screen-on flag.
                    params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                }
            } else {
                Log.e("cf.conf","NOT exists");
            }

            chatHead.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // A release on the icon starts the unlocked ChatHeadService and stops this
                        // one. Other actions return false and fall through to the view's own touch
                        // handling, which is what detects the long click below.
                        case MotionEvent.ACTION_UP:
                            startService(new Intent(getApplication().getBaseContext(), ChatHeadService.class));
                            stopService(new Intent(getApplication().getBaseContext(), TransparentChatHeadService.class));
                            return true;
                    }
                    return false;
                }
            });

            // Stops both overlay services, so all windows go through their onDestroy; returning
            // true marks the long click as handled.
            chatHead.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    stopService(new Intent(getApplication().getBaseContext(),TransparentChatHeadService.class));
                    stopService(new Intent(getApplication().getBaseContext(),ChatHeadService.class));
                    return true;
                }
            });

            // The background is added first so the icon window, added after it, sits on top and
            // stays reachable.
            windowManager.addView(background, backgroundParams);
            windowManager.addView(chatHead, params);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Releases the lock taken in onCreate.
            if (wl!=null) wl.release();
            // Removing both windows is what ends the touch blocking once the service stops.
            if (chatHead != null) windowManager.removeView(chatHead);
            if (background != null) windowManager.removeView(background);
        }
    }
