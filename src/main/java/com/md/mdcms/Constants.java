/*
 * Shared strings: shell launchers and command flags for each platform, separators, and the names
 * of the four work subfolders.
 */
package com.md.mdcms;

public interface Constants {
	
	String WINDOWS_CMD_EXE = "cmd.exe";
	String WINDOWS_SLASH_C = "/c";
	
	String LINUX_CMD_EXE = "/bin/bash";
	String LINUX_SLASH_C = "-c";
	
	String EMPTY_STRING = "";
	String ANDAND = " && ";
	String SLASH = "/";
	
	String okDirName = "ok";
	String okResultDirName = "okResult";
	String nokDirName = "nok";
	String nokResultDirName = "nokResult";

}
