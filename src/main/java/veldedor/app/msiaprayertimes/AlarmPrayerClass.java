package veldedor.app.msiaprayertimes;

/**
 * One alarm to schedule: its time in milliseconds and the name and text its notification shows.
 */
public class AlarmPrayerClass {
	
	private long time;
	private String alarmName;
	private String alarmDesc;
	
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getAlarmName() {
		return alarmName;
	}

	public void setAlarmName(String alarmName) {
		this.alarmName = alarmName;
	}

	public String getAlarmDesc() {
		return alarmDesc;
	}

	public void setAlarmDesc(String alarmDesc) {
		this.alarmDesc = alarmDesc;
	}

}
