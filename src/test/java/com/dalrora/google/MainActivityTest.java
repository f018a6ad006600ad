/*
 * Drives MainActivity under Robolectric as a Unity script would, calling its public and private
 * bridge methods and reading each answer back from the lines that the UnityPlayer stub logs under
 * its tag. Before each test the static billing store is reset and a fresh activity is built. Many
 * tests first sign in through the sign-in screen helper, which also clears the log, so sent() sees
 * only the step under test. Shake tests feed accelerometer readings through the shadow sensor
 * manager, with real sleeps between them.
 */
package com.dalrora.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private MainActivity activity;

	/**
	 * The stub's store is static and outlives a test, so it is set afresh: setOwnedPurchases with
	 * no arguments empties the owned list. setup() takes the activity through create, start and
	 * resume, after which billing is expected to be connected.
	 */
	@Before
	public void start() throws Exception {
		BillingClient.setProducts(product("gems", "$1.99", 1990000), product("coins", "$7.99", 7990000));
		BillingClient.setOwnedPurchases();
		BillingClient.setBuyerPays(false);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Builds a product from the JSON the SkuDetails stub reads; micros is the price in millionths,
	 * so 1990000 stands beside "$1.99".
	 */
	private static SkuDetails product(String sku, String price, long micros) throws Exception {
		return new SkuDetails("{\"productId\":\"" + sku + "\",\"price\":\"" + price + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"USD\"}");
	}

	private static GoogleSignInAccount account() throws Exception {
		// The expiration time is large enough for the stored-account test to treat the token as
		// unexpired, unlike account(1), which it treats as expired.
		return account(4102444800L);
	}

	private static GoogleSignInAccount account(long expirationTime) throws Exception {
		return GoogleSignInAccount.zab("{\"id\":\"42\",\"displayName\":\"Ann\",\"tokenId\":\"tok\",\"expirationTime\":" + expirationTime + ","
				+ "\"obfuscatedIdentifier\":\"x\",\"grantedScopes\":[]}");
	}

	/** Signs in through the sign-in screen, then forgets what was sent. */
	private void signIn() throws Exception {
		activity.SignIn("server", "Game", "OnSignIn", "OnSignInFail");
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account()));
		ShadowLog.clear();
	}

	/**
	 * Gathers, in logging order, each message as object.method(message), as
	 * UnityPlayer.UnitySendMessage writes it.
	 */
	private static List<String> sent() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Finds private methods too: with no arguments it asks for a no-argument method, otherwise
	 * exactly one int parameter, so only such methods can be called this way; invoke unboxes the
	 * Integer passed.
	 */
	private void call(String name, Object... args) throws Exception {
		Method method = MainActivity.class.getDeclaredMethod(name, args.length == 0 ? new Class<?>[0] : new Class<?>[] {int.class});
		method.setAccessible(true);
		method.invoke(activity, args);
	}

	@Test
	public void startConnectsBillingSoItIsReady() {
		assertTrue(activity.IsConnectGoogleServer());
	}

	@Test
	public void signInScreenAnswersSuccessOrFailure() throws Exception {
		activity.SignIn("server", "Game", "OnSignIn", "OnSignInFail");
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(9001, screen.requestCode);

		// Both results go to the same started screen. OK with an account answers the success
		// method with display name, id and token joined by '|'. CANCELED with no data answers the
		// failure method with 8.
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account()));
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("Game.OnSignIn(Ann|42|tok)", "Game.OnSignInFail(8)"), sent());
	}

	@Test
	public void signInWithStoredAccountAnswersAtOnceUnlessItsTokenExpired() throws Exception {
		// Play services keep the signed-in account for the process; store one there, then forget it.
		zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account());
		// The stored account lives for the whole process, so the finally clears it even when an
		// assertion fails, keeping it out of later tests.
		try {
			activity.SignIn("server", "Game", "OnSignIn", "OnSignInFail");
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertEquals(Collections.singletonList("Game.OnSignIn(Ann|42|tok)"), sent());

			ShadowLog.clear();
			// With the stored account replaced by one whose expiration time is 1, sign-in falls
			// back to the screen with request code 9001 and sends nothing yet.
			zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account(1));
			activity.SignIn("server", "Game", "OnSignIn", "OnSignInFail");
			assertEquals(9001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
			assertEquals(Collections.emptyList(), sent());
		} finally {
			zbn.zbc(activity).zbd();
		}
	}

	@Test
	public void signOutAnswersOnceSignedIn() throws Exception {
		activity.SignOut("OnSignOut");
		assertEquals(Collections.emptyList(), sent());

		signIn();
		activity.SignOut("OnSignOut");
		// Play services answer from their own thread, then on the main one.
		for (int i = 0; i < 50 && sent().isEmpty(); i++) {
			// Each pass waits 100 ms for the Play services thread, then runs what it queued on the
			// main looper; 50 passes allow about 5 seconds.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Collections.singletonList("Game.OnSignOut()"), sent());
	}

	@Test
	public void searchPricesAnswersKnownProductsOnly() throws Exception {
		signIn();
		activity.SearchPrices(new String[] {"gems", "coins"}, "OnPrices");
		// For an unknown product the stub answers ITEM_UNAVAILABLE with an empty list, and no
		// message is expected.
		activity.SearchPrices(new String[] {"nothing"}, "OnPrices");
		// Products are joined by '|' and their fields by '_'; 199 and 799 are the micros 1990000
		// and 7990000 divided by 10000.
		assertEquals(Collections.singletonList("Game.OnPrices(gems_$1.99_199_USD|coins_$7.99_799_USD)"), sent());
	}

	@Test
	public void paidBuyAnswersThePurchase() throws Exception {
		signIn();
		BillingClient.setBuyerPays(true);
		activity.GoogleBuy("gems", "OnBuy");
		assertEquals(1, sent().size());
		// The purchase token is a random UUID, and the order number counts up across tests in the
		// static stub, so both are matched loosely. '|' and '@' are excluded because they separate
		// fields and purchases.
		assertTrue(sent().get(0), sent().get(0).matches("Game\\.OnBuy\\(gems\\|tok\\|[^|@]+\\|[^|@]+\\)"));
	}

	@Test
	public void unpaidBuySendsNothingAndUnknownProductSendsTheCode() throws Exception {
		signIn();
		activity.GoogleBuy("gems", "OnBuy");
		activity.GoogleBuy("nothing", "OnBuy");
		// An unpaid flow ends with USER_CANCELED and no purchases and sends nothing; 4 is the
		// stub's ITEM_UNAVAILABLE for the unknown product.
		assertEquals(Collections.singletonList("Game.OnPurchaseErrorCallback(4)"), sent());
	}

	@Test
	public void consumeAnswersForAnOwnedTokenOnly() throws Exception {
		signIn();
		BillingClient.setOwnedPurchases(new Purchase("t1", "o1", Purchase.PurchaseState.PURCHASED, "gems"));
		activity.ConsumePurchase("t1", "OnConsumed");
		// The first consume removes t1 from the stub's owned list, so the second gets
		// ITEM_NOT_OWNED, which sends nothing.
		activity.ConsumePurchase("t1", "OnConsumed");
		assertEquals(Collections.singletonList("Game.OnConsumed()"), sent());
	}

	@Test
	public void replenishmentAnswersPaidPurchasesOnly() throws Exception {
		signIn();
		BillingClient.setOwnedPurchases(new Purchase("t1", "o1", Purchase.PurchaseState.PURCHASED, "a", "b"), new Purchase("t2", "o2", Purchase.PurchaseState.PENDING, "c"), new Purchase("t3", "o3", Purchase.PurchaseState.PURCHASED, "d"));
		activity.Replenishment("OnRestore");
		BillingClient.setOwnedPurchases(new Purchase("t2", "o2", Purchase.PurchaseState.PENDING, "c"));
		activity.Replenishment("OnRestore");
		// The fields of each purchase are its SKUs joined by '_', the signed-in token, the
		// purchase token and the order id. Pending t2 is left out. The second call, with only a
		// pending purchase, sends no message at all.
		assertEquals(Collections.singletonList("Game.OnRestore(a_b|tok|t1|o1@d|tok|t3|o3)"), sent());
	}

	/**
	 * sensors() adds this accelerometer to the activity's shadow sensor manager, so events built
	 * for it reach the listeners registered there.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	private ShadowSensorManager sensors() {
		ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
		sensors.addSensor(accelerometer);
		return sensors;
	}

	/** ShakeListener reads the real clock. */
	private void shake(ShadowSensorManager sensors, long afterMillis, float x, float y) throws InterruptedException {
		Thread.sleep(afterMillis);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {x, y, 0}).build());
	}

	@Test
	public void shakeReachingTheThresholdCallsUnity() throws Exception {
		// The sensor is added before InitShakeListener runs, so it exists when listening is set
		// up. Stopping and then starting again checks that listening resumes.
		ShadowSensorManager sensors = sensors();
		signIn();
		call("InitShakeListener", 100);
		call("StopShakeListen");
		call("StartShakeListen");
		shake(sensors, 100, 0, 0);
		// A change of 50 in 100 ms is a speed of 5000; the threshold is met unless 5 s pass.
		shake(sensors, 100, 30, 40);
		assertEquals(Collections.singletonList("Game.OnShakeCallback()"), sent());
	}

	@Test
	public void shakeBelowTheThresholdTooSoonOrStoppedIsQuiet() throws Exception {
		ShadowSensorManager sensors = sensors();
		signIn();
		call("InitShakeListener", 100);
		shake(sensors, 100, 0, 0);
		// A change of 0.01 in 100 ms or more is a speed of 1 at most.
		shake(sensors, 100, 0.01f, 0);
		// Sent with no wait, this large change is expected to be ignored as too soon.
		shake(sensors, 0, 30, 40);
		call("StopShakeListen");
		shake(sensors, 100, 30, 40);
		assertEquals(Collections.emptyList(), sent());
	}

	@Test
	public void quitFinishesAndExitsWithZero() {
		// Starts at -1, so a QuitGame that never calls System.exit fails the last assertion.
		int[] status = {-1};
		SecurityManager before = System.getSecurityManager();
		// checkExit records the exit code and throws, so the test JVM keeps running.
		// checkPermission allows everything else, including putting the old manager back in the
		// finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			activity.QuitGame();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(activity.isFinishing());
		assertEquals(0, status[0]);
	}

	@Test
	public void jumpAppSettingOpensThisAppsDetails() {
		activity.JumpAppSetting();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
		assertEquals("package:com.dalrora.google", intent.getDataString());
	}

	@Test
	public void hasPermissionFollowsTheGrant() {
		assertFalse(activity.HasPermission(Manifest.permission.CAMERA));
		// Robolectric treats a runtime permission as denied until the application's shadow grants
		// it.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		assertTrue(activity.HasPermission(Manifest.permission.CAMERA));
	}

	@Test
	public void requestPermissionSendsTheFirstResult() throws Exception {
		signIn();
		activity.RequestPermission("[\"" + Manifest.permission.CAMERA + "\",\"" + Manifest.permission.RECORD_AUDIO + "\"]");
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(100, request.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
		// 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED; only the first, 0,
		// is expected in the message.
		activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {0, -1});
		assertEquals(Collections.singletonList("Game.d(0)"), sent());
	}

	@Test
	public void badJsonAsksNothingAndEmptyResultSendsNothing() throws Exception {
		signIn();
		// The array is left unterminated, so the JSON cannot be parsed and no request is expected.
		activity.RequestPermission("[\"" + Manifest.permission.CAMERA);
		assertNull(shadowOf(activity).getLastRequestedPermission());
		activity.onRequestPermissionsResult(100, new String[0], new int[0]);
		assertEquals(Collections.emptyList(), sent());
	}

	@Test
	public void backKeyFinishes() {
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
