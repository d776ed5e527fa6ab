/*
 * Runs a fullscreen screen with two WebViews: webview1 shows the remote home page or the
 * network-error page, and webview2 overlays downloaded video or image content. onResume checks
 * connectivity, runs startProcess, then either loads home or calls LoginObj.doLogin depending on
 * Global's login flag. A 10-second Timer posts to a Handler that rechecks connectivity, switches
 * between the home and network pages, and reports a reconnection through Global's read-once
 * unconnected flag and date. Page JavaScript calls back through the "toApp" interfaces, which post
 * WebView work to the main thread via wHandler.
 */
package kr.co.melnedor.ollyview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.melnedor.ollyview.obj.CheckInternet;
import kr.co.melnedor.ollyview.obj.LoginObj;

public class Web extends Activity {

	private WebView webview1 = null;
	private WebView webview2 = null;

	/**
	 * A cancelled java.util.Timer cannot schedule again, so onResume replaces this instance each
	 * time.
	 */
	private Timer timer = new Timer();

	private String app_ver = "";

	private CheckInternet check = new CheckInternet();

	/**
	 * Empties files/temp, then refetches the three helper files with overwrite on; their empty
	 * fileType means no overlay is shown and doFileAdd is not called.
	 */
	public void startProcess() {
		new LoginObj().doFileSec(getApplicationContext(),this);
		setDirEmpty("temp");
		downloadFile( getString(R.string.home_url) + "/app/space.gif"  ,"space.gif" ,true ,"", false,"","" );
		downloadFile( getString(R.string.home_url) + "/app/video.html" ,"video.html",true ,"" ,false,"","" );
		downloadFile( getString(R.string.home_url) + "/app/image.html" ,"image.html",true ,"" ,false,"","" );
	}

	/**
	 * dirName is relative to getFilesDir; the directory itself is deleted too, so downloadFile
	 * recreates temp and web with mkdir when needed.
	 */
	public void setDirEmpty(String dirName) {
		String path = getFilesDir().getAbsolutePath() + File.separator + dirName;
		File dir = new File(path);
		File[] childFileList = dir.listFiles();
		if(dir.exists()) {
			for(File childFile : childFileList) {
				if(childFile.isDirectory()) {
					// Recursion passes the relative child path, so each level rebuilds its
					// absolute path from getFilesDir.
					setDirEmpty(dirName + File.separator + childFile.getName());
				} else {
					childFile.delete();
				}
			}
			dir.delete();
		}
	}

