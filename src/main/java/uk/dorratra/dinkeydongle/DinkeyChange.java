package uk.dorratra.dinkeydongle;

import java.io.File;
import java.io.IOException;

/**
 * Interface to DCJava native library that provides Dinkey Change functionality in Java.
 */
public class DinkeyChange {
    /**
     * All members are static, so this throws even if the constructor is reached by reflection.
     */
    private DinkeyChange() {
        throw new AssertionError("Class DinkeyChange cannot be instantiated");
    }
	/**
	 * Each native call returns 0 on success and any other value as an error code. Its other
	 * results come back through the static fields below, not the return value.
	 */
	private static native int DCGetInfo(int which_type, int which_model, String product_code);
	private static native int DCGetDiagnosticInfo(String output_filename);
	private static native int DCDoUpdateCodeString(String codestring);
	private static native int DCDoUpdateCodeFromFile(String filepath);
	private static native int DCRestoreDinkeyFDLite();
	private static native int DCGetMachineID();
	private static native int DCDownloadTempSoftwareKey(long machine_id);
	private static native int DCDownloadDemoSoftwareKey(long machine_id, String product_code, int sw_key_model);
	
	public final static int MAX_USB_DEVICES = 128;
	public final static int MAX_PRODCODE_LEN = 8;
	

	/** 
	 * <b>DCGetInfo parameter used with <code>which_type</code>:</b> Will enumerate Dinkey Professional keys.
	 */
	public final static int TYPE_MASK_PRO = 0x0001;
	
	/** 
	 * <b>DCGetInfo parameter used with <code>which_type</code>:</b> Will enumerate Dinkey FD keys.
	 */
	public final static int TYPE_MASK_FD = 0x0002;
	
	/** 
	 * <b>DCGetInfo parameter used with <code>which_type</code>:</b> Will enumerate Dinkey Professional keys and Dinkey FD keys.
	 */
	public final static int TYPE_MASK_ALL = 0x0003;
	
	
	/**
	 * The first of these properties that is present decides the answer, even when a later one
	 * would disagree.
	 */
	private static boolean is64Bit() {
		// check the sun.arch.data.model property
		String sunarch64 = System.getProperty("sun.arch.data.model");
		if (sunarch64 != null) {
			return "64".equals(sunarch64);
		}
		
		// check the com.ibm.vm.bitmode property
		String ibmbitmode = System.getProperty("com.ibm.vm.bitmode");
		if (ibmbitmode != null) {
			return "64".equals(ibmbitmode);
		}
		
		// check for _64 in the java.vm.version property
		String vmversion = System.getProperty("java.vm.version");
		if (vmversion != null) {
			return vmversion.contains("_64");
		}
		
		// With no property to go on, the 32-bit library DCJava is loaded.
		return false;
	}

	/**
     * <b>DCGetInfo parameter used with <code>which_model</code>:</b> Will enumerate
     * Dinkey Professional Lite keys.
     */
    public final static int MODEL_MASK_LITE = 0x0001;

    /**
     * <b>DCGetInfo parameter used with <code>which_model</code>:</b> Will enumerate
     * Dinkey Professional Plus keys.
     */
    public final static int MODEL_MASK_PLUS = 0x0002;

    /**
     * <b>DCGetInfo parameter used with <code>which_model</code>:</b> Will enumerate
     * Dinkey Professional Net keys.
     */
    public final static int MODEL_MASK_NET = 0x0004;

    /**
     * <b>DCGetInfo parameter used with <code>which_model</code>:</b> Will enumerate
     * all Dinkey Professional keys.
     */
    public final static int MODEL_MASK_ALL = MODEL_MASK_LITE | MODEL_MASK_PLUS
            | MODEL_MASK_NET;

    /**
     * <b>DCGetInfo parameter used with <code>which_model</code>:</b> Will enumerate
     * Dinkey Professional Plus and Dinkey Professional Net keys.
     */
    public final static int MODEL_MASK_DEFAULT = MODEL_MASK_PLUS
            | MODEL_MASK_NET;

