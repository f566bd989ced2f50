/*
 * Runs time-based tweens. addTimeoutFunc turns a delay and a duration into an absolute start and
 * end on a shared clock, then queues an EaseTimeout whose subclass picks the curve. update
 * advances the clock and passes each active entry's eased progress to its EasingFunction.update.
 * Once an entry's end has passed, update calls its function() and drops it. The list and the clock
 * are static, so every EasingUtils instance adds to and drives the same queue, and nothing moves
 * until some instance's update is called.
 */
package lanrenex.tupsu.core;

import java.util.ArrayList;
import java.util.List;

public class EasingUtils {

	/**
	 * Shared by all instances; an entry stays until update sees its end time pass or clear()
	 * empties the list.
	 */
	private static List<EaseTimeout> timeouts = new ArrayList<EaseTimeout>(0);
	/**
	 * Absolute time in the same units as update's delta; addTimeoutFunc resets it to 0 only when
	 * the queue is empty, so the times of queued entries stay consistent.
	 */
	private static float clock = 0; 

	public enum EasingCurve {
		LINEAR,EASE_IN,EASE_IN_ELASTIC,EASE_OUT,EASE_IN_OUT,EASE_OUT_BOUNCE,MY_BOUNCE
	} 

	public interface EasingFunction {
		public void update(float ease);
		public void function();
	}

	private abstract class EaseTimeout {
		EasingFunction tf;
		float timeout = 0;
		private float start;

		public EaseTimeout(float start, float timeout, EasingFunction tf) {
			this.tf = tf;
			this.timeout = timeout;
			this.start = start;
		}


		/**
		 * timeout holds the absolute end, not a duration, so progress runs from 0 to 1 across
		 * start..timeout; e.g. start 1000, end 3000 and time 1500 give 0.25. Before start nothing
		 * is reported.
		 */
		public void update(float time) {
			if (time >= start) {
				float progress = (time - start)/(timeout - start);
				tf.update(ease(progress));
			}
		}

		public abstract float ease(float progress);
	}

	private class EaseLinear extends EaseTimeout {
		public EaseLinear(float start,float timeout, EasingFunction tf) {
			super(start,timeout, tf);
		}

		public float ease(float progress) {
			return progress;
		}
	}

	private class EaseIn extends EaseTimeout {
		public EaseIn(float start, float timeout, EasingFunction tf) {
			super(start,timeout,tf);
		}

		public float ease(float progress) {
			// 0.5 maps to about 0.31, so motion starts slow and speeds up.
			return (float)Math.pow( progress, 1.7f);
		}
	}

	//elastic
	static float easeInElastic_helper(float t, float b, float c, float d,	
			float a, float p) {
		float ret;

		ret = b;
		float s;
		if (t == 0)
			return b;  
		// t is normalised by d in place, and the end returns b+c exactly. With the caller's a=0.7
		// below c=1, a becomes 1 and s = p/4; for t=0.5 and p=0.3 the sine argument lands on pi/6,
		// giving -(2^-5 * 0.5) = -0.015625.
		if ((t/=d) == 1) {
			ret = b+c;
		} else {
			if (a < Math.abs(c)) {
				a = c; 
				s = p/4.0f; 
			}
			else {
				s = (float)(p/(2*Math.PI) * Math.asin(c/a));
			}
			ret = (float)-(a*Math.pow(2,10*(t-=1)) * Math.sin((t*d-s)*(2*Math.PI)/p )) + b;
		} 

		return ret;
	}

	static float easeOutElastic_helper(float t, float b, float c, float d, 
			float a, float p) {
		float ret;
		float s;

		ret = c;
		// Returns 0 at t=0 and c at t=1 whatever b is, and settles towards c in between.
		if (t == 0) {
			ret = 0; 
		} else if (t != 1) {
			if (a < c) {
				a = c; 
				s = p/4; 
			} else {
				s = (float)(p/(2*Math.PI) * Math.asin(c/a));
			}
			ret = (float)(a*Math.pow(2,-10*t) * Math.sin( (t-s)*(2*Math.PI)/p ) + c);
		}

		return ret;
	} 

	static float easeOutInElastic(float t, float a, float p) {
		// The first half overshoots up to 0.5 with the out curve, and the second half leaves 0.5
		// with the in curve, each on doubled time.
		return (t < 0.5f) ? easeOutElastic_helper( t * 2, 0, 0.5f, 1.0f, a, p) : easeInElastic_helper( 2 * t - 1,0.5f, 0.5f, 1f, a, p);

	}

	private class EaseInElastic extends EaseTimeout {
		public EaseInElastic(float start,float timeout, EasingFunction tf) {
			super(start,timeout, tf);
		}

		public float ease(float t) {		
			return easeInElastic_helper(t, 0, 1.0f, 1.0f, 0.7f, 0.3f);
		}
	}

