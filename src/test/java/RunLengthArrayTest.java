import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RunLengthArrayTest {

	// runs: [0,1] = 5, [2,2048] = 0xFFFFF (run 2047, all 20 value bits), [2049] = 0x10000
	private final RunLengthArray a = new RunLengthArray(new int[] {
			2 << 20 | 5, 2047 << 20 | 0xFFFFF, 1 << 20 | 0x10000 });

	@Test
	public void readsEachRunOverItsRangeAndZeroOutside() {
		assertEquals(0, a.get(-1, false)); // TrackRenderer reads -1 at the race start
		assertEquals(5, a.get(0, false));
		assertEquals(5, a.get(1, false));
		assertEquals(0xFFFFF, a.get(2, false));
		assertEquals(0xFFFFF, a.get(2048, false));
		assertEquals(0x10000, a.get(2049, false));
		assertEquals(0, a.get(2050, false)); // LevelLoader loops until it reads 0
		assertEquals(0, a.get(100000, false));
	}

	@Test
	public void readsDoNotDependOnTheCursor() {
		assertEquals(0x10000, a.get(2049, true));
		assertEquals(0xFFFFF, a.get(2048, false)); // behind the cursor (rivals behind, streamPos-1)
		assertEquals(5, a.get(1, false));
		assertEquals(0, a.get(-1, false));
		assertEquals(0x10000, a.get(2049, false));
		assertEquals(5, a.get(0, true)); // advancing to an earlier index
		assertEquals(0x10000, a.get(2049, false));
		a.get(2049, true);
		a.rewind();
		assertEquals(5, a.get(0, false));
		assertEquals(0xFFFFF, a.get(2, true));
	}
}
