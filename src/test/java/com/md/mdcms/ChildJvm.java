package com.md.mdcms;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Runs a main class in a child JVM, since the service calls System.exit, drops files for it and
 * reads what it leaves.
 */
class ChildJvm {

	static Process start(File dir, Map<String, String> env, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass));
		command.addAll(Arrays.asList(args));
		ProcessBuilder processBuilder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "service.log"));
		processBuilder.environment().putAll(env);
		return processBuilder.start();
	}

	/**
	 * Waits up to 30 seconds for the file and returns its text, or null when it never came.
	 */
	static String read(File file) throws Exception {
		for (int tries = 0; tries < 300; tries++) {
			Thread.sleep(100);
			if (file.isFile() && file.length() > 0) {
				return FileUtils.readFileToString(file, Charset.defaultCharset());
			}
		}
		return null;
	}

	/**
	 * Drops the file once the service in dir watches its drops folder.
	 */
	static File drop(File dir, String name, String content) throws Exception {
		for (int tries = 0; tries < 300 && !read(new File(dir, "service.log")).contains("Watching drops folder"); tries++) {
			Thread.sleep(100);
		}
		File file = new File(dir, "drops" + File.separatorChar + name);
		FileUtils.write(file, content, Charset.defaultCharset());
		return file;
	}
}
