/*
 * Static helpers that detect the operating system, create the drops folder with its ok, okResult,
 * nok and nokResult subfolders, and apply a permission to folders. The permission is applied by
 * running icacls on Windows or chmod -R elsewhere. environmentCheckIsWindows(String) must run
 * first, because it records the permission and the OS flag in static fields that setPermissionFor
 * reads later. createNecessaryWorkFolders calls setPermissionFor on the drops folder's parent and
 * on each folder it creates. The state is class-wide, so each later call sees whatever the last
 * environment check stored.
 */
package com.md.mdcms;

import com.md.mdcms.executor.MDCMSService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Util implements Constants {

	/**
	 * Logs under the MDCMSService category, so these lines appear with that service's output.
	 */
	private static Logger LOG = LogManager.getLogger(MDCMSService.class);
	
	private static final String OS = "OS";
	private static final String WINDOWS = "windows";
	
	/**
	 * Only ever set to true; until an environment check finds a Windows OS value, setPermissionFor
	 * builds chmod commands.
	 */
	private static boolean isWindows = false;
	private static String permission = "";
	/**
	 * Becomes true on the first non-empty permission and is never reset here.
	 */
	private static boolean doSetPermission = false;
	
	/**
	 * Reads the OS environment variable; a value starting with windows in any case, such as
	 * Windows_NT, marks the platform as Windows. Unlike the overload, it leaves the stored
	 * permission untouched.
	 */
	public static boolean environmentCheckIsWindows() {

		Map<String, String> environment = System.getenv();
		
		String os = environment.get(OS);
		
		if ((os != null) && (os.toLowerCase().startsWith(WINDOWS))) {
			isWindows = true;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Stores the permission for later setPermissionFor calls; any non-empty value turns permission
	 * setting on, and an empty one leaves the flag as it was.
	 */
	public static boolean environmentCheckIsWindows(String permission) {
		
		Util.permission = permission;
		
		if (!permission.equals("")) {
			doSetPermission = true;
		}
		
		Map<String, String> environment = System.getenv();
		
		// only the variable names are logged, values may hold secrets
		for (String key : environment.keySet()) {
			LOG.debug("Key: " + key);
		}
		
		String os = environment.get(OS);
		
		if ((os != null) && (os.toLowerCase().startsWith(WINDOWS))) {
			isWindows = true;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns false if the drops, ok, nok or nokResult folder is missing and cannot be made; a
	 * failure on okResult is only logged and creation goes on. Folders that already exist get no
	 * permission command; only new folders and the parent folder do.
	 */
	public static boolean createNecessaryWorkFolders(String dropsFolderPath) {
		
		File dropsFolderFile = new File(dropsFolderPath);
		
		// For a relative path such as drops run from /opt/app, the parent is /opt/app, the working
		// directory.
		String jarFolderPath = dropsFolderFile.getAbsoluteFile().getParent();
		
		setPermissionFor(jarFolderPath, "mdcmscmd directory");
		
		File dropDir = new File(dropsFolderPath);
		
		if (!dropDir.exists()) {
			LOG.info("Create drops directory: " + dropDir.getAbsolutePath());
			// mkdirs also makes any missing parents, but only the drops folder itself is then
			// given a permission.
			boolean result = dropDir.mkdirs();
			
			if (!result) {    
				LOG.error("drops directory could not be created: " + dropDir.getAbsolutePath());
				return false;
		    } else {
		    	LOG.info("drops directory created: " + dropDir.getAbsolutePath());
		    	setPermissionFor(dropDir.getAbsolutePath(), "drops directory");
		    }
		} else {
			LOG.info("drops exists: " + dropDir.getAbsolutePath());
		}
		
		File okDir = new File(dropsFolderPath + File.separatorChar + okDirName);
		
		if (!okDir.exists()) {
			LOG.info("Create ok directory: " + okDir.getAbsolutePath());
			boolean okResult = okDir.mkdirs();
			
			if (!okResult) {    
				LOG.error("ok directory could not be created: " + okDir.getAbsolutePath());
				return false;
		    } else {
		    	LOG.info("ok directory created: " + okDir.getAbsolutePath());
		    	setPermissionFor(okDir.getAbsolutePath(), "drops/ok directory");
		    }
		} else {
			LOG.info("okDir exists: " + okDir.getAbsolutePath());
		}
		
		File okResultDir = new File(dropsFolderPath + File.separatorChar + okResultDirName);
		
		if (!okResultDir.exists()) {
			boolean okResultResult = okResultDir.mkdirs();
			
			if (okResultResult) {    
				LOG.info("okResult directory created: " + okResultDir.getAbsolutePath());
		    	setPermissionFor(okResultDir.getAbsolutePath(), " drops/okResult directory");
		    } else {    
		    	LOG.error("okResult directory could not be created: " + okResultDir.getAbsolutePath());
		    }
		} else {
			LOG.debug("okResultDir exists: " + okResultDir.getAbsolutePath());
		}
		
		File nokDir = new File(dropsFolderPath + File.separatorChar + nokDirName);
		
		if (!nokDir.exists()) {
			LOG.info("Create nok directory: " + nokDir.getAbsolutePath());
			boolean nokResult = nokDir.mkdirs();
			
			if (!nokResult) {    
				LOG.error("nok directory could not be created: " + nokDir.getAbsolutePath());
				return false;
		    } else {
		    	LOG.info("nok directory created: " + nokDir.getAbsolutePath());
		    	setPermissionFor(nokDir.getAbsolutePath(), "dropd/nok directory");
		    }
		} else {
			LOG.info("nokDir exists: " + nokDir.getAbsolutePath());
		}
		
		File nokResultDir = new File(dropsFolderPath + File.separatorChar + nokResultDirName);
		
		if (!nokResultDir.exists()) {
			boolean nokResultResult = nokResultDir.mkdirs();
			
			if (!nokResultResult) {    
				LOG.error("nokResult directory could not be created: " + nokResultDir.getAbsolutePath());
				return false;
		    } else {
		    	LOG.info("nokResult directory created: " + nokResultDir.getAbsolutePath());
		    	setPermissionFor(nokResultDir.getAbsolutePath(), " drops/nokResult directory");
		    }
		} else {
			LOG.info("nokResultDir exists: " + nokResultDir.getAbsolutePath());
		}

		return true;
	}
	
	/**
	 * Uses the permission stored by environmentCheckIsWindows(String), and does nothing unless
	 * that stored a non-empty one.
	 */
	public static void setPermissionFor(String folderPath, String logComment) {
		setPermissionFor(folderPath, logComment, "");
	}
	
	public static void setPermissionFor(String folderPath, String logComment, String permissionOverwrite) {

		// A non-empty overwrite runs the command even with no stored permission; for example,
		// overwrite 775 on Linux runs chmod -R 775 on the path, while both empty does nothing.
		if (doSetPermission || (!permissionOverwrite.equals(""))) {
			
			String permissionToUse = permissionOverwrite.equals("") ? permission : permissionOverwrite;
			
			LOG.debug("Give permission " + permissionToUse + " to " + logComment +":" + folderPath);
			
			String permissionCmd = null;
			ProcessBuilder processBuilder = null;
			// arguments are passed directly, without a shell, so paths with spaces or shell characters stay intact
			if (isWindows) {
				// The string form is only for the log line below; the process runs from the
				// argument list.
				permissionCmd = "icacls \"" + folderPath + "\" /grant System:(" + permissionToUse + ")";
				processBuilder = new ProcessBuilder("icacls", folderPath, "/grant", "System:(" + permissionToUse + ")");
			} else {
				permissionCmd = "chmod -R " + permissionToUse + " " + folderPath;
				processBuilder = new ProcessBuilder("chmod", "-R", permissionToUse, folderPath);
			}
			LOG.warn("Run permissionCmd on "+(isWindows ? "Windows:" : "Linux:") +permissionCmd);
			
			try {
				Process process = processBuilder.start();
				StringBuffer inputStreamBuffer = new StringBuffer();
				StringBuffer errorStreamBuffer = new StringBuffer();
				BufferedReader ibr = new BufferedReader(new InputStreamReader(process.getInputStream()));
				BufferedReader ebr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
				String line = null;
				// Standard error is read on a thread of its own while standard output is read here, so
				// a full error pipe cannot block the command.
				CompletableFuture<Void> errorReading = CompletableFuture.runAsync(() -> ebr.lines()
						.forEach(errorLine -> errorStreamBuffer.append(errorLine).append("\n\r")));
				while((line = ibr.readLine()) != null) {
					inputStreamBuffer.append(line).append("\n\r");
				}
				// Waits for the error reader so the error text is complete before it is logged.
				errorReading.join();
				LOG.warn("IS: " + inputStreamBuffer.toString());
				LOG.error("ES: " +  errorStreamBuffer.toString());
				// Failure is judged only by text on standard error.
				if (errorStreamBuffer.length() > 0) {
					LOG.error("Something went wrong setting permission for file: " +folderPath);	
				}
			} catch (IOException | CompletionException e) {
				LOG.fatal("IOException / Unexpected Error occured", e);
				LOG.fatal("setPermission problem for script: " + permissionCmd, e);
				LOG.error("Something went wrong setting permission for file: " +folderPath);
			}
			// Logged after every attempt, even after the error lines above, so it alone does not
			// mean success.
			LOG.info("OK setting permission for file: " +folderPath);
		}
	}
}
