/*
 * Pulls the play state out of a JSON object's "value" member. The member is mapped to the private
 * Value holder and only play_state is copied into a new ResultMessage.
 */
package com.iqiyi.amoeba.cast.handler;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

@Keep
public class ResultMessage {

    public int mPlayState;

    public static ResultMessage parse(String json) {
        ResultMessage result = new ResultMessage();

        // Input that is not a JSON object makes getAsJsonObject throw IllegalStateException;
        // nothing here catches it.
        JsonElement valueElement = new JsonParser().parse(json).getAsJsonObject().get("value");
        Type mapType = new TypeToken<Value>() {
        }.getType();
        Gson gson = new Gson();
        // If "value" is absent, valueElement is null, Gson returns null and the read below throws
        // NullPointerException.
        Value value = gson.fromJson(valueElement, mapType);

        result.mPlayState = value.play_state;
        return result;
    }

    @Keep
    private class Result {

        String type;
        String control;
        String version;
        Value value;
    }

    @Keep
    private class Value {

        int play_state;
        String play_position;
    }
}
