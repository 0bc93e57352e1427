/**
 * Sine and cosine tables indexed by whole degrees (0..359), in 16.16 fixed point (1.0 = 65536).
 */
public class Trig {

	public static final int[] cos = new int[360];
	public static final int[] sin = new int[360];

	static {
		for (int i = 0; i < 360; i++) {
			double a = Math.toRadians(i);
			cos[i] = (int) Math.floor(Math.cos(a) * 65536 + 0.5);
			sin[i] = (int) Math.floor(Math.sin(a) * 65536 + 0.5);
		}
	}
}
