package com.midetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.midetia.entity.Response;
import com.midetia.server.MidetiaUpload;
import com.midetia.server.WebService;

import it.sauronsoftware.base64.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.impl.client.DefaultHttpClient;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part in the tests: what a phone gives the app (a device id, mounted storage, media
 * the player knows), and waiting for the app's worker threads as a user waits.
 */
public class Host {

	public static final String PASSWORD = "secret7";
	private static final AtomicInteger users = new AtomicInteger();

	public static AppGlobal app() {
		AppGlobal app = (AppGlobal) RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device" + System.nanoTime());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		return app;
	}

	/** A new user on the stub, logged in: the auth is stored as the app stores it. */
	public static String loggedInUser(String name) {
		AppGlobal app = app();
		String email = "user" + System.nanoTime() + users.incrementAndGet() + "@mail.example";
		assertEquals(200, WebService.register(app.getHttpClient(), email, PASSWORD, name).getErrorCode());
		app.getMySetting().setUserAuthString(Base64.encode(email + ":" + PASSWORD));
		return email;
	}

	/** A show on the stub by a new user, recorded, uploaded and published as the app does it. */
	public static int publishedShow(String userName, int clipId, String text) throws Exception {
		loggedInUser(userName);
		AppGlobal app = app();
		File recording = File.createTempFile("reading", ".mp4");
		Files.write(recording.toPath(), ("audio of " + userName).getBytes(StandardCharsets.UTF_8));
		String auth = app.getMySetting().getUserAuthString();
		Response rc = WebService.publish(app.getHttpClient(), MidetiaUpload.upLoad(recording.getPath(), auth), 0, clipId, text, auth);
		assertEquals(200, rc.getErrorCode());
		return (Integer) rc.getError();
	}

	/** Runs the main looper until the condition holds, as the worker threads report back. */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(20);
		}
		fail("timed out");
		return null;
	}

	/** Does what the user does, then waits for the alert it brings and gives its message. */
	public static String alertAfter(Runnable action) throws Exception {
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		AlertDialog alert = waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != before && !(latest instanceof ProgressDialog) ? latest : null;
		});
		return shadowOf(alert).getMessage().toString();
	}

	/** The intent with which the activity started the given screen. */
	public static Intent next(Activity from, Class<? extends Activity> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the screen that the activity started, as the system would. */
	public static <T extends Activity> T opened(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, next(from, type)).setup().get();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static int art(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	/**
	 * Taps the play button, and again while the player is still preparing, with players that
	 * refuse calls in a state that does not take them, as a phone's do; gives what the app's
	 * threads threw.
	 */
	public static List<Throwable> tapTwiceWhilePreparing(View play) throws Exception {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(InvalidStateBehavior.ASSERT));
		CountDownLatch preparing = new CountDownLatch(1);
		Semaphore network = new Semaphore(0);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			preparing.countDown();
			network.acquireUninterruptibly();
			return new MediaInfo(1000, 0);
		});
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			play.performClick();
			preparing.await();
			play.performClick();
			network.release();
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
			ShadowMediaPlayer.setCreateListener(null);
		}
		return crashes;
	}

	/**
	 * The requests that the app's HTTP client makes on the main thread from now on, which a phone
	 * refuses (NetworkOnMainThreadException) and the JVM lets through.
	 */
	public static List<String> requestsOnMainThread() {
		List<String> seen = new CopyOnWriteArrayList<>();
		((DefaultHttpClient) app().getHttpClient()).addRequestInterceptor((request, context) -> {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				seen.add(request.getRequestLine().getUri());
			}
		});
		return seen;
	}
}
