/*
 * Runs callbacks after delays, with sec scaled by 1000 to match the units of update's delta. The
 * pending list and the clock are static and shared by every instance. The clock restarts at zero
 * when a timeout is added to an empty list.
 */
package lanrenex.tupsu.core;

import java.util.ArrayList;
import java.util.List;

public class TimerUtils
{
	private class Timeout
	{
		float _timeout = 0;
		TimerFunction _tf;
		public Timeout(float timeout, TimerFunction tf)
		{
			_tf = tf;
			_timeout = timeout;
		}
	}
	
	public interface TimerFunction
	{
		public void function();
	}
	
	private static List<Timeout> timeouts = new ArrayList<Timeout>(0);
	
	private static float time = 0;
	
	public void addTimeoutFunc(float sec, TimerFunction tf)
	{
		if (timeouts.size() == 0)
		{
			time = 0;
		}
		
		timeouts.add(new Timeout(time + sec * 1000, tf));
	}
	
	public void update(float delta)
	{
		time += delta;
		
		for (int i = 0; i < timeouts.size(); ++i)
		{
			if (timeouts.get(i)._timeout < time)
			{
				// At most one due callback runs per update, in list order, and it is removed
				// before it runs.
				timeouts.remove(i)._tf.function();
				break;
			}
		}
	}
	
	public void clear()
	{
		timeouts.clear();
	}
}
