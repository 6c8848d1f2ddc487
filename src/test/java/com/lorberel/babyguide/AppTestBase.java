package com.lorberel.babyguide;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.epc.babyguide.R;
import com.lorberel.babyguide.managers.VideoManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/**
 * Starts the stand-in servers in the test's JVM and the app as Android starts it. Each test class
 * runs in a JVM of its own (surefire), since the app keeps static state. Conscrypt stays out of
 * the JVM's providers: the JDK's own TLS, which the stand-in servers use too, fails beside it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {

	protected static StubServer server;
	protected MainActivity activity;

	@BeforeClass
	public static void startServers() throws Exception {
		server = new StubServer(new File("stubs/data"));
		server.start(new File("target/stubs.p12"), "changeit".toCharArray());
	}

	@AfterClass
	public static void stopServers() {
		server.stop();
	}

	/** MainActivity started, and the catalogue loaded from the clips server. */
	protected MainActivity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> VideoManager.getInstance().isReady());
		return activity;
	}

	/** Runs the main looper until the condition holds, as the app's background tasks finish. */
	protected static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		try {
			while (!condition.call()) {
				assertTrue("timed out", System.currentTimeMillis() < end);
				idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view of tab n's section, after selecting that tab. */
	protected View section(int n) {
		activity.getSupportActionBar().setSelectedNavigationItem(n);
		idle();
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + n).getView();
	}

	/** The screen pushed into a frame. */
	protected View pushed(int frameId) {
		Fragment f = activity.getSupportFragmentManager().findFragmentById(frameId);
		return f.getView();
	}

	/** The options menu as the action bar builds it for the selected tab and screen. */
	protected Menu menu() {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	protected void clickMenu(int id) {
		menu();
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** Title of the dialog shown last. */
	protected static String dialogTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** Buy Clips' Redeem, the code typed and submitted; the title of the dialog that answers. */
	protected String redeem(String code) {
		section(1);
		clickMenu(R.id.item_redeem);
		AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText)shadowOf(codeDialog).getView()).setText(code);
		codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitFor(() -> !dialogTitle().equals("Redeeming voucher"));
		return dialogTitle();
	}

	/** The host's part: DownloadManager's completion broadcast for download id, successful. */
	protected void completeDownload(long id) {
		completeDownload(id, DownloadManager.STATUS_SUCCESSFUL);
	}

	protected void completeDownload(long id, int status) {
		shadowOf(shadowOf((DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id)).setStatus(status);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View row, int id) {
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	protected static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		idle();
	}
}
