/*
 * Runs a scheduled probe against a socket service that answers in text lines. doAction opens a
 * socket and sends a bind line. It checks the reply's length prefix and status, then authenticates
 * with an MD5 digest of a challenge taken from that reply. Once both pass, at each second zero it
 * sends the recharge template stamped with the current time and checks the reply status. Fifty
 * seconds later it sends the reversal, repeating until the cycle begun at 15:59 ends. Failures go
 * to the alarm manager through one reused event, a static flag keeps runs from overlapping, and
 * main repeats the cycles standalone with built-in templates.
 */
package com.valvalio.bomc.staff.common;

import com.linkage.toptea.context.Context;
import com.linkage.toptea.sysmgr.fm.AlarmManager;
import com.linkage.toptea.sysmgr.fm.EventInfo;
import com.linkage.toptea.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the endpoint and message templates as bean properties that doAction reads; host, port and
 * wait stay strings and are parsed only when a run starts, so a bad value surfaces as a probe
 * alarm rather than at set time.
 */
public class TopteaProbe implements Serializable
{

    private static final long  serialVersionUID = 1489614536L;

    /**
     * Static, so every instance and main share it; each run assigns a new socket here, and the
     * finally block of doAction closes whichever socket the field holds at that moment.
     */
    static Socket              server;

    // 探测IP
    private String             host;

    // 探测端口
    private String             port;

    // 等待时间：等待数据反馈
    private String             wait;

    // 充值业务
    private String             recharge;

    // 冲正业务
    private String             reverse;

    // 告警管理接口
    private AlarmManager       alarmManager     = (AlarmManager) Context.getContext().getAttribute("alarmManager");

    private static Log         logger           = LogFactory.getLog(TopteaProbe.class);

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public String getPort()
    {
        return port;
    }

    public void setPort(String port)
    {
        this.port = port;
    }

    public String getWait()
    {
        return wait;
    }

    public void setWait(String wait)
    {
        this.wait = wait;
    }

    public String getRecharge()
    {
        return recharge;
    }

    public void setRecharge(String recharge)
    {
        this.recharge = recharge;
    }

    public String getReverse()
    {
        return reverse;
    }

    public void setReverse(String reverse)
    {
        this.reverse = reverse;
    }

    /**
     * Static, so at most one doAction run proceeds across all instances at a time; doAction sets
     * it by compareAndSet on entry and clears it in finally.
     */
    private static final AtomicBoolean isStart = new AtomicBoolean(false);

    // 绑定指令
    private static final String BIND_COMMAND = "004208010101000000000100000114896145360111";

    // 认证报文前缀
    private static final String AUTH_PREFIX = "0801010200000000010000011489614536000001              ";