	// for download model
    public final static int SWKEY_MODEL_DEFAULT = -1;
    /**
     * These are plain model numbers passed as the sw_key_model argument, not bit masks like
     * MODEL_MASK_*, so they must not be ORed together.
     */
    public final static int SWKEY_MODEL_PRO_LITE = 0;
    public final static int SWKEY_MODEL_PRO_PLUS = 1;
    public final static int SWKEY_MODEL_PRO_NET = 2;
    public final static int SWKEY_MODEL_FD_LITE = 3;
    public final static int SWKEY_MODEL_FD_PLUS = 4;
    public final static int SWKEY_MODEL_FD_NET = 5;

	/**
	 * Nothing in Java assigns these fields after start-up, so they hold whatever the native
	 * library last wrote. Each value is only valid straight after the call that set it, and every
	 * call overwrites the shared values.
	 */
	private static int extendedError = 0;
	private static int confirmationCode;
	private static long machineID;

	// number of dongles found
	private static int numberFound=0;

	// arrays of dongle details
	private static int[] types;
	private static int[] models;
	private static String[] productCodes;
	private static long[] dongleNumbers;
	private static int[] updateNumbers;
	
	/**
	 * Returns the number of dongles that are entitled for the criteria entered.
	 * This method must be preceded by a call to getDongles().
	 * @return the number of dongles that are entitled
	 */
	public static int getNumberFound() {
		return numberFound;
	}
	
    /**
     * Calls DCGetInfo() and returns all dongles that are entitled for the
     * criteria entered.
     * 
     * @return an array of Dongle objects representing the dongle details read
     *         from the native code after a call to DCGetInfo().
     */
	public static DongleToChange[] getDongles(int type, int model, String productCode) throws DinkeyChangeException {
		// Replacing null means the native side is always handed a String object.
		if (productCode == null) {
			productCode = "";
		}
		int err_num = DCGetInfo(type, model, productCode);
		
		if (err_num != 0) {
			// No extended error is reported for this call, so 0 is passed in its place.
			throw new DinkeyChangeException("Error retrieving dongle information", err_num, 0);
		}
		
        // DCGetInfo fills numberFound and the parallel arrays, which must hold at least
        // numberFound entries each. If none are found, an empty array is returned.
        DongleToChange[] dongles = new DongleToChange[numberFound];
        for (int i = 0; i < numberFound; i++) {
            dongles[i] = new DongleToChange(types[i], models[i],
                    productCodes[i], dongleNumbers[i], updateNumbers[i]);
        }

		return dongles;
	}
	
    /**
     * Updates the dongle with the details of an update code.
     * 
     * @param updatecode the update code to apply
     * @throws DinkeyChangeException if the error returned from the native code is not zero (success)
     * @return the confirmation code returned by the native code
     */
	public static int applyUpdate(String updatecode) throws DinkeyChangeException {
		int err_num = DCDoUpdateCodeString(updatecode);
		
		if (err_num != 0) {
			throw new DinkeyChangeException("Error applying update code", null, err_num, extendedError);
		}
		
		return confirmationCode;
	}
	
    /**
     * Updates the dongle with the details of an update code read from a file.
     * 
     * @param updatecodefile the file containing the update code
     * @throws DinkeyChangeException if the file path could not be determined or
     *         the error returned from the native code is not zero (success)
     * @return the confirmation code returned by the native code
     */
	public static int applyUpdate(File updatecodefile) throws DinkeyChangeException {
		int err_num;
		String updatecodepath;
		try {
			// A relative path is resolved against the working directory here, so the native
			// library always receives the full path.
			updatecodepath = updatecodefile.getCanonicalPath();
		} catch (IOException e) {
			// Path failures carry the IOException as their cause and leave the error codes at 0.
			throw new DinkeyChangeException("Error determining path to update code file", e);
		}
		
		err_num = DCDoUpdateCodeFromFile(updatecodepath);
		
		if (err_num != 0) {
			throw new DinkeyChangeException("Error applying update code from " + updatecodepath, null, err_num, extendedError);
		}
		
		return confirmationCode;
	}

