/*
 * Holds one set of positioning options as plain public fields with defaults, plus named int codes
 * for the fields that take a fixed set of values. Instances are mutable and carry no validation,
 * so any int or double can be stored in any field. PrcOptProfiles writes a profile's values into
 * an instance, PrcOptFactory picks the profile and layers preference values on top, and copy()
 * yields an independent instance that can then be changed without touching the source.
 */
package com.dravenix.rtk.bridge.model;

/**
 * Fields are read and written directly with no getters, setters or range checks, so setting, for
 * example, mode to 13 raises no error here.
 */
public class PrcOpt {
    //Positioning mode
    public static final int PMODE_SINGLE = 0;
    public static final int PMODE_DGPS = 1;
    public static final int PMODE_KINEMA = 2;
    public static final int PMODE_STATIC = 3;
    public static final int PMODE_MOVEB = 4;
    public static final int PMODE_FIXED = 5;
    public static final int PMODE_PPP_KINEMA = 6;
    public static final int PMODE_PPP_STATIC = 7;
    public static final int PMODE_PPP_FIXED = 8;
    public static final int PMODE_PPP_RTK = 9;
    public static final int PMODE_SSR2OSR = 10;
    public static final int PMODE_SSR2OSR_FIXED = 11;
    public static final int PMODE_VRS_RTK = 12;

    //Satellite systems
    public static final int SYS_GPS = 1;
    /**
     * SYS_GPS and these codes are distinct powers of two, so navsys and arsys hold several systems
     * as a bitwise OR and a single system can be tested with AND; for example 1 | 8 | 16 is 25.
     */
    public static final int SYS_SBAS = 2;
    public static final int SYS_GLO = 4;
    public static final int SYS_GAL = 8;
    public static final int SYS_QZS = 16;
    public static final int SYS_BDS = 32;
    public static final int SYS_IRN = 64;

    //Ephemeris options
    public static final int EPHOPT_BRDC = 0;
    public static final int EPHOPT_PRECISE = 1;
    public static final int EPHOPT_SBAS = 2;
    public static final int EPHOPT_SSRAPC = 3;
    public static final int EPHOPT_SSRCOM = 4;

    //AR modes
    public static final int ARMODE_OFF = 0;
    public static final int ARMODE_CONT = 1;
    public static final int ARMODE_INST = 2;
    public static final int ARMODE_FIXHOLD = 3;
    public static final int ARMODE_WLNL = 4;
    public static final int ARMODE_TCAR = 5;

    //GLONASS AR modes
    public static final int GLO_ARMODE_OFF = 0;
    public static final int GLO_ARMODE_ON = 1;
    public static final int GLO_ARMODE_AUTOCAL = 2;
    public static final int GLO_ARMODE_FIXHOLD = 3;

    //QZSS AR modes
    public static final int QZS_ARMODE_OFF = 0;
    public static final int QZS_ARMODE_ON = 1;
    public static final int QZS_ARMODE_GPS_QZS = 2;

    //Ionosphere options
    public static final int IONOOPT_OFF = 0;
    public static final int IONOOPT_BRDC = 1;
    public static final int IONOOPT_SBAS = 2;
    public static final int IONOOPT_IFLC = 3;
    public static final int IONOOPT_EST = 4;
    public static final int IONOOPT_TEC = 5;
    public static final int IONOOPT_QZS = 6;
    public static final int IONOOPT_STEC = 8;
    public static final int IONOOPT_EST_ADPT = 9;

    //Troposphere options
    public static final int TROPOPT_OFF = 0;
    public static final int TROPOPT_SAAS = 1;
    public static final int TROPOPT_SBAS = 2;
    public static final int TROPOPT_EST = 3;
    public static final int TROPOPT_ESTG = 4;
    public static final int TROPOPT_ZTD = 5;

    //L6 Message merging
    public static final int L6MRG_SINGLE = 0;
    public static final int L6MRG_DUAL_PRI = 1;
    public static final int L6MRG_DUAL_BAL = 2;

    /**
     * Takes a PMODE_ code, with 0 being PMODE_SINGLE; PrcOptFactory overwrites it on both paths,
     * with PMODE_PPP_RTK for CLAS or the caller's mode otherwise.
     */
    public int mode = 0;
    /**
     * A SYS_ bit set; the default 1 is SYS_GPS alone, and both profiles replace it.
     */
    public int navsys = 1;
    public int nf = 2;
    public double elmin = 15.0;
    public int dynamics = 0;

