/*
 * Simulates the Android host for Robolectric tests. It keeps its own stack of activity
 * controllers, starts what the app asks to start, drops what finishes, grants permission requests
 * and runs started services. All waiting goes through until, which idles the main looper in 20 ms
 * steps and after each step starts new activities, drops finished ones, answers a pending
 * permission request and delivers service intents; run and await are until with fixed conditions.
 * Helpers act as the user (typing credentials, clicking dialog buttons, list rows and in-call
 * buttons) by searching view trees for text. Static helpers read a user's document from the server
 * or open an XMPP session.
 */
package com.cellcom.cellapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.view.IncallGridButton;
import com.belrito.android.common.login.LoginActivity;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Android host, as far as the start and the tests need it: an activity that is started is
 * created and shown on top, a single-top one on top gets the intent through onNewIntent, and a
 * finished one goes and uncovers the one below; a service that is started runs.
 */
final class Host {

    /**
     * Controllers in the order their activities were started; the last one is on top and resumed,
     * and the ones below it are paused and stopped.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The request that was last granted; a request stays the activity's last one, so without this
     * it would be answered again on every step.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;
    /**
     * Controllers keyed by service class name, so a second start of the same service reuses its
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start id passed to each onStartCommand, counting up from 1 across all services.
     */
    private int startId;

    /**
     * A device on Wi-Fi, with a back and a front camera: its network has a type name, which
     * Robolectric's default has not, and Robolectric's device has no camera.
     */
    Host() {
        joinWifi(true);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** The device joins its Wi-Fi network or loses it, and the system says so to the receivers. */
    void setWifi(boolean connected) {
        // The network state is changed before the broadcast, so a receiver that queries the
        // connectivity manager sees the new state.
        joinWifi(connected);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static void joinWifi(boolean connected) {
        // The connected Wi-Fi info is built in both cases; when disconnecting, it is simply not
        // set.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Written by reflection, because the shadow's factory takes no type name.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        // A null active network means no connection at all.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(connected ? wifi : null);
    }

    /** Starts the app from the launcher, up to the login screen's credentials for that server. */
    Activity typeCredentials(String serverUrl, String user, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LauncherActivity.class), 0);
        // With the licence accepted, the launcher ends here; 2 s at most.
        Activity activity = await(LoginActivity.class, 2000);
        ((EditText) activity.findViewById(R.id.login_server_address)).setText(serverUrl);
        activity.findViewById(R.id.login_continue).performClick();
        final View credentials = activity.findViewById(R.id.login_credentials_layout);
        until(credentials::isShown, 5000); // the server is asked for its sign-in options first
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        // Returns with the fields filled but not submitted, so a caller can follow sign-in paths
        // other than signIn's.
        return activity;
    }

