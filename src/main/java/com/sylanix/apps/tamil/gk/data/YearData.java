/*
 * Plain record of an integer key and date, plus month, title and description strings.
 */
package com.sylanix.apps.tamil.gk.data;

public class YearData {
    public int key;
    public int date;
    public String month;
    public String title;
    public String description;
}
