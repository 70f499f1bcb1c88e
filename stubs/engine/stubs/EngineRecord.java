/*
 * The C++ engine's stand-in: a record of every native call the Java makes, with its arguments and
 * thread, for a test or the start to read. step and networkPooling come every frame, so they are
 * counted and not listed. It computes nothing for the game.
 */
package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class EngineRecord {

	public static final class Call {
		public final String name;
		public final Thread thread;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.thread = Thread.currentThread();
			this.args = args;
		}
	}

	private static final List<Call> calls = new ArrayList<>();
	private static final Map<String, Integer> counts = new TreeMap<>();

	static synchronized void add(String name, Object... args) {
		calls.add(new Call(name, args));
		count(name);
	}

	static synchronized void count(String name) {
		counts.merge(name, 1, Integer::sum);
	}

	public static synchronized List<Call> calls(String name) {
		List<Call> found = new ArrayList<>();
		for (Call call : calls) {
			if (call.name.equals(name)) {
				found.add(call);
			}
		}
		return found;
	}

	/** The arguments of the last call of that name, or null. */
	public static synchronized Object[] last(String name) {
		List<Call> found = calls(name);
		return found.isEmpty() ? null : found.get(found.size() - 1).args;
	}

	public static synchronized int times(String name) {
		return counts.getOrDefault(name, 0);
	}

	public static synchronized void clear() {
		calls.clear();
		counts.clear();
	}

	public static synchronized String dump() {
		StringBuilder sb = new StringBuilder();
		for (Call call : calls) {
			sb.append(call.name).append(' ').append(Arrays.deepToString(show(call.args))).append('\n');
		}
		sb.append("counted ").append(counts).append('\n');
		return sb.toString();
	}

	private static Object[] show(Object[] args) {
		Object[] shown = args.clone();
		for (int i = 0; i < shown.length; i++) {
			if (shown[i] instanceof byte[]) {
				shown[i] = new String((byte[]) shown[i]);
			}
		}
		return shown;
	}
}
