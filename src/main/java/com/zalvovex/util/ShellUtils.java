package com.zalvovex.util;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs command lines in the device's root shell.
 */
public class ShellUtils {

	/** Starts the command line and returns at once. */
	public static void send(final String command) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendAndWait(command);
			}
		}).start();
	}

	/** Runs the command line and returns when the shell has ended. */
	public static void sendAndWait(String command) {
		try {
			Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
			OutputStream input = process.getOutputStream();
			input.write((command + "\nexit\n").getBytes("UTF-8"));
			input.close();
			InputStream output = process.getInputStream();
			byte[] buffer = new byte[1024];
			while (output.read(buffer) != -1) {
				// the shell's output is read only so that it never blocks on a full pipe
			}
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
