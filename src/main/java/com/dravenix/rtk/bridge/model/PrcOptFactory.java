/*
 * Builds a PrcOpt for a requested mode: the CLAS mode gets its fixed profile, and any other mode
 * gets the standard profile with mode and the ephemeris, ionosphere and troposphere choices read
 * from preferences.
 */
package com.dravenix.rtk.bridge.model;

import android.content.SharedPreferences;

import com.dravenix.rtk.bridge.Constants;

public final class PrcOptFactory {
    private PrcOptFactory() {
    }

    public static PrcOpt create(SharedPreferences preferences, int mode){
        boolean clas = mode == Constants.PPP_MODE_CLAS;
        PrcOpt opt = new PrcOpt();
        if(clas){
            PrcOptProfiles.applyClasProfile(opt);
        }else{
            PrcOptProfiles.applyStandardPppProfile(opt);
            opt.mode = mode;
            opt.sateph = preferences.getInt("ppp_option_ephopt", PrcOpt.EPHOPT_BRDC);
            opt.ionoopt = preferences.getInt("ppp_option_ionoopt", PrcOpt.IONOOPT_OFF);
            opt.tropopt = preferences.getInt("ppp_option_tropopt", PrcOpt.TROPOPT_OFF);
        }

        // Read on both paths, overriding the declaration default 0.
        opt.outsingle = preferences.getInt("ppp_outsingle", 1);
        return opt;
    }
}
