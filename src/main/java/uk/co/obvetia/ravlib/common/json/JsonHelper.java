package uk.co.obvetia.ravlib.common.json;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.obvetia.ravlib.platform.porting.RavInteger;

/**
 * A set of JSON utility methods that avoid having to handle JSONException at every call site.
 */
public class JsonHelper {

    /**
     * Get an object for a key, or null if it doesn't exist.
     *
     * @param aObject A JSON object.
     * @param aKey    A key in the JSON object.
     * @return Returns an object if a matching key was found; otherwise null.
     */
    public static Object getObjectOrNull(JSONObject aObject, String aKey) {
        // A missing key makes JSONObject.get throw, which gives null here. An explicit JSON null
        // comes back as JSONObject.NULL, not null.
        Object value = null;
        try {
            value = aObject.get(aKey);
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * Get a string for a key.  Converts an integer, double or boolean to string if found.
     *
     * @param aObject A JSON object.
     * @param aKey    A key in the JSON object.
     * @return Returns the string at the key; if no key is found or the value has another type: an empty string.
     *         If the value is an integer, double or boolean, it is converted to a string and returned.
     */
    public static String getString(JSONObject aObject, String aKey) {
        // Nested objects, arrays and JSONObject.NULL all fall through and give "".
        String value = "";
        try {
            Object o = aObject.get(aKey);

            if (o instanceof String) {
                value = (String) o;
            } else if (o instanceof Integer || o instanceof Long) {
                value = o.toString();
            } else if (o instanceof Double) {
                value = ((Double) o).toString();
            } else if (o instanceof Boolean) {
                value = ((Boolean) o).toString();
            }
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * Get a double from a JSON object.
     *
     * @param aObject  A JSON object.
     * @param aKey     A key in the JSON object.
     * @param aDefault The default value to use if the key cannot be found and/or the value cannot be converted to a
     *                 double.
     * @return Returns a double that represents an integer or a double at the key.  If the key is not found, return the
     * default.
     */
    public static double getDouble(JSONObject aObject, String aKey, double aDefault) {
        // A string that is not a number leaves the default.
        double retVal = aDefault;

        Object value = getObjectOrNull(aObject, aKey);

        if (value != null) {
            if (value instanceof Integer || value instanceof Long) {
                retVal = ((Number) value).doubleValue();
            } else if (value instanceof Double) {
                retVal = (Double) value;
            } else if (value instanceof String) {
                String i = (String) value;
                try {
                    retVal = Double.valueOf(i);
                } catch (NumberFormatException e) {
                }
            }
        }

        return retVal;
    }

    /**
     * Get a long from a JSON object.
     *
     * @param aObject  A JSON object.
     * @param aKey     A key in the JSON object.
     * @param aDefault The default value to use if the key cannot be found and/or the value cannot be converted to a
     *                 long.
     * @return Returns a long that represents a long or string at the key.  If the key is not found, return the
     * default.
     */
    public static long getLong(JSONObject aObject, String aKey, long aDefault) {
        // Only Long, Integer and String are converted. Double values and strings that are not
        // whole numbers leave the default.
        long retVal = aDefault;

        Object value = getObjectOrNull(aObject, aKey);

        if (value != null) {
            if (value instanceof Long || value instanceof Integer) {
                retVal = ((Number) value).longValue();
            } else if (value instanceof String) {
                String i = (String) value;
                try {
                    retVal = Long.parseLong(i);
                } catch (NumberFormatException e) {
                }
            }
        }

        return retVal;
    }

    /**
     * Get a float from a JSON object.
     *
     * @param aObject  A JSON object.
     * @param aKey     A key in the JSON object.
     * @param aDefault The default value to use if the key cannot be found and/or the value cannot be converted to a
     *                 float.
     * @return Returns a float that represents a float or string at the key.  If the key is not found, return the
     * default.
     */
    public static float getFloat(JSONObject aObject, String aKey, float aDefault) {
        // Numbers and numeric strings are converted; other strings leave the default.
        float retVal = aDefault;

        Object value = getObjectOrNull(aObject, aKey);

        if (value != null) {
            if (value instanceof Number) {
                retVal = ((Number) value).floatValue();
            } else if (value instanceof String) {
                String i = (String) value;
                try {
                    retVal = Float.parseFloat(i);
                } catch (NumberFormatException e) {
                }
            }
        }

        return retVal;
    }

    /**
     * Get an int from a JSON object.
     *
     * @param aObject  A JSON object.
     * @param aKey     A key in the JSON object.
     * @param aDefault The default value to use if the key cannot be found.
     * @return Returns an int val at the key if it exists; otherwise, return the default.
     */
    public static int getInt(JSONObject aObject, String aKey, int aDefault) {
        int retVal = aDefault;

        Object value = getObjectOrNull(aObject, aKey);

        if (value instanceof Number) {
            // A decimal or a long is cut to an int, as JSONObject.getInt does.
            retVal = ((Number) value).intValue();
        } else if (value instanceof String) {
            // A string such as "7" is read as a number; JSONObject.NULL leaves the default.
            retVal = RavInteger.getInteger((String) value, aDefault);
        }

        return retVal;
    }

    /**
     * Get a long from a JSON object.
     *
     * @param aObject  A JSON object.
     * @param aKey     A key in the JSON object.
     * @param aDefault The default value to use if the key cannot be found and/or the value cannot be converted to a
     *                 long.
     * @return Returns a long val at the key if it exists; otherwise, return the default.
     */
    public static long getLong(JSONObject aObject, String aKey, int aDefault) {
        // Java picks this overload whenever the default is an int, e.g. getLong(o, "k", 0).
        // Conversion follows JSONObject.getLong. On failure the stack trace is printed and the
        // default is returned.
        long retVal = aDefault;

        try {
            retVal = aObject.getLong(aKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Get a boolean from a JSON object.  If it is string or int, convert
     * to a boolean and return it.
     *
     * @param aObject  A JSON object.
     * @param aKey     A key in the JSON object.
     * @param aDefault The default value to use if the key isn't found or the value isn't convertable to a bool.
     * @return Returns a boolean at the key if it exists; otherwise the default.  If the value is an int, convert it to
     * a bool.
     */
    public static boolean getBoolean(JSONObject aObject, String aKey, boolean aDefault) {

        // Double values leave the default. Any exception prints its stack trace and leaves the
        // default.
        boolean retVal = aDefault;

        try {
            Object value = getObjectOrNull(aObject, aKey);
            if (value != null) {
                if (value instanceof Boolean) {
                    retVal = (Boolean) value;
                } else if (value instanceof Integer) {
                    Integer intVal = (Integer) value;
                    // Any nonzero Integer, including a negative one, is true.
                    if (intVal != 0) {
                        retVal = true;
                    } else {
                        retVal = false;
                    }
                } else if (value instanceof String) {

                    String strVal = value.toString();

                    if (strVal.equalsIgnoreCase("true")) {
                        retVal = true;
                    } else if (strVal.equalsIgnoreCase("false")) {
                        retVal = false;
                    } else {
                        // A string other than "true" or "false" is read by RavInteger.getInteger
                        // with 0 as fallback; a nonzero result gives true.
                        int n = RavInteger.getInteger(strVal, 0);
                        if (n != 0) {
                            retVal = true;
                        } else {
                            retVal = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return retVal;
    }
}
