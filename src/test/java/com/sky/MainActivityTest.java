/*
 * Robolectric tests check that MainActivity, on first launch, shows a progress dialog, copies the
 * lhsw7.iso asset into the app's obb folder and the PSP assets into storage's PSP folder, then
 * starts Main with the ISO path and finishes. Setup routes AsyncTask work to a paused executor, so
 * no copying happens until unpack() runs it and then drains the main looper. Other cases cover a
 * partly finished earlier unpack, a failing copy and an ISO already in place.
 */
package com.sky;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	File storage, obb, iso;
	/**
	 * Holds background tasks until runAll(), so a test can see the dialog while the copy is still
	 * pending.
	 */
	PausedExecutorService background = new PausedExecutorService();

	@Before
	public void phoneStorage() {
		storage = Environment.getExternalStorageDirectory();
		// A phone's storage always holds Android/; Robolectric's starts empty.
		new File(storage, "Android").mkdirs();
		obb = new File(storage, "Android/obb/com.sky");
		iso = new File(obb, "lhsw7.iso");
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	private MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Checks the one expected launch of Main: VIEW action, ISO path as data, flag extra "1" and a
	 * new task, with the activity finishing after it.
	 */
	private void assertHandedOn(MainActivity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Main.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(iso.getPath(), started.getDataString());
		assertEquals("1", started.getStringExtra("flag"));
		// Masked because other flag bits may be set as well.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(activity.isFinishing());
	}

	/** Runs the background copy, then the message it posts to the main looper. */
	private void unpack() {
		background.runAll();
		// Without idling, the result posted by the copy is never handled, so the dialog would stay
		// up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private byte[] asset(MainActivity activity, String name) throws Exception {
		return activity.getAssets().open(name).readAllBytes();
	}

	@Test
	public void firstStartUnpacksTheDataPackThenHandsOnTheIso() throws Exception {
		MainActivity activity = launch();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		unpack();

		assertArrayEquals(asset(activity, "lhsw7.iso"), Files.readAllBytes(iso.toPath()));
		for (String name : activity.getAssets().list("PSP")) {
			assertArrayEquals(asset(activity, "PSP/" + name),
					Files.readAllBytes(new File(storage, "PSP/" + name).toPath()));
		}
		// Exactly two entries, so nothing beyond the copied assets lands there.
		assertEquals(2, new File(storage, "PSP").list().length);
		assertFalse(dialog.isShowing());
		assertEquals("数据包解压完成,祝您游戏愉快！", ShadowToast.getTextOfLatestToast());
		assertHandedOn(activity);
	}

	@Test
	public void unpackCutShortBeforeTheIsoRunsAgain() throws Exception {
		// Both folders exist but the ISO is missing, so the activity must judge by the ISO file,
		// not by the folders.
		obb.mkdirs();
		new File(storage, "PSP").mkdirs();

		MainActivity activity = launch();
		unpack();

		assertTrue(iso.exists());
		assertHandedOn(activity);
	}

	@Test
	public void failedUnpackIsShownAndLeavesNoIsoToBlockTheNextStart() throws Exception {
		// A plain file where the PSP folder goes makes its copy fail after the ISO's.
		Files.write(new File(storage, "PSP").toPath(), new byte[] { 1 });

		MainActivity activity = launch();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		unpack();

		// An ISO left behind by a failed copy would make the next start skip unpacking.
		assertFalse(iso.exists());
		assertFalse(dialog.isShowing());
		assertEquals("数据包解压失败,请检查存储空间后重试", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void laterStartHandsOnTheIsoAtOnce() throws Exception {
		obb.mkdirs();
		// A one-byte file is enough, since only the ISO's presence is tested.
		Files.write(iso.toPath(), new byte[] { 1 });

		MainActivity activity = launch();

		// No dialog and no PSP folder show that no unpack was started.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(new File(storage, "PSP").exists());
		assertHandedOn(activity);
	}
}