	//bounce
	static float easeOutBounce_helper(float t, float b, float c, float a) {
		float ret;

		ret = 1;
		// a scales only the rebounds: each later segment works out to a*(7.5625u^2 + k) - a + b +
		// c, so with a=c=1 it matches the usual bounce, and with a=0.3 the first rebound dips only
		// to 1 - 0.25*0.3 = 0.925. The first segment is unscaled, and t=1 returns 1 directly.
		if (t != 1.0f) {
			if (t < (1/2.75f)) {
				ret = c*(7.5625f*t*t) + b;
			} else if (t < (2/2.75f)) {
				ret = (1.0f - (7.5625f*(t-=(1.5f/2.75f))*t + 0.75f)) * -a + (b+c);
			} else if (t < (2.5f/2.75f)) {
				ret = (1.0f - (7.5625f*(t-=(2.25f/2.75f))*t + 0.9375f)) * -a + (b+c);
			} else {
				ret  = (1.0f - (7.5625f*(t-=(2.625f/2.75f))*t + 0.984375f)) * -a + (b+c);
			}
		}

		return ret;
	}

	static float easeOutBounce(float t, float a) {
		return easeOutBounce_helper(t, 0, 1.0f, a);
	}

	static float easeInBounce(float t, float a) {
		// Mirrors the out curve in both time and value.
		return 1.0f - easeOutBounce_helper(1.0f - t, 0, 1.0f, a);
	}

	static float easeInOutBounce(float t, float a) {
		float ret;

		ret = 1;
		// Runs the in curve over the first half and the out curve over the second, each scaled to
		// half height and joined at 0.5.
		if (t < 0.5f) {
			ret = easeInBounce (t * 2, a) / 2;
		} else if (t != 1.0f) {
			ret = easeOutBounce (t * 2 - 1, a) / 2 + 0.5f;
		}

		return ret;

	}

	private class EaseOutBounce extends EaseTimeout {
		public EaseOutBounce(float start,float timeout, EasingFunction tf) {
			super(start, timeout, tf);
		}
		public float ease(float t) {
			return easeOutBounce_helper(t, 0, 1.0f, 0.3f);
		}
	}

	private class EaseInOut extends EaseTimeout {
		public EaseInOut(float start, float timeout, EasingFunction tf) {
			super(start, timeout, tf);
		}

		public float ease(float t) {
			// The same bounce with a=0.1, so the rebounds dip to no lower than 0.975.
			return easeOutBounce_helper(t, 0, 1.0f, 0.1f);
		}

	}

	private class MyBounce extends EaseTimeout {
		public MyBounce(float start, float timeout, EasingFunction tf) {
			super(start, timeout, tf);
		}

		public float ease(float t) {
			// Oscillates rather than settling: at t=1 it gives |sin 8|, about 0.99, not 1.
			return (float) Math.abs(Math.sin(t*8));
		}
	}

	//end bounce	

	private class EaseOut extends EaseTimeout {
		public EaseOut(float start, float timeout, EasingFunction tf) {
			super(start, timeout, tf);
		}

		public float ease(float t) {
			// 0.25 maps to about 0.51, so motion starts fast and slows down.
			return (float)Math.pow(t, 0.48f);
		}
	}

	/**
	 * delay and sec are multiplied by 1000 before being added to clock, so update's delta must be
	 * in thousandths of the unit used here. E.g. clock 500, delay 1 and sec 2 give start 1500 and
	 * end 3500. Unknown curves fall back to linear.
	 */
	public void addTimeoutFunc(float delay, float sec, EasingCurve curve, EasingFunction tf) {
		if (timeouts.size() == 0) {
			clock = 0;
		}

		switch (curve) {
		case LINEAR:
			timeouts.add(new EaseLinear(clock + delay * 1000, clock + (sec + delay) * 1000, tf)); 
			break;
		case EASE_IN:
			timeouts.add(new EaseIn(clock + delay * 1000, clock + (sec + delay) * 1000, tf)); 
			break;
		case EASE_IN_ELASTIC:	
			timeouts.add(new EaseInElastic(clock + delay * 1000, clock + (sec + delay) * 1000, tf)); 
			break;
		case EASE_OUT:
			timeouts.add(new EaseOut(clock + delay * 1000, clock + (sec + delay) * 1000, tf)); 
			break;
		case EASE_IN_OUT:
			timeouts.add(new EaseInOut(clock + delay * 1000, clock + (sec + delay) * 1000, tf)); 
			break;
		case EASE_OUT_BOUNCE:
			timeouts.add(new EaseOutBounce(clock + delay * 1000, clock + (sec + delay) * 1000, tf)); 
			break;
		case MY_BOUNCE:
			timeouts.add(new MyBounce(clock + delay * 1000, clock + (sec + delay) * 1000, tf)); 
			break;
		default:
			timeouts.add(new EaseLinear(clock + delay * 1000, clock + (sec + delay) * 1000, tf)); 
		break;
		}
	}

	public void update(float delta) {
		clock += delta;
		// Expired timeouts fire their callback and are removed; the rest
		// are advanced to the current clock.
		for (int i = 0; i < timeouts.size(); i++) {
			// Because the comparison is strict, an entry still gets update at progress 1 when
			// clock equals its end. After a removal the index steps back so the next entry is not
			// skipped. size() is re-read on every pass, so entries that a callback adds are
			// visited in the same pass.
			if (timeouts.get(i).timeout < clock) {
				timeouts.remove(i).tf.function();
				i--;
			}
			else {
				timeouts.get(i).update(clock);
			}
		}
	}

	public void clear() {
		timeouts.clear();
	}

}
