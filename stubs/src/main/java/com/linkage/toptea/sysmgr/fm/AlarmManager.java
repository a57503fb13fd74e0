/*
 * Stand-in for the monitoring platform's alarm manager interface. The platform hands its
 * implementation in through the Context, as "alarmManager".
 */
package com.linkage.toptea.sysmgr.fm;

public interface AlarmManager
{

    void alert(EventInfo event);
}
