/*
 * Stand-in for the monitoring platform's alarm event: a plain bean of what the probe sets.
 */
package com.linkage.toptea.sysmgr.fm;

public class EventInfo
{

    private String code;

    private int    creatorType;

    private String creatorId;

    private String source;

    private String moId;

    private int    grade;

    private String content;

    private long   time;

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setCreatorType(int creatorType)
    {
        this.creatorType = creatorType;
    }

    public void setCreatorId(String creatorId)
    {
        this.creatorId = creatorId;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public void setMoId(String moId)
    {
        this.moId = moId;
    }

    public int getGrade()
    {
        return grade;
    }

    public void setGrade(int grade)
    {
        this.grade = grade;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public long getTime()
    {
        return time;
    }

    public void setTime(long time)
    {
        this.time = time;
    }
}
