/*
 * Serializable record of one scenario, filled by the JSON parser and used to build thumbnail URLs;
 * folder ends in a slash when set from JSON, and unset fields stay null or 0.
 */
package com.belberex.faceinhole.common.model;

import java.io.Serializable;

public class Scenario implements Serializable {

    public String scenarioId;
    public String source;
    public int isMine;
    public int isFav;
    public String scenarioTitle;
    public String filename;
    public String nickname;
    public String server;
    public String folder;
    public int holes;
    public String stype;
    public String coords;
    public String date;
    public String tags;
    public int safe;
    public int width;
    public int height;

    public long dateCreate;
    public long dateAccess;
    public long dateUpdate;
}
