package si.brirarel;

/** Extends ContentRestrictionException. This exception is
 * to occur when MMS exceed size restriction happened
 */
public final class ExceedMessageSizeException extends ContentRestrictionException {

	/**
	 * Final subclass, so any handler for ContentRestrictionException also receives this size-limit
	 * case.
	 */
	private static final long serialVersionUID = 6647713416796190850L;

	/**
     * Default constructor for exception, takes no arguments.
     */
    public ExceedMessageSizeException() {
        super();
    }

    /**
     * Exception constructor for the case that a string error
     * message is needed.
     * @param message
     */
    public ExceedMessageSizeException(String message) {
        super(message);
    }

}
