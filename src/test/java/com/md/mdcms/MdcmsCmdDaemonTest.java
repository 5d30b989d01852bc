package com.md.mdcms;

import static com.md.mdcms.ChildJvm.drop;
import static com.md.mdcms.ChildJvm.read;
import static com.md.mdcms.ChildJvm.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonController;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MdcmsCmdDaemonTest {

	@TempDir
	File dir;

	/**
	 * Hands the arguments to init as jsvc does; init blocks, so it runs in a child JVM.
	 */
	public static void main(String[] args) throws Exception {
		new MdcmsCmdDaemon().init(new DaemonContext() {
			public DaemonController getController() {
				return null;
			}

			public String[] getArguments() {
				return args;
			}
		});
	}

	@Test
	void initProcessesDroppedFile() throws Exception {
		Process daemon = start(dir, Map.of(), MdcmsCmdDaemonTest.class.getName(), "start", dir + "/drops");
		try {
			drop(dir, "a.txt", "echo one\necho two\n");
			assertEquals("one\n\rtwo\n\r", read(new File(dir, "drops/okResult/a.txt")));
			assertTrue(new File(dir, "drops/ok/a.txt").isFile());
		} finally {
			daemon.destroy();
		}
	}

	@Test
	void initWithTooFewArgumentsExits1() throws Exception {
		assertEquals(1, start(dir, Map.of(), MdcmsCmdDaemonTest.class.getName(), "start").waitFor());
	}
}
