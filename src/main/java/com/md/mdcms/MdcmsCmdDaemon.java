/*
 * Runs the command service as a Commons Daemon. init reads the drops folder path and an optional
 * permission from the daemon arguments, then prepares the work folders through Util. It then
 * starts an MDCMSService thread and holds the calling thread in a six-minute sleep loop until stop
 * sets the flag. stop interrupts that loop and waits up to one second for the service thread,
 * after which init ends the process with exit code 0.
 */
package com.md.mdcms;

import com.md.mdcms.executor.MDCMSService;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MdcmsCmdDaemon implements Daemon, Constants {
	
	private static Logger LOG = LogManager.getLogger(MdcmsCmdDaemon.class);

	private static Thread mdcmsCmdThread = null;
	/**
	 * stop runs while init is still looping, so it comes from another thread; volatile makes this
	 * write visible to that loop.
	 */
	private volatile boolean stopped = false; 
	private Thread initThread = null;
	private boolean lastOneWasATick = false;

	@Override
	public void init(DaemonContext daemonContext) 
			throws DaemonInitException, Exception {
		
		String[] args = daemonContext.getArguments();
		
		LOG.info("Start service");
		
		// args[0] is the start word and args[1] the drops folder; with fewer than two arguments
		// the process ends with exit code 1.
		if (args.length < 2) {
			LOG.error("Not enough arguments");
			LOG.error("1) start");
			LOG.error("2) drops folder path");
			LOG.error("System exits with code 1");
			System.exit(1);
		}
		
		String dropsFolderPath = args[1];
		
		String permission = "";
		// A third argument is the permission to apply; left empty, Util does not turn permission
		// setting on.
		if (args.length >2) {
			permission = args[2];
		}
		
		// Must run before folder creation: it stores the permission and the OS flag that
		// setPermissionFor reads while the folders are made.
		boolean isWindows = Util.environmentCheckIsWindows(permission);
		boolean created = Util.createNecessaryWorkFolders(dropsFolderPath);
		
		if (created) {
			LOG.info("Start MDCMSCmdService");
			mdcmsCmdThread = new MDCMSService(dropsFolderPath, isWindows);
			mdcmsCmdThread.start();
			LOG.info("MDCMSCmdService started");
			
			// Kept so stop can interrupt this thread's sleep.
			initThread = Thread.currentThread();
			while(!stopped) {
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

	@Override
	public void start() throws Exception {
		LOG.debug("start mdcmsCmdThread.start()");
		mdcmsCmdThread.start();
	}

	@Override
	public void stop() throws Exception {
		LOG.debug("stop mdcmsCmdThread.join(1000)");
		stopped = true;
		// Wakes init from its six-minute sleep, so it sees stopped at once.
		initThread.interrupt();
		try {
			// Waits at most one second; init still calls System.exit(0) whether or not the service
			// thread has ended.
			mdcmsCmdThread.join(1000L);
		} catch (InterruptedException e) {
			LOG.fatal(e.getMessage());
		}
	}

	@Override
	public void destroy() {
		// Only drops the reference; nothing here stops the thread.
		mdcmsCmdThread = null;
	}
}
