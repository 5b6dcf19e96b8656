/*
 * Holds int constants in nested classes whose names mark the kind of resource, and nothing here
 * computes anything. Every field is static final with a literal initializer, so it is a
 * compile-time constant that javac copies into each class that reads it. A changed value therefore
 * takes effect only after those readers are recompiled. The groups occupy disjoint ascending
 * ranges in declaration order, from Attr at 2130903040 up to Transition at 2132082695, and each
 * group's values are distinct. No value is therefore shared by two constants in the file. Every
 * class here is final with a private constructor, so none can be instantiated or subclassed.
 */
package info.selmevia.force.rotation;

/**
 * Constants are reached by full path, e.g. ResourceIds.Id.a. Names are case-sensitive single
 * letters a to z and then A to Z, continued as a letter plus a digit once the 52 single letters
 * are used up.
 */
public final class ResourceIds {
    /**
     * The outer class only namespaces the nested groups, so creating an instance would serve
     * nothing.
     */
    private ResourceIds() {}

    /**
     * Values run one apart, so a = 2130903040 and d = a + 3 = 2130903043.
     */
    public static final class Attr {
        public static final int a = 2130903040;
        public static final int b = 2130903041;
        public static final int c = 2130903042;
        public static final int d = 2130903043;

        /**
         * Prevents instances; members are read statically as ResourceIds.Attr.a and so on.
         */
        private Attr() {}
    }

    /**
     * Values rise with the letters but skip numbers, e.g. b = 2131099676 is followed by c =
     * 2131099679, so a missing entry cannot be derived by adding one to a neighbour.
     */
    public static final class Bool {
        public static final int a = 2131099675;
        public static final int b = 2131099676;
        public static final int c = 2131099679;
        public static final int d = 2131099680;
        public static final int e = 2131099681;
        public static final int f = 2131099707;
        public static final int g = 2131099708;
        public static final int h = 2131099719;
        public static final int i = 2131099728;
        public static final int j = 2131099729;
        public static final int k = 2131099730;
        public static final int l = 2131099731;
        public static final int m = 2131099732;
        public static final int n = 2131099744;
        public static final int o = 2131099745;
        public static final int p = 2131099746;
        public static final int q = 2131099789;
        public static final int r = 2131099792;
        public static final int s = 2131099795;
        public static final int t = 2131099796;
        public static final int u = 2131099797;
        public static final int v = 2131099800;
        public static final int w = 2131099801;
        /**
         * The jump from w = 2131099801 to x = 2131100643 is 842, which shows how sparse this set
         * is.
         */
        public static final int x = 2131100643;
        public static final int y = 2131100644;
        public static final int z = 2131100647;
        /**
         * Uppercase names continue the sequence after z; Bool.a and Bool.A are separate constants
         * with different values.
         */
        public static final int A = 2131100656;
        public static final int B = 2131100659;
        public static final int C = 2131100664;
        public static final int D = 2131100665;
        public static final int E = 2131100672;
        public static final int F = 2131100673;
        public static final int G = 2131100676;
        public static final int H = 2131100677;
        public static final int I = 2131100678;
        public static final int J = 2131100679;

        /**
         * Keeps this group a pure namespace with no instances.
         */
        private Bool() {}
    }