	/**
	 * Downloads into files/temp and moves the result into files/web once the task finishes. The
	 * display step at the end runs right after the task starts, so it shows whatever copy already
	 * exists in web.
	 */
	public void downloadFile( final String url, final String srcFile, final boolean overwrite ,final String fileType, final boolean mute, final String second,final String loader ) {

		// Names made only of dots, such as "" or "..", take the fallback: the page is told to move
		// on via contents_now and the overlay is hidden.
		if(srcFile.replace(".","").equals("")) {
			webview1.loadUrl("javascript:contents_now();");
			webview2.loadUrl("about:blank");
			webview2.setVisibility(View.GONE);
			return;
		}

		File dir = new File( getFilesDir().getAbsolutePath() + File.separator + "web" );
		if(!dir.exists()) dir.mkdir();

		File file = new File( getFilesDir().getAbsolutePath() + File.separator + "web" + File.separator + srcFile );

		// A name like "../x" resolves to files/x, which does not start with files/web/, so it
		// takes the same fallback.
		if(!isInsideDir(dir, file)) {
			webview1.loadUrl("javascript:contents_now();");
			webview2.loadUrl("about:blank");
			webview2.setVisibility(View.GONE);
			return;
		}

		if( overwrite || !file.exists() ) {

			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... args) {

					String path = "";

					try
					{
						File dir = new File( getFilesDir().getAbsolutePath() + File.separator + "temp" );
						if(!dir.exists()) dir.mkdir();

						// path is set before connecting so the catch block can delete the partly
						// written file.
						path = getFilesDir().getAbsolutePath() + File.separator + "temp" + File.separator + srcFile;
						URL downloadUrl= new URL(url);
						HttpURLConnection conn= (HttpURLConnection)downloadUrl.openConnection();

						InputStream is = conn.getInputStream();
						OutputStream os = new FileOutputStream(path);

						byte[] buf = new byte[1024];
						int count;

						while((count = is.read(buf))!=-1) os.write(buf, 0, count);

						is.close();
						os.flush();
						os.close();
					}
					catch(IOException ex)
					{
						ex.printStackTrace();
						// Drops a partial copy, so onPostExecute finds nothing to move or register.
						new File(path).delete();
					}

					// The temp path is returned even after a failure; onPostExecute then finds no
					// file at that path.
					return path;
				}

				@Override
				protected void onPostExecute(String tempPath) {

					File file = new File(tempPath);
					// Maps the temp path to the web path by swapping the "/temp/" segment, e.g.
					// files/temp/a.mp4 becomes files/web/a.mp4.
					File webFile = new File(tempPath.replace( File.separator + "temp" + File.separator, File.separator + "web" + File.separator ));
					// renameTo fails when the temp file is absent, so doFileAdd runs only for a
					// successful video or image download.
					if(file.renameTo(webFile) && (fileType.equals("video") || fileType.equals("image"))) new LoginObj().doFileAdd(getApplicationContext(), Web.this, srcFile);
				}

			}.execute(null, null, null);
		} else {
			// 기존 파일 유지 시 수정 시각만 갱신
			file.setLastModified(System.currentTimeMillis());
		}

		if(fileType.equals("video") || fileType.equals("image")) {
			if( file.exists() ) {
				if( fileType.equals("video") ) {
					webview2.setVisibility(View.VISIBLE);
					webview2.clearCache(true);
					// video.html gets the file name and the mute flag as Y or N; image.html below
					// gets the name, display seconds and loader unchanged.
					webview2.loadUrl( "file:///" + getFilesDir() + "/web/video.html?video=" + srcFile + "&mute_yn=" + ( mute? "Y":"N" ) );
				} else if( fileType.equals("image") ) {
					webview2.setVisibility(View.VISIBLE);
					webview2.clearCache(true);
					webview2.loadUrl( "file:///" + getFilesDir() + "/web/image.html?image=" + srcFile + "&second=" + second + "&loader=" + loader );
				}
			}
			else {
				// When no copy exists yet, the main page advances through contents_now instead of
				// waiting for the download.
				webview1.loadUrl("javascript:contents_now();");
				webview2.loadUrl("about:blank");
				webview2.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The trailing separator keeps a sibling such as files/webx from passing the prefix test;
	 * canonical-path errors count as outside.
	 */
	private boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registering in Global lets restart finish this activity through finishAllActivity;
		// onDestroy removes it again.
		Global.addActivity(this);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_web);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		webview1 = findViewById(R.id.webView1);
		webview1.getSettings().setJavaScriptEnabled(true);
		webview1.getSettings().setLoadWithOverviewMode(true);
		webview1.getSettings().setUseWideViewPort(true);
		webview1.getSettings().setBuiltInZoomControls(true); //줌 설정 여부
		webview1.getSettings().setSupportZoom(true); //터치줌 설정여부
		webview1.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webview1.setBackgroundColor(Color.BLACK);
		webview1.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webview1.setWebViewClient(new CustomWebViewClient());
		webview1.setWebChromeClient(new CustomWebChromeClient());
		// Both views expose "toApp", but each gets its own interface object, so webview1 pages see
		// download, reload and related calls, while webview2 pages see only end.
		webview1.addJavascriptInterface(new WebViewInterface1(),"toApp");

		webview2 = findViewById(R.id.webView2);
		webview2.getSettings().setJavaScriptEnabled(true);
		webview2.getSettings().setLoadWithOverviewMode(true);
		webview2.getSettings().setUseWideViewPort(true);
		webview2.getSettings().setBuiltInZoomControls(true); //줌 설정 여부
		webview2.getSettings().setSupportZoom(true); //터치줌 설정여부
		webview2.getSettings().setMediaPlaybackRequiresUserGesture(false);
		webview2.setBackgroundColor(Color.BLACK);
		webview2.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		webview2.setWebViewClient(new CustomWebViewClient());
		webview2.setWebChromeClient(new CustomWebChromeClient());
		webview2.addJavascriptInterface(new WebViewInterface2(),"toApp");
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			app_ver = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The flag is read right after startProcess, so only work done synchronously inside
		// startProcess can set it before that check.
		Global.setLoginBool(false);

		if( check.checkInternetConnection(getBaseContext()) ) {

			startProcess();

			if(Global.getLoginBool()) {
				webview1.clearCache(true);
				webview1.loadUrl( getString(R.string.home_url) + "?com_code=" + getString(R.string.com_code) + "&app_ver=" + app_ver );
				webview2.loadUrl("about:blank");
				webview2.setVisibility(View.GONE);
			} else {
				new LoginObj().doLogin(getApplicationContext(),this,webview1,webview2,app_ver);
			}
		} else {
			webview1.clearCache(true);
			webview1.loadUrl( getString(R.string.network_url) );
			webview2.loadUrl("about:blank");
			webview2.setVisibility(View.GONE);
		}

		// The task runs on the Timer's own thread, so it only sends a message; the WebView calls
		// happen in handler on the main thread. The first tick comes after 10 s, then one every 10
		// s.
		timer.cancel();
		timer = new Timer();
		timer.schedule( new TimerTask() {
			@Override
			public void run() {
				Message m = handler.obtainMessage();
				handler.sendMessage(m);
			}
		}, 10000, 10000);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stops the ticks while the screen is not visible; onResume starts a fresh timer.
		timer.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Global.removeActivity(this);

		if(webview1!=null) {
			webview1.removeAllViews();
			webview1.destroy();
			webview1 = null;
		}

		if(webview2!=null) {
			webview2.removeAllViews();
			webview2.destroy();
			webview2 = null;
		}
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if( check.checkInternetConnection(getBaseContext()) ) {

				LoginObj loginObj = new LoginObj();

				// Both getters clear what they return, so one disconnection leads to at most one
				// doConn call.
				boolean unconnBool = Global.getUnconnBool();

				String unconnDate  = Global.getUnconnDate();

				if(unconnBool && unconnDate!="") {
					loginObj.doConn(getApplicationContext(),Web.this,unconnDate);
				}

				// Runs on every online tick, whichever page is currently shown.
				loginObj.doCheck(getApplicationContext(),Web.this);

				// getUrl can return null before the first page has loaded, hence the reversed equals.
				if( getString(R.string.network_url).equals( webview1.getUrl() ) ) {
					// Online again while the network page is still shown: either go home directly
					// or log in first, as onResume does.
					if(Global.getLoginBool()) {
						webview1.clearCache(true);
						webview1.loadUrl( getString(R.string.home_url) + "?com_code=" + getString(R.string.com_code) + "&app_ver=" + app_ver );
						webview2.loadUrl("about:blank");
						webview2.setVisibility(View.GONE);
					} else {
						loginObj.doLogin(getApplicationContext(),Web.this,webview1,webview2,app_ver);
					}
				}
			} else {
				// The flag is set only on the switch to the network page, so repeated offline
				// ticks do not reload it.
				if( !getString(R.string.network_url).equals( webview1.getUrl() ) ) {

					Global.setUnconnBool(true);

					webview1.clearCache(true);
					webview1.loadUrl( getString(R.string.network_url) );
					webview2.loadUrl("about:blank");
					webview2.setVisibility(View.GONE);
				}
			}
		}

	};

	/**
	 * JavascriptInterface methods are called on a WebView background thread, so anything that
	 * touches a WebView is posted through this handler to the main thread.
	 */
	private final Handler wHandler = new Handler();

	class CustomWebViewClient extends WebViewClient {
	}

	class CustomWebChromeClient extends WebChromeClient
	{
	}

	protected class WebViewInterface1
	{
		public WebViewInterface1()
		{
		}

		@JavascriptInterface
		public void restart() {

			Global.finishAllActivity();

			Intent webintent = new Intent(getBaseContext(),Web.class);
			startActivity(webintent);
		}

		@JavascriptInterface
		public void loginSuccess() {
			new LoginObj().doLoginSuccess(getApplicationContext(),Web.this);
		}

		@JavascriptInterface
		public void reload() {

			wHandler.post(new Runnable() {

				@Override
				public void run() {

					if( check.checkInternetConnection(getBaseContext()) ) {

						startProcess();

						webview1.clearCache(true);
						webview1.reload();
						webview2.loadUrl("about:blank");
						webview2.setVisibility(View.GONE);
					} else {
						if(getString(R.string.network_url).equals( webview1.getUrl() ) ) {

							webview1.clearCache(true);
							webview1.reload();
							webview2.loadUrl("about:blank");
							webview2.setVisibility(View.GONE);

						} else {

							Global.setUnconnBool(true);

							webview1.clearCache(true);
							webview1.loadUrl( getString(R.string.network_url) );
							webview2.loadUrl("about:blank");
							webview2.setVisibility(View.GONE);
						}
					}
				}
			});
		}

		@JavascriptInterface
		public void download( final String url, final String srcFile, final String overwrite_yn ,final String fileType, final String mute_yn, final String second,final String loader ) {

			wHandler.post(new Runnable() {
				@Override
				public void run() {
					downloadFile( url, srcFile, overwrite_yn.equals("Y") ,fileType, mute_yn.equals("Y"),second,loader );
				}
			});

		}

		@JavascriptInterface
		public void view2close() {

			wHandler.post(new Runnable() {

				@Override
				public void run() {
					webview2.loadUrl("about:blank");
					webview2.setVisibility(View.GONE);
				}
			});
		}

	}

	protected class WebViewInterface2
	{
		public WebViewInterface2()
		{
		}

		@JavascriptInterface
		public void end() {

			wHandler.post(new Runnable() {

				@Override
				public void run() {

					webview1.loadUrl("javascript:contents_end();");
				}
			});
		}

	}

}
