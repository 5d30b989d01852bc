package com.md.mdcms;

import static com.md.mdcms.ChildJvm.drop;
import static com.md.mdcms.ChildJvm.read;
import static com.md.mdcms.ChildJvm.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MdcmsCmdDaemonTest {

	@TempDir
	File dir;

	/**
	 * Hands the arguments to init on a thread of its own, as a daemon host does, and calls stop from
	 * the main thread once a line comes in; init exits, so it runs in a child JVM.
	 */
	public static void main(String[] args) throws Exception {
		MdcmsCmdDaemon daemon = new MdcmsCmdDaemon();
		new Thread(() -> {
			try {
				daemon.init(new DaemonContext() {
					public DaemonController getController() {
						return null;
					}

					public String[] getArguments() {
						return args;
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		System.in.read();
		daemon.stop();
	}

	@Test
	void initProcessesDroppedFileUntilStopped() throws Exception {
		Process daemon = start(dir, Map.of(), MdcmsCmdDaemonTest.class.getName(), "start", dir + "/drops");
		try {
			drop(dir, "a.txt", "echo one\necho two\n");
			assertEquals("one\n\rtwo\n\r", read(new File(dir, "drops/okResult/a.txt")));
			assertTrue(new File(dir, "drops/ok/a.txt").isFile());

			daemon.getOutputStream().write('\n');
			daemon.getOutputStream().flush();
			assertTrue(daemon.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, daemon.exitValue());
		} finally {
			daemon.destroy();
		}
	}

	@Test
	void initWithTooFewArgumentsExits1() throws Exception {
		assertEquals(1, start(dir, Map.of(), MdcmsCmdDaemonTest.class.getName(), "start").waitFor());
	}
}
