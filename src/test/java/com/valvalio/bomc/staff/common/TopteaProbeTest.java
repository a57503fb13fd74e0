/*
 * Runs TopteaProbe against an in-process RechargeServer on a free loopback port and records each
 * alarm's content through an AlarmManager put into the Context under "alarmManager" before any
 * probe is built. setUp loads probe.properties from the class path and starts the server; tearDown
 * puts back the default time zone and closes the server. Tests that run whole cycles first call
 * endOnNextMinute, which shifts the default time zone so the coming minute reads 15:59.
 */
package com.valvalio.bomc.staff.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.linkage.toptea.context.Context;
import com.linkage.toptea.sysmgr.fm.AlarmManager;
import com.linkage.toptea.sysmgr.fm.EventInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import recharge.RechargeServer;

/**
 * Runs the probe against the recharge server stand-in, as the platform joins it: an AlarmManager
 * registered in the Context before the probe is created, and the shipped settings.
 */
public class TopteaProbeTest
{

    /**
     * Holds the content of each alert, in arrival order; JUnit 4 builds a new instance for every
     * test, so each test starts with an empty list.
     */
    private final List<String> alarms   = new ArrayList<String>();

    private final Properties   settings = new Properties();

    /**
     * Taken when the instance is built, before any test shifts the default zone, so tearDown can
     * restore it; otherwise the shifted zone would leak into later tests in the same JVM.
     */
    private final TimeZone     zone     = TimeZone.getDefault();

    private ServerSocket       server;

    @Before
    public void setUp() throws Exception
    {
        // Replaces whatever manager an earlier test registered, so alarms go to this instance's
        // list only.
        Context.getContext().setAttribute("alarmManager", new AlarmManager()
        {
            public void alert(EventInfo event)
            {
                alarms.add(event.getContent());
            }
        });
        // getResourceAsStream gives null for a missing resource, and Properties.load then throws a
        // NullPointerException, failing setUp.
        settings.load(getClass().getResourceAsStream("/probe.properties"));
        // Port 0 lets the system pick a free port; tests read it back through getLocalPort.
        server = RechargeServer.listen(0);
    }

    @After
    public void tearDown() throws Exception
    {
        TimeZone.setDefault(zone);
        server.close();
    }

    /**
     * Sets the default time zone so that the next whole minute reads 15:59, first waiting out
     * second 0 and the end of a minute so that the first cycle falls on that next minute.
     */
    private static void endOnNextMinute() throws InterruptedException
    {
        long now;
        // Loops while the second within the minute is below 1 or above 50. For example, at 55.2 s
        // it sleeps in 500 ms steps until just past second 1 of the next minute.
        while ((now = System.currentTimeMillis()) % 60000 < 1000 || now % 60000 > 50000)
        {
            Thread.sleep(500);
        }
        // Target 15:59 as milliseconds of day, minus the UTC millisecond of day of the next whole
        // minute. For example, at 10:20:30 UTC the next minute is 10:21 = 37,260,000, and
        // 57,540,000 − 37,260,000 gives an offset of 20,280,000 (+5:38).
        long offset = (15 * 60 + 59) * 60000L - (now - now % 60000 + 60000) % 86400000L;
        TimeZone.setDefault(new SimpleTimeZone((int) (offset < -43200000L ? offset + 86400000L : offset), "1559"));
    }

    /**
     * Host, wait and reversal come from the settings, while port and recharge are arguments so
     * tests can point at another port or send an altered message.
     */
    private TopteaProbe probe(String port, String recharge)
    {
        TopteaProbe probe = new TopteaProbe();
        probe.setHost(settings.getProperty("host"));
        probe.setPort(port);
        probe.setWait(settings.getProperty("wait"));
        probe.setRecharge(recharge);
        probe.setReverse(settings.getProperty("reverse"));
        return probe;
    }

    @Test
    public void cycleEndsAt1559WithoutAlarm() throws Exception
    {
        endOnNextMinute();
        probe(String.valueOf(server.getLocalPort()), settings.getProperty("recharge")).doAction();
        assertEquals(new ArrayList<String>(), alarms);
    }

