/*
 * Gson adapter that turns a JSON array into an ArrayList of SubOrganization by handing the array
 * to a separate Gson instance.
 */
package com.ralrolor.mobileprint.data.network.response.deserializers;

import com.ralrolor.mobileprint.data.network.response.models.SubOrganization;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SubOrganizationsDeserializer implements JsonDeserializer<ArrayList<SubOrganization>> {

    @Override
    public ArrayList<SubOrganization> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A new default Gson is used, so adapters registered on the Gson that called this
        // deserializer do not apply to the elements.
        Gson gson = new Gson();
        // Throws if the incoming element is not a JSON array.
        JsonArray jsonArray = json.getAsJsonArray();
        ArrayList<SubOrganization> subOrganizationsList;

        TypeToken<List<SubOrganization>> typeToken = new TypeToken<List<SubOrganization>>() {};
        // By default Gson builds an ArrayList for a List type, which lets the result be assigned
        // to an ArrayList.
        subOrganizationsList = gson.fromJson(jsonArray, typeToken.getType());

        return subOrganizationsList;
    }
}
