package uk.dorratra.dinkeydongle;

/**
 * Exceptions thrown and caught as a result of running DinkeyChange methods.
 */
public class DinkeyChangeException extends Exception {
	/**
	 * Both fields stay 0 when the (message, cause) constructor is used, which covers failures on
	 * the Java side such as resolving a path.
	 */
	private int error = 0;
	private int extendedError = 0;
	
	/**
	 * @return the error return value from a DC method
	 */
	public int getError() {
		return error;
	}
	
	/**
	 * @return the extended error value from a DC method
	 */
	public int getExtendedError() {
		// Some calls always pass 0 here because their native function reports no extended error.
		return extendedError;
	}
	
	/**
	 * Constructs an exception with a message and a cause.
	 * @param message descriptive message to accompany the exception
	 * @param cause the throwable that caused this exception
	 */
	public DinkeyChangeException(String message, Throwable cause) {
		super(message, cause);
	}
	
	/**
	 * Constructs an exception with a message, a cause and the error return information from the native library.
	 * @param message descriptive message to accompany the exception
	 * @param cause the throwable that caused this exception
	 * @param error the error return from the DC method used
	 * @param extendedError the extended error return from the DC method used
	 */
	public DinkeyChangeException(String message, Throwable cause, int error, int extendedError) {
		super(message, cause);
		this.error = error;
		this.extendedError = extendedError;
	}
	
	/**
	 * Constructs an exception with a message and the error return information from the native library.
	 * @param message descriptive message to accompany the exception
	 * @param error the error return from the DC method used
	 * @param extendedError the extended error return from the DC method used
	 */
	public DinkeyChangeException(String message, int error, int extendedError) {
		// This constructor has no cause, so getCause() returns null and only the error codes
		// describe the failure.
		super(message);
		this.error = error;
		this.extendedError = extendedError;
	}
}
