/*
 * Runs a subclass's onAction on a Handler bound to the creating thread's Looper. It runs once
 * after the delay, or repeats with that delay between runs when looping. start schedules the first
 * run, and stop cancels it.
 */
package br.com.jaltatro.sdk;

import android.os.Handler;

import br.com.jaltatro.itatiaia.HomeActivity;

public abstract class WatchDog implements Runnable {
		
	private HomeActivity activity;
	private Handler handler;
	private boolean running = false;
	private boolean loop = false;
	private long delay = 0;
		
	/**
	 * One-shot with no delay.
	 */
	public WatchDog(HomeActivity activity) {
		this.activity = activity;
		this.loop = false;
		this.delay = 0;
		this.handler = new Handler();
	}
	
	public WatchDog(HomeActivity activity, boolean loop, long delay) {
		this.activity = activity;
		this.loop = loop;
		this.delay = delay;
		this.handler = new Handler();
	}
	
	@Override
	public void run() {
		action();
		// running is checked after the action, so an onAction that calls stop ends the loop.
		if (this.running && this.loop) {
			this.handler.postDelayed(this, this.delay);
		} else {
			this.running = false;
		}
	}
	
	private void action() {
		onAction();
	}
	
	public HomeActivity getActivity() {
		return this.activity;
	}
	
	protected abstract void onAction();
	
	public void start() {
		// Removes any pending run, so repeated start calls never queue duplicates.
		this.handler.removeCallbacks(this);
		this.running = true;
		if (this.loop) {
			// A looping watchdog runs the first time after 1 ms and then waits delay between runs.
			this.handler.postDelayed(this, 1);
		} else {
			this.handler.postDelayed(this, this.delay);
		}
	}
	
	public void stop() {
		this.handler.removeCallbacks(this);
		this.running = false;
	}
	
	public boolean isRunning() {
		return this.running;
	}
}
