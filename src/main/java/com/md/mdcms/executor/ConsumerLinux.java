package com.md.mdcms.executor;

import com.md.mdcms.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class ConsumerLinux extends Consumer implements Runnable {

	private static Logger LOG = LogManager.getLogger(ConsumerLinux.class);

	public ConsumerLinux(Q q, String dropsFolderPath) {
		super(q, dropsFolderPath);
		LOG.debug("Linux consumer started");
	}

	@Override
	public void run() {
		while (true) {
			File fileToProcess = q.getFile();

			LOG.info("<=== S T A R T   processing file   S T A R T ===>");

			// sleep
			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e1) {
				LOG.error("", e1);
			}

			LOG.info("Start processing file: " + fileToProcess);
			LOG.debug("file: " + fileToProcess.getAbsolutePath() + " exists: " + fileToProcess.exists());
			Util.setPermissionFor(fileToProcess.getAbsolutePath(), "fileToProcess");
			LOG.debug("file canRead: " + fileToProcess.canRead());
			LOG.debug("file canExecute: " + fileToProcess.canExecute());
			LOG.debug("file canWrite: " + fileToProcess.canWrite());

			long filesize = fileToProcess.length();
			LOG.debug("file size: " + filesize);

			StringBuffer inputStreamBuffer = new StringBuffer();
			StringBuffer finalStringBuffer = new StringBuffer();
			StringBuffer errorStreamBuffer = new StringBuffer();
			FileReader fr = null;
			BufferedReader br = null;

			LOG.debug("check if file locked/unlocked - in use by another process");
			boolean fileLocked = true;
			int lockTries = 0;
			int lockRetries = 6; // ~5*6
			int lockRetryWait = 5;
			int zeroFileSizeWait = 2;
			while (fileLocked && lockTries < lockRetries) {
				lockTries++;
				try {
					if (filesize == 0) {
						try {
							LOG.debug("filesize 0");
							Thread.sleep(zeroFileSizeWait * 1000);
						} catch (InterruptedException e) {
							LOG.error("Thread sleep", e);
						}
						filesize = fileToProcess.length();
						continue;
					}

					LOG.debug("FileReader create try");
					fr = new FileReader(fileToProcess);
					LOG.debug("FileReader create done, BufferedReader create");
					br = new BufferedReader(fr);
					LOG.debug("BufferedReader create done");
					fileLocked = false;
				} catch (FileNotFoundException e) {
					LOG.error("fileLocked, " + lockTries + " try.", e);
					LOG.info("Waiting on lock file - sleeping - " + lockRetryWait + " seconds");

					try {
						Thread.sleep(lockRetryWait * 1000);
					} catch (InterruptedException e1) {
						LOG.error("Thread sleep", e1);
					}
				}
			}

			try {
				if (fileLocked) {
					if (filesize == 0)
						throw new Exception("Sent file is empty");

					LOG.debug("File still locked according to test, try anyways again");
					fr = new FileReader(fileToProcess);
					LOG.debug("FileReader create done, BufferedReader create");
					br = new BufferedReader(fr);
					LOG.debug("BufferedReader create done");
				}

				String line = null;
				StringBuffer commandsBuffer = new StringBuffer();
				while ((line = br.readLine()) != null) {
					command = line.trim();
					if (!command.equals("")) {
						LOG.debug("Command: " + command);
						commandsBuffer.append(command);
						commandsBuffer.append(ANDAND);
					}
				}
				close(br, fr);

				String finalCommand = commandsBuffer.toString();
				finalCommand = finalCommand.substring(0, finalCommand.length() - ANDAND.length()); // strip trailing ANDAND

				ProcessBuilder processBuilder = new ProcessBuilder();
				executionCounter++;

				String extension = FilenameUtils.getExtension(fileToProcess.getName());
				if (extension.equalsIgnoreCase("sh")) {
					LOG.debug("Linux - Run shell script with content " + executionCounter + " / " + finalCommand
							+ " / " + fileToProcess.getAbsolutePath());
					processBuilder.command(fileToProcess.getAbsolutePath());

				} else {
					LOG.debug("Linux - Run final command: " + executionCounter + " / " + finalCommand);
					processBuilder.command(LINUX_CMD_EXE, LINUX_SLASH_C, finalCommand);
				}

				Process process = processBuilder.start();
				// The commands get no input, so one that reads it ends instead of waiting forever.
				process.getOutputStream().close();

				LOG.debug(">>> START --- ENVIRONMENT --- START <<<");
				Map<String, String> environment = processBuilder.environment();
				for (Map.Entry<String, String> entry : environment.entrySet()) {
					String key = entry.getKey();
					String val = entry.getValue();
					LOG.debug("Environment key: " + key + " / value: " + val);
				}
				LOG.debug(">>> END --- ENVIRONMENT --- END <<<");

				BufferedReader ibr = new BufferedReader(new InputStreamReader(process.getInputStream()));
				BufferedReader ebr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				// Standard error is read on a thread of its own while standard output is read here, so
				// a full error pipe cannot block the command.
				CompletableFuture<Void> errorReading = CompletableFuture.runAsync(() -> ebr.lines()
						.forEach(errorLine -> errorStreamBuffer.append(errorLine).append("\n\r")));

				while ((line = ibr.readLine()) != null) {
					inputStreamBuffer.append(line);
					inputStreamBuffer.append("\n\r");
				}

				errorReading.join();

				if (!"".equals(errorStreamBuffer.toString())) {
					FileUtils.copyFileToDirectory(fileToProcess, nokDir, true);
					setFilePermission(nokDir.getAbsolutePath() + File.separatorChar + fileToProcess.getName(),
							"NOKFile");

					String errmsg_filename = nokResultDirName + File.separatorChar + fileToProcess.getName();
					finalStringBuffer = new StringBuffer();

					if (!inputStreamBuffer.toString().trim().equals("")) {
						finalStringBuffer.append(inputStreamBuffer);
						finalStringBuffer.append("\n\r");
					}

					finalStringBuffer.append(errorStreamBuffer);

					String nokResultFilePath = fileToProcess.getAbsoluteFile().getParent() + File.separatorChar + errmsg_filename;
					FileUtils.write(new File(nokResultFilePath), finalStringBuffer.toString());
					setFilePermission(nokResultFilePath, "NOKResultFile");

					LOG.error("<=== S T A R T   Error message   S T A R T ===>");
					LOG.error("Error processing file:" + fileToProcess.getName());
					LOG.error(finalStringBuffer.toString());
					LOG.error("<=== E N D       Error message       E N D ===>");

				} else {
					LOG.info("Try to copy processed file: " + fileToProcess.getName());
					FileUtils.copyFileToDirectory(fileToProcess, okDir, true);
					setFilePermission(okDir.getAbsolutePath() + File.separatorChar + fileToProcess.getName(),
							"OKFile");

					LOG.info("Try to write outmsg into ok file: " + fileToProcess.getName());
					String outmsg_filename = okResultDirName + File.separatorChar + fileToProcess.getName();
					String okResultFileName = fileToProcess.getAbsoluteFile().getParent() + File.separatorChar + outmsg_filename;
					FileUtils.write(new File(okResultFileName), inputStreamBuffer.toString());
					setFilePermission(okResultFileName, "OKResultFile");

					LOG.info("File: " + fileToProcess.getName() + " successfully processed!");
					LOG.info("Process msg: " + inputStreamBuffer.toString());
				}
			} catch (IOException e) {
				LOG.fatal("IOException / Unexpected Error occured", e);
				try {
					close(br, fr);
					FileUtils.copyFileToDirectory(fileToProcess, nokDir, true);
					setFilePermission(nokDir.getAbsolutePath() + File.separatorChar + fileToProcess.getName(),
							"NOKFile");

					String errmsg_filename = nokResultDirName + File.separatorChar + fileToProcess.getName();
					finalStringBuffer = new StringBuffer();

					if (!inputStreamBuffer.toString().trim().equals("")) {
						finalStringBuffer.append(inputStreamBuffer);
						finalStringBuffer.append("\n\r");
					}
					if (!errorStreamBuffer.toString().trim().equals("")) {
						finalStringBuffer.append(errorStreamBuffer);
						finalStringBuffer.append("\n\r");
					}

					finalStringBuffer.append(e.getMessage());

					String nokResultFileName = fileToProcess.getAbsoluteFile().getParent() + File.separatorChar + errmsg_filename;
					FileUtils.write(new File(nokResultFileName), finalStringBuffer.toString());
					setFilePermission(nokResultFileName, "NOKResultFile");

					LOG.error("<=== S T A R T   Error message   S T A R T ===>");
					LOG.error("Error processing file:" + fileToProcess.getName());
					LOG.error(finalStringBuffer.toString());
					LOG.error("IOException", e);
					LOG.error("<=== E N D       Error message       E N D ===>");

				} catch (IOException e1) {
					LOG.fatal("Unexpected Error occured", e1);
				}
			} catch (Exception e) {
				LOG.fatal("Exception / Unexpected Error occured", e);
				try {
					close(br, fr);
					FileUtils.copyFileToDirectory(fileToProcess, nokDir, true);
					setFilePermission(nokDir.getAbsolutePath() + File.separatorChar + fileToProcess.getName(),
							"NOKFile");

					String errmsg_filename = nokResultDirName + File.separatorChar + fileToProcess.getName();
					finalStringBuffer = new StringBuffer();

					if (!inputStreamBuffer.toString().trim().equals("")) {
						finalStringBuffer.append(inputStreamBuffer);
						finalStringBuffer.append("\n\r");
					}
					if (!errorStreamBuffer.toString().trim().equals("")) {
						finalStringBuffer.append(errorStreamBuffer);
						finalStringBuffer.append("\n\r");
					}

					finalStringBuffer.append(e.getMessage());

					String nokResultFileName = fileToProcess.getAbsoluteFile().getParent() + File.separatorChar + errmsg_filename;
					FileUtils.write(new File(nokResultFileName), finalStringBuffer);
					setFilePermission(nokResultFileName, "NOKResultFile");

					LOG.error("<=== S T A R T   Error message   S T A R T ===>");
					LOG.error("Error processing file:" + fileToProcess.getName());
					LOG.error(finalStringBuffer.toString());
					LOG.error("IOException", e);
					LOG.error("<=== E N D       Error message       E N D ===>");

				} catch (IOException e1) {
					LOG.fatal("Unexpected Error occured", e1);
				}
			}

			LOG.info("File: " + fileToProcess + " processed.");

			if (fileToProcess.delete()) {
				LOG.info("file successfully deleted");
			} else {
				LOG.info("file could not be deleted");
			}

			LOG.info("<=== E N D       processing file       E N D ===>");
		}
	}

	private void close(BufferedReader br, FileReader fr) {
		try {
			if (br != null) {
				br.close();
			}
			if (fr != null) {
				fr.close();
			}
		} catch (Exception e) {
			LOG.error("", e);
		}
	}
}
