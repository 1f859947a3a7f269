/*
 * Returns the app's private ".uid" file to the calling activity as a content URI, then finishes
 * inside onCreate without showing any screen. A found file yields RESULT_OK with a read grant; a
 * missing file, or any failure while building the URI, yields RESULT_CANCELED.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.ixtenix.funnetworks.util.FunnetworkFileProvider;
import com.ixtenix.funnetworks.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class CommonTalkingActivity extends Activity {
    public static final String TAG = "==UID== " + CommonTalkingActivity.class.getName();

    Intent mResultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(TAG, "onCreate");

        // The action is the package name plus ".ACTION_RETURN_FILE", so it differs for each
        // package.
        mResultIntent = new Intent(getPackageName() + ".ACTION_RETURN_FILE");

        File uidFile = new File(getFilesDir(), ".uid");
        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "Requesting file: %s", uidFile.getAbsolutePath());

        }
        Uri fileUri = null;
        // A missing .uid file must not crash the app
        try {
            // Throwing here sends a missing file into the same catch as URI failures, so fileUri
            // stays null.
            if (!uidFile.exists()) throw new FileNotFoundException(uidFile.getPath());
            fileUri = FileProvider.getUriForFile(CommonTalkingActivity.this, FunnetworkFileProvider.getFileProviderAuth(CommonTalkingActivity.this), uidFile);
        } catch (Exception e){
            e.printStackTrace();
            Log.e("China", "China All Store .uid file not found caused app crash: " + e.getMessage());

        }

        if (Logger.isDebugEnabled()) {
            Logger.debug(TAG, "==UID== Returning URI: %s", fileUri != null ? fileUri.getPath() : null);
        }
        if (fileUri != null) {
            mResultIntent.setDataAndType(fileUri, getContentResolver().getType(fileUri));
            // Lets the receiver read the URI without having its own access to this app's files.
            mResultIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            setResult(Activity.RESULT_OK, mResultIntent);
        } else {
            // The canceled result still carries the intent, with no data and an empty type.
            mResultIntent.setDataAndType(null, "");

            setResult(Activity.RESULT_CANCELED, mResultIntent);
        }

        Logger.debug(TAG, "finishing");

        finish();
    }

}
