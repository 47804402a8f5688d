package com.renvetec.android.armytd;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/*
 * The game screen: a surface that the game thread draws GameEngine's frames on. It takes no
 * touches; TNT reads them.
 */
public class TNTView extends SurfaceView implements SurfaceHolder.Callback {

	protected GameEngine gEngine;
	protected GameThread thread;

	public TNTView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gEngine = new GameEngine();
		gEngine.Init(this, context.getResources());
		getHolder().addCallback(this);
		thread = new GameThread(getHolder());
	}

	public void surfaceCreated(SurfaceHolder holder) {
		gEngine.setup();
		// A Thread starts only once, so a surface created again gets a new one.
		if (thread.getState() != Thread.State.NEW) {
			boolean paused = thread.mPaused;
			thread = new GameThread(holder);
			thread.mPaused = paused;
		}
		thread.mRun = true;
		thread.start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		synchronized (holder) {
			gEngine.setCanvasSize(height, width);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		thread.mRun = false;
		boolean retry = true;
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	/*
	 * Loops Update() then Draw() on the holder's canvas while the surface lives and the
	 * activity is not paused.
	 */
	class GameThread extends Thread {
		private final SurfaceHolder mHolder;
		volatile boolean mRun;
		volatile boolean mPaused;

		GameThread(SurfaceHolder holder) {
			mHolder = holder;
		}

		public void pause() {
			mPaused = true;
		}

		public void unpause() {
			mPaused = false;
		}

		@Override
		public void run() {
			while (mRun) {
				Canvas c = mPaused ? null : mHolder.lockCanvas();
				if (c == null) {
					try {
						sleep(10);
					} catch (InterruptedException e) {
					}
					continue;
				}
				try {
					synchronized (mHolder) {
						gEngine.Update();
						gEngine.Draw(c);
					}
				} finally {
					mHolder.unlockCanvasAndPost(c);
				}
			}
		}
	}
}
