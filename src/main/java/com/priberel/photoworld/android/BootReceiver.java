package com.priberel.photoworld.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.priberel.photoworld.android.service.ConnectionService;

/**
 * Starts the service on boot. Disabled in the manifest; the "start on boot" preference enables it.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            context.startService(new Intent(context, ConnectionService.class));
    }
}