    /**
     * The class name includes a digit, so every reference spells it as ResourceIds.Color2;
     * renaming the class breaks all of them at compile time.
     */
    public static final class Color2 {
        public static final int a = 2131165265;
        public static final int b = 2131165266;
        public static final int c = 2131165267;
        public static final int d = 2131165268;
        public static final int e = 2131165269;
        public static final int f = 2131165270;
        public static final int g = 2131165271;
        public static final int h = 2131165272;
        public static final int i = 2131165273;
        public static final int j = 2131165274;
        public static final int k = 2131165275;
        public static final int l = 2131165276;
        public static final int m = 2131165277;
        public static final int n = 2131165278;
        public static final int o = 2131165279;
        public static final int p = 2131165280;
        public static final int q = 2131165281;
        public static final int r = 2131165282;
        public static final int s = 2131165283;
        public static final int t = 2131165284;
        public static final int u = 2131165285;
        public static final int v = 2131165286;
        /**
         * Runs here are broken by small gaps, e.g. v = 2131165286 is followed by w = 2131165296,
         * ten higher.
         */
        public static final int w = 2131165296;
        public static final int x = 2131165297;
        public static final int y = 2131165300;
        public static final int z = 2131165301;
        public static final int A = 2131165302;
        public static final int B = 2131165303;
        public static final int C = 2131165304;
        public static final int D = 2131165308;
        public static final int E = 2131165309;
        public static final int F = 2131165310;
        public static final int G = 2131165311;
        public static final int H = 2131165312;
        public static final int I = 2131165314;
        public static final int J = 2131165326;
        public static final int K = 2131165377;
        public static final int L = 2131165378;
        public static final int M = 2131165383;
        public static final int N = 2131165384;
        public static final int O = 2131165385;
        public static final int P = 2131165386;
        public static final int Q = 2131165394;
        public static final int R = 2131165398;
        /**
         * The step from R = 2131165398 to S = 2131166103 is 705, the widest gap in this group.
         */
        public static final int S = 2131166103;
        public static final int T = 2131166142;
        public static final int U = 2131166143;
        public static final int V = 2131166144;
        public static final int W = 2131166145;
        public static final int X = 2131166146;
        public static final int Y = 2131166147;
        public static final int Z = 2131166148;
        /**
         * Once the single letters end at Z, naming restarts at a0; a0 = 2131166349 lies 201 above
         * Z = 2131166148.
         */
        public static final int a0 = 2131166349;
        public static final int b0 = 2131166350;
        public static final int c0 = 2131166351;
        public static final int d0 = 2131166352;
        public static final int e0 = 2131166355;
        public static final int f0 = 2131166356;
        public static final int g0 = 2131166359;
        public static final int h0 = 2131166371;
        public static final int i0 = 2131166372;
        public static final int j0 = 2131166373;
        public static final int k0 = 2131166374;
        public static final int l0 = 2131166375;
        public static final int m0 = 2131166376;
        public static final int n0 = 2131166377;
        public static final int o0 = 2131166378;
        public static final int p0 = 2131166379;
        public static final int q0 = 2131166380;
        public static final int r0 = 2131166381;
        public static final int s0 = 2131166382;
        public static final int t0 = 2131166383;
        public static final int u0 = 2131166384;
        public static final int v0 = 2131166385;
        public static final int w0 = 2131166386;
        public static final int x0 = 2131166387;
        public static final int y0 = 2131166388;
        public static final int z0 = 2131166394;
        public static final int A0 = 2131166395;
        public static final int B0 = 2131166404;
        public static final int C0 = 2131166405;
        public static final int D0 = 2131166406;
        public static final int E0 = 2131166407;

        /**
         * Not instantiable, like every group in this file.
         */
        private Color2() {}
    }