    /*
     * 建立连接并认证后，每分钟整点发送充值报文，50秒后发送冲正报文，返回异常时发送告警
     */
    public void doAction()
    {
        // A call made while another run holds the flag returns at once without touching the
        // socket.
        if (!isStart.compareAndSet(false, true))
        {
            return;
        }
        BufferedReader in = null;
        PrintWriter out = null;
        String retStr = "";

        // One event object serves every alarm of the run; only content and time change before each
        // alert, so code, creator, source, target id and grade stay fixed.
        EventInfo event = new EventInfo();
        event.setCode("TopteaProbe");
        event.setCreatorType(0);
        event.setCreatorId("TopteaProbe");
        event.setSource("TopteaProbe");
        event.setMoId("322275b0ddaa484eba00fdde265515cf");
        event.setGrade(4);

        try
        {
            // Integer.parseInt on a null or non-numeric port throws NumberFormatException, which
            // the outer catch turns into an alarm like any connection failure.
            server = new Socket(host, Integer.parseInt(port));
            in = new BufferedReader(new InputStreamReader(server.getInputStream()));
            out = new PrintWriter(server.getOutputStream());

            // The wait value is the read timeout in milliseconds for every readLine below; a read
            // that exceeds it throws SocketTimeoutException, and 0 means waiting without limit.
            server.setSoTimeout(Integer.parseInt(wait));
            // 发送绑定指令
            out.println(BIND_COMMAND);
            out.flush();
            System.out.println("=====发送绑定指令OK======" + BIND_COMMAND);

            // 接收绑定返回报文
            retStr = in.readLine();
            System.out.println("=====接收绑定指令OK======" + retStr);

            // 验证绑定指令格式是否正确
            if (retStr == null || retStr.length() < 4
                    || retStr.length() != Integer.parseInt(retStr.substring(0, 4)))
            {
                // Reached when the line is missing, too short for a prefix, or its first four
                // digits differ from its length; a reply starting 0050 must be exactly 50
                // characters, and a non-numeric prefix throws NumberFormatException with the same
                // outcome.
                throw new Exception("绑定返回报文格式不正确。");
            }

            // 接收绑定返回报文状态
            String state = retStr.substring(13, 17);
            System.out.println("=====绑定返回报文状态======" + state);
            // The status is the four characters at 13..17; a reply shorter than 17 characters
            // fails with an index exception rather than a status mismatch.
            if (!"0000".equals(state))
            {
                throw new Exception("建立连接失败！");
            }
            // The challenge length sits at 39..43 and the challenge follows from 43, so with
            // length 0016 the digest covers substring(43, 59); a shorter reply throws
            // StringIndexOutOfBoundsException into the outer catch.
            int challengeLength = Integer.parseInt(retStr.substring(39, 43));
            String md5 = StringUtil.MD5Encode("BOSS10" + retStr.substring(43, 43 + challengeLength));
            String authCommand = AUTH_PREFIX;
            // The digest follows its own length in four digits, so a 32-character digest is
            // preceded by 0032, as addZero(32, 4, -1) gives.
            authCommand += addZero(md5.length(), 4, -1) + md5;
            // This prefix counts the whole line, its own four digits included.
            authCommand = addZero(authCommand.length() + 4, 4, -1) + authCommand;
            // A line of 90 characters before the prefix gets 0094, since 90 + 4 = 94, the same
            // rule the replies are checked against above.
            System.out.println("=====认证报文======" + authCommand);

            // 发送验证指令
            out.println(authCommand);
            out.flush();
            System.out.println("=====认证报文OK======");

            // 接收认证返回报文
            retStr = in.readLine();
            System.out.println("=====接收认证报文======" + retStr);

            // 验证报文格式
            if (retStr == null || retStr.length() < 4
                    || retStr.length() != Integer.parseInt(retStr.substring(0, 4)))
            {
                throw new Exception("认证报文格式不正确。");
            }

            // 接收认证返回报文状态
            state = retStr.substring(13, 17);
            System.out.println("=====接收认证报文状态======" + state);
            if (!"0000".equals(state))
            {
                throw new Exception("报文认证失败！");
            }

            System.out.println("--------------------连接建立，业务处理开始--------------------");
            // Polls the clock without pausing; a cycle starts whenever the current second is 0,
            // and because each cycle lasts over fifty seconds the next one starts at the following
            // whole minute at the earliest.
            while (true)
            {
                Calendar calendar = Calendar.getInstance();
                if (calendar.get(Calendar.SECOND) == 0)
                {
                    System.out.println("--------------------start--------------------");

                    // Both stamps come from the moment the cycle starts; currentHm is kept for the
                    // stop check at the end, so the cycle begun at 15:59 is the last.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    String rechargeTime = sdf.format(new Date(System.currentTimeMillis()));
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HHmm");
                    String currentHm = sdf2.format(new Date(System.currentTimeMillis()));
                    try
                    {
                        // replaceAll treats time as a regular expression and replaces every
                        // occurrence, so the template carries the literal token time wherever the
                        // yyyyMMddHHmmss stamp belongs.
                        String str = recharge.replaceAll("time", rechargeTime);
                        out.println(str);
                        System.out.println("=====报文======" + str);
                        out.flush();

                        // readLine returns null when the peer closes the stream; that null passes
                        // through here and is handled by the status check below.
                        retStr = in.readLine();
                        System.out.println(rechargeTime + "=====response:" + retStr);
                    }
                    catch (Exception e)
                    {
                        System.out.println("充值业务探测异常!");
                        event.setContent("充值业务探测异常!");
                        event.setTime(System.currentTimeMillis());
                        alarmManager.alert(event);
                        logger.error("", e);
                        // A late reply would be read as the next one, so the run ends here as
                        // after a failed reversal read, without checking an earlier reply.
                        throw e;
                    }

                    try
                    {
                        // The business status sits at 46..50 of the reply; a null or short reply
                        // throws inside this try and raises the unresponsive alarm instead of the
                        // failure alarm, and the cycle goes on to the reversal either way.
                        if (!retStr.substring(46, 50).equals("0000"))
                        {
                            System.out.println("充值报文返回失败，返回报文为：retStr" + retStr);
                            event.setContent("充值报文返回失败，返回报文为：retStr" + retStr);
                            event.setTime(System.currentTimeMillis());
                            alarmManager.alert(event);
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("充值返回报文异常或未响应，报文为：retStr" + retStr);
                        event.setContent("充值返回报文异常或未响应，报文为：retStr" + retStr);
                        event.setTime(System.currentTimeMillis());
                        alarmManager.alert(event);
                        logger.error("", e);
                    }

                    // The reversal is sent about fifty seconds after the recharge, inside the same
                    // cycle.
                    Thread.sleep(50000);

                    String reverseTime = sdf.format(new Date(System.currentTimeMillis()));
                    // time becomes the reversal stamp and old becomes the recharge stamp of this
                    // cycle; replacing time first cannot create an old token, since the stamp is
                    // digits only.
                    out.println(reverse.replaceAll("time", reverseTime).replace("old", rechargeTime));
                    out.flush();

                    // This read has no catch of its own, so a timeout or closed connection goes
                    // straight to the outer catch and ends the run with one alarm.
                    retStr = in.readLine();
                    System.out.println(reverseTime + "=====response:" + retStr);
                    try
                    {
                        if (!retStr.substring(46, 50).equals("0000"))
                        {
                            System.out.println("冲正报文返回失败，返回报文为：retStr" + retStr);
                            event.setContent("冲正报文返回失败，返回报文为：retStr" + retStr);
                            event.setTime(System.currentTimeMillis());
                            alarmManager.alert(event);
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("冲正返回报文异常或未响应，报文为：retStr" + retStr);
                        event.setContent("冲正返回报文异常或未响应，报文为：retStr" + retStr);
                        event.setTime(System.currentTimeMillis());
                        alarmManager.alert(event);
                        logger.error("", e);
                    }
                    // 15:59结束
                    if (currentHm.equals("1559"))
                    {
                        // The test uses the minute the cycle began, so the break comes after the
                        // reversal of the 15:59 cycle; in other minutes the loop keeps polling.
                        break;
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // Bind, authentication, recharge-read and reversal-read failures all land here; a
            // rethrown recharge-read failure thus raises a second alarm after the one already
            // sent.
            System.out.println("发送告警:业务探测异常");
            event.setContent("发送告警:业务探测异常!");
            event.setTime(System.currentTimeMillis());
            alarmManager.alert(event);
            logger.error("", ex);
        }
        finally
        {
            try
            {
                // Each resource is closed only if it was created, since a failed connect leaves
                // the reader and writer null.
                if (in != null)
                {
                    in.close();
                }
                if (out != null)
                {
                    out.close();
                }
                if (server != null)
                {
                    server.close();
                }

            }
            catch (IOException e)
            {
                e.printStackTrace();
                logger.error("", e);
            }
            // Reached on every path after the flag was taken, so a later run can start; the early
            // return above happens before the try, so a rejected call never clears a flag it does
            // not hold.
            isStart.set(false);
        }
    }

    /**
     * Sends one command and reads one reply line. The reply is returned only if its four-digit
     * prefix equals its length and its status at 13..17 is "0000".
     */
    public String socket(BufferedReader in, PrintWriter out, String command) throws Exception
    {
        out.println(command);
        out.flush();
        System.out.println("=====发送的指令======" + command);
        String retStr = in.readLine();
        System.out.println("=====接收的指令======" + retStr);
        // A null reply maps to -1 and the check below throws the format exception; a non-null
        // reply shorter than four characters or with a non-numeric prefix throws from substring or
        // parseInt instead.
        int length = retStr == null ? -1 : Integer.parseInt(retStr.substring(0, 4));
        if (retStr == null || retStr.length() != length)
            throw new Exception("绑定返回报文格式不正确。");
        // Needs at least 17 characters; the error messages use the bind wording whatever command
        // was sent.
        String state = retStr.substring(13, 17);
        System.out.println("=====绑定返回报文状态======" + state);
        if (!"0000".equals(state))
        {
            throw new Exception("建立连接失败！");
        }
        return retStr;
    }

    /**
     * Pads the decimal form of s to len characters: flag -1 prepends zeros, any other flag appends
     * them. addZero(7, 4, -1) gives 0007 and addZero(7, 4, 1) gives 7000; a value of len digits or
     * more returns unchanged, and a negative s counts its minus sign, so -5 becomes 00-5.
     */
    public String addZero(int s, int len, int flag)
    {
        String result = String.valueOf(s);
        int t = result.length();
        for (int i = 0; i < len - t; i++)
        {
            if (flag == -1)
            {
                result = "0" + result;
            }
            else
            {
                result += "0";
            }
        }
        return result;
    }

    /**
     * Standalone run against the endpoint that the system properties probe.host and probe.port
     * give, by default a fixed one. It binds without authentication or a status check, only
     * prints results and raises no alarms.
     */
    public static void main(String[] args)
    {
        BufferedReader in = null;
        PrintWriter out = null;
        String retStr = "";
        try
        {
            // Integer.getInteger falls back to the default when the property is missing or not a
            // valid integer; the host property falls back only when missing.
            server = new Socket(System.getProperty("probe.host", "10.32.145.252"), Integer.getInteger("probe.port", 6789));
            in = new BufferedReader(new InputStreamReader(server.getInputStream()));
            out = new PrintWriter(server.getOutputStream());

            // A fixed read timeout of 500000 milliseconds stands in place of the configurable wait
            // used by doAction.
            server.setSoTimeout(500000);
            // 发送绑定指令
            out.println(BIND_COMMAND);
            out.flush();
            System.out.println("=====发送绑定指令OK======");

            // 接收绑定返回报文
            retStr = in.readLine();
            System.out.println("=====接收绑定指令OK======" + retStr);

            // Built-in templates carrying the same time and old tokens that doAction fills in its
            // recharge and reverse properties.
            String recharge = "01600101030100000000010000010000000002time11000000000000000013900001111         13900001111         time010300000005000012345678901234567   ";
            String reverse = "01360101040100000000010000010000000002time11000000000000000013900001111         timeold100000000000000067";

            while (true)
            {
                Calendar calendar = Calendar.getInstance();
                if (calendar.get(Calendar.SECOND) == 0)
                {
                    System.out.println("--------------------start--------------------");

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    String rechargeTime = sdf.format(new Date(System.currentTimeMillis()));
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HHmm");
                    String currentHm = sdf2.format(new Date(System.currentTimeMillis()));
                    try
                    {
                        String str = recharge.replaceAll("time", rechargeTime);
                        out.println(str);
                        System.out.println("=====报文======" + str);
                        out.flush();

                        retStr = in.readLine();
                        System.out.println(rechargeTime + "=====response:" + retStr);
                    }
                    catch (Exception e)
                    {
                        System.out.println("充值业务探测异常!");
                        // The rethrow ends the loop through the outer catch, which prints the
                        // stack trace.
                        throw e;
                    }

                    try
                    {
                        if (!retStr.substring(46, 50).equals("0000"))
                        {
                            System.out.println("充值报文返回失败，返回报文为：retStr" + retStr);
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("充值返回报文异常或未响应，报文为：retStr" + retStr);
                    }

                    Thread.sleep(50000);

                    String reverseTime = sdf.format(new Date(System.currentTimeMillis()));
                    out.println(reverse.replaceAll("time", reverseTime).replace("old", rechargeTime));
                    out.flush();

                    // Not guarded, so a timeout or closed stream here also ends the run.
                    retStr = in.readLine();
                    System.out.println(reverseTime + "=====response:" + retStr);

                    try
                    {
                        if (!retStr.substring(46, 50).equals("0000"))
                        {
                            System.out.println("冲正报文返回失败，返回报文为：retStr" + retStr);
                        }
                    }
                    catch (Exception e)
                    {
                        System.out.println("冲正返回报文异常或未响应，报文为：retStr" + retStr);
                    }

                    // Same stop rule as doAction: the cycle begun at 15:59 is the last.
                    if (currentHm.equals("1559"))
                    {
                        break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

}
