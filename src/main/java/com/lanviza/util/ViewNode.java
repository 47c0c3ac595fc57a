package com.lanviza.util;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * JSON form of a view tree: class, id, bounds on screen [left, top, right, bottom] and the visible
 * children.
 */
public class ViewNode extends JSONObject {

    public ViewNode(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        try {
            put("class", view.getClass().getName());
            put("id", view.getId());
            put("bounds", new JSONArray().put(location[0]).put(location[1])
                    .put(location[0] + view.getWidth()).put(location[1] + view.getHeight()));
            if (view instanceof ViewGroup) {
                JSONArray children = new JSONArray();
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                        children.put(new ViewNode(group.getChildAt(i)));
                    }
                }
                put("children", children);
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * A screen node holding one node per window root, bottom window first.
     */
    public ViewNode(List roots) {
        JSONArray children = new JSONArray();
        for (Object root : roots) {
            children.put(new ViewNode((View) root));
        }
        try {
            put("class", "screen");
            put("children", children);
        } catch (JSONException ignored) {
        }
    }
}