    /**
     * Writes diagnostic information from the dongle to a file for technical support.
     * 
     * @param outputfile the path and file name to write the diagnostic file to.
     * @throws DinkeyChangeException if the error returned from the native code is not zero (success)
     * @return the full path to the file actually written
     */
	public static String writeDiagnosticsToFile(String outputfile) throws DinkeyChangeException {
		return writeDiagnosticsToFile(new File(outputfile));
	}
	
	
    /**
     * Writes diagnostic information from the dongle to a file for technical support.
     * A .dlpf extension is appended if the path does not already end with it.
     * 
     * @param outputfile the file to write the diagnostic information to.
     * @throws DinkeyChangeException if the error returned from the native code is not zero (success)
     * @return the full path to the file actually written.
     */
	public static String writeDiagnosticsToFile(File outputfile) throws DinkeyChangeException {
		int err_num;
		String outputfilepath;
		try {
			outputfilepath = outputfile.getCanonicalPath();
		} catch (IOException e) {
			throw new DinkeyChangeException("Error determining path to output file", e);
		}
		
		// The match is case-sensitive: "diag" becomes "diag.dlpf", and "diag.DLPF" becomes
		// "diag.DLPF.dlpf".
		if (!outputfilepath.endsWith(".dlpf")) {
			outputfilepath += ".dlpf";
		}
		
		err_num = DCGetDiagnosticInfo(outputfilepath);
		
		if (err_num != 0) {
			throw new DinkeyChangeException("Error writing diagnostics to " + outputfilepath, null, err_num, 0);
		}
		
		// The caller gets the canonical path with the extension added, which may differ from the
		// argument.
		return outputfilepath;
	}

	
	/**
	 * Restores a dongle to a Dinkey FD Lite. Calling this method will
	 * cause a dongle that was already a Dinkey FD Lite to erase all
	 * user data.
	 * 
     * @throws DinkeyChangeException if the error returned from the native code is not zero (success)
	 */
	public static void restoreDinkeyFDLite() throws DinkeyChangeException {
		int err_num = DCRestoreDinkeyFDLite();
		
		if (err_num != 0) {
			throw new DinkeyChangeException("Error restoring Dinkey FD Lite", null, err_num, 0);
		}
	}
	
	
	/**
	 * Returns the machine ID, which is used by the web download service 
	 * to create software keys.
	 * 
     * @throws DinkeyChangeException if the error returned from the native code is not zero (success)
     * @return the machine ID as a long value
	 */
	public static long getMachineID() throws DinkeyChangeException {
		int err_num = DCGetMachineID();
		
		if (err_num != 0) {
			throw new DinkeyChangeException("Error getting the machine ID", null, err_num, extendedError);
		}
		
		// The native call writes this field. The return value of DCGetMachineID is only the error
		// code.
		return machineID;
	}
	
	/**
	 * Requests a temporary (software) key from the web download service.
	 * 
	 * @throws DinkeyChangeException if the error returned from the native code is not zero (success)
	 */
	public static void downloadTempSoftwareKey() throws DinkeyChangeException {
		// populate machineID via the native library
		getMachineID();

		// getMachineID throws on failure, so this line only runs after the ID has just been read
		// again.
		int err_num = DCDownloadTempSoftwareKey(machineID);
		
		if (err_num != 0) {
			throw new DinkeyChangeException("Error downloading temporary software key", null, err_num, extendedError);
		}
	}
	
	/**
	 * Requests a demo software key from the web download service.
	 * 
     * @param productCode the product code to download
     * @param modelHint the model of software key, one of the SWKEY_MODEL_* constants
	 * @throws DinkeyChangeException if the error returned from the native code is not zero (success)
	 */
	public static void downloadDemoSoftwareKey(String productCode, int modelHint) throws DinkeyChangeException {
        // populate machineID via the native library
        getMachineID();

		// modelHint is passed through unchecked. SWKEY_MODEL_DEFAULT sends -1.
		int err_num = DCDownloadDemoSoftwareKey(machineID, productCode, modelHint);
		
		if (err_num != 0) {
			throw new DinkeyChangeException("Error downloading demo software key", null, err_num, extendedError);
		}
	}
	
	/**
	 * Requests a software key from the web download service.
	 * 
	 * <p>Currently, it just calls downloadTempSoftwareKey().</p>
	 */
	public static void downloadSoftwareKey() throws DinkeyChangeException {
		downloadTempSoftwareKey();
	}
	
	static {
		// This runs when the class is first initialized, before any native method can be called.
		// If the library is not on java.library.path, System.loadLibrary throws
		// UnsatisfiedLinkError.
		String libname = "DCJava";
		if (is64Bit()) {
			libname = "DCJava64";
		}
		
		System.loadLibrary(libname);
	}
}
