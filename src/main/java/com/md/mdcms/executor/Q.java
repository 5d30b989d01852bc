package com.md.mdcms.executor;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Files dropped into the drops folder, oldest first. MDCMSService puts them in, the consumer takes
 * them out.
 */
class Q {

	private static Logger LOG = LogManager.getLogger(Q.class);

	private BlockingQueue<File> files = new LinkedBlockingQueue<File>();

	public void putFile(File file) {
		LOG.debug("Put file: " + file);
		files.add(file);
	}

	/**
	 * Waits until a file is there and hands it over.
	 */
	public File getFile() {
		while (true) {
			try {
				return files.take();
			} catch (InterruptedException e) {
				LOG.error("Waiting for file interrupted", e);
			}
		}
	}
}
