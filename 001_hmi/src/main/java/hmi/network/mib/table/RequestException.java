package hmi.network.mib.table;

/**
 * This class represents a checked exception that is thrown when an error occurred
 * in one of the request methods
 */
public class RequestException extends Exception {
	/**
	 * Constructor of a RequestException 
	 * @param statusCode HTTP request status code 
	 */
	public RequestException(int statusCode) {
		this.statusCode = statusCode;
	}
	
	/**
	 * Get the HTTP status code
	 * @return HTTP request status code
	 */
	public int getHttpStatusCode() {
		return statusCode;
	}
	
	@Override
	public String toString() {
		return "RequestException, HTTP Status: " + statusCode; 
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof RequestException) {
			RequestException compareObj = (RequestException) obj;
			return statusCode == compareObj.statusCode;
		}
		return false;
	}
	
	private final int statusCode;
}
