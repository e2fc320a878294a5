/*
 * Fills a PrcOpt in place with preset values: one shared block used by both profiles, then a CLAS
 * block or a standard block layered on it. Each profile calls the shared method first, so its
 * later assignments win where both set a field. Fields that neither block touches keep whatever
 * the instance held, which from PrcOptFactory is the declaration default.
 */
package com.dravenix.rtk.bridge.model;

final class PrcOptProfiles {
    private static final String CLAS_REF_RECTYPE = "CLAS";
    private static final String CLAS_ROVER_RECTYPE = "ROVER_T6";
    /**
     * Nine entries each, matching PrcOpt's snrmask arrays; applyClasProfile copies their values
     * in, so an instance never holds a reference to these arrays.
     */
    private static final double[] CLAS_SNR_MASK_L1 = {32.0, 32.0, 32.0, 32.0, 32.0, 35.0, 35.0, 35.0, 35.0};
    private static final double[] CLAS_SNR_MASK_L2 = {32.0, 32.0, 32.0, 35.0, 35.0, 35.0, 35.0, 35.0, 35.0};
    private static final double[] CLAS_SNR_MASK_L5 = {32.0, 32.0, 32.0, 35.0, 35.0, 35.0, 35.0, 35.0, 35.0};

    private PrcOptProfiles() {
    }

    /**
     * Sets no system, mode, ephemeris, ionosphere or troposphere choice, so callers must set those
     * afterwards or accept the values already on the instance.
     */
    static void applySharedRealtimeProfile(PrcOpt opt){
        //Common settings
        opt.nf = 3;
        opt.soltype = 0;
        opt.elmin = 15.0;
        opt.dynamics = 1;
        opt.snrmaskRover = 1;
        opt.snrmaskBase = 0;
        opt.posopt0 = 1;
        opt.posopt1 = 1;
        opt.posopt2 = 1;
        opt.posopt3 = 1;
        opt.posopt4 = 1;
        opt.tidecorr = 1;
        //AR and filter settings
        opt.modear = 3;
        opt.thresar = 3.0;
        opt.thresar1 = 0.9999;
        opt.thresar2 = 0.25;
        opt.elmaskar = 15.0;
        opt.elmaskhold = 0.0;
        opt.minlock = 0;
        opt.minfix = 10;
        opt.armaxiter = 99;
        opt.maxout = 5;
        opt.minfixsats = 4;
        opt.arfilter = 1;
        opt.maxinno = 30.0;
        opt.maxgdop = 30.0;
        opt.thresslip = 0.05;
        opt.thresdop = 1.0;
        opt.niter = 1;
        //Baseline and noise settings
        opt.maxtdiff = 30.0;
        opt.baseline0 = 0.0;
        opt.baseline1 = 0.0;
        opt.eratio0 = 100.0;
        opt.eratio1 = 100.0;
        opt.eratio2 = 100.0;
        opt.errPhase = 0.003;
        opt.errPhaseEl = 0.003;
        opt.errPhaseBl = 0.0;
        opt.errDoppler = 1.0;
        opt.stdBias = 30.0;
        opt.stdIono = 0.03;
        opt.stdTrop = 0.3;
        opt.prnBias = 0.0001;
        opt.prnIono = 0.001;
        opt.prnTrop = 0.0001;
        opt.prnAccelH = 0.1;
        opt.prnAccelV = 0.01;
    }

