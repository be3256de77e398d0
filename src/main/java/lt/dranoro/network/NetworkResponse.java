package lt.dranoro.network;

/**
 * Holds the response to a network request.
 */
public class NetworkResponse {
	
	/**
	 * HTTP status code or a local code.
	 */
	private int statusCode;

	/**
	 * Text description of the status code.
	 */
	private String statusMessage;

	/**
	 * HTTP response entity or null.
	 */
	private byte[] buffer;
	
	/**
	 * Creates a successful local response with status code 200.
	 * 
	 * @param buffer
	 *            response content.
	 */
	public NetworkResponse(byte[] buffer) {
		// Delegating with true sets code 200 and "OK" before the buffer is stored.
		this(true);
		setContentBuffer(buffer);
	}
	
	/**
	 * Initializes with a local status code. If success = true then success code
	 * is set (200), otherwise local dummy-code.
	 * 
	 * @param success
	 */
	public NetworkResponse(boolean success) {
		if (success) {
			statusCode = 200;
			statusMessage = "OK";
		} else {
			// 999 is a local code outside the 100-599 HTTP status range, so a failure built here
			// cannot be mistaken for a server response.
			statusCode = 999;
			statusMessage = "FAILURE";
		}
	}

	/**
	 * Creates an instance with the specified information.
	 * 
	 * @param statusCode
	 *            HTTP status code
	 * @param statusMessage
	 *            HTTP status message.
	 * @param buffer
	 *            response content.
	 */
	public NetworkResponse(int statusCode, String statusMessage, byte[] buffer) {
		super();
		setStatusCode(statusCode);
		setStatusMessage(statusMessage);
		setContentBuffer(buffer);
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public byte[] getContentBuffer() {
		return buffer;
	}

	public void setContentBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public boolean isValid() {
		// Only exactly 200 counts as valid; other 2xx codes such as 204 return false.
		return statusCode == 200;
	}
	
	/** Returns a string representation of the object. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Status code: " + getStatusCode() + "\n");
		sb.append("Status message: " + getStatusMessage() + "\n");
		sb.append("Content: ");
		if (getContentBuffer() != null) {
			// Bytes are decoded with the platform default charset.
			sb.append(new String(getContentBuffer()));
		} else {
			sb.append("null");
		}
		return sb.toString();
	}
}
