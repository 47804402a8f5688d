package com.renvetec.android.armytd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShotTest {
	static void touch(View v, int action) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
	static void shot(TNT tnt, GameEngine g, String name) throws Exception {
		tnt.getWindow().setBackgroundDrawable(null); View root = tnt.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		if (g != null) { g.Update(); g.Draw(c); }
		root.draw(c);
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) { bm.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}
	@Test
	public void shots() throws Exception {
		for (int raw : new int[] {R.raw.helicopter_idle_on_ground_2, R.raw.heroes_arrive, R.raw.sound_the_charge})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.renvetec.android.armytd/" + raw), new ShadowMediaPlayer.MediaInfo(1000, 0));
		TNT tnt = Robolectric.buildActivity(TNT.class).setup().get();
		touch(tnt.findViewById(R.id.new_game_button), MotionEvent.ACTION_UP);
		shot(tnt, null, "level");
		touch(tnt.findViewById(R.id.map1_button), MotionEvent.ACTION_UP);
		TNTView view = (TNTView) tnt.findViewById(R.id.tntview);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		GameEngine g = view.gEngine;
		Bitmap bm = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		g.speedMult = 4;
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) { g.Update(); g.Draw(c); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(15); }
		touch(tnt.findViewById(R.id.machinegun_button), MotionEvent.ACTION_DOWN);
		tnt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		tnt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
		shot(tnt, g, "placing");
		touch(tnt.findViewById(R.id.accept_button), MotionEvent.ACTION_DOWN);
		end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) { g.Update(); g.Draw(c); shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(15); }
		shot(tnt, g, "game");
	}
}
