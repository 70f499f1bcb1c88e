/*
 * Finds the highest maximum CPU clock that sysfs reports across all cores. getCpuCount counts the
 * cpuN directories under /sys/devices/system/cpu. getMaxCpuFrequency then reads each core's
 * cpuinfo_max_freq through a cat child process and keeps the largest value.
 */
package com.meldavex.jet;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Pattern;

class CpuInfo {

	/**
	 * A core whose file can't be read counts as 0, so cores reporting 1800000 and 2400000 give
	 * 2400000, and the result is 0 only when no core could be read.
	 */
	static int getMaxCpuFrequency() {
		int result = 0;
		int cpuCnt = getCpuCount();
		// Core directories are taken to be numbered 0 to count-1.
		for (int i = 0; i < cpuCnt; i++) {
			String path = "/sys/devices/system/cpu/" + "cpu" + i
					+ "/cpufreq/cpuinfo_max_freq";
			int freq = readIntFromFile(path);
			if (freq > result) {
				result = freq;
			}
		}
		return result;
	}

	private static int readIntFromFile(String path) {
		Process p = null;
		try {
			// Cat runs as a separate process, and the finally block destroys it whether parsing
			// succeeds or fails.
			p = new ProcessBuilder("/system/bin/cat", path).start();
			InputStream in = p.getInputStream();
			String content = readStreamText(in);
			// Lines are joined with no separator, so output that isn't a single integer falls
			// through to 0.
			return Integer.parseInt(content);
		} catch (Exception e) {
			return 0;
		} finally {
			if (p != null) {
				p.destroy();
			}
		}
	}

	private static String readStreamText(InputStream in) {
		StringBuilder sb = new StringBuilder();
		Scanner sc = new Scanner(in);
		while (sc.hasNextLine()) {
			sb.append(sc.nextLine());
		}
		sc.close();
		return sb.toString();
	}

	static int getCpuCount() {
		try {
			class CpuFilter implements FileFilter {
				@Override
				public boolean accept(File pathname) {
					// Pattern.matches needs the whole name to match, so entries such as cpufreq or
					// cpuidle are not counted.
					return Pattern.matches("cpu[0-9]+", pathname.getName());
				}
			}
			File dir = new File("/sys/devices/system/cpu/");
			File[] files = dir.listFiles(new CpuFilter());
			// If the directory can't be listed, listFiles gives null, and the resulting exception
			// is caught below so the count becomes 1.
			return files.length;
		} catch (Exception e) {
			return 1;
		}
	}

}
