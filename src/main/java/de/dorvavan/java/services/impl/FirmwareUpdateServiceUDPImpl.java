package de.dorvavan.java.services.impl;

/**
 * Pushes the gateway firmware aio.hex as "FWU:" packets: the UDP command service with its
 * defaults.
 */
public class FirmwareUpdateServiceUDPImpl extends FirmwareUpdateServiceUDPCMDImpl {

	/**
	 * Hands the command service null, which leaves it to the defaults the class comment names.
	 */
	public FirmwareUpdateServiceUDPImpl() {
		super(null);
	}
}
