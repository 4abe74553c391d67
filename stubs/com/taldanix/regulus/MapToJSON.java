// Stand-in for the host's helper com.taldanix.regulus.MapToJSON: a map as JSON through jackson-jr, any
// value that is not JSON already written as its text.
package com.taldanix.regulus;

import com.fasterxml.jackson.jr.ob.JSON;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapToJSON {
	private MapToJSON() {
	}

	public static String mapToJSON(Map<String, ?> map) {
		try {
			return JSON.std.asString(plain(map));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String mapToJSONorNull(Map<String, ?> map) {
		try {
			return mapToJSON(map);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Object plain(Object o) {
		if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean)
			return o;
		if (o instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				m.put(String.valueOf(e.getKey()), plain(e.getValue()));
			return m;
		}
		if (o instanceof Collection || o instanceof Object[]) {
			List<Object> l = new ArrayList<>();
			for (Object e : o instanceof Collection ? (Collection<?>) o : List.of((Object[]) o))
				l.add(plain(e));
			return l;
		}
		return o.toString();
	}
}
