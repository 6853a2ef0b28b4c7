package at.allaza.featureengineering;

/**
 * Thrown when an instance set cannot be read or changed.
 */
public class InstanceSetException extends Exception
{
	private static final long serialVersionUID = 1L;
}
