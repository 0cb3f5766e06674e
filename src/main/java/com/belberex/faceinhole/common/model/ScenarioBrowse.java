/*
 * Browse query settings with defaults of page 1, rows 60, holes 100, safe 1, and empty search,
 * nickname, skin and gender filters.
 */
package com.belberex.faceinhole.common.model;

import java.util.ArrayList;

public class ScenarioBrowse {

    public int mobile = 1;
    public int safe = 1;
    public int cat = 0;
    public int holes = 100;
    public ArrayList<Integer> skin = new ArrayList<>();
    public ArrayList<Integer> gender = new ArrayList<>();
    public int stype = 0;
    public String search = "";
    public String nickname = "";
    public int page = 1;
    public int rows = 60;
    public int random = 0;
}
