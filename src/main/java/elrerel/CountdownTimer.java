/*
 * Reports the milliseconds left until endTime and can freeze that value: after pause, getRemaining
 * returns the stored remainder instead of reading the clock.
 */
package elrerel;

public final class CountdownTimer {
	public long endTime;//结束时间
	public boolean paused = false;//是否为暂停时间
	public long remainingTime;//暂停时的剩余时间

	public final long getRemaining() {
		if (paused)
			return remainingTime;
		// Goes negative once endTime has passed.
		return (endTime - System.currentTimeMillis());
	}
	/**
	 * 暂停计时，记下剩余时间
	 */
	public final void pause() {
		if (paused == false) {
			remainingTime = endTime - System.currentTimeMillis();
			paused = true;
		}
	}
}
