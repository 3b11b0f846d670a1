package com.app.ccapp.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class ApplicationInfo {

    /**
     * The intent that opens the system's app details screen for the package.
     */
    public static Intent newAppDetailsIntent(Context context, String packageName) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
    }
}
