/*
 * Builds a serializable report configuration from a JSON response: the header fields name,
 * moduleId, rgDocId, userId and setId, plus a list of programField/fieldValue pairs. Fields that
 * are missing or JSON null stay null. The parameters array is read only when a non-null header is
 * present. A JSON type error anywhere aborts construction with a RuntimeException.
 */
package il.co.evvelia.aipmlib;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatReportParameters implements Serializable {

    /**
     * A non-static inner class, so each parameter keeps a reference to its enclosing
     * CatReportParameters, which Java serialization writes along with it.
     */
    public class CatReportParameter implements Serializable {
        public String programField;
        public String fieldValue;
    }

    public String name;
    public Integer moduleId;
    public Long rgDocId;
    public Integer userId;
    public Integer setId;

    /**
     * Never null; it stays empty when the response has no header or no parameters.
     */
    public ArrayList<CatReportParameter> parameters = new ArrayList<>();

    public CatReportParameters(JSONObject configResponse) {
        if (configResponse.has("header") && ! configResponse.isNull("header")) {
            try {
                JSONObject header = configResponse.getJSONObject("header");
                if (header.has("moduleId") && ! header.isNull("moduleId"))
                    this.moduleId = header.getInt("moduleId");
                if (header.has("rgDocId") && ! header.isNull("rgDocId"))
                    this.rgDocId = header.getLong("rgDocId");
                if (header.has("userId") && ! header.isNull("userId"))
                    this.userId = header.getInt("userId");
                if (header.has("setId") && ! header.isNull("setId"))
                    this.setId = header.getInt("setId");
                if (header.has("name") && ! header.isNull("name"))
                    this.name = header.getString("name");

                if (configResponse.has("parameters") && ! configResponse.isNull("parameters")) {
                    JSONArray parameters = configResponse.getJSONArray("parameters");
                    // Every element must be a JSON object. Entries keep array order, and an
                    // element with neither key still adds a parameter with both fields null.
                    for (int i = 0; i < parameters.length(); i++) {
                        CatReportParameter s = new CatReportParameter();
                        JSONObject p = parameters.getJSONObject(i);
                        if (p.has("programField") && !p.isNull("programField"))
                            s.programField = p.getString("programField");
                        if (p.has("fieldValue") && !p.isNull("fieldValue"))
                            s.fieldValue = p.getString("fieldValue");
                        this.parameters.add(s);

                    }
                }
            } catch (JSONException j) {
                // A wrongly typed field fails the whole object rather than leaving it partly filled.
                throw new RuntimeException(j);
            }

        }
    }
}