    /**
     * The default 1 matches ARMODE_CONT; the shared profile raises it to 3, which is
     * ARMODE_FIXHOLD.
     */
    public int modear = 1;
    /**
     * Same bit encoding as navsys: 57 is 1 + 8 + 16 + 32, that is SYS_GPS, SYS_GAL, SYS_QZS and
     * SYS_BDS, the same set applyStandardPppProfile produces by copying its navsys.
     */
    public int arsys = 57;
    public int glomodear = 0;
    public int qzsmodear = 0;
    /**
     * Takes an IONOOPT_ code; those codes skip 7, so code looping over or range-checking them
     * cannot assume consecutive values.
     */
    public int ionoopt = 0;
    public int tropopt = 0;
    public double thresar = 3.0;
    public double elmaskar = 0.0;

    public int outsingle = 0;
    /**
     * Takes an L6MRG_ code; the CLAS profile sets 1 (L6MRG_DUAL_PRI) and the standard profile 0
     * (L6MRG_SINGLE).
     */
    public int l6mrg = 0;
    public int gridsel = 0;
    public int alphaar = 0;
    public int floatcnt = 0;

    public int poserrcnt = 0;
    public int regularly = 0;
    public int soltype = 0;
    /**
     * Takes an EPHOPT_ code; the CLAS profile uses EPHOPT_SSRAPC, otherwise PrcOptFactory reads it
     * from preferences.
     */
    public int sateph = 0;
    public int tidecorr = 0;
    public int snrmaskRover = 0;
    public int snrmaskBase = 0;
    /**
     * Each mask array has nine entries; the CLAS profile overwrites all nine, and copy() clones
     * the arrays so a copy never shares them with its source.
     */
    public double[] snrmaskL1 = new double[9];
    public double[] snrmaskL2 = new double[9];
    public double[] snrmaskL5 = new double[9];

    public int posopt0 = 0;
    public int posopt1 = 0;
    public int posopt2 = 0;
    public int posopt3 = 0;
    public int posopt4 = 0;
    public int posopt5 = 0;
    public int posopt6 = 0;
    public int posopt7 = 0;
    public int posopt8 = 0;
    public int posopt9 = 0;
    public int posopt10 = 0;
    /**
     * There is no posopt11 field; the numbering jumps from posopt10 to posopt12.
     */
    public int posopt12 = 0;
    public double thresar1 = 0.9999;
    public double thresar2 = 0.25;
    public double thresar7 = 0.0;
    public double elmaskhold = 0.0;
    public int minlock = 0;

    public int minfix = 10;
    public int armaxiter = 1;
    public int maxout = 5;
    public int minfixsats = 4;
    public int arfilter = 0;

    public double maxinno = 30.0;
    public double maxgdop = 30.0;
    public double thresslip = 0.05;
    public double thresdop = 0.0;
    public int niter = 1;

    public double maxtdiff = 30.0;
    public double baseline0 = 0.0;
    public double baseline1 = 0.0;
    /**
     * The shared profile resets eratio0, eratio1 and eratio2 to 100 and the CLAS profile lowers
     * all three to 50; fields no profile sets keep these declaration defaults.
     */
    public double eratio0 = 100.0;
    public double eratio1 = 100.0;

    public double errPhase = 0.003;
    public double errPhaseEl = 0.003;
    public double errPhaseBl = 0.0;
    public double errDoppler = 1.0;
    public double eratio2 = 100.0;

    public double stdBias = 30.0;
    public double stdIono = 0.03;
    public double stdTrop = 0.3;
    public double prnBias = 0.0001;
    public double prnIono = 0.001;

    public double prnTrop = 0.0001;
    public double prnAccelH = 0.1;
    public double prnAccelV = 0.01;
    public double prnIonoMax = 0.0;
    public double statsPrnPosH = 0.0;

    public double statsPrnPosV = 0.0;
    public double statsTconstIono = 0.0;
    public double maxinnoExt0 = 0.0;
    public double maxinnoExt1 = 0.0;
    public double maxinnoExt2 = 0.0;

    public double maxinnoExt3 = 0.0;
    public double maxinnoExt4 = 0.0;
    public double varholdamb = 0.0;
    public double maxdiffp = 0.0;
    public double maxObsLossS = 0.0;

    public int minamb = 0;
    public int armaxdelsat = 0;
    public int phasshft = 0;
    public int isb = 0;
    public String rectype0 = "";

    public String rectype1 = "";
    public String rnxopt0 = "";
    public String rnxopt1 = "";
    public int prnadpt = 0;
    public double forgetion = 0.0;

