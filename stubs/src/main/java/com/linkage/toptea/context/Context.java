/*
 * Stand-in for the monitoring platform's context, which the platform that loads the probe
 * provides: one shared context holding named attributes, such as "alarmManager".
 */
package com.linkage.toptea.context;

import java.util.HashMap;
import java.util.Map;

public class Context
{

    private static final Context      CONTEXT    = new Context();

    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public static Context getContext()
    {
        return CONTEXT;
    }

    public synchronized Object getAttribute(String name)
    {
        return attributes.get(name);
    }

    public synchronized void setAttribute(String name, Object value)
    {
        attributes.put(name, value);
    }
}
