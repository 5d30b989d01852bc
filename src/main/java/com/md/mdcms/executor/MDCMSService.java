/*
 * Starts one consumer thread on a fresh Q. Then, until an exception ends the loop, it blocks on
 * creation events in the drops folder and queues each new file that is not a folder for that
 * consumer.
 */
package com.md.mdcms.executor;

import com.md.mdcms.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Watches the drops folder and puts each newly created file on the Q, which the consumer of this
 * OS works off on a thread of its own.
 */
public class MDCMSService extends Thread implements Constants {

	private static Logger LOG = LogManager.getLogger(MDCMSService.class);

	private String dropsFolderPath;
	private boolean isWindows;

	public MDCMSService(String dropsFolderPath, boolean isWindows) {
		this.dropsFolderPath = dropsFolderPath;
		this.isWindows = isWindows;
	}

	@Override
	public void run() {
		Q q = new Q();
		Runnable consumer = isWindows ? new ConsumerWindows(q, dropsFolderPath) : new ConsumerLinux(q, dropsFolderPath);
		new Thread(consumer).start();

		Path dropsPath = Paths.get(dropsFolderPath);
		try (WatchService watchService = FileSystems.getDefault().newWatchService()) {
			// Only creation events are registered; a later change to a file already there queues
			// nothing.
			dropsPath.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);
			LOG.info("Watching drops folder: " + dropsPath.toAbsolutePath());

			while (true) {
				WatchKey key = watchService.take();
				for (WatchEvent<?> event : key.pollEvents()) {
					// Lost events mean files that are never queued; only this log line tells of
					// them.
					if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
						LOG.error("Events lost in drops folder: " + dropsPath.toAbsolutePath());
						continue;
					}
					File droppedFile = dropsPath.resolve((Path) event.context()).toFile();
					// Folders are skipped, such as ok, nok and the result folders that sorting
					// creates inside drops.
					if (droppedFile.isDirectory()) {
						LOG.debug("Folder not queued: " + droppedFile);
					} else {
						LOG.info("New file in drops: " + droppedFile);
						q.putFile(droppedFile);
					}
				}
				// Without reset the key is no longer signalled and take would wait forever.
				key.reset();
			}
		} catch (IOException e) {
			LOG.fatal("drops folder could not be watched: " + dropsPath.toAbsolutePath(), e);
		} catch (InterruptedException e) {
			LOG.error("Watching drops folder interrupted", e);
		}
	}
}
