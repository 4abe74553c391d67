// Stand-in for the maker's util library class com.taldanix.util.JSON2POJO: reads JSON into maps, lists,
// strings and numbers through jackson-jr; objects come back as HashMap and small integers as Short.
package com.taldanix.util;

import com.fasterxml.jackson.jr.ob.JSON;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSON2POJO {
	public Object readPOJO(InputStream in) throws IOException {
		return convert(JSON.std.anyFrom(in));
	}

	public Object readPOJO(Reader in) throws IOException {
		return convert(JSON.std.anyFrom(in));
	}

	private static Object convert(Object o) {
		if (o instanceof Map) {
			HashMap<String, Object> map = new HashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				map.put(String.valueOf(e.getKey()), convert(e.getValue()));
			return map;
		}
		if (o instanceof List) {
			List<Object> list = new ArrayList<>();
			for (Object e : (List<?>) o)
				list.add(convert(e));
			return list;
		}
		if (o instanceof Integer || o instanceof Long) {
			long v = ((Number) o).longValue();
			if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE)
				return (short) v;
			if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
				return (int) v;
		}
		return o;
	}
}
