/*
 * Stand-in for the host part of the monitoring platform that loads the probe: it registers an
 * AlarmManager that prints each alarm, sets the probe's settings from a properties file (the
 * path given as argument, else probe.properties on the class path) and calls doAction().
 */
package com.linkage.toptea;

import com.linkage.toptea.context.Context;
import com.linkage.toptea.sysmgr.fm.AlarmManager;
import com.linkage.toptea.sysmgr.fm.EventInfo;
import com.valvalio.bomc.staff.common.TopteaProbe;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Properties;

public class ProbeRunner
{

    public static void main(String[] args) throws Exception
    {
        Context.getContext().setAttribute("alarmManager", new AlarmManager()
        {
            public void alert(EventInfo event)
            {
                System.out.println("ALARM grade " + event.getGrade() + ": " + event.getContent() + " at "
                        + new Date(event.getTime()));
            }
        });
        Properties settings = new Properties();
        InputStream in = args.length > 0 ? new FileInputStream(args[0])
                : ProbeRunner.class.getResourceAsStream("/probe.properties");
        try
        {
            settings.load(in);
        }
        finally
        {
            in.close();
        }
        TopteaProbe probe = new TopteaProbe();
        probe.setHost(settings.getProperty("host"));
        probe.setPort(settings.getProperty("port"));
        probe.setWait(settings.getProperty("wait"));
        probe.setRecharge(settings.getProperty("recharge"));
        probe.setReverse(settings.getProperty("reverse"));
        probe.doAction();
    }
}
