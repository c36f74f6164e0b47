package net.welvora.httpd.util;

/**
 * Implement AlarmCallback to use the Alarm service of net.welvora.httpd.util.Alarm
 * @see net.welvora.httpd.util.Alarm
 * <pre>
 * import net.welvora.httpd.util.*;
 *
 *	public class alarm implements AlarmCallback
 *		{
 *		public int my_timer = 0;
 *
 *		public static void main(String a[])
 *			{
 *			alarm my_alarm = new alarm();
 *			Alarm.setResolution(1000);
 *			Alarm.register(my_alarm, 5000, false);
 *			my_alarm.alarmCallback();
 *			} // main()
 *
 *		public void alarmCallback()
 *			{
 *			System.out.println("Alarm happened: "+my_timer++);
 *			} // alarmCallback()
 *		} // class alarm
 * </pre>
 */
public interface AlarmCallback
	{
	/**
	 * Called on the one Alarm thread, one callback after another, so a slow callback delays the
	 * rest. A RuntimeException thrown here is caught and ignored.
	 */
	public void alarmCallback();
	} // interface AlarmCallback
