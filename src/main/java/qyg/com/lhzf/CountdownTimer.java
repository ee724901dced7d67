/*
 * Tracks the time left on a countdown of millisecond length using wall-clock timestamps. startTime
 * is shifted forward by each paused span when start() is called, and pauseTime marks the current
 * pause. A new timer begins paused, so the remaining time stays at the full length until start().
 */
package qyg.com.lhzf;

class CountdownTimer {
	
	private long pauseTime = 0;
	private long startTime = 0;
	private long millisecond = 0;
	
	private boolean paused;
	
	public CountdownTimer(long millis) {
		setMillis(millis);
		reset();
	}
	
	public void reset() {
		paused = true;
		startTime = pauseTime = System.currentTimeMillis();
	}
	
	public void timeout() {
		startTime = 0;
	}
	
	public void setMillis(long millis) {
		millisecond = millis;
	}
	
	public long getMillis() {
		return millisecond;
	}
	
	public void setSurplusMillis(long surplus) {
		pauseTime = System.currentTimeMillis();
		startTime = pauseTime + surplus - millisecond;
	}
	
	public long getSurplusMillis() {
        long currentTime = System.currentTimeMillis();
		// For example, with a length of 5000, a start at 1000 and the time now 3000, the result is
		// 3000. While paused, the time since pauseTime is added back, so the value stays frozen.
		long surplus = startTime + millisecond - currentTime;
		if(paused) {
			surplus += currentTime - pauseTime;
		}
		if(surplus <= 0) {
            surplus = 0;
		}
		
		return surplus;
	}
	
	public void start() {
		if(paused) {
			paused = false;
			startTime += System.currentTimeMillis() - pauseTime;
		}
		
	}
	
	public void pause() {
		if(!paused) {
			paused = true;
			pauseTime = System.currentTimeMillis();
		}
	}
	
	public boolean paused() {
		return paused;
	}
}
