/*
 * Starts StartService in a child JVM working in the test's temp folder, drops files into its drops
 * folder and checks the copies, result files, log and exit codes it leaves.
 */
package com.md.mdcms;

import static com.md.mdcms.ChildJvm.drop;
import static com.md.mdcms.ChildJvm.read;
import static com.md.mdcms.ChildJvm.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartServiceTest implements Constants {

	@TempDir
	File dir;

	private Process service;

	/**
	 * The service runs until killed, so each test ends its child JVM here.
	 */
	@AfterEach
	void stopService() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	void sortsDroppedFilesIntoOkAndNok() throws Exception {
		service = start(dir, Map.of(), "com.md.mdcms.StartService", "start", dir + "/drops");
		// The blank line is skipped, so only two commands run.
		File ok = drop(dir, "a.txt", "echo one\n\necho two\n");
		drop(dir, "b.txt", "ls /no/such/dir\n");
		// An empty file ends in nok, with just the exception message as its result.
		drop(dir, "c.txt", "");
		// cat ends at once only because the child's input is closed, and the flood on standard
		// error must be read beside standard output or the child would stall.
		drop(dir, "d.txt", "cat\nseq 20000 >&2\necho done\n");

		assertEquals("one\n\rtwo\n\r", read(new File(dir, "drops/okResult/a.txt")));
		assertTrue(new File(dir, "drops/ok/a.txt").isFile());
		assertFalse(ok.exists());
		assertTrue(read(new File(dir, "drops/nokResult/b.txt")).contains("/no/such/dir"));
		assertTrue(new File(dir, "drops/nok/b.txt").isFile());
		assertEquals("Sent file is empty", read(new File(dir, "drops/nokResult/c.txt")));
		assertTrue(new File(dir, "drops/nok/c.txt").isFile());
		assertTrue(read(new File(dir, "drops/nokResult/d.txt")).startsWith("done\n\r\n\r1\n\r"));
		assertFalse(Files.getPosixFilePermissions(dir.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	void runsShellScriptUnderRelativeDropsFolderWithPermission() throws Exception {
		// A relative drops path resolves against the child's working folder, which start sets to
		// dir.
		service = start(dir, Map.of(), "com.md.mdcms.StartService", "start", "drops", "775");
		drop(dir, "s.sh", "#!/bin/sh\necho from script\n");

		assertEquals("from script\n\r", read(new File(dir, "drops/okResult/s.sh")));
	}

	@Test
	void runsCommandsThroughCmdExeOnWindows() throws Exception {
		// The stubs folder is put ahead of the usual PATH, so commands found there are run first.
		String path = new File("stubs").getAbsolutePath() + File.pathSeparator + System.getenv("PATH");
		service = start(dir, Map.of("OS", "Windows_NT", "PATH", path), "com.md.mdcms.StartService", "start",
				dir + "/drops", "F");
		drop(dir, "w.txt", "echo one\n\necho two\n");
		drop(dir, "x.txt", "ls /no/such/dir\n");
		drop(dir, "y.txt", "cat\nseq 20000 >&2\necho done\n");

		assertEquals("one\n\rtwo\n\r", read(new File(dir, "drops/okResult/w.txt")));
		assertTrue(new File(dir, "drops/ok/w.txt").isFile());
		assertTrue(read(new File(dir, "drops/nokResult/x.txt")).contains("/no/such/dir"));
		assertTrue(read(new File(dir, "drops/nokResult/y.txt")).startsWith("done\n\r\n\r1\n\r"));
		// The extra argument F shows up in the log as what was granted to System on the ok folder.
		assertTrue(read(new File(dir, "service.log")).contains("granted System:(F) on " + dir + "/drops/ok"));
	}

	@Test
	void exitsWithItsCodes() throws Exception {
		assertEquals(1, start(dir, Map.of(), "com.md.mdcms.StartService", "start").waitFor());
		assertTrue(read(new File(dir, "service.log")).contains("Not enough arguments"));

		new File(dir, "plain").createNewFile();
		// Drops below a plain file cannot be made, which exits with 9; stop exits with 0.
		assertEquals(9, start(dir, Map.of(), "com.md.mdcms.StartService", "start", dir + "/plain/drops").waitFor());
		assertEquals(0, start(dir, Map.of(), "com.md.mdcms.StartService", "stop").waitFor());
	}
}
