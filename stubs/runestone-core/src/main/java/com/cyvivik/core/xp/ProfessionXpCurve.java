// Stand-in for the RunestoneCore plug-in's API (called members only); see README.
package com.cyvivik.core.xp;

/** The classic experience table: level L needs floor(sum for l = 1..L-1 of floor(l + 300 * 2^(l/7)) / 4) total XP. */
public final class ProfessionXpCurve {
    private ProfessionXpCurve() { }

    public static long totalXpForLevel(int level) {
        long points = 0;
        for (int l = 1; l < level; l++) points += (long) Math.floor(l + 300.0 * Math.pow(2.0, l / 7.0));
        return points / 4;
    }

    public static int levelFromTotalXp(long totalXp, int maxLevel) {
        int cap = Math.max(1, maxLevel);
        int level = 1;
        while (level < cap && totalXp >= totalXpForLevel(level + 1)) level++;
        return level;
    }
}
