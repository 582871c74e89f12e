/*
 * Builds a User from a JSON object by reading each known key by hand and calling the matching
 * setter. The top-level keys mix their casing. The organization and role values are nested objects
 * whose name fields are read in turn. A key whose value is JSON null is skipped, so the User keeps
 * whatever value it had after construction.
 */
package com.ralrolor.mobileprint.data.network.response.deserializers;

import com.ralrolor.mobileprint.data.network.response.models.User;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class UserDeserializer implements JsonDeserializer<User> {
    /**
     * JsonObject.get matches keys case-sensitively, so these strings must match the JSON spelling
     * exactly, such as Balance next to userId.
     */
    private static final String BALANCE = "Balance";
    private static final String EMAIL = "Email";
    private static final String FIRST_NAME = "FirstName";
    private static final String LAST_NAME = "LastName";
    private static final String USER_NAME = "UserName";
    private static final String USER_ID = "userId";
    private static final String ORGANIZATION_ID = "OrganizationId";
    private static final String NAME = "name";
    private static final String LONG_NAME = "longName";
    private static final String ORGANIZATION = "organization";
    private static final String SUB_ORGANIZATION_NAME = "SubOrganizationName";
    private static final String SUB_ORGANIZATION_ID = "SubOrganizationId";
    private static final String ROLE = "role";

    @Override
    public User deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        User userEntry = new User();

        // Each block tests isJsonNull first, because getAsDouble, getAsString and getAsInt throw
        // on a JSON null.
        if (!jsonObject.get(BALANCE).isJsonNull()) {
            userEntry.setBalance(jsonObject.get(BALANCE).getAsDouble());
        }

        if (!jsonObject.get(EMAIL).isJsonNull()) {
            userEntry.setEmail(jsonObject.get(EMAIL).getAsString());
        }

        if (!jsonObject.get(FIRST_NAME).isJsonNull()) {
            userEntry.setFirstName(jsonObject.get(FIRST_NAME).getAsString());
        }

        if (!jsonObject.get(LAST_NAME).isJsonNull()) {
            userEntry.setLastName(jsonObject.get(LAST_NAME).getAsString());
        }

        if (!jsonObject.get(USER_NAME).isJsonNull()) {
            userEntry.setUsername(jsonObject.get(USER_NAME).getAsString());
        }

        if (!jsonObject.get(USER_ID).isJsonNull()) {
            userEntry.setUserId(jsonObject.get(USER_ID).getAsInt());
        }

        if (!jsonObject.get(ORGANIZATION_ID).isJsonNull()) {
            userEntry.setOrganizationId(jsonObject.get(ORGANIZATION_ID).getAsInt());
        }

        // Both the organization object and its inner name must be non-null. For
        // {"organization":{"name":"A","longName":null}}, only the organization name is set and the
        // long-name block below is skipped.
        if (!jsonObject.get(ORGANIZATION).isJsonNull() &&
                !jsonObject.get(ORGANIZATION).getAsJsonObject().get(NAME).isJsonNull()) {
            userEntry.setOrganizationName(jsonObject.get(ORGANIZATION).getAsJsonObject().get(NAME).getAsString());
        }

        if (!jsonObject.get(ORGANIZATION).isJsonNull() &&
                !jsonObject.get(ORGANIZATION).getAsJsonObject().get(LONG_NAME).isJsonNull()) {
            userEntry.setOrganizationLongName(jsonObject.get(ORGANIZATION).getAsJsonObject().get(LONG_NAME).getAsString());
        }

        if (!jsonObject.get(SUB_ORGANIZATION_NAME).isJsonNull()) {
            userEntry.setSubOrganizationName(jsonObject.get(SUB_ORGANIZATION_NAME).getAsString());
        }

        if (!jsonObject.get(SUB_ORGANIZATION_ID).isJsonNull()) {
            userEntry.setSubOrganizationId(jsonObject.get(SUB_ORGANIZATION_ID).getAsInt());
        }

        // Only the name is read from the role object; any other fields inside it are ignored.
        if (!jsonObject.get(ROLE).isJsonNull() &&
                !jsonObject.get(ROLE).getAsJsonObject().get(NAME).isJsonNull()) {
            userEntry.setRoleName(jsonObject.get(ROLE).getAsJsonObject().get(NAME).getAsString());
        }

        return userEntry;
    }
}
