/*
 * Runs the app's session traffic with the web backend. Each public method except doLoginSuccess
 * starts an AsyncTask that POSTs a form to a JSON endpoint under the home_url string on a
 * background thread, then handles the parsed reply on the main thread. Login state moves between
 * the LOGIN table and the WebView cookie store: doLoginSuccess copies the sd_code and sd_al_code
 * cookies into the table, and doLogin later replays that row and copies the server's cookies back.
 * The other requests rebuild their form from the ck_ssid, ci_idx and sd_code cookies and send any
 * missing one as an empty string. Exceptions are printed and swallowed, leaving a null result that
 * the main-thread handler's catch also absorbs.
 */
package kr.co.melnedor.ollyview.obj;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import kr.co.melnedor.ollyview.Global;
import kr.co.melnedor.ollyview.R;
import kr.co.melnedor.ollyview.Web;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Holds no state: every call builds its own HTTP client, database helper and cookie manager
 * handle, so instances are interchangeable.
 */
public class LoginObj {

	/**
	 * Replays the stored login to the server, then reloads mainWebView whatever the outcome.
	 * dbContext opens the database and appContext supplies strings and cookie syncing; app_ver is
	 * only appended to the reloaded page URL.
	 */
	public void doLogin(final Context dbContext, final Context appContext, final WebView mainWebView, final WebView blankWebView, final String app_ver) {

		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {

				String url = appContext.getString(R.string.home_url) + "/json/app.login.proc.nx";

				// Typed as DefaultHttpClient because the cookie-store read below needs the
				// concrete class, and the HttpClient interface lacks it.
				DefaultHttpClient httpClient = new DefaultHttpClient();

				String resultData = "";

				JSONObject result = null;

				try {

					DBManager dbManager = new DBManager(dbContext);

					SQLiteDatabase db = dbManager.getWritableDatabase();

					// Reads every LOGIN row, but the break at the end of the loop sends only the
					// first. An empty table skips the loop and leaves result null.
					Cursor cursor = db.query("LOGIN", new String[]{"sd_code", "sd_al_code"}, "1 = 1", null, null, null, null, null);

					while (cursor.moveToNext()) {

						String sd_code = cursor.getString(0);

						String sd_al_code = cursor.getString(1);

						URI uri = new URI(url);

						HttpPost httpPost = new HttpPost();

						httpPost.setURI(uri);

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

						nameValuePairs.add(new BasicNameValuePair("keychain", appContext.getString(R.string.keychain)));
						nameValuePairs.add(new BasicNameValuePair("sd_code", sd_code));
						nameValuePairs.add(new BasicNameValuePair("sd_al_code", sd_al_code));

						httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();

						// Registers the https scheme on port 443 with the default SSL socket
						// factory in this client's own registry before the request runs.
						httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslFactory, 443));

						HttpResponse response = httpClient.execute(httpPost);

						// createInstance must come before CookieSyncManager.getInstance, which
						// throws otherwise; startSync then starts syncing the cookie store.
						CookieSyncManager.createInstance(appContext);

						CookieManager cookieManager = CookieManager.getInstance();

						CookieSyncManager.getInstance().startSync();

						// Cookies the server set on this client are copied as bare name=value
						// pairs under the domain string, so later WebView requests to that domain
						// carry them. Attributes such as path and expiry are dropped.
						List<Cookie> cookies = httpClient.getCookieStore().getCookies();

						if (!cookies.isEmpty()) {

							for (int i = 0; i < cookies.size(); i++) {

								String cookieString = cookies.get(i).getName() + "=" + cookies.get(i).getValue();

								cookieManager.setCookie(appContext.getString(R.string.domain), cookieString);

							}

						}

						Thread.sleep(500);

						// The reply body is decoded as UTF-8 whatever charset the response
						// declares.
						BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

						String line;

						// Lines are joined without separators, which JSON parsing does not need.
						while ((line = bufferedReader.readLine()) != null) {

							resultData += line;

						}

						result = new JSONObject(resultData);

						break;

					}

					cursor.close();

					db.close();

				} catch (Exception e) {

					e.printStackTrace();

				}

