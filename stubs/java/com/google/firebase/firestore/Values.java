// Part of the Cloud Firestore stand-in (com.google.firebase:firebase-firestore is not served here): how
// values are stored, read back into the app's objects, compared and reached by dotted field paths.
// Stored values are plain HashMap / ArrayList / Long / Double / String / Boolean / Timestamp.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class Values {

    static final Object MISSING = new Object();

    private Values() {
    }

    // parent + relative path, checked as Firestore checks it
    static String path(String parent, String relative, boolean collection) {
        if (relative.contains("//")) {
            throw new IllegalArgumentException("Invalid path (" + relative + "). Paths must not contain // in them.");
        }
        StringBuilder path = new StringBuilder(parent);
        int segments = parent.isEmpty() ? 0 : parent.split("/").length;
        for (String segment : relative.split("/")) {
            if (!segment.isEmpty()) {
                if (path.length() > 0) {
                    path.append('/');
                }
                path.append(segment);
                segments++;
            }
        }
        if (collection && segments % 2 == 0) {
            throw new IllegalArgumentException("Invalid collection reference. Collection references must have an odd number of segments, but "
                    + path + " has " + segments);
        }
        if (!collection && segments % 2 == 1) {
            throw new IllegalArgumentException("Invalid document reference. Document references must have an even number of segments, but "
                    + path + " has " + segments);
        }
        return path.toString();
    }

    // the app's value as stored: numbers as Long or Double, maps and lists copied, objects by their public fields
    static Object serialize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // The time is fixed on the device at once, whereas Firestore stores a sentinel that the
        // server replaces with its own time, and by default local reads see null until then.
        if (value == FieldValue.serverTimestamp()) {
            return Timestamp.now();
        }
        if (value == FieldValue.delete()) {
            throw new IllegalArgumentException("FieldValue.delete() can only be used with update()");
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), serialize(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(serialize(element));
            }
            return list;
        }
        // Objects are read from public instance fields only, while Firestore's mapper also uses
        // public getters and honours annotations such as @Exclude and @PropertyName.
        Map<String, Object> map = new HashMap<>();
        try {
            for (Field field : value.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    map.put(field.getName(), serialize(field.get(value)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return map;
    }

    static Object fromJson(Object json) {
        if (json == JSONObject.NULL) {
            return null;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            Iterator<String> keys = ((JSONObject) json).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return serialize(json);
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copy(element));
            }
            return list;
        }
        return value;
    }

    // the value at a dotted field path ("active_game.game_bet.bet_count"), or MISSING
    static Object get(Map<String, Object> data, String fieldPath) {
        Object value = data;
        // Empty segments, as in "a..b" or a trailing dot, are kept and looked up as empty keys
        // here, whereas Firestore rejects such a field path with IllegalArgumentException.
        for (String part : fieldPath.split("\\.", -1)) {
            if (!(value instanceof Map) || !((Map<?, ?>) value).containsKey(part)) {
                return MISSING;
            }
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    // update() of one dotted field path in a document's own copy
    @SuppressWarnings("unchecked")
    static void set(Map<String, Object> data, String fieldPath, Object value) {
        String[] parts = fieldPath.split("\\.", -1);
        Map<String, Object> map = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == FieldValue.delete()) {
                    return;
                }
                next = new HashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = (Map<String, Object>) next;
        }
        String last = parts[parts.length - 1];
        if (value == FieldValue.delete()) {
            map.remove(last);
        } else if (value instanceof FieldValue && ((FieldValue) value).increment != null) {
            Number by = ((FieldValue) value).increment;
            Object stored = map.get(last);
            Number base = stored instanceof Number ? (Number) stored : 0L;
            // A long sum that overflows wraps around here, while Firestore clamps an integer
            // increment at the bounds of the long range.
            map.put(last, base instanceof Long && by instanceof Long ? (Object) (base.longValue() + by.longValue())
                    : (Object) (base.doubleValue() + by.doubleValue()));
        } else {
            map.put(last, serialize(value));
        }
    }

    // a stored document read into the public fields of a new object of the given class
    static <T> T toObject(Map<String, Object> data, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            // Only public fields are set, and stored keys with no matching field are skipped
            // silently, while Firestore's mapper also calls public setters and logs a warning for
            // unmatched keys.
            for (Field field : type.getFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !data.containsKey(field.getName())) {
                    continue;
                }
                Object value = data.get(field.getName());
                if (value == null && field.getType().isPrimitive()) {
                    continue;
                }
                field.set(object, convert(value, field.getGenericType(), field.getName()));
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Type type, String field) {
        Class<?> raw = type instanceof Class ? (Class<?>) type
                : type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : Object.class;
        if (value == null) {
            return null;
        }
        if (raw == Object.class) {
            return copy(value);
        }
        if (raw == String.class && value instanceof String
                || (raw == boolean.class || raw == Boolean.class) && value instanceof Boolean
                || raw == Timestamp.class && value instanceof Timestamp) {
            return value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (raw == int.class || raw == Integer.class) {
                // Narrowing has no range check, so an out-of-range long is truncated, while
                // Firestore's mapper throws for a value outside the int range.
                return number.intValue();
            }
            if (raw == long.class || raw == Long.class) {
                return number.longValue();
            }
            if (raw == double.class || raw == Double.class) {
                return number.doubleValue();
            }
            if (raw == float.class || raw == Float.class) {
                return number.floatValue();
            }
        }
        if (value instanceof List && raw.isAssignableFrom(ArrayList.class)) {
            Type elementType = typeArgument(type, 0);
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(convert(element, elementType, field));
            }
            return list;
        }
        if (value instanceof Map && raw.isAssignableFrom(HashMap.class)) {
            Type valueType = typeArgument(type, 1);
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), convert(entry.getValue(), valueType, field));
            }
            return map;
        }
        if (value instanceof Map && !raw.isPrimitive() && !raw.isInterface() && !raw.getName().startsWith("java.")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) value;
            return toObject(map, raw);
        }
        // Enum fields end up at this throw, while Firestore's mapper reads an enum from its stored
        // name string.
        throw new RuntimeException("Failed to convert value of type " + value.getClass().getName() + " to "
                + raw.getSimpleName() + " (found in field '" + field + "')");
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            return ((ParameterizedType) type).getActualTypeArguments()[index];
        }
        return Object.class;
    }

    // Firestore's order of types: null, booleans, numbers, timestamps, strings, arrays, maps
    static int typeOrder(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof Timestamp) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        if (value instanceof List) {
            return 8;
        }
        return 9;
    }

    static int compare(Object a, Object b) {
        int ta = typeOrder(a);
        int tb = typeOrder(b);
        if (ta != tb) {
            return Integer.compare(ta, tb);
        }
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                if (a instanceof Long && b instanceof Long) {
                    return Long.compare((Long) a, (Long) b);
                }
                // Mixed long and double values compare as doubles, and Double.compare puts NaN
                // above every number, while Firestore compares mixed values exactly and sorts NaN
                // below all other numbers.
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Timestamp) a).compareTo((Timestamp) b);
            case 4:
                return ((String) a).compareTo((String) b);
            case 8: {
                List<?> la = (List<?>) a;
                List<?> lb = (List<?>) b;
                for (int i = 0; i < la.size() && i < lb.size(); i++) {
                    int c = compare(la.get(i), lb.get(i));
                    if (c != 0) {
                        return c;
                    }
                }
                return Integer.compare(la.size(), lb.size());
            }
            default: {
                Map<?, ?> ma = (Map<?, ?>) a;
                Map<?, ?> mb = (Map<?, ?>) b;
                Iterator<?> ka = new TreeSet<Object>(ma.keySet()).iterator();
                Iterator<?> kb = new TreeSet<Object>(mb.keySet()).iterator();
                while (ka.hasNext() && kb.hasNext()) {
                    Object keyA = ka.next();
                    Object keyB = kb.next();
                    int c = ((String) keyA).compareTo((String) keyB);
                    if (c == 0) {
                        c = compare(ma.get(keyA), mb.get(keyB));
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return Boolean.compare(ka.hasNext(), kb.hasNext());
            }
        }
    }
}
