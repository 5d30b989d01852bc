package com.md.mdcms;

import com.md.mdcms.executor.MDCMSService;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Command-line entry: "start <dropsFolder> [permission]" runs the service until the process exits,
 * and "stop" exits at once.
 */
public class StartService implements Constants {
	
	private static Logger LOG = LogManager.getLogger(StartService.class);
	
	private static String CREATION_DATE_TIME = "20220217";
	
	private static boolean stop = false;
	
	private static Thread mdcmsCmdThread = null;

	public static void main(String[] args) {

		// Without arguments start logs what it needs and exits with 1.
		if (args.length == 0 || "start".equalsIgnoreCase(args[0])) {
			start(args);
			
		} else if ("stop".equalsIgnoreCase(args[0])) {
			stop(args);
			
		}
		
	}

	public static void start(String[] args) {
		
		String dropsFolderPath = "";
		
		if (args.length > 1) {
			dropsFolderPath = args[1];
			
			// This call also sets Util's static Windows flag, which setPermissionFor below depends
			// on.
			boolean isWindows = Util.environmentCheckIsWindows();
			
			// On Linux the parent of the drops folder is opened to 775, for its owner and group and
			// not for others to write, before the first log line.
			// The explicit overwrite makes this run even when no permission argument is given.
			if (!isWindows) {
				File dropsFolderFile = new File(dropsFolderPath);
				File logFolderFile = dropsFolderFile.getAbsoluteFile().getParentFile();
				String logFolderFilePath = logFolderFile.getAbsolutePath();
				System.out.println("logFolder to set permissions: " + logFolderFilePath);

				Util.setPermissionFor(logFolderFilePath, "logs directory", "775");
			}
		}
		
		LOG.info("===>>> Start service <<<===");
		LOG.info("Version creation date and time: " + CREATION_DATE_TIME);
		
		if (args.length < 2) {
			LOG.error("Not enough arguments");
			LOG.error("1) start");
			LOG.error("2) drops folder path");
			LOG.error("System exits with code 1");
			System.exit(1);
		}
		
		String permission = "";
		if (args.length >2) {
			permission = args[2];
			
			// A literal "&>" third argument is treated as no permission, so the work folders get
			// no chmod or icacls.
			if (permission.equals("&>")) {
				permission = "";
			}
		}
		
		LOG.debug("dropFolderPath: " + dropsFolderPath);
		LOG.debug("Permission is : " + permission);
		
		// Must precede createNecessaryWorkFolders, which reads the permission stored here.
		boolean isWindows = Util.environmentCheckIsWindows(permission);
		boolean created = Util.createNecessaryWorkFolders(dropsFolderPath);
		
		if (created) {
			LOG.info("Start MDCMSCmdService");
			mdcmsCmdThread = new MDCMSService(dropsFolderPath, isWindows);
			mdcmsCmdThread.start();
			LOG.info("MDCMSCmdService started");
			
			// Nothing in this method clears the flag; the loop ends only when the process exits.
			while(!stop) {
				LOG.debug("MDCMSCmdService is up and running!");
				try {
					Thread.sleep(1000*60*6); // 1000 <- one sec. 60 <- 60 sec = 1 min 6 <- 6 min 
				} catch (InterruptedException e) {
					LOG.error("Error occurred", e);
				}
			}
			System.exit(0);
		} else {
			LOG.error("Necessary folders could not be created");
			LOG.error("Service exits with code 9");
			System.exit(9);
		}
	}

	public static void stop(String[] args) {
		stop = true;
		mdcmsCmdThread = null;
		
		LOG.info("Stop service");
		LOG.info("Service exits with code 0");
		System.exit(0);
	}
}