				return result;

			}

			@Override
			protected void onPostExecute(JSONObject result) {

				try {

					// A null result (no stored row, or a failed request) makes getInt throw. The
					// catch logs it, and the reload below still runs.
					int resultValue = result.getInt("result");

					// 1 sets the login flag in Global. 2 wipes the stored login, so the next
					// doLogin finds no row and sends nothing. Other values change nothing here.
					if (resultValue == 1) {

						Global.setLoginBool(true);

					} else if (resultValue == 2) {

						DBManager dbManager = new DBManager(dbContext);

						SQLiteDatabase db = dbManager.getWritableDatabase();

						db.delete("LOGIN", "1 = 1", null);

						db.close();

					}

				} catch (Exception e) {

					e.printStackTrace();

				}

				// Runs on every outcome: clears the cache, loads the home page with com_code and
				// app_ver query parameters, then blanks and hides blankWebView.
				mainWebView.clearCache(true);

				mainWebView.loadUrl(appContext.getString(R.string.home_url) + "?com_code=" + appContext.getString(R.string.com_code) + "&app_ver=" + app_ver);

				blankWebView.loadUrl("about:blank");

				blankWebView.setVisibility(View.GONE);

			}

		}.execute(null, null, null);

	}

	/**
	 * Runs synchronously on the caller's thread. It reads sd_code and sd_al_code from the WebView
	 * cookies for the domain string and saves them as the LOGIN row that doLogin replays. A cookie
	 * absent from the header is stored as an empty string.
	 */
	public void doLoginSuccess(Context dbContext, Context appContext) {

		CookieSyncManager.createInstance(appContext);

		CookieManager cookieManager = CookieManager.getInstance();

		String cookie = cookieManager.getCookie(appContext.getString(R.string.domain));

		// The cookies arrive as one header such as "a=1; sd_code=X". Splitting on ";" leaves a
		// leading space, which the trim on the key removes, giving key sd_code and value X.
		String[] cookies = cookie.split(";");

		String sd_code = "";

		String sd_al_code = "";

		for (int i = 0; i < cookies.length; i++) {

			// The limit -1 keeps an empty value, so a pair with no text after the equals sign
			// gives "".
			String[] value = cookies[i].split("=", -1);

			String key = value[0].trim();

			// Unmatched keys are ignored, and a repeated key keeps its last value.
			switch (key) {

				case "sd_code":

					sd_code = value[1];

					break;

				case "sd_al_code":

					sd_al_code = value[1];

					break;

			}

		}

		DBManager dbManager = new DBManager(dbContext);

		SQLiteDatabase db = dbManager.getWritableDatabase();

		Cursor cursor = db.query("LOGIN", new String[]{"sd_code", "sd_al_code"}, "1 = 1", null, null, null, null, null);

		// Updates every row when any exists and inserts one otherwise, so within this class the
		// table never holds more than one row.
		if (cursor.moveToNext()) {

			ContentValues contentValues = new ContentValues();

			contentValues.put("sd_code", sd_code);

			contentValues.put("sd_al_code", sd_al_code);

			db.update("LOGIN", contentValues, "1 = 1", null);

		} else {

			ContentValues contentValues = new ContentValues();

			contentValues.put("sd_code", sd_code);

			contentValues.put("sd_al_code", sd_al_code);

			db.insert("LOGIN", null, contentValues);

		}

		cursor.close();

		db.close();

	}

	/**
	 * Asks the server about the current session using the cookie values. The reply decides whether
	 * to record an unconnDate string or to restart the app at Web.
	 */
	public void doCheck(Context context, final Context appContext) {

		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {

				String url = appContext.getString(R.string.home_url) + "/json/appProc.php";

				HttpClient httpClient = new DefaultHttpClient();

				String resultData = "";

				JSONObject result = null;

				try {

					CookieSyncManager.createInstance(appContext);

					CookieManager cookieManager = CookieManager.getInstance();

					String cookie = cookieManager.getCookie(appContext.getString(R.string.domain));

					// Same parsing as doLoginSuccess, but it collects ck_ssid, ci_idx and sd_code;
					// keys not found stay empty and are still posted.
					String[] cookies = cookie.split(";");

					String ck_ssid = "";

					String ci_idx = "";

					String sd_code = "";

					for (int i = 0; i < cookies.length; i++) {

						String[] value = cookies[i].split("=", -1);

						String key = value[0].trim();

						switch (key) {

							case "ck_ssid":

								ck_ssid = value[1];
								break;

							case "ci_idx":

								ci_idx = value[1];
								break;

							case "sd_code":

								sd_code = value[1];
								break;

						}

					}

					URI uri = new URI(url);

					HttpPost httpPost = new HttpPost();

					httpPost.setURI(uri);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("keychain", appContext.getString(R.string.keychain)));
					nameValuePairs.add(new BasicNameValuePair("ck_ssid", ck_ssid));
					nameValuePairs.add(new BasicNameValuePair("ci_idx", ci_idx));
					nameValuePairs.add(new BasicNameValuePair("sd_code", sd_code));

					// Fields are URL-encoded into the request body in the order added.
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();

					httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslFactory, 443));

					HttpResponse response = httpClient.execute(httpPost);

					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

					String line;

					while ((line = bufferedReader.readLine()) != null) {

						resultData += line;

					}

					// A body that is not a JSON object throws here, and result stays null.
					result = new JSONObject(resultData);

				} catch (Exception e) {

					e.printStackTrace();

				}

				return result;

			}

			@Override
			protected void onPostExecute(JSONObject result) {

				try {

					// A null or malformed result throws, and the catch only logs it.
					int resultValue = result.getInt("result");

					// 1 passes the reply's unconnDate string to Global. 2 finishes activities
					// through Global and then starts Web from appContext. Other values do nothing.
					if (resultValue == 1) {

						Global.setUnconnDate(result.getString("unconnDate"));

					} else if (resultValue == 2) {

						Global.finishAllActivity();

						Intent intentWeb = new Intent(appContext, Web.class);

						appContext.startActivity(intentWeb);

					}

				} catch (Exception e) {

					e.printStackTrace();

				}

			}

		}.execute(null, null, null);

	}

	/**
	 * Posts the cookie values plus the caller's unconnDate to connProc. Nothing from the reply is
	 * kept.
	 */
	public void doConn(Context context, final Context appContext, final String unconnDate) {

		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {

				String url = appContext.getString(R.string.home_url) + "/json/connProc.php";

				HttpClient httpClient = new DefaultHttpClient();

				String resultData = "";

				JSONObject result = null;

				try {

					CookieSyncManager.createInstance(appContext);

					CookieManager cookieManager = CookieManager.getInstance();

					String cookie = cookieManager.getCookie(appContext.getString(R.string.domain));

					String[] cookies = cookie.split(";");

					String ck_ssid = "";

					String ci_idx = "";

					String sd_code = "";

					for (int i = 0; i < cookies.length; i++) {

						String[] value = cookies[i].split("=", -1);

						String key = value[0].trim();

						switch (key) {

							case "ck_ssid":

								ck_ssid = value[1];
								break;

							case "ci_idx":

								ci_idx = value[1];
								break;

							case "sd_code":

								sd_code = value[1];
								break;

						}

					}

					URI uri = new URI(url);

					HttpPost httpPost = new HttpPost();

					httpPost.setURI(uri);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("keychain", appContext.getString(R.string.keychain)));
					nameValuePairs.add(new BasicNameValuePair("ck_ssid", ck_ssid));
					nameValuePairs.add(new BasicNameValuePair("ci_idx", ci_idx));
					nameValuePairs.add(new BasicNameValuePair("sd_code", sd_code));
					nameValuePairs.add(new BasicNameValuePair("unconnDate", unconnDate));

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();

					httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslFactory, 443));

					HttpResponse response = httpClient.execute(httpPost);

					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

					String line;

					while ((line = bufferedReader.readLine()) != null) {

						resultData += line;

					}

					result = new JSONObject(resultData);

				} catch (Exception e) {

					e.printStackTrace();

				}

				return result;

			}

			@Override
			protected void onPostExecute(JSONObject result) {

				try {

					// The value is discarded; the call only makes a null reply or one without a
					// result field show up in the log.
					result.getInt("result");

				} catch (Exception e) {

					e.printStackTrace();

				}

			}

		}.execute(null, null, null);

	}

	/**
	 * Fetches an age limit in seconds and prunes old files directly under the web folder of
	 * fileContext's private files directory. The server is told about each file before it is
	 * deleted locally.
	 */
	public void doFileSec(final Context fileContext, final Context appContext) {

		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {

				String url = appContext.getString(R.string.home_url) + "/json/file.sec.php";

				HttpClient httpClient = new DefaultHttpClient();

				String resultData = "";

				JSONObject result = null;

				try {

					CookieSyncManager.createInstance(appContext);

					CookieManager cookieManager = CookieManager.getInstance();

					String cookie = cookieManager.getCookie(appContext.getString(R.string.domain));

					String[] cookies = cookie.split(";");

					String ck_ssid = "";

					String ci_idx = "";

					String sd_code = "";

					for (int i = 0; i < cookies.length; i++) {

						String[] value = cookies[i].split("=", -1);

						String key = value[0].trim();

						switch (key) {

							case "ck_ssid":

								ck_ssid = value[1];
								break;

							case "ci_idx":

								ci_idx = value[1];
								break;

							case "sd_code":

								sd_code = value[1];
								break;

						}

					}

					URI uri = new URI(url);

					HttpPost httpPost = new HttpPost();

					httpPost.setURI(uri);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("keychain", appContext.getString(R.string.keychain)));
					nameValuePairs.add(new BasicNameValuePair("ck_ssid", ck_ssid));
					nameValuePairs.add(new BasicNameValuePair("ci_idx", ci_idx));
					nameValuePairs.add(new BasicNameValuePair("sd_code", sd_code));

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();

					httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslFactory, 443));

					HttpResponse response = httpClient.execute(httpPost);

					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

					String line;

					while ((line = bufferedReader.readLine()) != null) {

						resultData += line;

					}

					result = new JSONObject(resultData);

				} catch (Exception e) {

					e.printStackTrace();

				}

				return result;

			}

			@Override
			protected void onPostExecute(JSONObject result) {

				try {

					int resultValue = result.getInt("result");

					if (resultValue == 1) {

						// fileSec is only read when result is 1, and it is read as a count of
						// seconds.
						long fileSec = result.getLong("fileSec");

						String webPath = fileContext.getFilesDir().getAbsolutePath() + File.separator + "web";

						File webDir = new File(webPath);

						// listFiles returns null when the directory is missing, and the exists
						// check below keeps the loop from touching that null.
						File[] webFiles = webDir.listFiles();

						if (webDir.exists()) {

							for (File file : webFiles) {

								// Only plain files are pruned; subdirectories are left alone.
								if (file.isFile()) {

									// fileSec is a long, so 1000 * fileSec is a long count of
									// milliseconds. With fileSec 86400 the limit is 86,400,000 ms,
									// and a file last modified 25 hours (90,000,000 ms) ago is
									// removed.
									if ((System.currentTimeMillis() - file.lastModified()) > (1000 * fileSec)) {

										// doFileDel only queues its request, so the local delete
										// runs right after without waiting for the server.
										doFileDel(fileContext, appContext, file.getName());

										file.delete();

									}

								}

							}

						}

					}

				} catch (Exception e) {

					e.printStackTrace();

				}

			}

		}.execute(null, null, null);

	}

	/**
	 * Reports a file name to file.addProc together with the cookie values. As in doConn, the reply
	 * is only checked for a result field.
	 */
	public void doFileAdd(Context context, final Context appContext, final String filename) {

		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {

				String url = appContext.getString(R.string.home_url) + "/json/file.addProc.php";

				HttpClient httpClient = new DefaultHttpClient();

				String resultData = "";

				JSONObject result = null;

				try {

					CookieSyncManager.createInstance(appContext);

					CookieManager cookieManager = CookieManager.getInstance();

					String cookie = cookieManager.getCookie(appContext.getString(R.string.domain));

					String[] cookies = cookie.split(";");

					String ck_ssid = "";

					String ci_idx = "";

					String sd_code = "";

					for (int i = 0; i < cookies.length; i++) {

						String[] value = cookies[i].split("=", -1);

						String key = value[0].trim();

						switch (key) {

							case "ck_ssid":

								ck_ssid = value[1];
								break;

							case "ci_idx":

								ci_idx = value[1];
								break;

							case "sd_code":

								sd_code = value[1];
								break;

						}

					}

					URI uri = new URI(url);

					HttpPost httpPost = new HttpPost();

					httpPost.setURI(uri);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("keychain", appContext.getString(R.string.keychain)));
					nameValuePairs.add(new BasicNameValuePair("ck_ssid", ck_ssid));
					nameValuePairs.add(new BasicNameValuePair("ci_idx", ci_idx));
					nameValuePairs.add(new BasicNameValuePair("sd_code", sd_code));
					// The filename travels as one more form field after the cookie-derived ones.
					nameValuePairs.add(new BasicNameValuePair("filename", filename));

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();

					httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslFactory, 443));

					HttpResponse response = httpClient.execute(httpPost);

					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

					String line;

					while ((line = bufferedReader.readLine()) != null) {

						resultData += line;

					}

					result = new JSONObject(resultData);

				} catch (Exception e) {

					e.printStackTrace();

				}

				return result;

			}

			@Override
			protected void onPostExecute(JSONObject result) {

				try {

					result.getInt("result");

				} catch (Exception e) {

					e.printStackTrace();

				}

			}

		}.execute(null, null, null);

	}

	/**
	 * Reports a file name to file.delProc with the cookie values. doFileSec calls it for each file
	 * it prunes, and the reply is handled as in doFileAdd.
	 */
	public void doFileDel(Context context, final Context appContext, final String filename) {

		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {

				String url = appContext.getString(R.string.home_url) + "/json/file.delProc.php";

				HttpClient httpClient = new DefaultHttpClient();

				String resultData = "";

				JSONObject result = null;

				try {

					CookieSyncManager.createInstance(appContext);

					CookieManager cookieManager = CookieManager.getInstance();

					String cookie = cookieManager.getCookie(appContext.getString(R.string.domain));

					String[] cookies = cookie.split(";");

					String ck_ssid = "";

					String ci_idx = "";

					String sd_code = "";

					for (int i = 0; i < cookies.length; i++) {

						String[] value = cookies[i].split("=", -1);

						String key = value[0].trim();

						switch (key) {

							case "ck_ssid":

								ck_ssid = value[1];
								break;

							case "ci_idx":

								ci_idx = value[1];
								break;

							case "sd_code":

								sd_code = value[1];
								break;

						}

					}

					URI uri = new URI(url);

					HttpPost httpPost = new HttpPost();

					httpPost.setURI(uri);

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

					nameValuePairs.add(new BasicNameValuePair("keychain", appContext.getString(R.string.keychain)));
					nameValuePairs.add(new BasicNameValuePair("ck_ssid", ck_ssid));
					nameValuePairs.add(new BasicNameValuePair("ci_idx", ci_idx));
					nameValuePairs.add(new BasicNameValuePair("sd_code", sd_code));
					nameValuePairs.add(new BasicNameValuePair("filename", filename));

					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();

					httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", sslFactory, 443));

					HttpResponse response = httpClient.execute(httpPost);

					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));

					String line;

					while ((line = bufferedReader.readLine()) != null) {

						resultData += line;

					}

					result = new JSONObject(resultData);

				} catch (Exception e) {

					e.printStackTrace();

				}

				return result;

			}

			@Override
			protected void onPostExecute(JSONObject result) {

				try {

					// The value is discarded; a failed request leaves result null and the thrown
					// exception is only logged.
					result.getInt("result");

				} catch (Exception e) {

					e.printStackTrace();

				}

			}

		}.execute(null, null, null);

	}

}