    public double afgainion = 0.0;
    public double forgetpva = 0.0;
    public double afgainpva = 0.0;

    /**
     * Builds a new instance and assigns each field declared above in turn, so a field added to the
     * class must also be added here, or copies fall back to its declaration default. Primitive
     * fields are copied by value, and the arrays are handled separately below.
     */
    public PrcOpt copy(){
        PrcOpt option = new PrcOpt();
        option.mode = mode;
        option.navsys = navsys;
        option.nf = nf;
        option.elmin = elmin;
        option.dynamics = dynamics;

        option.modear = modear;
        option.arsys = arsys;
        option.glomodear = glomodear;
        option.qzsmodear = qzsmodear;
        option.ionoopt = ionoopt;
        option.tropopt = tropopt;
        option.thresar = thresar;
        option.elmaskar = elmaskar;

        option.outsingle = outsingle;
        option.l6mrg = l6mrg;
        option.gridsel = gridsel;
        option.alphaar = alphaar;
        option.floatcnt = floatcnt;

        option.poserrcnt = poserrcnt;
        option.regularly = regularly;
        option.soltype = soltype;
        option.sateph = sateph;
        option.tidecorr = tidecorr;
        option.snrmaskRover = snrmaskRover;
        option.snrmaskBase = snrmaskBase;
        // clone() gives a fresh array of the same length, so editing one element of a copy's mask
        // leaves this instance's mask unchanged.
        option.snrmaskL1 = snrmaskL1.clone();
        option.snrmaskL2 = snrmaskL2.clone();
        option.snrmaskL5 = snrmaskL5.clone();

        option.posopt0 = posopt0;
        option.posopt1 = posopt1;
        option.posopt2 = posopt2;
        option.posopt3 = posopt3;
        option.posopt4 = posopt4;
        option.posopt5 = posopt5;
        option.posopt6 = posopt6;
        option.posopt7 = posopt7;
        option.posopt8 = posopt8;
        option.posopt9 = posopt9;
        option.posopt10 = posopt10;
        option.posopt12 = posopt12;
        option.thresar1 = thresar1;
        option.thresar2 = thresar2;
        option.thresar7 = thresar7;
        option.elmaskhold = elmaskhold;
        option.minlock = minlock;
        option.minfix = minfix;
        option.armaxiter = armaxiter;
        option.maxout = maxout;
        option.minfixsats = minfixsats;
        option.arfilter = arfilter;
        option.maxinno = maxinno;
        option.maxgdop = maxgdop;

        option.thresslip = thresslip;
        option.thresdop = thresdop;
        option.niter = niter;
        option.maxtdiff = maxtdiff;
        option.baseline0 = baseline0;
        option.baseline1 = baseline1;
        option.eratio0 = eratio0;
        option.eratio1 = eratio1;
        option.errPhase = errPhase;
        option.errPhaseEl = errPhaseEl;
        option.errPhaseBl = errPhaseBl;
        option.errDoppler = errDoppler;
        option.eratio2 = eratio2;
        option.stdBias = stdBias;
        option.stdIono = stdIono;
        option.stdTrop = stdTrop;
        option.prnBias = prnBias;
        option.prnIono = prnIono;

        option.prnTrop = prnTrop;
        option.prnAccelH = prnAccelH;
        option.prnAccelV = prnAccelV;
        option.prnIonoMax = prnIonoMax;
        option.statsPrnPosH = statsPrnPosH;
        option.statsPrnPosV = statsPrnPosV;
        option.statsTconstIono = statsTconstIono;
        option.maxinnoExt0 = maxinnoExt0;
        option.maxinnoExt1 = maxinnoExt1;
        option.maxinnoExt2 = maxinnoExt2;
        option.maxinnoExt3 = maxinnoExt3;
        option.maxinnoExt4 = maxinnoExt4;

        option.varholdamb = varholdamb;
        option.maxdiffp = maxdiffp;
        option.maxObsLossS = maxObsLossS;
        option.minamb = minamb;
        option.armaxdelsat = armaxdelsat;
        option.phasshft = phasshft;
        option.isb = isb;
        // Strings are immutable, so letting source and copy refer to the same String objects is
        // enough.
        option.rectype0 = rectype0;
        option.rectype1 = rectype1;
        option.rnxopt0 = rnxopt0;
        option.rnxopt1 = rnxopt1;

        option.prnadpt = prnadpt;
        option.forgetion = forgetion;
        option.afgainion = afgainion;
        option.forgetpva = forgetpva;
        option.afgainpva = afgainpva;
        return option;
    }
}
