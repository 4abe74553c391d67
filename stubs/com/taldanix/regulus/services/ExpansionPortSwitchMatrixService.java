// Stand-in for the host's com.taldanix.regulus.services.ExpansionPortSwitchMatrixService: holds the
// switch matrix's configuration object; there is no switch matrix to apply it to.
package com.taldanix.regulus.services;

import java.io.IOException;

public class ExpansionPortSwitchMatrixService extends Service {
	public static class ConfigSet {
	}

	private ConfigSet config = new ConfigSet();

	public ConfigSet getConfigObject() {
		return config;
	}

	public ConfigSet setConfigObject(ConfigSet config) throws IOException {
		this.config = config;
		return this.config;
	}
}
