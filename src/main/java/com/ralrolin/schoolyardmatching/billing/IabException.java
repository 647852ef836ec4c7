package com.ralrolin.schoolyardmatching.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To determine what went wrong, call getResult() to get and inspect the
 * IabResult object. The IabResult will contain some error details.
 */
@SuppressWarnings("serial")
public class IabException extends Exception {
	IabResult mResult; 
	public IabException(IabResult r) {
		this(r, null);
	}
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}
	/**
	 * All constructors end here, so the exception message is always the result's message and
	 * getResult returns that same result.
	 */
	public IabException(IabResult r, Exception cause)	{
		super(r.getMessage(), cause);
		mResult = r;
	}
	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}
	
	/** Returns the IabResult (error) that this exception signals. */
	public IabResult getResult()	{
		return mResult;
	}
}