    /**
     * Values ascend, but only in stretches: r through U form an unbroken run from 2131230973 to
     * 2131231002, and V then skips to 2131231004.
     */
    public static final class Drawable2 {
        public static final int a = 2131230852;
        public static final int b = 2131230903;
        public static final int c = 2131230938;
        public static final int d = 2131230939;
        public static final int e = 2131230940;
        public static final int f = 2131230941;
        public static final int g = 2131230942;
        public static final int h = 2131230943;
        public static final int i = 2131230944;
        public static final int j = 2131230945;
        public static final int k = 2131230946;
        public static final int l = 2131230947;
        public static final int m = 2131230948;
        /**
         * The run c through m (2131230938 to 2131230948) ends here, and n jumps to 2131230960.
         */
        public static final int n = 2131230960;
        public static final int o = 2131230962;
        public static final int p = 2131230963;
        public static final int q = 2131230967;
        public static final int r = 2131230973;
        public static final int s = 2131230974;
        public static final int t = 2131230975;
        public static final int u = 2131230976;
        public static final int v = 2131230977;
        public static final int w = 2131230978;
        public static final int x = 2131230979;
        public static final int y = 2131230980;
        public static final int z = 2131230981;
        public static final int A = 2131230982;
        public static final int B = 2131230983;
        public static final int C = 2131230984;
        public static final int D = 2131230985;
        public static final int E = 2131230986;
        public static final int F = 2131230987;
        public static final int G = 2131230988;
        public static final int H = 2131230989;
        public static final int I = 2131230990;
        public static final int J = 2131230991;
        public static final int K = 2131230992;
        public static final int L = 2131230993;
        public static final int M = 2131230994;
        public static final int N = 2131230995;
        public static final int O = 2131230996;
        public static final int P = 2131230997;
        public static final int Q = 2131230998;
        public static final int R = 2131230999;
        public static final int S = 2131231000;
        public static final int T = 2131231001;
        public static final int U = 2131231002;
        public static final int V = 2131231004;
        public static final int W = 2131231005;
        public static final int X = 2131231006;
        public static final int Y = 2131231007;
        public static final int Z = 2131231008;
        /**
         * The suffixed names jump to 2131231141, well above Z = 2131231008.
         */
        public static final int a0 = 2131231141;
        public static final int b0 = 2131231142;
        public static final int c0 = 2131231143;
        public static final int d0 = 2131231144;
        /**
         * e0 = 2131231146 skips 2131231145, which lies between d0 and e0.
         */
        public static final int e0 = 2131231146;
        public static final int f0 = 2131231147;

        /**
         * Prevents construction; only the static members are used.
         */
        private Drawable2() {}
    }

