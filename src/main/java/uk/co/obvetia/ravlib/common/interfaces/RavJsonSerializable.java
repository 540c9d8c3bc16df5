package uk.co.obvetia.ravlib.common.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used to serialize an object to JSON.
 */
public interface RavJsonSerializable {
    /**
     * Create a JSON object that represents the current object.
     *
     * @return
     */
    public JSONObject toJSON() throws JSONException;

    /**
     * Read values into this object from a JSON object.
     *
     * @param aObject :param should represent the object created in toJSON.
     */
    public void fromJSON(JSONObject aObject);
}
