package kr.co.melnedor.ollyview;

import android.app.Activity;

import java.util.ArrayList;

public class Global {

	// 로그인 여부
	private static boolean loginBool = false;
	public static void setLoginBool(boolean b) {
		loginBool = b;
	}
	public static boolean getLoginBool() {
		return loginBool;
	}

	// 미연결 여부
	private static boolean unconnBool = false;
	public static void setUnconnBool(boolean b) {
		unconnBool = b;
	}
	/**
	 * Read-once flag: returns the current value and resets it to false, so a second call sees
	 * false until something sets it again.
	 */
	public static boolean getUnconnBool() {

		boolean b = unconnBool;

		setUnconnBool(false);

		return b;
	}

	private static String unconnDate = "";
	public static void setUnconnDate(String s) {
		unconnDate = s;
	}
	/**
	 * Read-once value: returns the stored string and clears it to "".
	 */
	public static String getUnconnDate() {

		String s = unconnDate;

		setUnconnDate("");

		return s;
	}

	// 사용된 Activity  리스트
	private static ArrayList<Activity> listActivity = new ArrayList<Activity>();

	public static boolean addActivity(Activity a) {
		return listActivity.add(a);
	}

	public static boolean removeActivity(Activity a) {
		return listActivity.remove(a);
	}

	/**
	 * fromNewest counts back from the newest entry: 0 gives the last added Activity, 1 the one
	 * before it; returns null when the list is shorter than fromNewest + 1.
	 */
	public static Activity getActivity(int fromNewest) {

		int minSize = fromNewest + 1;

		if(listActivity.size() >= minSize) {
			return listActivity.get(listActivity.size() - minSize);
		} else {
			return null;
		}
	}

	public static void finishAllActivity() {

		for(Activity a : listActivity) {

			a.finish();

		}
	}
}