    /**
     * Every value here exceeds the one before it, so all are distinct and any of them can appear
     * together as case labels in one switch, which Java allows only for distinct constants.
     */
    public static final class Id {
        public static final int a = 2131296309;
        public static final int b = 2131296320;
        public static final int c = 2131296321;
        public static final int d = 2131296323;
        public static final int e = 2131296330;
        public static final int f = 2131296331;
        public static final int g = 2131296332;
        public static final int h = 2131296334;
        public static final int i = 2131296337;
        public static final int j = 2131296351;
        public static final int k = 2131296352;
        public static final int l = 2131296357;
        public static final int m = 2131296397;
        public static final int n = 2131296409;
        public static final int o = 2131296410;
        public static final int p = 2131296411;
        public static final int q = 2131296412;
        public static final int r = 2131296413;
        public static final int s = 2131296414;
        public static final int t = 2131296415;
        public static final int u = 2131296416;
        public static final int v = 2131296417;
        public static final int w = 2131296418;
        public static final int x = 2131296419;
        public static final int y = 2131296420;
        public static final int z = 2131296421;
        public static final int A = 2131296422;
        public static final int B = 2131296423;
        public static final int C = 2131296424;
        public static final int D = 2131296425;
        public static final int E = 2131296426;
        public static final int F = 2131296427;
        public static final int G = 2131296434;
        public static final int H = 2131296435;
        public static final int I = 2131296458;
        public static final int J = 2131296512;
        public static final int K = 2131296513;
        public static final int L = 2131296524;
        public static final int M = 2131296525;
        public static final int N = 2131296526;
        public static final int O = 2131296568;
        public static final int P = 2131296569;
        public static final int Q = 2131296577;
        public static final int R = 2131296584;
        public static final int S = 2131296585;
        public static final int T = 2131296586;
        public static final int U = 2131296587;
        public static final int V = 2131296602;
        public static final int W = 2131296603;
        public static final int X = 2131296604;
        public static final int Y = 2131296605;
        public static final int Z = 2131296606;
        public static final int a0 = 2131296607;
        public static final int b0 = 2131296608;
        public static final int c0 = 2131296609;
        public static final int d0 = 2131296610;
        public static final int e0 = 2131296611;
        public static final int f0 = 2131296612;
        public static final int g0 = 2131296613;
        public static final int h0 = 2131296615;
        /**
         * i0 = 2131296749 jumps 134 above h0 = 2131296615.
         */
        public static final int i0 = 2131296749;
        public static final int j0 = 2131296750;
        public static final int k0 = 2131296767;
        public static final int l0 = 2131296769;
        public static final int m0 = 2131296770;
        public static final int n0 = 2131296771;
        public static final int o0 = 2131296781;
        public static final int p0 = 2131296815;
        public static final int q0 = 2131296816;
        public static final int r0 = 2131296817;
        public static final int s0 = 2131296837;
        public static final int t0 = 2131296844;
        public static final int u0 = 2131296860;
        public static final int v0 = 2131296882;
        /**
         * w0 = 2131296898 through q1 = 2131296944 is one unbroken run of 47 names, rising by
         * exactly one each.
         */
        public static final int w0 = 2131296898;
        public static final int x0 = 2131296899;
        public static final int y0 = 2131296900;
        public static final int z0 = 2131296901;
        public static final int A0 = 2131296902;
        public static final int B0 = 2131296903;
        public static final int C0 = 2131296904;
        public static final int D0 = 2131296905;
        public static final int E0 = 2131296906;
        public static final int F0 = 2131296907;
        public static final int G0 = 2131296908;
        public static final int H0 = 2131296909;
        public static final int I0 = 2131296910;
        public static final int J0 = 2131296911;
        public static final int K0 = 2131296912;
        public static final int L0 = 2131296913;
        public static final int M0 = 2131296914;
        public static final int N0 = 2131296915;
        public static final int O0 = 2131296916;
        public static final int P0 = 2131296917;
        public static final int Q0 = 2131296918;
        public static final int R0 = 2131296919;
        public static final int S0 = 2131296920;
        public static final int T0 = 2131296921;
        public static final int U0 = 2131296922;
        public static final int V0 = 2131296923;
        public static final int W0 = 2131296924;
        public static final int X0 = 2131296925;
        public static final int Y0 = 2131296926;
        public static final int Z0 = 2131296927;
        /**
         * After Z0 the digit suffix becomes 1 and the letters restart at a1.
         */
        public static final int a1 = 2131296928;
        public static final int b1 = 2131296929;
        public static final int c1 = 2131296930;
        public static final int d1 = 2131296931;
        public static final int e1 = 2131296932;
        public static final int f1 = 2131296933;
        public static final int g1 = 2131296934;
        public static final int h1 = 2131296935;
        public static final int i1 = 2131296936;
        public static final int j1 = 2131296937;
        public static final int k1 = 2131296938;
        public static final int l1 = 2131296939;
        public static final int m1 = 2131296940;
        public static final int n1 = 2131296941;
        public static final int o1 = 2131296942;
        public static final int p1 = 2131296943;
        public static final int q1 = 2131296944;
        public static final int r1 = 2131296949;
        public static final int s1 = 2131296953;
        public static final int t1 = 2131296963;
        public static final int u1 = 2131296974;

        /**
         * Keeps the group a namespace with no instances.
         */
        private Id() {}
    }

    /**
     * Values come in separate runs: b through o run consecutively from 2131492893 to 2131492906,
     * and w through E run from 2131492936 to 2131492944.
     */
    public static final class Layout {
        public static final int a = 2131492864;
        public static final int b = 2131492893;
        public static final int c = 2131492894;
        public static final int d = 2131492895;
        public static final int e = 2131492896;
        public static final int f = 2131492897;
        public static final int g = 2131492898;
        public static final int h = 2131492899;
        public static final int i = 2131492900;
        public static final int j = 2131492901;
        public static final int k = 2131492902;
        public static final int l = 2131492903;
        public static final int m = 2131492904;
        public static final int n = 2131492905;
        public static final int o = 2131492906;
        public static final int p = 2131492908;
        public static final int q = 2131492911;
        public static final int r = 2131492912;
        public static final int s = 2131492913;
        public static final int t = 2131492914;
        public static final int u = 2131492915;
        public static final int v = 2131492916;
        public static final int w = 2131492936;
        public static final int x = 2131492937;
        public static final int y = 2131492938;
        public static final int z = 2131492939;
        public static final int A = 2131492940;
        public static final int B = 2131492941;
        public static final int C = 2131492942;
        public static final int D = 2131492943;
        public static final int E = 2131492944;
        /**
         * F = 2131492947 skips two values after E = 2131492944, and the run then continues to L =
         * 2131492953.
         */
        public static final int F = 2131492947;
        public static final int G = 2131492948;
        public static final int H = 2131492949;
        public static final int I = 2131492950;
        public static final int J = 2131492951;
        public static final int K = 2131492952;
        public static final int L = 2131492953;
        /**
         * M jumps to 2131493043, 90 above L, and starts the last cluster of this group.
         */
        public static final int M = 2131493043;
        public static final int N = 2131493044;
        public static final int O = 2131493045;
        public static final int P = 2131493046;
        public static final int Q = 2131493047;
        public static final int R = 2131493048;
        public static final int S = 2131493049;
        public static final int T = 2131493053;
        public static final int U = 2131493054;
        public static final int V = 2131493056;

