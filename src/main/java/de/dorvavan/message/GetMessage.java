package de.dorvavan.message;

/**
 * The discovery request: every gateway that receives it on UDP port 1901 answers with its
 * settings, which MessageFactory.parserGateway reads.
 */
public class GetMessage {

	/**
	 * The line break ends the command line, as in the SET requests.
	 */
	private static final String HEADER = "GET:\n";

	public String getHeader() {
		return HEADER;
	}
}
