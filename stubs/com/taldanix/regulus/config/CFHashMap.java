// Stand-in for the host's configuration map com.taldanix.regulus.config.CFHashMap.
package com.taldanix.regulus.config;

import java.util.HashMap;
import java.util.Map;

public class CFHashMap extends HashMap<String, Object> {
	public CFHashMap(Map<String, Object> map) {
		super(map);
	}
}