        /**
         * Prevents instances of this constant holder.
         */
        private Layout() {}
    }

    /**
     * Holds one value; it is still reached through its own nested class, as ResourceIds.Mipmap.a.
     */
    public static final class Mipmap {
        public static final int a = 2131623939;

        private Mipmap() {}
    }

    /**
     * Six consecutive values from a = 2131689472 to f = 2131689477. Inside ResourceIds this nested
     * name hides any imported type that is also called Animator.
     */
    public static final class Animator {
        public static final int a = 2131689472;
        public static final int b = 2131689473;
        public static final int c = 2131689474;
        public static final int d = 2131689475;
        public static final int e = 2131689476;
        public static final int f = 2131689477;

        private Animator() {}
    }

    /**
     * Holds one value, 2131755009. Its simple name also hides any imported Interpolator type
     * inside ResourceIds.
     */
    public static final class Interpolator {
        public static final int a = 2131755009;

        private Interpolator() {}
    }

    /**
     * Inside ResourceIds this nested class hides java.lang.String, so any field or method added to
     * this file that needs text must write java.lang.String in full. An unqualified String here
     * names this holder of int constants.
     */
    public static final class String {
        public static final int a = 2131886107;
        public static final int b = 2131886108;
        public static final int c = 2131886109;
        public static final int d = 2131886110;
        public static final int e = 2131886111;
        public static final int f = 2131886112;
        public static final int g = 2131886113;
        public static final int h = 2131886114;
        public static final int i = 2131886115;
        public static final int j = 2131886116;
        public static final int k = 2131886117;
        public static final int l = 2131886118;
        public static final int m = 2131886119;
        public static final int n = 2131886120;
        public static final int o = 2131886121;
        public static final int p = 2131886122;
        public static final int q = 2131886123;
        public static final int r = 2131886124;
        public static final int s = 2131886125;
        public static final int t = 2131886126;
        public static final int u = 2131886127;
        /**
         * v = 2131886129 skips 2131886128, the first gap in this group.
         */
        public static final int v = 2131886129;
        public static final int w = 2131886130;
        public static final int x = 2131886131;
        public static final int y = 2131886132;
        /**
         * z = 2131886146 lies 14 above y = 2131886132, so a list position does not predict a
         * value.
         */
        public static final int z = 2131886146;
        public static final int A = 2131886147;
        public static final int B = 2131886148;
        public static final int C = 2131886149;
        public static final int D = 2131886150;
        public static final int E = 2131886151;
        public static final int F = 2131886152;
        public static final int G = 2131886153;
        public static final int H = 2131886154;
        public static final int I = 2131886155;
        public static final int J = 2131886156;
        public static final int K = 2131886157;
        public static final int L = 2131886158;
        public static final int M = 2131886170;
        public static final int N = 2131886171;
        public static final int O = 2131886172;
        public static final int P = 2131886173;
        public static final int Q = 2131886181;
        public static final int R = 2131886182;
        public static final int S = 2131886183;
        public static final int T = 2131886188;
        public static final int U = 2131886207;
        public static final int V = 2131886208;
        public static final int W = 2131886209;
        public static final int X = 2131886210;
        public static final int Y = 2131886211;
        public static final int Z = 2131886212;
        public static final int a0 = 2131886214;
        public static final int b0 = 2131886215;
        public static final int c0 = 2131886216;
        public static final int d0 = 2131886217;
        public static final int e0 = 2131886218;
        public static final int f0 = 2131886219;
        public static final int g0 = 2131886220;
        public static final int h0 = 2131886221;
        public static final int i0 = 2131886222;
        public static final int j0 = 2131886223;
        public static final int k0 = 2131886224;
        public static final int l0 = 2131886225;
        public static final int m0 = 2131886226;
        public static final int n0 = 2131886227;
        public static final int o0 = 2131886228;
        public static final int p0 = 2131886229;
        public static final int q0 = 2131886230;
        public static final int r0 = 2131886231;
        public static final int s0 = 2131886234;
        public static final int t0 = 2131886235;
        public static final int u0 = 2131886242;
        public static final int v0 = 2131886249;
        public static final int w0 = 2131886260;
        public static final int x0 = 2131886287;
        public static final int y0 = 2131886288;
        public static final int z0 = 2131886289;
        public static final int A0 = 2131886290;
        public static final int B0 = 2131886291;
        public static final int C0 = 2131886292;
        public static final int D0 = 2131886293;
        public static final int E0 = 2131886296;
        public static final int F0 = 2131886298;
        public static final int G0 = 2131886299;
        public static final int H0 = 2131886300;
        public static final int I0 = 2131886301;
        public static final int J0 = 2131886302;
        public static final int K0 = 2131886303;
        public static final int L0 = 2131886304;
        public static final int M0 = 2131886305;
        /**
         * N0 = 2131886352 lies 47 above M0 = 2131886305.
         */
        public static final int N0 = 2131886352;
        public static final int O0 = 2131886353;
        public static final int P0 = 2131886354;
        public static final int Q0 = 2131886355;
        public static final int R0 = 2131886356;
        /**
         * S0 = 2131886429 is a further 73 higher than R0 = 2131886356.
         */
        public static final int S0 = 2131886429;
        public static final int T0 = 2131886430;
        public static final int U0 = 2131886436;
        public static final int V0 = 2131886437;
        public static final int W0 = 2131886438;
        public static final int X0 = 2131886439;
        public static final int Y0 = 2131886440;
        public static final int Z0 = 2131886441;
        /**
         * After Z0 the names continue with the digit 1, and a1 = 2131886442 follows Z0 =
         * 2131886441 with no gap.
         */
        public static final int a1 = 2131886442;
        public static final int b1 = 2131886443;
        public static final int c1 = 2131886444;
        public static final int d1 = 2131886445;
        public static final int e1 = 2131886446;
        public static final int f1 = 2131886447;
        public static final int g1 = 2131886448;
        public static final int h1 = 2131886449;
        public static final int i1 = 2131886450;
        public static final int j1 = 2131886451;
        public static final int k1 = 2131886452;
        public static final int l1 = 2131886463;
        public static final int m1 = 2131886464;
        public static final int n1 = 2131886465;
        public static final int o1 = 2131886466;
        public static final int p1 = 2131886467;
        public static final int q1 = 2131886468;
        public static final int r1 = 2131886469;
        public static final int s1 = 2131886475;
        public static final int t1 = 2131886476;
        public static final int u1 = 2131886477;
        public static final int v1 = 2131886478;
        public static final int w1 = 2131886479;
        public static final int x1 = 2131886480;
        public static final int y1 = 2131886481;
        public static final int z1 = 2131886482;
        public static final int A1 = 2131886483;
        public static final int B1 = 2131886484;
        public static final int C1 = 2131886485;
        public static final int D1 = 2131886486;
        public static final int E1 = 2131886487;
        public static final int F1 = 2131886488;
        public static final int G1 = 2131886489;
        public static final int H1 = 2131886490;
        public static final int I1 = 2131886491;
        public static final int J1 = 2131886492;
        public static final int K1 = 2131886493;
        public static final int L1 = 2131886494;
        public static final int M1 = 2131886495;
        public static final int N1 = 2131886496;
        public static final int O1 = 2131886497;
        public static final int P1 = 2131886498;
        public static final int Q1 = 2131886499;
        public static final int R1 = 2131886500;
        public static final int S1 = 2131886501;
        public static final int T1 = 2131886502;
        public static final int U1 = 2131886503;
        public static final int V1 = 2131886504;
        public static final int W1 = 2131886505;
        public static final int X1 = 2131886506;
        public static final int Y1 = 2131886507;
        public static final int Z1 = 2131886508;
        /**
         * The suffix moves to 2 here: a2 = 2131886509 follows Z1 = 2131886508 directly.
         */
        public static final int a2 = 2131886509;
        public static final int b2 = 2131886510;
        public static final int c2 = 2131886511;
        public static final int d2 = 2131886512;
        public static final int e2 = 2131886513;
        public static final int f2 = 2131886521;
        public static final int g2 = 2131886522;
        public static final int h2 = 2131886527;
        public static final int i2 = 2131886528;
        public static final int j2 = 2131886529;
        public static final int k2 = 2131886532;
        public static final int l2 = 2131886533;
        public static final int m2 = 2131886534;
        public static final int n2 = 2131886535;
        public static final int o2 = 2131886536;
        public static final int p2 = 2131886537;
        public static final int q2 = 2131886538;
        public static final int r2 = 2131886539;
        public static final int s2 = 2131886541;
        public static final int t2 = 2131886542;
        public static final int u2 = 2131886543;
        public static final int v2 = 2131886544;
        public static final int w2 = 2131886545;
        public static final int x2 = 2131886546;
        public static final int y2 = 2131886547;
        public static final int z2 = 2131886548;
        public static final int A2 = 2131886549;
        public static final int B2 = 2131886550;
        public static final int C2 = 2131886551;
        public static final int D2 = 2131886552;
        public static final int E2 = 2131886553;
        public static final int F2 = 2131886554;
        public static final int G2 = 2131886555;
        public static final int H2 = 2131886556;
        public static final int I2 = 2131886557;
        public static final int J2 = 2131886558;
        public static final int K2 = 2131886559;
        public static final int L2 = 2131886560;
        public static final int M2 = 2131886561;
        public static final int N2 = 2131886562;
        public static final int O2 = 2131886563;
        public static final int P2 = 2131886564;
        /**
         * Q2 = 2131886566 skips 2131886565, which lies between P2 and Q2.
         */
        public static final int Q2 = 2131886566;
        public static final int R2 = 2131886567;
        public static final int S2 = 2131886568;
        public static final int T2 = 2131886569;

