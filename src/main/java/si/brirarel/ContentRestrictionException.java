package si.brirarel;

/** Extend ContentRestrictionException exception. This exception is
 * to occur when MMS content restriction happened.
 */
public class ContentRestrictionException extends RuntimeException{

	/**
	 * Unchecked, so callers need not declare or catch it; catching this type also catches the
	 * size-limit subclass.
	 */
	private static final long serialVersionUID = 516136015813043499L;

	/**
     * Default constructor takes no arguments
     */

    public ContentRestrictionException() {
        super();
    }

    /**
     * Constructor that allows a specific error message to be specified
     * @param message
     */
    public ContentRestrictionException(String message) {
        super(message);
    }

    /**
     * Constructor that allows to use an underlying exception for this exception.
     * @param parent
     */
    public ContentRestrictionException(Exception parent){
        super(parent);
    }
}
