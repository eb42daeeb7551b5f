/*
 * Holds one top scorer's name, score and location, all as strings.
 */
package com.sylanix.apps.tamil.gk.data;

public class TopScorers {
    public String topScorerName;
    public String topScorerScore;
    public String topScorerLocation;
}
