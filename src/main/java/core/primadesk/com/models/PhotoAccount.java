/*
 * Wraps one photo account record read from JSON: numeric id, name, unique provider id, provider id
 * and type string. Missing numeric keys become -1 and missing strings become "", so callers can
 * test for -1 instead of null, and the setters let code overwrite any field later.
 */
package core.primadesk.com.models;

import org.json.JSONObject;

public class PhotoAccount {

    private int m_id;
    private String m_name;
    private int m_uniqueProviderId;
    private int m_providerId;
    private String m_type;

    public PhotoAccount(JSONObject obj) {
        m_id = -1;
        m_name = "";
        m_uniqueProviderId = -1;
        m_providerId = -1;
        m_type = "";

        // optInt with a default of -1 also returns -1 when the value cannot be read as a number,
        // so -1 means the id is absent or unusable.
        m_id = obj.optInt("id", -1);
        m_name = obj.optString("name");
        m_uniqueProviderId = obj.optInt("uniqueProviderId", -1);
        m_providerId = obj.optInt("providerId", -1);
        m_type = obj.optString("type");
    }

    public int getId() {
        return m_id;
    }

    public void setId(int id) {
        m_id = id;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public int getUniqueProviderId() {
        return m_uniqueProviderId;
    }

    public void setUniqueProviderId(int uniqueProviderId) {
        m_uniqueProviderId = uniqueProviderId;
    }

    public int getProviderId() {
        return m_providerId;
    }

    public void setProviderId(int providerId) {
        m_providerId = providerId;
    }

    public String getType() {
        return m_type;
    }

    public void setType(String type) {
        m_type = type;
    }

}
