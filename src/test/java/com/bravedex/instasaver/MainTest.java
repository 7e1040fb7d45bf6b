/*
 * Robolectric tests that drive Main, the other screens, the services and the reminder receiver end
 * to end. Before each test a local HTTP server starts; it serves fake post pages, a video body and
 * a PNG. A static handler sends every https URL to that server, so instagram.com fetches and URL
 * streams reach it. Helpers launch Main, poll for asynchronous results while idling the main
 * looper, and put text on the clipboard. The field type sets the og:type that the served pages
 * report.
 */
package com.bravedex.instasaver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.function.Supplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the app uses, so tests can seed its keys and read them back.
	 */
	final SharedPreferences prefs = app.getSharedPreferences("com.bravedex.instasaver", 0);
	final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * Gives access to the reminder alarm that Main schedules.
	 */
	final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * The file a picture post with fname pCODE is saved to, by Utils.save's path rule.
	 */
	final File picture = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "InstaSaver/pCODE.png");
	HttpServer server;
	/**
	 * The server reads this on each request, so startAutomaticMode's switch to photo applies to
	 * pages served after it.
	 */
	String type = "video"; // og:type of the post pages

	static { // https is read from the local server that each test starts
		try {
			// Only one factory can be installed per JVM, and a second attempt throws Error, which
			// is ignored. This still works because the handler reads the port at connect time.
			// Returning null for other protocols leaves their default handlers in place.
			URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
				protected URLConnection openConnection(URL u) throws IOException {
					return new URL("http://localhost:" + System.getProperty("port") + u.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@Before
	public void serve() throws IOException {
		ShadowView.setUseRealViewAnimations(true); // Robolectric's own runner spins on Main's endless animation
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 2x2 PNG that is served as every post's image.
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port, which is then published through the port system
		// property.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// /v.mp4 returns the text video and /i.png returns the PNG. Any other path returns a
			// page whose og:video and og:image point back at those two paths.
			byte[] body = path.equals("/v.mp4") ? "video".getBytes() : path.equals("/i.png") ? png.toByteArray()
					: ("<meta property=og:title content=t><meta property=og:type content=" + type + "><meta property=og:video "
					+ "content=https://www.instagram.com/v.mp4><meta property=og:image content=https://www.instagram.com/i.png>").getBytes();
			// Any path containing missing answers 404, so fetching that page fails.
			ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		System.setProperty("port", "" + server.getAddress().getPort());
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each time so that
	 * posted onPostExecute calls run; returns the first non-null result, or null on timeout.
	 */
	static <T> T await(Supplier<T> result) throws InterruptedException {
		T t = null;
		for (int i = 0; i < 200 && (t = result.get()) == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return t;
	}

	/**
	 * Setting the primary clip notifies registered clip listeners, such as MainService's.
	 */
	void copy(String text) {
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
	}

	/**
	 * setup takes the activity through create, start, postCreate, resume and visible.
	 */
	static Main launch() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * Marks the terms as accepted before launching, as the agree button does.
	 */
	Main launchAgreed() {
		prefs.edit().putBoolean("tos", true).commit();
		return launch();
	}

	static void assertOpens(Class<?> c, Intent i) {
		assertEquals(c.getName(), i.getComponent().getClassName());
	}

	static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void launchMakesFoldersSchedulesReminderOnceAndShowsBanner() {
		Main main = launch();
		assertTrue(Utils.folder_path.endsWith("Movies/InstaSaver") && new File(Utils.folder_path).isDirectory());
		assertTrue(picture.getParentFile().isDirectory());
		assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // no Play services: their error dialog
		// Without Play services, no registration service is started.
		assertNull(shadowApp.getNextStartedService());
		launch();
		// A second launch still leaves exactly one alarm, so the reminder is scheduled only once.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The trigger should be 24 h (86,400,000 ms) from now, allowing one minute of slack.
		assertEquals(24 * 3600_000, alarm.getTriggerAtMs() - System.currentTimeMillis(), 60_000);
		assertOpens(InternalNotificationReceiver.class, shadowOf(alarm.operation).getSavedIntent());
	}

	@Test
	public void registrationKeepsPushToken() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// An installed package named com.google.android.gms makes the availability check pass, so
		// Main starts RegistrationIntent.
		shadowOf(app.getPackageManager()).installPackage(gms);
		launch();
		Intent intent = shadowApp.getNextStartedService();
		assertOpens(RegistrationIntent.class, intent);
		// Calls onHandleIntent directly, so the token fetch runs on the test thread.
		Robolectric.buildIntentService(RegistrationIntent.class, intent).create().get().onHandleIntent(intent);
		assertFalse(prefs.getString("token", "").isEmpty());
	}

	@Test
	public void reminderOpensMain() {
		launch();
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// fireAlarm delivers the broadcast; idling lets the receiver run and post its
		// notification.
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertOpens(Main.class, shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
	}

	@Test
	public void termsDisagreeClosesAgreeStartsService() {
		Main main = launch();
		// With tos unset, launch shows the terms dialog, and declining finishes Main.
		ShadowDialog.getLatestDialog().findViewById(R.id.doNotAgree).performClick();
		assertTrue(main.isFinishing());

		// With switch already set, agreeing starts MainService right away.
		prefs.edit().putBoolean("switch", true).commit();
		launch();
		// Cleared first, so the check below sees only the service started by the agree click.
		shadowApp.clearStartedServices();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnAgree).performClick();
		assertTrue(prefs.getBoolean("tos", false));
		assertOpens(MainService.class, shadowApp.getNextStartedService());
	}

	@Test
	public void switchStartsAndStopsAutomaticMode() {
		Main main = launchAgreed();
		shadowApp.clearStartedServices();
		// Turning automatic mode on starts the service, shows the instant option, hides the
		// paste-link area, gives the Instagram block the accent colour and shows a notice.
		main.switch1.performClick();
		assertOpens(MainService.class, shadowApp.getNextStartedService());
		assertEquals(View.VISIBLE, main.switchInstant.getVisibility());
		assertEquals(View.GONE, main.linkLayout.getVisibility());
		assertEquals(main.getResources().getColor(R.color.accentColor), color(main.instaLayout));
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.notSupported), shadowOf(notice).getMessage());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dismissing the notice and idling lets its handlers run before the next click.
		shadowOf(Looper.getMainLooper()).idle();

		main.switch1.performClick();
		assertOpens(MainService.class, shadowApp.getNextStoppedService());
		assertEquals(View.VISIBLE, main.linkLayout.getVisibility());
		assertEquals(Color.GRAY, color(main.instaLayout));

		main.switch1.performClick();
		// Turning the switch on a second time shows no new notice: the latest dialog is still the
		// first one.
		assertSame(notice, ShadowAlertDialog.getLatestAlertDialog());
		// The switch state is kept across a relaunch.
		assertTrue(launch().switch1.isChecked());
	}

	@Test
	public void instantCheckboxIsKept() {
		launchAgreed().switchInstant.performClick();
		assertTrue(launch().switchInstant.isChecked());
	}

	@Test
	public void instagramButtonOpensInstagramOrSaysItIsMissing() {
		Main main = launchAgreed();
		main.instaBut.performClick();
		// When no launcher activity exists for Instagram's package, a toast says it is missing.
		assertEquals(main.getString(R.string.instaNotFound), ShadowToast.getTextOfLatestToast());

		ResolveInfo insta = new ResolveInfo();
		insta.activityInfo = new ActivityInfo();
		insta.activityInfo.packageName = "com.instagram.android";
		insta.activityInfo.name = "Main";
		// Registering a launcher activity for that package makes the button start it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.instagram.android"), insta);
		main.instaBut.performClick();
		assertEquals("com.instagram.android", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void helpButtonOpensHelp() {
		Main main = launchAgreed();
		main.helpBut.performClick();
		assertOpens(HelpActivity.class, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void ownAdOpensStoreAndStaysHidden() {
		Main main = launchAgreed();
		main.persAd.performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.bravedex.abot", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals(View.GONE, main.persAd.getVisibility());
		// After one click the own ad stays hidden; ten relaunches check that it never comes back.
		for (int i = 0; i < 10; i++) {
			assertEquals(View.GONE, launch().persAd.getVisibility());
		}
	}

	@Test
	public void firstBackShowsQuitToast() {
		Main main = launchAgreed();
		main.quitToast.setView(new TextView(main)); // a device's text toast has a view, Robolectric's none
		// Passes a null event; the first back press only shows the toast and keeps Main open.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals(main.getString(R.string.quit_toast), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void settingsStoreANewFolderAndRefuseOneThatCantBeMade() throws Exception {
		Main main = launchAgreed();
		main.settingsBut.performClick();
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		EditText folder = settings.findViewById(R.id.folder);
		File file = File.createTempFile("file", "");
		// A path under a regular file cannot become a directory, so it is refused and nothing is
		// stored.
		folder.setText(file + "/videos");
		settings.findViewById(R.id.saveFolder).performClick();
		assertEquals(settings.getString(R.string.folderError), ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getString("folderSave", null));

		// A sibling path can be created; the asserts check the directory, the preference and the
		// static field.
		folder.setText(file + "-videos");
		settings.findViewById(R.id.saveFolder).performClick();
		assertTrue(new File(file + "-videos").isDirectory());
		assertEquals(file + "-videos", prefs.getString("folderSave", null));
		assertEquals(file + "-videos", Utils.folder_path);
	}

	@Test
	public void pastedLinkOpensSaveScreenThatDownloadsTheVideo() throws Exception {
		Main main = launchAgreed();
		// The trailing slash is included; fname becomes pCODE.
		copy("https://instagram.com/p/CODE/");
		main.link.performClick();
		// The fetch runs on a background task, so the started activity has to be polled for.
		Intent post = await(shadowOf(main)::getNextStartedActivity);
		assertOpens(SaveActivity.class, post);
		assertEquals("is8545Cache", post.getStringExtra("bmpF"));
		// The link button is usable again once the fetch has finished.
		assertTrue(main.link.isEnabled());

		Robolectric.buildActivity(SaveActivity.class, post).setup().get().findViewById(R.id.saveBut).performClick();
		File video = new File(Utils.folder_path, "pCODE.mp4");
		assertEquals(main.getString(R.string.saved, video.getPath()), await(ShadowToast::getTextOfLatestToast));
		// The saved file holds exactly the served video body.
		assertEquals("video", new String(Files.readAllBytes(video.toPath())));
	}

	@Test
	public void pasteLinkErrors() throws Exception {
		Main main = launchAgreed();
		main.link.performClick();
		// An empty clipboard gives linkErrorEmpty; text that is not a link gives linkError with
		// that text.
		assertEquals(main.getString(R.string.linkErrorEmpty), ShadowToast.getTextOfLatestToast());
		copy("hello");
		main.link.performClick();
		assertEquals(main.getString(R.string.linkError, "hello"), ShadowToast.getTextOfLatestToast());
		copy("https://www.instagram.com/p/missing/");
		main.link.performClick();
		// The 404 makes the fetch fail; the wait lasts until the link button is enabled again,
		// then takes the error dialog.
		AlertDialog error = await(() -> main.link.isEnabled() ? ShadowAlertDialog.getLatestAlertDialog() : null);
		assertEquals(main.getString(R.string.downloadError), shadowOf(error).getMessage());
	}

	/**
	 * Photo pages, accepted terms and the switch turned on. Robolectric only records the
	 * startService call, so the recorded MainService is built and started here by hand.
	 */
	void startAutomaticMode() {
		type = "photo";
		Main main = launchAgreed();
		shadowApp.clearStartedServices();
		main.switch1.performClick();
		Robolectric.buildService(MainService.class, shadowApp.getNextStartedService()).create().startCommand(0, 0);
	}

	@Test
	public void automaticModeOpensSaveScreenThatSavesThePicture() throws Exception {
		startAutomaticMode();
		copy("hello");
		// Text that is not a link starts nothing.
		assertNull(shadowApp.getNextStartedActivity());
		copy("https://www.instagram.com/p/CODE/");
		Intent post = await(shadowApp::getNextStartedActivity);
		assertOpens(SaveActivity.class, post);

		Robolectric.buildActivity(SaveActivity.class, post).setup().get().findViewById(R.id.saveBut).performClick();
		assertEquals(app.getString(R.string.saved, picture.getPath()), await(ShadowToast::getTextOfLatestToast));
		// The saved picture is a byte-for-byte copy of the cached preview, not a second download.
		assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "is8545Cache").toPath()), Files.readAllBytes(picture.toPath()));
	}

	@Test
	public void instantAutomaticModeSavesAtOnce() throws Exception {
		// Set before the service starts; MainService reads it for each link.
		prefs.edit().putBoolean("switchInstant", true).commit();
		startAutomaticMode();
		copy("https://www.instagram.com/p/CODE/");
		assertEquals(app.getString(R.string.saved, picture.getPath()), await(ShadowToast::getTextOfLatestToast));
		assertTrue(picture.length() > 0);
		// Instant mode opens no save screen.
		assertNull(shadowApp.getNextStartedActivity());
	}
}
