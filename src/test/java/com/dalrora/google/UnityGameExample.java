package com.dalrora.google;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.dalrora.androidtool.AndroidTool;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * Plays the part of a Unity game script against the bridge: `mvn -q test -Dtest=UnityGameExample`.
 * Each answer shows as a UnitySendMessage log line.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	private static final String GAME = "Game";

	@Test
	public void play() throws Exception {
		ShadowLog.stream = System.out;
		BillingClient.setProducts(
				new SkuDetails("{\"productId\":\"gems_100\",\"title\":\"100 gems\",\"price\":\"$1.99\",\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\"}"),
				new SkuDetails("{\"productId\":\"gems_500\",\"title\":\"500 gems\",\"price\":\"$7.99\",\"price_amount_micros\":7990000,\"price_currency_code\":\"USD\"}"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity player = shadowOf(activity);

		activity.SignIn("game-server-client-id", GAME, "OnSignInSuccess", "OnSignInFail");
		// There are no Google Play services here: the sign-in screen returns without an account.
		player.receiveResult(player.getNextStartedActivity(), Activity.RESULT_CANCELED, null);

		Log.i(GAME, "billing ready: " + activity.IsConnectGoogleServer());
		activity.SearchPrices(new String[] {"gems_100", "gems_500"}, "OnPrices");
		activity.GoogleBuy("gems_100", "OnBuyComplete");
		activity.Replenishment("OnBuyComplete");

		Log.i(GAME, "camera allowed: " + activity.HasPermission(Manifest.permission.CAMERA));
		activity.RequestPermission("[\"" + Manifest.permission.CAMERA + "\"]");
		// The permission dialog answers as a player who denies it.
		ShadowActivity.PermissionsRequest request = player.getLastRequestedPermission();
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});

		Log.i(GAME, "SDK level: " + AndroidTool.GetVersionSDKInt());

		// Unity's JNI reaches private methods too.
		call(activity, "InitShakeListener", 800);
		call(activity, "StartShakeListen");
		call(activity, "StopShakeListen");

		activity.SignOut("OnSignOut");
		// Signing out passes through Play services' own thread, then answers on the main one.
		for (int i = 0; i < 50 && ShadowLog.getLogsForTag(UnityPlayer.TAG).size() < 4; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void call(MainActivity activity, String name, Object... args) throws Exception {
		Class<?>[] types = args.length == 0 ? new Class<?>[0] : new Class<?>[] {int.class};
		Method method = MainActivity.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(activity, args);
	}
}
