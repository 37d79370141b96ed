// Stand-in for the host's JSON interface: an object that can give itself as JSON.
package org.hyperic.util.json;

import org.json.JSONObject;

public interface JSON {

    JSONObject toJSON();

    String getJsonName();
}
