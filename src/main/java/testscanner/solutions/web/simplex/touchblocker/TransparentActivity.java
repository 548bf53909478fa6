/*
 * Resets the floating icon position from the display size, creates cf.conf holding "0" if it is
 * missing, then starts ChatHeadService and closes. If cf1.conf contains "0", it does this at once.
 * Otherwise it first shows a help dialog whose two buttons both start the service and finish; one
 * of them also opens this app's system details settings page. The screen stays on while the
 * activity is open, and the back key is ignored.
 */
package testscanner.solutions.web.simplex.touchblocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class TransparentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int Width = getResources().getDisplayMetrics().widthPixels;
        int Height = getResources().getDisplayMetrics().heightPixels;
        // The icon starts one eighth across and one sixteenth down; on a 1080×1920 display that is
        // (135, 120).
        GlobalSettings.iconPosX = Width/8;
        GlobalSettings.iconPosY = Height/16;
        File yourFile = new File(getApplicationContext().getFilesDir(),"cf.conf");
        // Only a missing cf.conf is created, holding "0", so the brightness override stays off
        // until the settings switch turns it on; an existing value is kept.
        if(!yourFile.exists() && !yourFile.isDirectory()) {
            FileWriter out = null;
            try {
                out = new FileWriter(new File(getApplicationContext().getFilesDir(), "cf.conf"));
                out.write("0");
                out.close();
            }
            catch (Exception e) { }
        }
        // A "0" in cf1.conf skips the help dialog, while a missing file or "1" shows it. The
        // return is needed because finish() does not stop the rest of onCreate from running.
        if (fileEqualZero("cf1.conf")){
            startService(new Intent(getApplicationContext(),ChatHeadService.class));
            finish();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you have some troubles with app?\nIf yes press \"YES\" button then press \"Permission manager\" and allow all settings.\nYou are done now! ")
                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startService(new Intent(getApplicationContext(),ChatHeadService.class));
                        finish();
                    }
                })
                .setNeutralButton("YES, need help", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent();
                        // Opens the details page for this package so permissions can be granted.
                        // The service starts right after, without waiting for the user to come
                        // back.
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        i.setData(uri);
                        startActivity(i);
                        startService(new Intent(getApplicationContext(),ChatHeadService.class));
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The empty body swallows the back key instead of finishing the activity.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Same check as in ChatHeadService: true only when the file exists, is not a directory, and
     * its text contains "0".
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
            if (buffer.toString().contains("0")){
                Return = true;
            }
        } else {
            Log.e(FileName,"NOT exists");
        }
        return Return;
    }
}