    /** Signs the user in as the user does, and returns the main screen. */
    MainActivity signIn(String serverUrl, String user, String password) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        typeCredentials(serverUrl, user, password).findViewById(R.id.signin).performClick();
        clickDialogButton(app.getString(R.string.call_ok)); // the notice before the permissions are asked
        // Up to 10 s for the sign-in to reach the main screen; each clickDialogButton here waits
        // up to 5 s and throws an AssertionError if its button never shows.
        Activity activity = await(MainActivity.class, 10000);
        clickDialogButton(app.getString(R.string.skip)); // the Wi-Fi sleep policy notice
        return (MainActivity) activity;
    }

    /** Starts the activity and follows what it starts for the given time. */
    Activity launch(Intent intent, long millis) throws Exception {
        // With 0 ms, until's loop never runs, so the looper is not idled, and the result is the
        // activity that start just set up.
        start(intent);
        return run(millis);
    }

    /** Runs the main looper for the given time, following started and finished activities. */
    Activity run(long millis) throws Exception {
        // A null type never matches, so the whole time is always spent; for example, run(200)
        // idles ten 20 ms rounds. It returns the top activity, or null when the stack is empty.
        return await(null, millis);
    }

    /** Runs as {@link #run} until an activity of that type shows, for the given time at most. */
    Activity await(Class<? extends Activity> type, long millis) throws Exception {
        // Returns the top activity even when the type never showed, so callers check the result
        // with instanceof.
        until(() -> type != null && type.isInstance(top()), millis);
        return top();
    }

    /** Runs as {@link #run} until the condition holds, for the given time at most; returns it. */
    boolean until(BooleanSupplier condition, long millis) throws Exception {
        // The condition is checked before each round, so one that already holds returns at once.
        // Each round also sleeps 20 ms of real time, so other threads, such as network calls to
        // the local server, can move on; for example, 5000 ms allows at most 250 rounds.
        for (long waited = 0; waited < millis && !condition.getAsBoolean(); waited += 20) {
            shadowOf(Looper.getMainLooper()).idle();
            // Activities are started one at a time, in the order they were requested, and the
            // looper is idled after each, so work posted by the new one runs before the next is
            // taken.
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                start(next);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Finished activities are dropped before the permission check, so the request is read
            // from the activity that really shows.
            dropFinished();
            answerPermissionRequest();
            startServices();
            Thread.sleep(20);
        }
        // Checked once more, so the caller gets the state after the last round: false after a
        // timeout.
        return condition.getAsBoolean();
    }

    /** Runs the services that the app starts; one that runs already gets the new intent. */
    private void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            // A null result means that the service is not in this app's manifest.
            ResolveInfo info = app.getPackageManager().resolveService(next, 0);
            if (info == null) {
                continue; // another application's service
            }
            ServiceController<? extends Service> service = services.get(info.serviceInfo.name);
            if (service == null) {
                // Created once, with its first intent, from the class name resolved in the
                // manifest.
                service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), next).create();
                services.put(info.serviceInfo.name, service);
            }
            // Every start intent is delivered with flags 0 and the next id, including to a service
            // that already runs.
            service.withIntent(next).startCommand(0, ++startId);
        }
    }

    /** The user allows what the activity that shows asks for. */
    private void answerPermissionRequest() {
        Activity activity = top();
        // Only the top activity's last request is looked at; a request from an activity that is
        // now covered is not answered.
        ShadowActivity.PermissionsRequest request = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return;
        }
        answeredRequest = request;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new Java int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
        // every permission is reported as granted; the shadow application grants them first, so
        // later permission checks pass too.
        int[] granted = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    /** The activity that shows, or null when none is left. */
    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    private void start(Intent intent) throws Exception {
        // An implicit intent without a component is taken as another application's and ignored,
        // not resolved.
        if (intent.getComponent() == null) {
            return; // another application's screen
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(intent.getComponent(), PackageManager.GET_META_DATA);
        // Any launch mode other than standard, or either flag, counts as single-top here; for
        // example, a standard activity started with FLAG_ACTIVITY_CLEAR_TOP while its class is on
        // top gets onNewIntent, and no activities below are cleared.
        boolean singleTop = info.launchMode != ActivityInfo.LAUNCH_MULTIPLE
                || (intent.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0;
        if (singleTop && top() != null && top().getClass() == type) {
            // Paused, given the intent and resumed, in that order.
            stack.get(stack.size() - 1).pause().newIntent(intent).resume();
            return;
        }
        if (!stack.isEmpty()) {
            // The covered activity is paused and stopped but kept, so it can come back once the
            // activity above it finishes.
            stack.get(stack.size() - 1).pause().stop();
        }
        // setup takes the new activity through create, start and resume and makes it visible.
        stack.add(Robolectric.buildActivity(type, intent).setup());
    }

    private void dropFinished() {
        boolean dropped = false;
        // Walks from the top down, so removing an entry does not shift the ones still to be
        // visited.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                ActivityController<? extends Activity> gone = stack.remove(i);
                // After the removal, i equal to the size means that the removed activity was the
                // last one; only it runs, so only it is paused and stopped before destroy, while
                // covered ones are stopped already.
                if (i == stack.size()) {
                    gone.pause().stop();
                    dropped = true;
                }
                gone.destroy();
            }
        }
        // For example, with A and B on the stack and B finishing, B is paused, stopped and
        // destroyed, and A is restarted and resumed.
        if (dropped && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** The visible text of the activity and of the dialog over it, a line each. */
    static String visibleText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        // Only the latest dialog is read, and only while it shows.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    /** Runs the app until the activity shows that text, 10 s at most; returns its visible text. */
    String awaitText(Activity activity, String expected) throws Exception {
        // The result of until is ignored, because the assertion below reports the text that was
        // there after 10 s.
        until(() -> visibleText(activity).contains(expected), 10000);
        String text = visibleText(activity);
        assertTrue(text, text.contains(expected));
        return text;
    }

    /** Taps the in-call button with that title; one that the grid has no room for, in its overflow menu. */
    void clickCallButton(Activity activity, String title) throws Exception {
        // Matches the title exactly and with case, unlike the text search used for dialogs.
        IncallGridButton button = findCallButton(activity.getWindow().getDecorView(), title);
        if (button == null) {
            // A button that is not in the grid is looked for in the overflow menu;
            // chooseInOverflow waits for the menu's list.
            activity.findViewById(R.id.callOverflow).performClick();
            chooseInOverflow(title);
            return;
        }
        button.performClick();
        // Gives the click 200 ms to take effect.
        run(200);
    }

    /** Taps the row with that title in the call's overflow menu, waiting 5 s at most for the menu. */
    void chooseInOverflow(String title) throws Exception {
        until(() -> dialogList() != null, 5000);
        ListView list = dialogList();
        assertNotNull(title, list);
        // position throws an AssertionError when no row shows the title.
        int position = position(list, title);
        // The click goes by position, with no row view, and with the adapter's id for that row.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        run(200);
    }

    /** The in-call button with that title. */
    static IncallGridButton callButton(Activity activity, String title) {
        IncallGridButton button = findCallButton(activity.getWindow().getDecorView(), title);
        // The title is the failure message when no button has it.
        assertNotNull(title, button);
        return button;
    }

    private static IncallGridButton findCallButton(View view, String title) {
        if (view instanceof IncallGridButton && title.equals(((IncallGridButton) view).getTitle())) {
            return (IncallGridButton) view;
        }
        // Depth-first, in child order; the loop condition also stops at views that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            IncallGridButton found = findCallButton(((ViewGroup) view).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the button with that text in a dialog that shows, waiting 5 s at most for it. */
    void clickDialogButton(String text) throws Exception {
        // At most 50 checks, with the app run for 100 ms between them, which is about 5 s of
        // looper time; an AssertionError follows if no button is found.
        for (int waited = 0; waited < 5000; waited += 100) {
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            // The newest shown dialog is checked first, so a dialog on top wins over one below it
            // that has the same button text; dialogs that no longer show are skipped.
            for (int i = dialogs.size() - 1; i >= 0; i--) {
                // find matches any TextView, buttons included, on its whole text, ignoring case.
                View button = dialogs.get(i).isShowing() ? find(dialogs.get(i).getWindow().getDecorView(), text) : null;
                if (button != null) {
                    button.performClick();
                    run(100);
                    return;
                }
            }
            run(100);
        }
        throw new AssertionError("no dialog with a button " + text);
    }

    /** Taps the row with that text in the list of the dialog that shows, waiting 5 s at most for the list. */
    void chooseInDialog(String text) throws Exception {
        // Waits for rows as well, since the list has children only once it is laid out.
        until(() -> dialogList() != null && dialogList().getChildCount() > 0, 5000);
        ListView list = dialogList();
        // Only laid-out rows are searched, and the text must match exactly, with case, unlike
        // position.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            // Each row view is read as a TextView.
            if (text.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                run(100);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The list of the dialog that shows, once it is laid out. */
    private static ListView dialogList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when there is no dialog or the latest one does not show.
        return dialog != null && dialog.isShowing() ? findList(dialog.getWindow().getDecorView()) : null;
    }

    /** The first list within the view. */
    static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Signs the user in, opens the call settings from the drawer and returns their list, once fetched. */
    ListView openCallSettings(String serverUrl, String user, String password) throws Exception {
        MainActivity main = signIn(serverUrl, user, password);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer_list_view);
        // The drawer row is found by its string and clicked by position, with id 0.
        drawer.performItemClick(null, position(drawer, R.string.pre_call_settings), 0);
        Activity settings = await(CallSettingsActivity.class, 2000);
        // The hidden spinner marks the settings as fetched; 5 s at most.
        until(() -> settings.findViewById(R.id.progress_spinner).getVisibility() == View.GONE, 5000);
        return (ListView) settings.findViewById(android.R.id.list);
    }

    /** Clicks the list row with that title, and returns the dialog it opens, if any. */
    Dialog clickRow(ListView list, int title) throws Exception {
        int position = position(list, title);
        // Clicked by position with the adapter's id, after position has found the row.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        run(200);
        return ShadowDialog.getLatestDialog();
    }

    /** The summary of the list row with that title. */
    static String summary(ListView list, int title) {
        // Builds a fresh row view from the adapter instead of reading the list's child, so a row
        // that is not laid out is read too.
        return ((TextView) list.getAdapter().getView(position(list, title), null, list)
                .findViewById(android.R.id.summary)).getText().toString();
    }

    /** A document of the user's, as the BroadWorks server holds it. */
    static String serverDocument(String serverUrl, String user, String password, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + "/com.belrito.xsi-actions/v2.0/user/"
                + user.replace("@", "%40") + "/" + path).openConnection();
        // Basic authentication with the given user and password, built in the same way as the
        // browser's answer in the emergency test.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            // A response outside the 2xx range makes getInputStream throw an IOException, so the
            // test fails instead of reading an error page.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A plain Smack session of the user at the XMPP server, under that resource. */
    static XMPPConnection chatLogin(String user, String password, String resource) throws Exception {
        // A fixed loopback host, the standard XMPP client port 5222 and the service name
        // example.com.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "example.com");
        // No TLS, so the session runs on a plain socket.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        // Returns the connected, logged-in session under the given resource; the caller holds it
        // from here on.
        connection.login(user, password, resource);
        return connection;
    }

    /** The position in the list of the row that shows that title. */
    static int position(ListView list, int title) {
        return position(list, RuntimeEnvironment.getApplication().getString(title));
    }

    /** The position in the list of the row that shows that text. */
    static int position(ListView list, String text) {
        // getCount covers every row in the adapter, not only the laid-out ones; each row view is
        // built fresh, and the first match wins.
        for (int i = 0; i < list.getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), text) != null) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static View find(View view, String text) {
        // The whole text must be equal, ignoring case.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectText(View view, StringBuilder text) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
