/*
 * Drives the Web activity through Robolectric against a local ContentServer bound for the whole
 * class, standing in for each loaded page by calling the toApp objects that Web puts on webView1
 * and webView2. Each test builds one or more Webs with start(), and @After pauses, stops and
 * destroys every one of them. signIn posts a device code to the server and copies its Set-Cookie
 * headers into CookieManager, so a later start finds cookies as if webView1 had signed in.
 * Background tasks normally run inline, and idle() or tick() drain the main looper so that posted
 * results land before the assertions read shadow WebViews, files under getFilesDir(), the LOGIN
 * table or the server's records.
 */
package kr.co.melnedor.ollyview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import contentserver.ContentServer;
import kr.co.melnedor.ollyview.obj.DBManager;
import kr.co.melnedor.ollyview.obj.LoginObj;

/**
 * The jobs of shared/jobs.md through Web as a launcher starts it, against the stand-in content
 * server. Tests play the pages' part by calling the toApp interfaces that Web registers.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

	/**
	 * File age limit in seconds given to the server, which reports it back from
	 * /json/file.sec.php; job11 ages a file past it.
	 */
	private static final long FILE_SEC = 3600;

	/**
	 * Class-wide folder that the server serves under /media/, so a.png and b.mp4 exist for every
	 * test.
	 */
	@ClassRule
	public static final TemporaryFolder media = new TemporaryFolder();

	/**
	 * One server for all tests, so its in-memory sessions and file lists persist between them;
	 * each test that signs in uses its own device code (DEV2, DEV3, DEV4, DEV5, DEV10, DEV11) to
	 * keep its records apart.
	 */
	private static ContentServer server;

	private final List<ActivityController<Web>> started = new ArrayList<>();
	private final Context app = RuntimeEnvironment.getApplication();
	private final String home = app.getString(R.string.home_url);
	/**
	 * Active network as it was at setUp, kept so job2and10 can restore it after goOffline has set
	 * none.
	 */
	private NetworkInfo network;

	@BeforeClass
	public static void startServer() throws IOException {
		// Small known contents, so job5 can compare a download byte for byte.
		Files.write(media.newFile("a.png").toPath(), new byte[] { 1, 2, 3 });
		Files.write(media.newFile("b.mp4").toPath(), new byte[] { 4, 5, 6 });
		// Binds the fixed PORT and starts serving before the first test; stopServer releases the
		// port after the last one.
		server = new ContentServer(media.getRoot(), FILE_SEC);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// Background work runs as it is started; its results reach the main looper as on a device.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		network = connectivity().getActiveNetworkInfo();
		// Global keeps its values across tests in one sandbox; its read-once getters clear them.
		Global.getUnconnBool();
		Global.getUnconnDate();
	}

	@After
	public void stopActivities() {
		// Stopping cancels each Web's 10-second Timer.
		for (ActivityController<Web> controller : started) controller.pause().stop().destroy();
	}

	@Test
	public void job1_startOnlineFetchesPlayerFilesAndShowsHomePage() throws IOException {
		Web web = start();

		assertEquals(homePage(), view(web, R.id.webView1).getLastLoadedUrl());
		assertEquals("about:blank", view(web, R.id.webView2).getLastLoadedUrl());
		assertEquals(View.GONE, webView(web, R.id.webView2).getVisibility());
		for (String name : new String[] { "space.gif", "video.html", "image.html" }) {
			// The player files must equal, byte for byte, those the server serves under /app/,
			// which shows that Web fetched them into files/web.
			assertArrayEquals(name, Files.readAllBytes(new File("stubs/app", name).toPath()),
					Files.readAllBytes(new File(web.getFilesDir(), "web/" + name).toPath()));
		}
	}

	@Test
	public void job2_startOfflineShowsOfflinePageWithRetry() throws IOException {
		// With no active network before start, Web takes its offline branch.
		goOffline();
		Web web = start();

		assertEquals(app.getString(R.string.network_url), view(web, R.id.webView1).getLastLoadedUrl());
		assertEquals(View.GONE, webView(web, R.id.webView2).getVisibility());
		// The offline page is a bundled asset; checking that it calls toApp.reload() ties the
		// retry of job2 to the reload path of job8.
		try (InputStream page = web.getAssets().open("network.html")) {
			assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("toApp.reload()"));
		}
	}

	@Test
	public void job3_loginSuccessStoresTheOneLoginRow() throws IOException {
		Web web = start();

		String first = signIn("DEV3");
		page1(web).loginSuccess();
		// loginSuccess reads the cookies that signIn left; after the second sign-in issues a new
		// sd_al_code, loginRow still asserts exactly one row, so the row is replaced and not
		// added.
		assertArrayEquals(new String[] { "DEV3", first }, loginRow());

		String second = signIn("DEV3");
		page1(web).loginSuccess();
		assertArrayEquals(new String[] { "DEV3", second }, loginRow());

		// The server cleared one code.
		CookieManager.getInstance().setCookie(home, "sd_al_code=");
		page1(web).loginSuccess();
		// An empty cookie value is expected to be stored as "", not null, while sd_code stays
		// DEV3.
		assertArrayEquals(new String[] { "DEV3", "" }, loginRow());
	}

	@Test
	public void job4_startSignsInAgainWithTheStoredRow() throws IOException {
		String alCode = signIn("DEV4");
		// Drops the cookies from signIn, so the stored row is the only way back to a session.
		CookieManager.getInstance().removeAllCookies(null);
		storeRow("DEV4", alCode);

		Web web = start();
		assertTrue(Global.getLoginBool());
		// Signing in again from the row makes the server set a new ck_ssid cookie.
		assertTrue(CookieManager.getInstance().getCookie(app.getString(R.string.domain)).contains("ck_ssid="));
		assertEquals(homePage(), view(web, R.id.webView1).getLastLoadedUrl());

		stopActivities();
		// The first Web is torn down by hand and the list cleared, so @After does not stop it a
		// second time.
		started.clear();
		new DBManager(app).getWritableDatabase().delete("LOGIN", null, null);
		// The server answers result 2 from app.login.proc.nx for a code it never issued; the test
		// expects the row to be deleted and the home page to load anyway.
		storeRow("DEV4", "never-issued");

		web = start();
		assertFalse(Global.getLoginBool());
		assertNull(loginRow());
		assertEquals(homePage(), view(web, R.id.webView1).getLastLoadedUrl());
	}

	@Test
	public void job5_downloadThenPlayFromFilesWeb() throws IOException {
		signIn("DEV5");
		Web web = start();
		File dir = new File(web.getFilesDir(), "web");

		page1(web).download(home + "/media/a.png", "a.png", "N", "image", "N", "10", "");
		idle();
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(dir, "a.png").toPath()));
		// The server's list only grows through a file.addProc.php call with a live session, so
		// this checks that the download was reported under DEV5.
		assertEquals(Set.of("a.png"), server.files("DEV5"));

		// c.png is not in the media folder, so the server answers 404; no file may appear and the
		// server list keeps only a.png.
		page1(web).download(home + "/media/c.png", "c.png", "Y", "image", "N", "10", "");
		idle();
		assertFalse(new File(dir, "c.png").exists());
		assertEquals(Set.of("a.png"), server.files("DEV5"));

		// a.png is already in files/web, so it plays at once: webView2 is shown and loads the
		// local image.html, with the sixth and seventh arguments as second and loader.
		page1(web).download(home + "/media/a.png", "a.png", "N", "image", "N", "5", "L");
		idle();
		assertEquals(View.VISIBLE, webView(web, R.id.webView2).getVisibility());
		assertEquals("file:///" + web.getFilesDir() + "/web/image.html?image=a.png&second=5&loader=L",
				view(web, R.id.webView2).getLastLoadedUrl());

		page1(web).download(home + "/media/b.mp4", "b.mp4", "N", "video", "Y", "", "");
		idle();
		// The assertion follows the second call, when b.mp4 is already in files/web; the fifth
		// argument becomes mute_yn.
		page1(web).download(home + "/media/b.mp4", "b.mp4", "N", "video", "Y", "", "");
		idle();
		assertEquals("file:///" + web.getFilesDir() + "/web/video.html?video=b.mp4&mute_yn=Y",
				view(web, R.id.webView2).getLastLoadedUrl());
	}

	@Test
	public void job5_badNamesSkipTheItemAndWriteNothing() {
		Web web = start();
		for (String name : new String[] { "..", "../x" }) {
			// webView2 is made visible first, so that hiding it after the skipped item can be
			// seen.
			webView(web, R.id.webView2).setVisibility(View.VISIBLE);
			page1(web).download(home + "/media/a.png", name, "Y", "image", "N", "10", "");
			idle();
			assertEquals("javascript:contents_now();", view(web, R.id.webView1).getLastLoadedUrl());
			assertEquals(View.GONE, webView(web, R.id.webView2).getVisibility());
		}
		// "../x" must not reach files/x or temp/x.
		assertFalse(new File(web.getFilesDir(), "x").exists());
		assertFalse(new File(web.getFilesDir(), "temp/x").exists());
	}

	@Test
	public void job6_endOfItemTellsThePage() {
		Web web = start();
		((Web.WebViewInterface2) view(web, R.id.webView2).getJavascriptInterface("toApp")).end();
		idle();
		assertEquals("javascript:contents_end();", view(web, R.id.webView1).getLastLoadedUrl());
	}

	@Test
	public void job7_view2closeBlanksAndHidesThePlayer() {
		Web web = start();
		webView(web, R.id.webView2).loadUrl("file:///video.html");
		// Puts webView2 in the playing state, so view2close has something to undo.
		webView(web, R.id.webView2).setVisibility(View.VISIBLE);

		page1(web).view2close();
		idle();
		assertEquals("about:blank", view(web, R.id.webView2).getLastLoadedUrl());
		assertEquals(View.GONE, webView(web, R.id.webView2).getVisibility());
	}

	@Test
	public void job8_reloadOnlineRefreshesOfflineShowsOfflinePage() {
		Web web = start();
		File video = new File(web.getFilesDir(), "web/video.html");
		// Deleting a player file shows that an online reload fetches the player files again.
		assertTrue(video.delete());

		page1(web).reload();
		idle();
		assertTrue(video.exists());
		// Online, reload calls WebView.reload() instead of loading a URL.
		assertEquals(1, view(web, R.id.webView1).getReloadInvocations());

		goOffline();
		page1(web).reload();
		idle();
		assertEquals(app.getString(R.string.network_url), view(web, R.id.webView1).getLastLoadedUrl());
		// The offline reload sets Global's offline flag; this read-once getter also clears it
		// again.
		assertTrue(Global.getUnconnBool());

		page1(web).reload();
		idle();
		// Still offline, this third call counts as a second reload() of webView1.
		assertEquals(2, view(web, R.id.webView1).getReloadInvocations());
	}

	@Test
	public void job9_restartFinishesAllAndStartsWeb() {
		Web first = start();
		Web web = start();
		page1(web).restart();
		assertTrue(first.isFinishing());
		// restart on the second Web must finish the first one too, then finish itself and start a
		// new Web.
		assertRestarted(web);
	}

	@Test
	public void job10_statusCheckStoresDateOrRestarts() throws IOException {
		signIn("DEV10");
		Web web = start();

		new LoginObj().doCheck(app, web);
		idle();
		// With a live session the server answers result 1 with its current time as unconnDate, and
		// Global must then hold a value in the form yyyy-MM-dd HH:mm:ss.
		assertTrue(Global.getUnconnDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		// Queues a restart for DEV10; the server's next appProc.php answer for it is result 2 and
		// removes the entry, so each request gets one restart.
		new URL(home + "/restart?sd_code=DEV10").openStream().close();
		new LoginObj().doCheck(app, web);
		idle();
		assertRestarted(web);
	}

	@Test
	public void job2and10_ticksSwitchOfflineAndReportTheOfflinePeriod() throws Exception {
		signIn("DEV2");
		List<Runnable> pending = new ArrayList<>();
		// Holds background tasks, so the first tick fires before the sign-in replies.
		ShadowPausedAsyncTask.overrideExecutor(pending::add);
		Web web = start();
		String networkUrl = app.getString(R.string.network_url);

		// The first tick comes before the sign-in answers, while webView1 has no page yet.
		tick();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Runs the held tasks inline, now that the executor is back to Runnable::run.
		pending.forEach(Runnable::run);
		idle();
		goOffline();
		tick();
		// With no network, a tick must load the offline page and hide webView2.
		assertEquals(networkUrl, view(web, R.id.webView1).getLastLoadedUrl());
		assertEquals(View.GONE, webView(web, R.id.webView2).getVisibility());

		shadowOf(connectivity()).setActiveNetworkInfo(network);
		tick();
		assertEquals(homePage(), view(web, R.id.webView1).getLastLoadedUrl());
		// The server records one "unconnDate ~ now" period, and only with a live session, so this
		// shows that the tick after the network returned reported it under DEV2.
		assertEquals(1, server.offlinePeriods("DEV2").size());
		assertTrue(server.offlinePeriods("DEV2").get(0).matches("\\d{4}-.+ ~ \\d{4}-.+"));
	}

	@Test
	public void job11_fileAgingDeletesAndReportsOldFiles() throws IOException {
		signIn("DEV11");
		Web web = start();
		File old = new File(web.getFilesDir(), "web/old.png");
		File fresh = new File(web.getFilesDir(), "web/fresh.png");
		for (File file : new File[] { old, fresh }) {
			assertTrue(file.createNewFile());
			// Both names are reported as added, so the later check can show that old.png leaves
			// the server's list.
			new LoginObj().doFileAdd(app, web, file.getName());
		}
		// 2000 ms times FILE_SEC is 7,200,000 ms, which is 7,200 seconds: twice the 3,600-second
		// limit, while fresh.png is only seconds old.
		assertTrue(old.setLastModified(System.currentTimeMillis() - 2000 * FILE_SEC));
		idle();

		new LoginObj().doFileSec(app, web);
		idle();
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		assertEquals(Set.of("fresh.png"), server.files("DEV11"));
	}

	private Web start() {
		// setup() runs create, start, resume and the visible step, so Web's start-up work has been
		// queued or done when it returns.
		ActivityController<Web> controller = Robolectric.buildActivity(Web.class).setup();
		started.add(controller);
		return controller.get();
	}

	/** The Web was finished and a new Web started from it. */
	private static void assertRestarted(Web web) {
		assertTrue(web.isFinishing());
		// The Intent Web started must name the Web class itself.
		assertEquals(Web.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
	}

	private String homePage() {
		// The URL Web must load when online: home plus com_code from resources and app_ver fixed
		// at 1.0.
		return home + "?com_code=" + app.getString(R.string.com_code) + "&app_ver=1.0";
	}

	/** Signs in on the stand-in's sign-in page and keeps its cookies, as webView1 does; returns sd_al_code. */
	private String signIn(String code) throws IOException {
		// A POST with code=... to the server's root signs the device in and sets the sd_al_code,
		// ck_ssid, ci_idx and sd_code cookies.
		HttpURLConnection connection = (HttpURLConnection) new URL(home + "/").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("code=" + code).getBytes(StandardCharsets.UTF_8));
		String alCode = null;
		for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
			for (String cookie : header.getValue()) {
				CookieManager.getInstance().setCookie(home, cookie);
				// substring(11) skips the eleven characters of "sd_al_code=" and stops at the ';'
				// before "; Path=/", so "sd_al_code=abc; Path=/" gives "abc"; with no such cookie
				// the result is null.
				if (cookie.startsWith("sd_al_code=")) alCode = cookie.substring(11, cookie.indexOf(';'));
			}
		}
		// getHeaderFields already sent the request; closing the body ends the exchange.
		connection.getInputStream().close();
		return alCode;
	}

	private void storeRow(String sdCode, String alCode) {
		ContentValues values = new ContentValues();
		values.put("sd_code", sdCode);
		values.put("sd_al_code", alCode);
		new DBManager(app).getWritableDatabase().insert("LOGIN", null, values);
	}

	/** The only LOGIN row as { sd_code, sd_al_code }, or null when there is none. */
	private String[] loginRow() {
		try (Cursor cursor = new DBManager(app).getReadableDatabase().rawQuery("select sd_code, sd_al_code from LOGIN", null)) {
			// moveToNext comes first, so an empty table returns null before the count check.
			if (!cursor.moveToNext()) return null;
			assertEquals(1, cursor.getCount());
			return new String[] { cursor.getString(0), cursor.getString(1) };
		}
	}

	private ConnectivityManager connectivity() {
		return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private void goOffline() {
		shadowOf(connectivity()).setActiveNetworkInfo(null);
	}

	/** Waits for Web's Timer to post its next 10-second tick and runs it. */
	private static void tick() throws InterruptedException {
		// Polls for up to 15 seconds, more than the 10-second period, until Web's Timer thread
		// posts to the main looper, then runs what it posted; if nothing arrives in time, it only
		// idles.
		long end = System.currentTimeMillis() + 15000;
		while (shadowOf(getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(100);
		idle();
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	private static WebView webView(Web web, int id) {
		return web.findViewById(id);
	}

	private static org.robolectric.shadows.ShadowWebView view(Web web, int id) {
		return shadowOf(webView(web, id));
	}

	private static Web.WebViewInterface1 page1(Web web) {
		// webView1's toApp object, cast so that tests can call it as the page would.
		return (Web.WebViewInterface1) view(web, R.id.webView1).getJavascriptInterface("toApp");
	}
}
