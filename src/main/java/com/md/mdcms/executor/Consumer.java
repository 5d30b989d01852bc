package com.md.mdcms.executor;

import com.md.mdcms.Constants;
import com.md.mdcms.Util;

import java.io.File;

/**
 * What ConsumerLinux and ConsumerWindows share: the queue, the ok and nok folders and the command
 * being run.
 */
abstract class Consumer implements Constants {

	protected Q q;
	protected String command = EMPTY_STRING;
	protected int executionCounter = 0;
	protected File okDir;
	protected File nokDir;

	public Consumer(Q q, String dropsFolderPath) {
		this.q = q;
		this.okDir = new File(dropsFolderPath + File.separatorChar + okDirName);
		this.nokDir = new File(dropsFolderPath + File.separatorChar + nokDirName);
	}

	protected void setFilePermission(String path, String logComment) {
		Util.setPermissionFor(path, logComment);
	}
}
