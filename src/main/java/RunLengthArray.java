/**
 * A column-indexed array stored as runs: each entry is (run << 20) | value, the runs
 * laid one after another from index 0. Indices outside the runs read as 0.
 */
public class RunLengthArray {

	private int[] entries;
	// first entry and its start index, for reads that move forward
	private int cursor;
	private int cursorStart;

	public RunLengthArray(int[] entries) {
		this.entries = entries;
	}

	/**
	 * Returns the value of the run covering index. With advance set, the cursor moves up to
	 * that run, so later reads start there; reads before the cursor still scan from 0.
	 */
	public int get(int index, boolean advance) {
		if (index < 0) return 0;
		int e = 0, start = 0;
		if (index >= cursorStart) {
			e = cursor;
			start = cursorStart;
		}
		for (; e < entries.length; e++) {
			int run = entries[e] >>> 20;
			if (index < start + run) {
				if (advance) {
					cursor = e;
					cursorStart = start;
				}
				return entries[e] & 0xfffff;
			}
			start += run;
		}
		return 0;
	}

	public void rewind() {
		cursor = 0;
		cursorStart = 0;
	}
}