        /**
         * A constructor must carry its class's own simple name, so this declares the private
         * constructor of the nested holder and has nothing to do with java.lang.String.
         */
        private String() {}
    }

    /**
     * Unlike the other groups, name order does not follow value order here: d = 2131951628 is less
     * than b = 2131951632. Sorted by value, the first seven names are a, d, e, f, g, b, c.
     */
    public static final class Style {
        public static final int a = 2131951627;
        public static final int b = 2131951632;
        public static final int c = 2131951633;
        public static final int d = 2131951628;
        public static final int e = 2131951629;
        public static final int f = 2131951630;
        public static final int g = 2131951631;
        public static final int h = 2131951922;
        public static final int i = 2131951923;
        public static final int j = 2131951927;
        public static final int k = 2131951966;
        /**
         * Later entries spread widely, e.g. k = 2131951966 to l = 2131952313 is a step of 347.
         */
        public static final int l = 2131952313;
        public static final int m = 2131952486;
        public static final int n = 2131953152;

        /**
         * Prevents instances of this group.
         */
        private Style() {}
    }

    /**
     * Holds one value, which is larger than every other constant in this file.
     */
    public static final class Transition {
        public static final int a = 2132082695;

        /**
         * Prevents instances, which completes the rule that no class in this file can be
         * constructed.
         */
        private Transition() {}
    }
}
