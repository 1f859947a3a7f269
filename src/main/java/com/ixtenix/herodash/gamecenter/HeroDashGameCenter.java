/*
 * Game center variant whose only job is to fill the inherited static gameCenterAchIds table with
 * 24 entries at class load. Each entry maps an integer index (0 to 23) to an achievement string
 * resource. The table is filled once, before the first HeroDashGameCenter is constructed. The
 * constructor adds nothing beyond the engine base class.
 */
package com.ixtenix.herodash.gamecenter;

import com.ixtenix.engine.EngineGameCenter;
import com.ixtenix.engine.EngineHelper;
import com.ixtenix.herodash.R;

public class HeroDashGameCenter extends EngineGameCenter {

    static {
        // Indices 0 to 6 form the hero rank ladder, from the first hero achievement up to the
        // ultimate one.
        gameCenterAchIds.put(0, R.string.achievement_hero);
        gameCenterAchIds.put(1, R.string.achievement_super_hero);
        gameCenterAchIds.put(2, R.string.achievement_hyper_hero);
        gameCenterAchIds.put(3, R.string.achievement_mega_hero);
        gameCenterAchIds.put(4, R.string.achievement_ultra_hero);
        gameCenterAchIds.put(5, R.string.achievement_legendary_hero);
        gameCenterAchIds.put(6, R.string.achievement_the_ultimate_hero);

        // Indices 7 to 9 are the three protector and liberator style achievements.
        gameCenterAchIds.put(7, R.string.achievement_monument_protector);
        gameCenterAchIds.put(8, R.string.achievement_city_liberator);
        gameCenterAchIds.put(9, R.string.achievement_world_savior);

        // Indices 10 to 13 are the per-character achievements.
        gameCenterAchIds.put(10, R.string.achievement_angelas_angel);
        gameCenterAchIds.put(11, R.string.achievement_hanks_hero);
        gameCenterAchIds.put(12, R.string.achievement_gingers_guardian);
        gameCenterAchIds.put(13, R.string.achievement_bens_bodyguard);

        // Indices 14 to 16 are the three running distance achievements.
        gameCenterAchIds.put(14, R.string.achievement_sprint_runner);
        gameCenterAchIds.put(15, R.string.achievement_distance_runner);
        gameCenterAchIds.put(16, R.string.achievement_marathon_runner);

        // Indices 17 to 19 are the raccoon achievements.
        gameCenterAchIds.put(17, R.string.achievement_raccoon_whacker);
        gameCenterAchIds.put(18, R.string.achievement_raccoon_punisher);
        gameCenterAchIds.put(19, R.string.achievement_raccoon_nemesis);

        // Indices 20 to 23 cover the remaining item and skill achievements, closing the 0 to 23
        // range.
        gameCenterAchIds.put(20, R.string.achievement_cool_stuff);
        gameCenterAchIds.put(21, R.string.achievement_lots_of_cool_stuff);
        gameCenterAchIds.put(22, R.string.achievement_special_skill);
        gameCenterAchIds.put(23, R.string.achievement_special_power);
    }

    public HeroDashGameCenter(EngineHelper engineHelper) {
        super(engineHelper);
    }

}
