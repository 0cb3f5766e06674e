/*
 * Turns a JSON array of scenario records into Scenario objects, saving each through
 * ScenariosManager and appending it to the caller's list in array order. ScenarioID is read
 * unconditionally; every other field is copied only when present and not JSON null, so absent
 * fields keep Java defaults of null or 0.
 */
package com.belberex.faceinhole.common.helper;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.belberex.faceinhole.common.core.ScenariosManager;
import com.belberex.faceinhole.common.model.Scenario;

import java.util.ArrayList;

public class SupportHelpers {
    /**
     * Each element must be a JSON object with ScenarioID; otherwise an exception stops the loop,
     * leaving earlier elements saved and added but skipping the rest.
     */
    public static void parseScenariosJson(Context context, ArrayList<Object> itemList, JsonArray data) {
        for (int i = 0; i < data.size(); i++) {
            JsonObject item = data.get(i).getAsJsonObject();

            Scenario scn = new Scenario();

            scn.scenarioId = item.get("ScenarioID").getAsString();

            if (item.has("ScenarioTitle") && item.get("ScenarioTitle") != JsonNull.INSTANCE) {
                scn.scenarioTitle = item.get("ScenarioTitle").getAsString();
            }

            if (item.has("FileName") && item.get("FileName") != JsonNull.INSTANCE) {
                scn.filename = item.get("FileName").getAsString();
            }

            if (item.has("Server") && item.get("Server") != JsonNull.INSTANCE) {
                scn.server = item.get("Server").getAsString();
            }

            if (item.has("NickName") && item.get("NickName") != JsonNull.INSTANCE) {
                scn.nickname = item.get("NickName").getAsString();
            }

            if (item.has("folder") && item.get("folder") != JsonNull.INSTANCE) {
                // The trailing slash lets the folder sit directly before the filename in thumbnail
                // URLs, e.g. "abc" becomes "abc/".
                scn.folder = item.get("folder").getAsString() + "/";
            }

            if (item.has("ScenarioHoles") && item.get("ScenarioHoles") != JsonNull.INSTANCE) {
                scn.holes = item.get("ScenarioHoles").getAsInt();
            }

            if (item.has("ScenarioType") && item.get("ScenarioType") != JsonNull.INSTANCE) {
                scn.stype = item.get("ScenarioType").getAsString();
            }

            if (item.has("HolesCoords") && item.get("HolesCoords") != JsonNull.INSTANCE) {
                scn.coords = item.get("HolesCoords").getAsString();
            }

            if (item.has("ScenarioSafe") && item.get("ScenarioSafe") != JsonNull.INSTANCE) {
                scn.safe = item.get("ScenarioSafe").getAsInt();
            }

            if (item.has("ScenarioTags") && item.get("ScenarioTags") != JsonNull.INSTANCE) {
                scn.tags = item.get("ScenarioTags").getAsString();
            }

            if (item.has("sizeW") && item.get("sizeW") != JsonNull.INSTANCE) {
                scn.width = item.get("sizeW").getAsInt();
            }

            if (item.has("sizeH") && item.get("sizeH") != JsonNull.INSTANCE) {
                scn.height = item.get("sizeH").getAsInt();
            }

            // isMine is forced to 0 for every parsed record before it is stored.
            scn.isMine = 0;

            // Saved before being added to the list.
            ScenariosManager.sharedInstance(context).createScenario(scn);

            // add into array
            itemList.add(scn);
        }
    }
}
