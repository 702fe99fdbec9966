/*
 * Robolectric tests for the six-camera limit and the paid-upgrade paths. Each test starts with six
 * enabled cameras in the database and a running LicenceServerStandIn, then drives CamerasActivity,
 * PaypalActivity, OneTimeUpgradeActivity, MatrixViewActivity and InterstitialAdActivity through
 * clicks and the intents they start. Upgrade state is shared across tests through
 * OneTimeUpgradeTracker, I9bH3lp3r's test purchase and the static INTERSTITIAL_AT_MILLIS, so
 * tearDown resets all three after every test. Asynchronous results are awaited with waitFor, which
 * pumps the main looper while it polls.
 */
package com.selberio.neteyeIntel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mopub.mobileads.MoPubView;
import com.obmetra.inappbilling.OneTimeUpgradeActivity;
import com.obmetra.inappbilling.OneTimeUpgradeTracker;
import com.obmetra.inappbilling.googleV3.I9bH3lp3r;
import com.obmetra.jsputils.EncodingUtils;
import com.obmetra.recreation.PaypalActivity;
import com.obmetra.recreation.RecreationManager;
import com.obmetra.standin.LicenceServerStandIn;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	// the full-upgrade sku of UpgradeUtils' catalog
	static final String SKU = EncodingUtils.decodeVar("_EncodedARsZGCwFFwkHFRcVOF5FREE=");
	/**
	 * Started fresh in setUp and stopped in tearDown; its recorded requests show what the
	 * registration screen sent.
	 */
	LicenceServerStandIn m_licence;
	CamerasActivity m_cameras;

	@Before
	public void setUp() throws Exception {
		m_licence = LicenceServerStandIn.start(0);
		WebCamCamerasDb db = new WebCamCamerasDb(RuntimeEnvironment.getApplication());
		db.open();
		// Exactly six rows are inserted, so the next Add click hits the limit; the first test
		// expects the max_cameras_reached toast formatted with 6.
		for (int i = 1; i <= 6; i++) {
			CameraRow row = new CameraRow();
			row.name = "Camera " + i;
			row.type = "Generic URL";
			row.url = "http://127.0.0.1:1/image.jpg";
			row.enabled = "true";
			db.createRow(row);
		}
		db.close();
		// Built only after the rows are written, so the activity sees all six when it sets up.
		m_cameras = Robolectric.buildActivity(CamerasActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Restores the interval that the interstitial test lowers to 0, since the static field
		// would otherwise keep that value.
		InterstitialAdActivity.INTERSTITIAL_AT_MILLIS = 5 * 60 * 1000;
		I9bH3lp3r.setTestPurchase(null);
		OneTimeUpgradeTracker.getSingleton(RuntimeEnvironment.getApplication()).setUpgraded(false);
		m_licence.stop();
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls for up to 10000 ms, sleeping 20 ms between checks and idling the main looper each
		// round so posted callbacks can run; the final assert calls the condition once more, so a
		// timeout fails the test instead of returning quietly.
		for (long lEnd = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < lEnd; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.call());
	}

	/**
	 * Returns the next intent recorded as started after the Add click, or null if the click
	 * started none.
	 */
	Intent clickAdd() {
		m_cameras.findViewById(R.id.btnAdd).performClick();
		return shadowOf(m_cameras).getNextStartedActivity();
	}

	@Test
	public void seventhCameraRefusedOpensUpgradeWhereTypedKeyIsRefused() throws Exception {
		Intent upgrade = clickAdd();
		// Without the installer name that the billing test sets, the refused click's upgrade
		// intent targets PaypalActivity.
		assertEquals(m_cameras.getString(R.string.max_cameras_reached, 6), ShadowToast.getTextOfLatestToast());
		assertEquals(PaypalActivity.class.getName(), upgrade.getComponent().getClassName());

		// Built from the started intent, so PaypalActivity receives the same extras
		// CamerasActivity put on it.
		final PaypalActivity paypal = Robolectric.buildActivity(PaypalActivity.class, upgrade).setup().get();
		paypal.findViewById(R.id.btnOk).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dlg.findViewById(R.id.input)).setText("NETEYE-1234-5678-9ABC");
		// The key check completes asynchronously, so the failure toast is awaited rather than read
		// at once.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> paypal.getString(R.string.enter_regkey_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The licence server must have received the typed key as k with t=rk; the refusal leaves
		// registration and upgrade unset and the screen open.
		assertTrue(m_licence.getRequests().stream().anyMatch(r -> r.contains("t=rk&k=NETEYE-1234-5678-9ABC")));
		assertFalse(RecreationManager.getSingleton(paypal).isRegistered());
		assertFalse(UpgradeUtils.isUpgraded(paypal));
		assertFalse(paypal.isFinishing());
	}

	@Test
	public void billingPurchaseUnlocksSeventhCamera() throws Exception {
		// The installer name and the test purchase of SKU are both set before the click; in this
		// test the upgrade intent then targets OneTimeUpgradeActivity.
		m_cameras.getPackageManager().setInstallerPackageName(m_cameras.getPackageName(), "com.android.vending");
		I9bH3lp3r.setTestPurchase(SKU);
		Intent upgrade = clickAdd();
		assertEquals(OneTimeUpgradeActivity.class.getName(), upgrade.getComponent().getClassName());

		Robolectric.buildActivity(OneTimeUpgradeActivity.class, upgrade).setup();
		// Once the purchase is recorded, the same Add click opens EditCameraActivity instead of
		// being refused.
		waitFor(() -> UpgradeUtils.isUpgraded(m_cameras));
		assertEquals(EditCameraActivity.class.getName(), clickAdd().getComponent().getClassName());
	}

	@Test
	public void unpaidLiveViewShowsBannerAndInterstitialOnLeavingAfterInterval() throws Exception {
		// An unpaid matrix view holds exactly one MoPubView inside layoutAdmob.
		ActivityController<MatrixViewActivity> matrix = Robolectric.buildActivity(MatrixViewActivity.class).setup();
		ViewGroup banner = (ViewGroup) matrix.get().findViewById(R.id.layoutAdmob);
		assertEquals(1, banner.getChildCount());
		assertTrue(banner.getChildAt(0) instanceof MoPubView);
		// within the interval the list opens directly
		shadowOf(matrix.get()).clickMenuItem(R.id.manage_cameras);
		assertEquals(CamerasActivity.class.getName(), shadowOf(m_cameras).getNextStartedActivity().getComponent().getClassName());
		// With the interval at 0, the next menu click goes through InterstitialAdActivity instead
		// of straight to CamerasActivity.
		InterstitialAdActivity.INTERSTITIAL_AT_MILLIS = 0;
		shadowOf(matrix.get()).clickMenuItem(R.id.manage_cameras);
		InterstitialAdActivity ad = Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(m_cameras).getNextStartedActivity()).setup().get();
		// Confirming the dialog and idling lets the interstitial start CamerasActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(CamerasActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
		// Pausing the view removes the banner.
		matrix.pause();
		assertEquals(0, banner.getChildCount());

		I9bH3lp3r.setTestPurchase(SKU);
		m_cameras.getPackageManager().setInstallerPackageName(m_cameras.getPackageName(), "com.android.vending");
		// After upgrading through OneTimeUpgradeActivity, resuming the view must not add the
		// banner back.
		Robolectric.buildActivity(OneTimeUpgradeActivity.class, UpgradeUtils.createInAppIntent(m_cameras, null, "", "", null)).setup();
		waitFor(() -> UpgradeUtils.isUpgraded(m_cameras));
		matrix.resume();
		assertEquals(0, banner.getChildCount());
	}

	@Test
	public void interstitialWithoutFillGoesOnToReturnIntent() throws Exception {
		// The intent the interstitial must start once it is done.
		Intent next = new Intent(m_cameras, MatrixViewActivity.class);
		InterstitialAdActivity.showInterstitialAd(m_cameras, next);
		final InterstitialAdActivity ad = Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(m_cameras).getNextStartedActivity()).setup().get();
		// every network reports no fill, so the list runs out and a retry is scheduled
		waitFor(() -> ad.m_handler != null && !ad._bTryingNetworks && !ad._bShowingAd);
		// Confirming the dialog starts the return intent unchanged, and the ad activity finishes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(next, shadowOf(ad).getNextStartedActivity());
		assertTrue(ad.isFinishing());
	}
}
