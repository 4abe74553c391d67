// Stand-in for the host's interface com.taldanix.regulus.amps.AMPSDomainListener: told of each AMPS domain that appears.
package com.taldanix.regulus.amps;

public interface AMPSDomainListener {
	void domainAdded(AMPSDomain newDomain);
}
