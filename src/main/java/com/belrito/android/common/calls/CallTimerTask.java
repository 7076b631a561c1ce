package com.belrito.android.common.calls;

import java.util.TimerTask;

/**
 * This class is inherited from TimerTask and overrides its run method which will periodically change the current call timer. 
 */
public class CallTimerTask extends TimerTask {

	private CallTimerListener listener;
	
	/**
	 * The time passed from the last start of the current call timer.
	 */
	private int currentCount;
	
	/**
	 * Class constructor.
	 * @param listener - The listener to be notified of the changes to the timer.
	 */
	public CallTimerTask(CallTimerListener listener) {
		this.currentCount = 0;
		if(listener != null) {
			this.listener = listener;
		}
	}
	
	/**
	 * Method automatically invoked on each run of the timer. Increase the timer with second and notifies
	 * listener object for the change. 
	 */
	@Override
	public void run() {
		this.currentCount += 1;
		String timeText = getClockTimeText(currentCount);
		// Throws if the task was built with a null listener, since the field stays null.
		listener.onTimeChanged(timeText);
	}
	
	/**
	 * Resets the current call timer.
	 * @param newCount - the time in seconds for which the timer will be reset.
	 */
	public void resetCurrentCount(int newCount) {
		// The next run adds one, so resetting to 59 displays "01:00".
		this.currentCount = newCount;
	}
	
	/**
	 * Creates a representation of the duration of a call.
	 * @param currentCount - duration in seconds.
	 * @return the call duration in time format.
	 */
	private String getClockTimeText(int currentCount){
       // E.g. 3725 seconds gives 1 hour, 2 minutes, 5 seconds, shown as "01:02:05"; under an hour
       // only minutes and seconds appear, as "02:05".
       int hour = currentCount / 3600;
       int minute = (currentCount - hour * 3600) / 60;
       int second = (currentCount - hour * 3600 - minute * 60);
       String timestr = hour > 0 ? String.format("%s:%s:%s", getNumStr(hour), getNumStr(minute), getNumStr(second)) : String.format("%s:%s", getNumStr(minute),
           getNumStr(second));
       return timestr;
   }

  /**
   * Helper method for inserting zeros before units, hours and etc.
   * @param currentCount - time value to be formatted.
   * @return the time value as a string of at least two digits.
   */
  private String getNumStr(int currentCount) {
    // Values 0 to 9 get a leading zero; negative values are printed unpadded.
    return currentCount == 0 ? "00" : currentCount > 0 && currentCount < 10 ? "0" + currentCount : currentCount + "";
  }

}
