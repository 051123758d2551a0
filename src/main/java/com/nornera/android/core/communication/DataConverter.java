package com.nornera.android.core.communication;

import com.nornera.android.core.util.JsonUtils;

import org.json.JSONObject;

/**
 * Defines how to parse the resulting {@code byte[]} from request,
 * transforming it into an object.
 */
public interface DataConverter<T> {

  /**
   * Converts the received {@code byte[]} from the request,
   * to the target format.
   *
   * @param data The response received from the request
   * @return The result object of the request
   * @throws Exception
   */
  public T convert(byte[] data) throws Exception;

  /**
   * A ready to use {@code JsonObject} converter.
   */
  public static final DataConverter<JSONObject> JSON = new DataConverter<JSONObject>() {
    @Override
    public JSONObject convert(byte[] data) throws Exception {
      // The conversion is left to JsonUtils. Malformed data makes the request fail through the
      // error path in Communication.
      return JsonUtils.toJsonObject(data);
    }
  };
}
