package com.renvetec.android.armytd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	static void touch(View v, int action) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
		v.dispatchTouchEvent(e);
		shadowOf(Looper.getMainLooper()).idle();
	}
	static void tap(TNT a, int id) { touch(a.findViewById(id), MotionEvent.ACTION_UP); }

	@Test
	public void plays() throws Exception {
		for (int raw : new int[] {R.raw.helicopter_idle_on_ground_2, R.raw.heroes_arrive, R.raw.sound_the_charge})
			org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource("android.resource://com.renvetec.android.armytd/" + raw), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		TNT tnt = Robolectric.buildActivity(TNT.class).setup().get();
		tap(tnt, R.id.new_game_button);
		tap(tnt, R.id.map1_button);
		TNTView view = (TNTView) tnt.findViewById(R.id.tntview);
		System.out.println("view size " + view.getWidth() + "x" + view.getHeight());
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
		GameEngine g = view.gEngine;
		Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		g.speedMult = 4;
		long end = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < end) {
			g.Update(); g.Draw(c);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(15);
		}
		for (Target t : g.targets) System.out.println("target state " + t.state + " pos " + t.routePos + "/" + t.mapPos + " at " + t.X + "," + t.Y);
		System.out.println(((TextView) tnt.findViewById(R.id.cash)).getText() + " " + ((TextView) tnt.findViewById(R.id.escapes)).getText()+ " " + ((TextView) tnt.findViewById(R.id.fps)).getText()+ " " + ((TextView) tnt.findViewById(R.id.level)).getText());
	}
}