    /**
     * Overrides several shared values, for example posopt0 from 1 to 0, tidecorr from 1 to 3,
     * elmaskar from 15 to 20 and the three eratio values from 100 to 50. Moving the shared call
     * below these lines would undo those overrides. Both navsys and arsys become 1 | 8 | 16 = 25.
     */
    static void applyClasProfile(PrcOpt opt){
        //Common shared settings
        applySharedRealtimeProfile(opt);
        opt.mode = PrcOpt.PMODE_PPP_RTK;
        opt.sateph = PrcOpt.EPHOPT_SSRAPC;
        opt.navsys = PrcOpt.SYS_GPS | PrcOpt.SYS_GAL | PrcOpt.SYS_QZS;
        opt.arsys = PrcOpt.SYS_GPS | PrcOpt.SYS_GAL | PrcOpt.SYS_QZS;
        opt.ionoopt = PrcOpt.IONOOPT_EST_ADPT;
        opt.tropopt = PrcOpt.TROPOPT_OFF;
        opt.tidecorr = 3;
        opt.snrmaskRover = 1;
        opt.snrmaskBase = 1;
        // Throws IndexOutOfBoundsException if a target array has fewer than nine elements; a fresh
        // PrcOpt always has nine.
        System.arraycopy(CLAS_SNR_MASK_L1, 0, opt.snrmaskL1, 0, CLAS_SNR_MASK_L1.length);
        System.arraycopy(CLAS_SNR_MASK_L2, 0, opt.snrmaskL2, 0, CLAS_SNR_MASK_L2.length);
        System.arraycopy(CLAS_SNR_MASK_L5, 0, opt.snrmaskL5, 0, CLAS_SNR_MASK_L5.length);
        opt.posopt0 = 0;
        opt.posopt1 = 1;
        opt.posopt2 = 1;
        opt.posopt3 = 1;
        opt.posopt4 = 1;
        opt.posopt5 = 2;
        opt.posopt6 = 1;
        opt.posopt7 = 1;
        opt.posopt8 = 1;
        opt.posopt9 = 0;
        opt.posopt10 = 2;
        opt.gridsel = 1000;
        opt.qzsmodear = 0;
        opt.alphaar = 4;
        opt.glomodear = 0;
        opt.rnxopt0 = "-JL1X";
        opt.thresar1 = 0.2;
        opt.thresar7 = 0.005;
        opt.elmaskar = 20.0;
        opt.elmaskhold = 30.0;
        opt.minlock = 5;
        opt.minfix = 10;
        opt.maxout = 5;
        opt.niter = 1;
        opt.poserrcnt = 5;
        opt.varholdamb = 0.001;
        opt.maxinnoExt0 = 3.0;
        opt.maxinnoExt1 = 3.0;
        opt.maxinnoExt2 = 3.0;
        opt.maxinnoExt3 = 0.5;
        opt.maxinnoExt4 = 5.0;
        opt.minamb = 6;
        opt.armaxdelsat = 5;
        opt.maxdiffp = 5.0;
        opt.maxObsLossS = 90.0;
        opt.forgetion = 0.3;
        opt.afgainion = 3.0;
        opt.prnadpt = 0;
        opt.l6mrg = 1;
        opt.forgetpva = 0.3;
        opt.afgainpva = 1.0;
        opt.eratio0 = 50.0;
        opt.eratio1 = 50.0;
        opt.eratio2 = 50.0;
        opt.errPhase = 0.01;
        opt.errPhaseEl = 0.005;
        opt.errDoppler = 10.0;
        opt.stdBias = 100.0;
        opt.stdIono = 0.02;
        opt.stdTrop = 0.005;
        opt.prnAccelH = 0.2;
        opt.prnAccelV = 0.1;
        opt.prnBias = 0.001;
        opt.prnIono = 0.001;
        opt.prnTrop = 0.001;
        opt.prnIonoMax = 0.07;
        opt.statsPrnPosH = 0.0;
        opt.statsPrnPosV = 0.0;
        opt.statsTconstIono = 10.0;
        opt.rectype0 = CLAS_ROVER_RECTYPE;
        opt.rectype1 = CLAS_REF_RECTYPE;
    }

    /**
     * Leaves mode, sateph, ionoopt and tropopt untouched, so they keep their current values until
     * PrcOptFactory sets them from its arguments and preferences.
     */
    static void applyStandardPppProfile(PrcOpt opt){
        applySharedRealtimeProfile(opt);
        opt.navsys = PrcOpt.SYS_GPS | PrcOpt.SYS_GAL | PrcOpt.SYS_QZS | PrcOpt.SYS_BDS;
        // Must come after the navsys line; arsys becomes 1 | 8 | 16 | 32 = 57.
        opt.arsys = opt.navsys;
        opt.qzsmodear = 0;
        opt.l6mrg = 0;
    }
}
