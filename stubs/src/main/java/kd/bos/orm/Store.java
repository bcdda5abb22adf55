// Stand-in for the platform's database and ORM: rows per entity name, held in memory, loaded from
// and saved to one JSON file {"entity": [ {row}, ... ], ...}.
package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, List<DynamicObject>> ENTITIES = new LinkedHashMap<>();

    private static long lastId;

    private Store() {
    }

    public static synchronized void load(Path file) throws IOException {
        loadJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    public static synchronized void loadJson(String json) {
        ENTITIES.clear();
        lastId = 0L;
        JSONObject root = JSON.parseObject(json);
        for (String entity : root.keySet()) {
            List<DynamicObject> rows = new ArrayList<>();
            for (Object row : root.getJSONArray(entity)) {
                DynamicObject object = (DynamicObject) fromJson(row, true);
                rows.add(object);
                lastId = Math.max(lastId, object.getLong("id"));
            }
            ENTITIES.put(entity, rows);
        }
    }

    public static synchronized void save(Path file) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        ENTITIES.forEach((entity, rows) -> root.put(entity, toJson(rows)));
        Files.write(file, JSON.toJSONString(root, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
    }

    /** Copies of the entity's rows that meet the filters, in the order given ("a asc,b desc"). */
    public static synchronized List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = ENTITIES.getOrDefault(entity, new ArrayList<>()).stream().filter(matches(filters))
                .map(DynamicObject::copy).collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = (left, right) -> 0;
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                Comparator<DynamicObject> byField = (left, right) -> QFilter.compare(left.get(words[0]), right.get(words[0]));
                order = order.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? byField.reversed() : byField);
            }
            rows.sort(order);
        }
        return rows;
    }

    /** Saves a copy of the row, replacing the one with its id, and gives it a new id where it has none. */
    public static synchronized DynamicObject save(String entity, DynamicObject row) {
        if (row.getLong("id") == 0L) {
            row.set("id", ++lastId);
        }
        List<DynamicObject> rows = ENTITIES.computeIfAbsent(entity, key -> new ArrayList<>());
        rows.removeIf(old -> old.getLong("id") == row.getLong("id"));
        rows.add(row.copy());
        return row;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = ENTITIES.getOrDefault(entity, new ArrayList<>());
        int before = rows.size();
        rows.removeIf(matches(filters));
        return before - rows.size();
    }

    private static Predicate<DynamicObject> matches(QFilter[] filters) {
        return row -> filters == null || Arrays.stream(filters).allMatch(filter -> filter == null || filter.test(row));
    }

    /**
     * Turns parsed JSON into the values the store holds: integral numbers as Long, date strings as
     * Date, and, for rows, objects as DynamicObject and arrays of objects as entry collections;
     * otherwise objects as maps and arrays as lists.
     */
    public static Object fromJson(Object json, boolean rows) {
        if (json instanceof JSONObject || json instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) json;
            if (rows) {
                DynamicObject object = new DynamicObject();
                map.forEach((key, value) -> object.set(key.toString(), fromJson(value, true)));
                return object;
            }
            Map<String, Object> plain = new LinkedHashMap<>();
            map.forEach((key, value) -> plain.put(key.toString(), fromJson(value, false)));
            return plain;
        }
        if (json instanceof JSONArray || json instanceof List) {
            List<?> list = (List<?>) json;
            if (rows && !list.isEmpty() && list.stream().allMatch(item -> item instanceof Map)) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                list.forEach(item -> entries.add((DynamicObject) fromJson(item, true)));
                return entries;
            }
            List<Object> items = new ArrayList<>();
            list.forEach(item -> items.add(fromJson(item, rows)));
            return items;
        }
        if (json instanceof Integer || json instanceof Short || json instanceof BigInteger) {
            return ((Number) json).longValue();
        }
        if (json instanceof String && ((String) json).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String) json).length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").parse((String) json);
            } catch (ParseException e) {
                return json;
            }
        }
        return json;
    }

    /** The reverse of fromJson: rows and maps as objects, dates as text. */
    public static Object toJson(Object value) {
        if (value instanceof DynamicObject) {
            return toJson(((DynamicObject) value).getValues());
        }
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), toJson(item)));
            return map;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(Store::toJson).collect(Collectors.toList());
        }
        if (value instanceof Date) {
            String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
        }
        return value;
    }
}