    @Test
    public void refusedRechargeAndItsReversalRaiseAlarmsWithTheReplies() throws Exception
    {
        endOnNextMinute();
        probe(String.valueOf(server.getLocalPort()), settings.getProperty("recharge").replaceFirst("0160", "0150"))
                .doAction();
        assertEquals(2, alarms.size());
        // The alarm text doubles as the failure message, so a mismatch shows what was raised.
        assertTrue(alarms.get(0), alarms.get(0).startsWith("充值报文返回失败") && alarms.get(0).endsWith("0001"));
        assertTrue(alarms.get(1), alarms.get(1).startsWith("冲正报文返回失败") && alarms.get(1).endsWith("0003"));
    }

    @Test
    public void failedConnectionRaisesOneAlarmAndALaterRunStartsAgain() throws Exception
    {
        // "port" is not a number. This first failed run must raise exactly one alarm.
        probe("port", settings.getProperty("recharge")).doAction();
        assertEquals(1, alarms.size());
        // A port that nothing listens on: the stand-in server, closed while its accept thread
        // ran, was once seen to take the connection, and the run then went on until 15:59.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        probe(String.valueOf(closed.getLocalPort()), settings.getProperty("recharge")).doAction();
        assertEquals(2, alarms.size());
        // The later run's alarm is pinned to its exact text.
        assertEquals("发送告警:业务探测异常!", alarms.get(1));
    }

    @Test
    public void unansweredRechargeEndsTheRunWithoutCheckingAnEarlierReply() throws Exception
    {
        final ServerSocket silent = new ServerSocket(0);
        new Thread()
        {
            public void run()
            {
                try
                {
                    // Accepts the bind and the authentication, then answers nothing.
                    Socket socket = silent.accept();
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                    in.readLine();
                    out.println("00450801010100000                      000242");
                    in.readLine();
                    out.println("00170801010200000");
                    // Drains the probe's messages without replying until the probe closes its
                    // side.
                    while (in.readLine() != null)
                    {
                    }
                    socket.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
        TopteaProbe probe = probe(String.valueOf(silent.getLocalPort()), settings.getProperty("recharge"));
        probe.setWait("1000");
        probe.doAction();
        silent.close();
        // The exact order matters: the recharge alarm comes first, then the general one.
        assertEquals("[充值业务探测异常!, 发送告警:业务探测异常!]", alarms.toString());
    }

    @Test
    public void socketReturnsAnAcceptedReplyAndThrowsOnARefusedOne() throws Exception
    {
        Socket socket = new Socket(settings.getProperty("host"), server.getLocalPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        PrintWriter out = new PrintWriter(socket.getOutputStream());
        TopteaProbe probe = new TopteaProbe();
        String bind = "004208010101000000000100000114896145360111";
        assertEquals("0000", probe.socket(in, out, bind).substring(13, 17));
        try
        {
            probe.socket(in, out, "0041" + bind.substring(4));
            fail("a refused bind was returned");
        }
        catch (Exception expected)
        {
            assertEquals("建立连接失败！", expected.getMessage());
        }
        socket.close();
    }

    @Test
    public void addZeroPadsLeftOrRightAndKeepsALongerValue()
    {
        TopteaProbe probe = new TopteaProbe();
        // -1 pads on the left, 1 on the right, and a value longer than the width is kept whole.
        assertEquals("0042", probe.addZero(42, 4, -1));
        assertEquals("4200", probe.addZero(42, 4, 1));
        assertEquals("123456", probe.addZero(123456, 4, -1));
    }

    @Test
    public void mainPrintsTheAcceptedRepliesOfOneCycle() throws Exception
    {
        System.setProperty("probe.host", settings.getProperty("host"));
        System.setProperty("probe.port", String.valueOf(server.getLocalPort()));
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        endOnNextMinute();
        // Installed only after endOnNextMinute returns. It writes UTF-8 to match the decoding
        // below.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try
        {
            TopteaProbe.main(new String[0]);
        }
        finally
        {
            System.setOut(console);
            System.clearProperty("probe.host");
            System.clearProperty("probe.port");
        }
        List<String> statuses = new ArrayList<String>();
        for (String line : printed.toString("UTF-8").split("\n"))
        {
            if (line.contains("=====接收绑定指令OK======"))
            {
                // The bind reply follows the last '=' and carries its status at 13..17.
                statuses.add(line.substring(line.lastIndexOf('=') + 1).substring(13, 17));
            }
            else if (line.contains("=====response:"))
            {
                statuses.add(line.substring(line.indexOf(':') + 1).substring(46, 50));
            }
        }
        assertEquals("[0000, 0000, 0000]", statuses.toString());
    }
}
