/*
 * Converts between org.json values and Java types. The opt readers return boxed values that are
 * null when a key is absent or holds JSON null. Other methods turn arrays into lists or long
 * arrays and back, format and parse dates in GMT through one shared formatter, and turn a
 * Map<String, String> into an array of Key/Value objects and back. convertToList picks a reader
 * from the target class name and otherwise calls a public constructor that takes a JSONObject. Its
 * Date branch goes through parseDate, so it shares the formatter and its lock.
 */
package com.drarerio.android.framework.util;

import android.util.Log;

import com.drarerio.android.framework.widget.entity.ImageEntity;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    private static final String LOG_TAG = JSONUtils.class.getSimpleName();

    /**
     * One shared formatter serves every caller; registerDateFormat replaces it for all of them.
     * SimpleDateFormat keeps mutable state between calls, so every use holds the class lock.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);

    public static synchronized void registerDateFormat(String format) {
        JSONUtils.formatter = new SimpleDateFormat(format, Locale.ENGLISH);
    }

    /**
     * Returns null for a null date. The zone is set to GMT on every call because
     * registerDateFormat builds a new formatter, and a new SimpleDateFormat starts in the device's
     * default zone.
     */
    public static synchronized String formatDate(Date date) {
        String formatted = null;

        if (date != null) {
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            formatted = formatter.format(date);
        }

        return formatted;
    }

    /**
     * Returns null for null, empty or whitespace-only input, and also when parsing fails after
     * logging a warning, so callers cannot tell a blank value from a malformed one.
     */
    public static synchronized Date parseDate(String value) {
        Date date = null;

        if (!StringUtils.isBlank(value)) {
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                date = formatter.parse(value);
            } catch (ParseException e) {
                Log.w(LOG_TAG, "Could not parse date of '" + value + "'", e);
            }
        }

        return date;
    }

    public static String optString(JSONObject obj, String key) throws JSONException {
        return optString(obj, key, null);
    }

    /**
     * The fallback is used when the key is missing or maps to JSON null; otherwise getString reads
     * the value and throws JSONException if it cannot.
     */
    public static String optString(JSONObject obj, String key, String fallback) throws JSONException {
        return !obj.isNull(key) ? obj.getString(key) : fallback;
    }

    /**
     * The boxed return types let callers tell a missing or null field (null) from a present zero
     * or false; this getter and the ones below throw JSONException when a present value can't be
     * read as the requested type.
     */
    public static Double optDouble(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? null : obj.getDouble(key);
    }

    public static Long optLong(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? null : obj.getLong(key);
    }

    public static Integer optInt(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? null : obj.getInt(key);
    }

    public static Boolean optBoolean(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? null : obj.getBoolean(key);
    }

    /**
     * Enum.valueOf needs the exact constant name and throws IllegalArgumentException, not
     * JSONException, for an unknown name.
     */
    public static <T extends Enum<T>> T optEnum(JSONObject obj, String key, Class<T> clazz) throws JSONException {
        return obj.isNull(key) ? null : Enum.valueOf(clazz, obj.getString(key));
    }

    /**
     * getJSONObject throws JSONException when the value is present but is not an object, before
     * ImageEntity.fromJSONObject is reached.
     */
    public static ImageEntity optImage(JSONObject obj, String key) throws JSONException {
        return obj.isNull(key) ? null : ImageEntity.fromJSONObject(obj.getJSONObject(key));
    }

    /**
     * Returns null, not an empty array, when the key is absent or null; each element goes through
     * getLong, so a JSON null or non-numeric element throws.
     */
    public static long[] parseLongArray(JSONObject obj, String key) throws JSONException {
        long[] ids = null;
        if (!obj.isNull(key)) {
            JSONArray arr = obj.getJSONArray(key);
            ids = new long[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                ids[i] = arr.getLong(i);
            }
        }
        return ids;
    }

    /**
     * Returns null when no arguments or a null array are passed, unlike the two overloads below,
     * which return an empty array for empty input.
     */
    public static <T> JSONArray toJSONArray(T... args) {
        JSONArray array = null;
        if (args != null && args.length != 0) {
            array = new JSONArray();
            for (T arg : args) {
                array.put(arg);
            }
        }
        return array;
    }

    /**
     * list must not be null, since its length is read directly and would throw
     * NullPointerException.
     */
    public static JSONArray toJSONArray(long[] list) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < list.length; i++) {
            arr.put(list[i]);
        }
        return arr;
    }

    /**
     * values must not be null; elements are stored in the list's iteration order.
     */
    public static <T> JSONArray toJSONArray(List<T> values) {
        JSONArray arr = new JSONArray();
        for (T value : values) {
            arr.put(value);
        }
        return arr;
    }

    public static boolean isNullOrEmpty(JSONArray jsonArray) {
        return jsonArray == null || jsonArray.length() == 0;
    }

    /**
     * Appends to the caller's list, so its existing contents stay. Primitive and wrapper classes
     * share a branch: int.class and Integer.class both read with getInt. The numeric, boolean and
     * Date branches store null for JSON null elements.
     */
    @SuppressWarnings("unchecked")
    public static <T> void convertToList(final List<T> list, final JSONArray jsonArray, final Class<T> clazz) throws JSONException {
        final String className = clazz.getName();

        if (className.equals(String.class.getName())) { // if String
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(((T) jsonArray.getString(i)));
            }
        } else if (className.equals(int.class.getName()) || className.equals(Integer.class.getName())) { // if int or Integer
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.isNull(i) ? null : ((T) (Object) jsonArray.getInt(i)));
            }
        } else if (className.equals(long.class.getName()) || className.equals(Long.class.getName())) { // if long or Long
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.isNull(i) ? null : ((T) (Object) jsonArray.getLong(i)));
            }
        } else if (className.equals(boolean.class.getName()) || className.equals(Boolean.class.getName())) { // if boolean or Boolean
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.isNull(i) ? null : ((T) (Object) jsonArray.getBoolean(i)));
            }
        } else if (className.equals(float.class.getName()) || className.equals(double.class.getName()) || className.equals(Float.class.getName()) || className.equals(Double.class.getName())) { // if float, double, Float or Double
            // Every element is read with getDouble; float and Float targets receive it narrowed
            // to a Float.
            final boolean isFloat = className.equals(float.class.getName()) || className.equals(Float.class.getName());
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(jsonArray.isNull(i) ? null : ((T) (isFloat ? (Object) (float) jsonArray.getDouble(i) : (Object) jsonArray.getDouble(i))));
            }
        } else if (className.equals(Date.class.getName())) { // if Date
            for (int i = 0; i < jsonArray.length(); i++) {
                // Date elements are read as strings and passed to parseDate, so an unparseable one
                // becomes null in the list instead of throwing.
                list.add(jsonArray.isNull(i) ? null : ((T) parseDate(jsonArray.getString(i))));
            }
        } else { // if others

            // reflect out the specific object based on the supplied class parameter type and JSONObject
            Constructor<T> ctor = null;
            try {
                // getConstructor finds only a public constructor; its absence is logged and
                // rethrown as JSONException, so callers handle one exception type.
                ctor = clazz.getConstructor(JSONObject.class);
            } catch (NoSuchMethodException ex) {
                Log.e(LOG_TAG, "Cannot get constructor with JSONObject as parameter for:" + className, ex);
                throw new JSONException("Cannot get constructor with JSONObject as parameter for:" + className);
            }

            // after retrieving the constructor for that Class type that takes in JSONObject as parameter,
            // add them to the result list
            if (ctor != null) {
                try {
                    // Each element is passed as returned by get(i). If an element is not a
                    // JSONObject, is JSON null, or makes the constructor throw, the catch turns it
                    // into JSONException, and elements added before the failure stay in the list.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        list.add((ctor.newInstance(jsonArray.get(i))));
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Cannot initialize: " + className, ex);
                    throw new JSONException("Cannot initialize: " + className);
                }
            }

        }
    }

    /**
     * Returns null only for a null array; an empty array yields an empty list.
     */
    public static <T> ArrayList<T> convertToList(final JSONArray jsonArray, final Class<T> clazz) throws JSONException {
        if (jsonArray == null) {
            return null;
        }

        final ArrayList<T> list = new ArrayList<T>();
        convertToList(list, jsonArray, clazz);

        return list;
    }

    /**
     * Each entry becomes an object such as {"Key":"a","Value":"b"}, in the map's iteration order;
     * a null or empty map returns null. convertJSONToMap reads this shape back.
     */
    public static JSONArray convertMapToJSON(Map<String, String> map) throws JSONException {
        JSONArray jsonArray = null;

        if (map != null && map.size() > 0) {
            jsonArray = new JSONArray();

            for (Map.Entry<String, String> entry : map.entrySet()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("Key", entry.getKey());
                jsonObject.put("Value", entry.getValue());
                jsonArray.put(jsonObject);
            }
        }
        return jsonArray;
    }

    /**
     * Returns null when jsonKey is absent or null, and an empty map for an empty array. Each
     * element must hold both Key and Value or getString throws; when keys repeat, the later entry
     * replaces the earlier one.
     */
    public static Map<String, String> convertJSONToMap(JSONObject jsonObject, String jsonKey) throws JSONException {
        Map<String, String> map = null;

        if (!jsonObject.isNull(jsonKey)) {
            map = new HashMap<String, String>();

            final JSONArray jsonArray = jsonObject.getJSONArray(jsonKey);

            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject eachObj = jsonArray.getJSONObject(i);
                map.put(eachObj.getString("Key"), eachObj.getString("Value"));
            }
        }

        return map;
    }

}
