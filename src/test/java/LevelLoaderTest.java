/*
 * Checks LevelLoader against map records built in memory with the layout MakeData writes, then
 * against the shipped d.b. The helpers stack: steps turns constant segments into cell pairs, map
 * serialises one record, straight makes a plain road, and load concatenates records and reads the
 * one at an index. The tests cover the header split, ramped start points, curve and flag marks in
 * cellTypes, objects per row with rewind, and room past every shipped finish.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class LevelLoaderTest {

	/**
	 * One run of length 1 with value 0; rows past it read 0 as well, so the table never closes
	 * anything.
	 */
	private static final int[] OPEN = { 1, 0 };

	/** One map record as kart.md §3.3 lays it out; cells and tables are {run, value} pairs. */
	private static byte[] map(int d, int objectCount, int[] cells, int[]... tables) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(d);
		o.writeInt(objectCount);
		// The count written is one more than the pairs that follow, the same convention
		// MakeData.track uses.
		o.writeShort(cells.length / 2 + 1);
		for (int i = 0; i < cells.length; i += 2) {
			o.writeInt(cells[i] << 12 | cells[i + 1]);
			o.writeInt(256 << 16 | 2);
		}
		for (int[] t : tables) {
			// Table entries pack the run above bit 20 and the value below, as RunLengthArray reads
			// them.
			o.writeShort(t.length / 2 + 1);
			for (int i = 0; i < t.length; i += 2)
				o.writeInt(t[i] << 20 | t[i + 1]);
		}
		return b.toByteArray();
	}

	/** Piecewise-constant start values: each {run, value} segment gets a run-1 tail so buildTrack does not ramp it. */
	private static int[] steps(int... seg) {
		int[] c = new int[seg.length * 2];
		for (int i = 0; i < seg.length; i += 2) {
			// For example, steps(61, 256, 40, 0) gives {60,256, 1,256, 39,0, 1,0}: 101 columns,
			// the last {1,0} being the pair the loader drops.
			c[2 * i] = seg[i] - 1;
			c[2 * i + 1] = c[2 * i + 3] = seg[i + 1];
			c[2 * i + 2] = 1;
		}
		return c;
	}

	private static LevelLoader load(int index, byte[]... maps) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] m : maps)
			b.write(m);
		return new LevelLoader(new ByteArrayInputStream(b.toByteArray()), index);
	}

	/**
	 * finish is the length of the first road segment; 40 columns of value 0 follow it.
	 */
	private static byte[] straight(int d, int finish) throws IOException {
		return map(d, 0, steps(finish, 256, 40, 0), OPEN, OPEN, OPEN, OPEN, OPEN);
	}

	@Test
	public void keepsTheRecordAtTheIndexWithItsHeaderAndFinish() throws IOException {
		byte[] a = straight(0x010203, 61), b = straight(0x020107, 31);
		LevelLoader l = load(0, a, b);
		// 0x010203 splits into scenery 1 (bits 16-23), theme 2 (bits 8-15) and variant 3;
		// streamPos is the first run plus one (61 gives 62), and cellTypes spans 61 + 40 = 101
		// columns.
		assertEquals(Arrays.asList(1, 2, 3, 62, 101), Arrays.asList(l.scenery, l.theme, l.variant, l.streamPos, l.cellTypes.length));
		l = load(1, a, b);
		assertEquals(Arrays.asList(2, 1, 7, 32, 71), Arrays.asList(l.scenery, l.theme, l.variant, l.streamPos, l.cellTypes.length));
	}

	@Test
	public void startPointsRampTowardTheNextValueAndDropTheLastPair() throws IOException {
		LevelLoader l = load(0, map(0, 0, new int[] { 3, 256, 1, 286, 5, 300, 1, 0, 2, 256 }, OPEN, OPEN, OPEN, OPEN, OPEN));
		int[] got = new int[12];
		for (int i = 0; i < got.length; i++)
			got[i] = l.startPoints.get(i, false);
		// Columns 0-2 ramp by (286-256)/3 = 10, columns 4-8 fall from 300 by 60, and with {2,256}
		// dropped columns 10-11 read 0, though cellTypes keeps all 3+1+5+1+2 = 12 columns.
		assertArrayEquals(new int[] { 256, 266, 276, 286, 300, 240, 180, 120, 60, 0, 0, 0 }, got);
		assertEquals(12, l.cellTypes.length);
	}

	@Test
	public void cellTypesMarkCurvesAndFlagsTenColumnsAhead() throws IOException {
		// curves: 0 (too early for a sign), 25 (+15), 45 (+30), 65 (-15), 85 (-30); finish 105; flag at 100
		int[] cells = steps(5, 290, 20, 256, 5, 271, 15, 256, 5, 286, 15, 256, 5, 241, 15, 256, 5, 226, 15, 256, 40, 0);
		// The fifth table holds flags: 100 columns of 0, then value 1 at column 100.
		LevelLoader l = load(0, map(0, 0, cells, OPEN, OPEN, OPEN, OPEN, new int[] { 100, 0, 1, 1 }));
		byte[] want = new byte[145];
		// -5 marks a plain column; a curve of +15 or +30 over 256 gives 1 or 2, a negative one -1
		// or -2, and the flag 0, each ten columns before it starts.
		Arrays.fill(want, (byte) -5);
		want[15] = 1;
		want[35] = 2;
		want[55] = -1;
		want[75] = -2;
		want[90] = 0;
		assertArrayEquals(want, l.cellTypes);
	}

	@Test(timeout = 10000)
	public void objectsGoOnPlaceableRowsAndCompactRestoresRowsAndBanners() throws IOException {
		// bottomBounds: rows 5..9 have a placeable left side only; leftBounds closes rows 6 and 8
		LevelLoader l = load(0, map(0, 3, steps(60, 256, 40, 0), new int[] { 6, 0, 1, 1, 1, 0, 1, 1, 200, 0 },
				OPEN, OPEN, new int[] { 5, 0, 5, 0x0200, 200, 0 }, OPEN));
		// Rows 5, 7 and 9 stay open, so the three objects the header asks for land one per row.
		for (int row = 0; row < 12; row++) {
			Vector v = l.getRow(row, false);
			assertEquals("row " + row, row == 5 || row == 7 || row == 9 ? 1 : 0, v.size());
			// Each object is an int pair: x within (-5888, -3328] and y at 40 units per row.
			for (Object o : v)
				assertTrue(((int[]) o)[0] <= -3328 && ((int[]) o)[0] > -5888 && ((int[]) o)[1] == row * 40);
		}
		assertEquals(1, l.getRow(7, true).size());
		assertEquals(0, l.getRow(5, false).size()); // advance moved past row 5
		// rewind has to undo both the -64 banner marks and the advance made by getRow(7, true).
		byte[] before = l.cellTypes.clone();
		l.cellTypes[3] -= 64; // banner shown
		l.cellTypes[20] -= 64;
		l.rewind();
		assertArrayEquals(before, l.cellTypes);
		assertEquals(1, l.getRow(5, false).size());
	}

	@Test
	public void shippedDataLoadsAllSixTracksWithAReachableFinish() {
		for (int t = 0; t < 6; t++) {
			// Each load gets a fresh stream positioned at byte 0, where MakeData writes the first
			// map.
			InputStream in = LevelLoaderTest.class.getResourceAsStream("/d.b");
			LevelLoader l = new LevelLoader(in, t);
			assertTrue("track " + t + " streamPos " + l.streamPos, l.streamPos > 2);
			// MakeData appends 60 run-out columns after the last segment, which covers the 40
			// checked here.
			assertTrue("track " + t + " too short", l.cellTypes.length >= l.streamPos + 40);
		}
	}
}
