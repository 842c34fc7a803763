package com.priberel.photoworld.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.StaticLayout;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.priberel.photoworld.android.app.GameActivity;
import com.priberel.photoworld.android.app.map.CustomMapView;
import com.priberel.photoworld.android.app.map.PopupContent;
import com.priberel.photoworld.android.protocol.ProtocolBuffers;
import com.priberel.photoworld.android.service.ConnectionService;
import com.priberel.photoworld.android.service.IConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a run under Robolectric, and no more, as Android does it: grants the
 * manifest's permissions as an install would (the app targets SDK 22), gives the device a
 * location fix, creates ConnectionService and hands its binder to whoever binds it, delivers the
 * intents that start it, and lets the main looper run.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<ConnectionService> service;

    /** Records the intents that start services, which Robolectric lists together with bindings. */
    @Implements(className = "android.app.ContextImpl")
    public static class StartRecorder extends ShadowContextImpl {
        static final List<Intent> STARTED = new ArrayList<Intent>();

        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            STARTED.add(service);
            return super.startService(service);
        }
    }

    /** Lets ViewAnimator's own code run: Robolectric's shadow keeps a displayed child of its own. */
    @Implements(ViewAnimator.class)
    public static class RealViewAnimator extends ShadowViewGroup {
    }

    public Host() throws Exception {
        StartRecorder.STARTED.clear();
        // Android calls onServiceDisconnected only when the service's process goes, not on unbind.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Points the app at the stand-in server on this machine (DebugServerChoiceUtil, port 9718). */
    public Host server() {
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString("debug-host", "127.0.0.1").commit();
        return this;
    }

    /** Creates the service the screens bind to. */
    public ConnectionService createService() {
        service = Robolectric.buildService(ConnectionService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ConnectionService.class), service.get().onBind(null));
        return service.get();
    }

    /**
     * Runs what the main looper holds, then delivers the intents that started the service (as the
     * system does, behind what was already queued), and runs the looper again.
     */
    public void run() {
        shadowOf(Looper.getMainLooper()).idle();
        while (!StartRecorder.STARTED.isEmpty()) {
            Intent started = StartRecorder.STARTED.remove(0);
            if (started.getComponent().getClassName().equals(ConnectionService.class.getName()))
                service.withIntent(started).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A user who has been through the intro and setup opens the map, with that login stored. */
    public ActivityController<GameActivity> start(String name, int mode) {
        server();
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("intro-done", true).commit();
        app.getSharedPreferences("service", Context.MODE_PRIVATE).edit().putInt("login-mode", mode)
                .putString("username", name).putString("password", "pw").commit();
        createService();
        return Robolectric.buildActivity(GameActivity.class).setup();
    }

    /** start, then runs until the service reports ready. */
    public ActivityController<GameActivity> connect(String name, int mode) throws Exception {
        ActivityController<GameActivity> game = start(name, mode);
        runUntil(() -> status(binder()) == 9, 10000);
        return game;
    }

    public IConnectionService binder() {
        return IConnectionService.Stub.asInterface(service.get().onBind(null));
    }

    public static int status(IConnectionService service) {
        try {
            return service.getCurrentState().getConnectionStatus();
        } catch (android.os.RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /** The service's current thread status, null when it has none. */
    public static ProtocolBuffers.CurrentThreadUpdate.UserThreadStatus thread(IConnectionService service) {
        try {
            ProtocolBuffers.CurrentThreadUpdate t = service.getCurrentState().getCurrentThread();
            return t == null ? null : t.getStatus();
        } catch (android.os.RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    static CustomMapView map(GameActivity game) {
        return (CustomMapView) ((ViewGroup) game.findViewById(R.id.map_container)).getChildAt(0);
    }

    /** The map's open bubble, drawn as the map draws it. */
    public static PopupContent bubble(GameActivity game) {
        CustomMapView map = map(game);
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        return map.getUsers().getSelectedItemContent();
    }

    /** The lines of text of the map's open bubble. */
    public static String bubbleText(GameActivity game) {
        StringBuilder text = new StringBuilder();
        try {
            Field layouts = PopupContent.class.getDeclaredField("mLayouts");
            layouts.setAccessible(true);
            for (Object layout : (Object[]) layouts.get(bubble(game)))
                if (layout instanceof StaticLayout)
                    text.append(((StaticLayout) layout).getText()).append('\n');
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return text.toString();
    }

    /** Taps the open bubble's first button where the map draws it. */
    public static void tapBubbleButton(GameActivity game) {
        PopupContent bubble = bubble(game);
        CustomMapView map = map(game);
        int[] at = null;
        for (int y = 0; y < map.getHeight() && at == null; y++)
            for (int x = 0; x < map.getWidth() && at == null; x++)
                if (bubble.getHitView(x, y) != null)
                    at = new int[] { x + 2, y + 2 };
        if (at == null)
            throw new AssertionError("the bubble has no button");
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    /** Runs the main looper until the condition holds or the time is up, letting the network answer. */
    public boolean runUntil(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run();
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        run();
        return condition.getAsBoolean();
    }
}
