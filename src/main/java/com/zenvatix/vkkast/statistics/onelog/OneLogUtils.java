/*
 * Builds and sends OneLog items for the single collector in Collectors. createBuilder fills the
 * fields that every event shares, buildEvent adds key/value pairs as custom fields, and logEvent
 * builds and logs in one call. The remaining helpers are fixed-shape shortcuts over createBuilder.
 */
package com.zenvatix.vkkast.statistics.onelog;

import ru.ok.android.onelog.OneLogItem;

/**
 * Helpers
 */
public final class OneLogUtils {


    public static void logEvent(Collectors collector, String event, String... appParams) {
        buildEvent(collector, event, appParams).log();
    }


    public static OneLogItem buildEvent(Collectors collector, String event, String... appParams) {

        OneLogItem.Builder builder = createBuilder(collector, event);

        // appParams are key/value pairs
        if (appParams != null) {
            // Integer halving drops a trailing unpaired key: five values give two pairs, and the
            // fifth is ignored. A null array adds no custom fields.
            for (int i = 0; i < appParams.length / 2; i++) {
                builder.setCustom(appParams[i * 2 + 0], appParams[i * 2 + 1]);
            }
        }

        return builder.build();
    }


    public static OneLogItem.Builder createBuilder(Collectors collector, String type) {

        // Every item gets type 1, count 1 and time 0L; only the collector name and the operation
        // differ between events.
        OneLogItem.Builder builder = OneLogItem.builder()

                // Collector name
                .setCollector(collector.getName())

                // Event type
                .setType(1)

                // Operation type
                .setOperation(type)

                // The number of events
                .setCount(1)

                // Generation time
                .setTime(0L);

        return builder;
    }

    /**
     * Null becomes the text "null", and each space becomes an underscore, so "no network" gives
     * "no_network".
     */
    public static String escapeMessage(String message) {
        if (message == null) {
            return "null";
        }
        return message.replaceAll(" ", "_");
    }

    public static void logSimpleError(Collectors collector, String message) {
        String param = getParam(collector);
        OneLogUtils.createBuilder(collector, "error")
                .setCustom(param, message)
                .log();
    }

    public static void simpleAppEvent(Collectors collector, String simpleParam) {
        String param = getParam(collector);
        OneLogUtils.createBuilder(collector, "app_event")
                .setCustom(param, simpleParam)
                .log();
    }


    /**
     * Unlike logSimpleError, this builds the item and logs it, rather than logging from the
     * builder.
     */
    public static void uiClick(String param) {
        Collectors collector = Collectors.COLLECTOR;
        String paramName = getParam(collector);
        OneLogUtils.createBuilder(collector, "ui_click")
                .setCustom(paramName, param).build().log();
    }

    public static void uiClickWithPlace(OneLogPlace place, String type) {
        Collectors collector = Collectors.COLLECTOR;
        // place.name() is called directly, so a null place throws NullPointerException here.
        buildEvent(collector, "ui_click", "param", type, "place", place.name()).log();
    }

    public static void loginSuccesful(String method) {
        Collectors collector = Collectors.COLLECTOR;
        String paramName = getParam(collector);
        OneLogUtils.createBuilder(collector, "app_login").setCustom(paramName, method).build().log();
    }

    /**
     * Ignores its argument and returns "param" for any collector.
     */
    private static String getParam(Collectors collectors) {
        return "param";
    }

    //currently saved collector names
    public static enum Collectors {
        COLLECTOR("ok.mobile.apps.kast");

        public String getName() {
            return name;
        }

        private String name;

        Collectors(String name) {
            this.name = name;
        }
    }

}
