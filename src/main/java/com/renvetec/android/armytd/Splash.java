/*
 * Shows a full-screen splash layout, then after three seconds closes itself and opens the TNT
 * activity by explicit class name. A background thread counts the wait in 100 ms sleeps, and
 * onDestroy interrupts it to cut the wait short.
 */
package com.renvetec.android.armytd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class Splash extends Activity {
	private Thread splashThread;

	@Override
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
			// Window features must be requested before setContentView, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
			setContentView(R.layout.splash);
		
		splashThread = new Thread(){
			@Override
			public void run(){
				int time = 0;
				int DELAY = 3000;
				try {
					while (time < DELAY){
						sleep(100);
						// time grows only after a full sleep, so an interrupt leaves it below
						// DELAY.
						time+=100;
					}
				} catch (InterruptedException e) {
				} finally {
					// A splash that was left or destroyed before its time starts nothing.
					if (time >= DELAY){
						finish();
						Intent i = new Intent();
						i.setClassName(
								"com.renvetec.android.armytd",
								"com.renvetec.android.armytd.TNT"					);
						startActivity(i);
					}
				}
			}
		};
		
		splashThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		splashThread.interrupt();
	}

}
