/*
 * Takes dropped files off the Q one at a time, forever, on its own thread. Each file's commands
 * are read with retries and run as one cmd.exe call. The file is then copied into ok or nok, its
 * output is written into okResult or nokResult, and it is deleted from drops. Any output on
 * standard error, not the exit code, sends a file to nok, as does an exception on the way.
 */
package com.md.mdcms.executor;

import com.md.mdcms.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Windows counterpart of ConsumerLinux: the file's non-empty lines are joined by ANDAND and run
 * as cmd.exe /c.
 */
class ConsumerWindows extends Consumer implements Runnable {

	private static Logger LOG = LogManager.getLogger(ConsumerWindows.class);

	/**
	 * With these waits, an empty file is rechecked 6 times 2 seconds, 12 seconds in all, and a
	 * failing read is retried after 5 seconds, up to 6 tries.
	 */
	private int lockRetries = 6;
	private int lockRetryWait = 5;
	private int zeroFileSizeWait = 2;

	public ConsumerWindows(Q q, String dropsFolderPath) {
		super(q, dropsFolderPath);
		LOG.debug("Windows consumer started");
	}

	@Override
	public void run() {
		while (true) {
			File fileToProcess = q.getFile();

			LOG.info("<=== S T A R T   processing file   S T A R T ===>");
			sleep(2);

			LOG.info("Start processing file: " + fileToProcess);
			Util.setPermissionFor(fileToProcess.getAbsolutePath(), "fileToProcess");

			StringBuffer inputStreamBuffer = new StringBuffer();
			StringBuffer errorStreamBuffer = new StringBuffer();
			try {
				StringBuffer commandsBuffer = new StringBuffer();
				for (String line : readLines(fileToProcess)) {
					command = line.trim();
					if (!command.equals(EMPTY_STRING)) {
						LOG.debug("Command: " + command);
						commandsBuffer.append(command).append(ANDAND);
					}
				}
				// Strips the ANDAND after the last command; the lines "echo one", "" and "echo
				// two" give echo one, ANDAND, echo two.
				String finalCommand = commandsBuffer.substring(0, commandsBuffer.length() - ANDAND.length());

				executionCounter++;
				LOG.debug("Windows - Run final command: " + executionCounter + " / " + finalCommand);
				Process process = new ProcessBuilder(WINDOWS_CMD_EXE, WINDOWS_SLASH_C, finalCommand).start();
				// As in ConsumerLinux: no input, and standard error read beside standard output.
				process.getOutputStream().close();
				// Reading standard error apart keeps a child that writes a lot there from filling
				// its pipe and stalling while standard output is read; join makes the error buffer
				// complete before it is checked.
				CompletableFuture<Void> errorReading = CompletableFuture.runAsync(() -> read(process.getErrorStream(), errorStreamBuffer));
				read(process.getInputStream(), inputStreamBuffer);
				errorReading.join();

				if (errorStreamBuffer.length() > 0) {
					// The separator keeps both parts apart: stdout "done\n\r" and stderr
					// "1\n\r..." give "done\n\r\n\r1\n\r...".
					if (inputStreamBuffer.toString().trim().length() > 0) {
						inputStreamBuffer.append("\n\r");
					}
					sort(fileToProcess, nokDir, nokResultDirName, inputStreamBuffer.append(errorStreamBuffer).toString());
					LOG.error("Error processing file:" + fileToProcess.getName());
				} else {
					sort(fileToProcess, okDir, okResultDirName, inputStreamBuffer.toString());
					LOG.info("File: " + fileToProcess.getName() + " successfully processed!");
				}
			} catch (Exception e) {
				LOG.fatal("Exception / Unexpected Error occured", e);
				try {
					// Output and the exception message are joined with no separator; for an empty
					// file both buffers are empty, so the result is just the message.
					sort(fileToProcess, nokDir, nokResultDirName, inputStreamBuffer + "" + errorStreamBuffer + e.getMessage());
				} catch (IOException e1) {
					LOG.fatal("Unexpected Error occured", e1);
				}
			}

			LOG.info("File: " + fileToProcess + " processed.");

			// Deleted whether it went to ok or nok, and even when sorting it failed.
			if (fileToProcess.delete()) {
				LOG.info("file successfully deleted");
			} else {
				LOG.info("file could not be deleted");
			}

			LOG.info("<=== E N D       processing file       E N D ===>");
		}
	}

	/**
	 * Retries while the file is empty or locked, as ConsumerLinux does.
	 */
	private List<String> readLines(File fileToProcess) throws IOException {
		long filesize = fileToProcess.length();
		for (int lockTries = 1; lockTries <= lockRetries; lockTries++) {
			if (filesize == 0) {
				sleep(zeroFileSizeWait);
				filesize = fileToProcess.length();
				continue;
			}
			try {
				return FileUtils.readLines(fileToProcess, Charset.defaultCharset());
			} catch (IOException e) {
				LOG.error("fileLocked, " + lockTries + " try.", e);
				LOG.info("Waiting on lock file - sleeping - " + lockRetryWait + " seconds");
				sleep(lockRetryWait);
			}
		}
		// Reached only after all tries; a file still empty throws, otherwise one last read whose
		// failure goes to the caller.
		if (filesize == 0) {
			throw new IOException("Sent file is empty");
		}
		LOG.debug("File still locked according to test, try anyways again");
		return FileUtils.readLines(fileToProcess, Charset.defaultCharset());
	}

	private void read(InputStream stream, StringBuffer buffer) {
		// Every line, the last too, ends in \n\r, so the output lines one and two become
		// one\n\rtwo\n\r.
		new BufferedReader(new InputStreamReader(stream)).lines().forEach(line -> buffer.append(line).append("\n\r"));
	}

	/**
	 * Copies the file into ok or nok and writes its result into okResult or nokResult.
	 */
	private void sort(File fileToProcess, File dir, String resultDirName, String result) throws IOException {
		FileUtils.copyFileToDirectory(fileToProcess, dir, true);
		setFilePermission(dir.getAbsolutePath() + File.separatorChar + fileToProcess.getName(), dir.getName() + "File");

		// The result goes under the dropped file's own folder, not under dir; FileUtils.write
		// creates that folder when it is missing.
		File resultFile = new File(fileToProcess.getAbsoluteFile().getParentFile(), resultDirName + File.separatorChar + fileToProcess.getName());
		FileUtils.write(resultFile, result, Charset.defaultCharset());
		setFilePermission(resultFile.getAbsolutePath(), resultDirName + "File");
		LOG.info("Process msg: " + result);
	}

	private void sleep(int seconds) {
		try {
			Thread.sleep(seconds * 1000);
		} catch (InterruptedException e) {
			LOG.error("Thread sleep", e);
		}
	}
}
