package com.parse;

import java.util.Date;

/** Reaches Parse's package-private state: its reset between tests and an installation's dates. */
public class ParseTestHelper {

    public static void reset() {
        Parse.eventuallyQueue = null;
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static void setDates(ParseObject object, Date createdAt, Date updatedAt) {
        ParseObject.State.Init builder = object.getState().newBuilder();
        object.setState(builder.createdAt(createdAt).updatedAt(updatedAt).build());
    }
}
