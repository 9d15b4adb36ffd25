/*
 * Gson target for a groups response, exposing its items array as the group list, or null when the
 * array is absent.
 */
package com.zenvatix.vkkast.vk.groups;

import java.util.ArrayList;

public class VKGroupsResponse {

    private ArrayList<VkGroup> items;

    public VKGroupsResponse() {
    }

    public ArrayList<VkGroup> getGroups() {
        return items;
    }
}
