package app.resources.ids;

/**
 * Holds only static constants: plain int values and int arrays. Several names differ only in
 * letter case (A and a, A0 and a0, B and b). Java treats these as distinct fields, so an edit to
 * one never touches its twin.
 */
public final class ResourceIds {

    /**
     * Each int here is a compile-time constant, because it is static final with a literal
     * initializer. Java copies its value into every class that reads it at compile time. Changing
     * a number therefore has no effect on callers until they are recompiled too. Reading one of
     * these values also does not trigger initialization of this class.
     */
    public static final int A0 = 9;

    /**
     * Several constants share the value 9 (A0, A3, A5, a0). Equal values do not make the names
     * interchangeable. A reader comparing against one of them matches all the others as well.
     */
    public static final int A3 = 9;

    public static final int A5 = 9;

    public static final int A6 = 11;

    /**
     * A7 and B7 (65 and 66) are the largest int constants here. Every other int value falls
     * between 0 and 66.
     */
    public static final int A7 = 65;

    public static final int B0 = 10;

    /**
     * Zero recurs across many unrelated names (B4, C3, D2, D7, F5, ...). Any of them compared
     * against another zero-valued name will match.
     */
    public static final int B4 = 0;

    public static final int B5 = 10;

    public static final int B6 = 12;

    public static final int B7 = 66;

    public static final int C0 = 11;

    public static final int C3 = 0;

    public static final int C4 = 1;

    public static final int C6 = 13;

    public static final int D0 = 12;

    public static final int D2 = 0;

    public static final int D3 = 1;

    public static final int D4 = 2;

    public static final int D6 = 14;

    public static final int D7 = 0;

    public static final int E0 = 13;

    public static final int E2 = 1;

    public static final int E3 = 2;

    public static final int E4 = 3;

    public static final int E6 = 15;

    public static final int E7 = 1;

    public static final int F0 = 14;

    public static final int F3 = 3;

    public static final int F4 = 4;

    public static final int F5 = 0;

    public static final int F6 = 16;

    public static final int F7 = 2;

    public static final int G = 1;

    public static final int G0 = 15;

    public static final int G3 = 4;

    public static final int G5 = 1;

    public static final int G6 = 17;

    public static final int H = 2;

    public static final int H0 = 16;

    public static final int H2 = 0;

    public static final int H3 = 5;

    public static final int H5 = 2;

    public static final int H6 = 18;

    public static final int I = 3;

    public static final int I0 = 17;

    public static final int I2 = 1;

    public static final int I3 = 6;

    public static final int I5 = 3;

    public static final int I6 = 19;

    public static final int J = 4;

    public static final int J0 = 18;

    public static final int J2 = 2;

    public static final int J3 = 7;

    public static final int J5 = 4;

    public static final int J6 = 20;

    public static final int K = 5;

    public static final int K0 = 19;

    public static final int K2 = 3;

    public static final int K3 = 8;

    public static final int K5 = 5;

    public static final int K6 = 21;

    public static final int L = 6;

    public static final int L0 = 20;

    public static final int L1 = 0;

    public static final int L3 = 9;

    public static final int L5 = 6;

    public static final int L6 = 22;

    public static final int M = 7;

    public static final int M0 = 21;

    public static final int M1 = 1;

    public static final int M5 = 7;

    public static final int M6 = 23;

    public static final int N = 8;

    public static final int N0 = 22;

    public static final int N2 = 0;

    public static final int N3 = 0;

    public static final int N5 = 8;

    public static final int N6 = 24;

    public static final int O0 = 23;

    public static final int O1 = 0;

    public static final int O2 = 1;

    public static final int O3 = 1;

    public static final int O5 = 9;

    public static final int O6 = 25;

    public static final int P0 = 24;

    public static final int P1 = 1;

    public static final int P2 = 2;

    public static final int P3 = 2;

    public static final int P6 = 26;

    public static final int Q0 = 25;

    public static final int Q1 = 2;

    public static final int Q2 = 3;

    public static final int Q3 = 3;

    public static final int Q6 = 27;

    public static final int R = 0;

    public static final int R0 = 26;

    public static final int R1 = 3;

    public static final int R2 = 4;

    public static final int R3 = 4;

    public static final int R6 = 28;

    public static final int S = 1;

    public static final int S0 = 27;

    public static final int S1 = 4;

    public static final int S2 = 5;

    public static final int S3 = 5;

    public static final int S6 = 29;

    public static final int T = 2;

    public static final int T0 = 28;

    public static final int T1 = 5;

    public static final int T3 = 6;

    public static final int T6 = 30;

    public static final int U = 3;

    public static final int U0 = 29;

    public static final int U1 = 6;

    public static final int U2 = 0;

    public static final int U3 = 7;

    public static final int U6 = 31;

    public static final int V = 4;

    public static final int V0 = 30;

    public static final int V1 = 7;

    public static final int V2 = 1;

    public static final int V3 = 11;

    public static final int V6 = 32;

    public static final int W = 5;

    public static final int W0 = 31;

    public static final int W1 = 8;

    public static final int W2 = 2;

    public static final int W3 = 12;

    public static final int W6 = 33;

    public static final int X = 6;

    public static final int X0 = 32;

    public static final int X1 = 9;

    public static final int X2 = 3;

    public static final int X6 = 34;

    public static final int Y = 7;

    public static final int Y0 = 33;

    public static final int Y1 = 10;

    public static final int Y2 = 4;

    public static final int Y3 = 0;

    public static final int Y6 = 35;

    public static final int Z = 8;

    public static final int Z0 = 34;

    public static final int Z1 = 11;

    public static final int Z2 = 5;

    public static final int Z3 = 1;

    public static final int Z4 = 0;

    public static final int Z5 = 0;

    public static final int Z6 = 36;

    /**
     * Lower-case a0 and upper-case A0 both hold 9, yet they are separate declarations. Changing
     * one leaves the other at 9.
     */
    public static final int a0 = 9;

    public static final int a1 = 35;

    public static final int a2 = 12;

    public static final int a3 = 6;

    public static final int a4 = 2;

    public static final int a6 = 1;

    public static final int a7 = 37;

    public static final int b0 = 10;

    public static final int b1 = 36;

    public static final int b2 = 15;

    public static final int b3 = 7;

    public static final int b4 = 3;

    public static final int b6 = 2;

    public static final int b7 = 38;

    public static final int c0 = 11;

    public static final int c1 = 37;

    public static final int c2 = 16;

    public static final int c3 = 8;

    public static final int c4 = 4;

    public static final int c6 = 3;

    public static final int c7 = 39;

    public static final int d0 = 12;

    public static final int d1 = 39;

    public static final int d3 = 9;

    public static final int d4 = 6;

    public static final int d6 = 4;

    public static final int d7 = 40;

    public static final int e0 = 13;

    public static final int e1 = 40;

    public static final int e2 = 0;

    public static final int e3 = 10;

    public static final int e4 = 7;

    public static final int e6 = 5;

    public static final int e7 = 41;

    public static final int f0 = 14;

    public static final int f1 = 41;

    public static final int f3 = 11;

    public static final int f4 = 8;

    public static final int f5 = 0;

    public static final int f6 = 6;

    public static final int f7 = 42;

    public static final int g0 = 15;

    public static final int g2 = 0;

    public static final int g3 = 12;

    public static final int g4 = 9;

    public static final int g6 = 7;

    public static final int g7 = 43;

    public static final int h0 = 16;

    public static final int h1 = 0;

    public static final int h2 = 1;

    public static final int h3 = 13;

    public static final int h4 = 10;

    public static final int h6 = 8;

    public static final int h7 = 44;

    public static final int i0 = 17;

    public static final int i1 = 1;

    public static final int i3 = 14;

    public static final int i5 = 0;

    public static final int i6 = 9;

    public static final int i7 = 45;

    public static final int j0 = 18;

    public static final int j1 = 2;

    public static final int j3 = 15;

    public static final int j5 = 1;

    public static final int j6 = 10;

    public static final int j7 = 46;

    public static final int k0 = 19;

    public static final int k1 = 3;

    public static final int k3 = 16;

    public static final int k5 = 2;

    public static final int k6 = 12;

    public static final int k7 = 47;

    public static final int l = 0;

    public static final int l0 = 20;

    public static final int l1 = 4;

    public static final int l2 = 0;

    public static final int l3 = 19;

    public static final int l4 = 0;

    public static final int l5 = 3;

    public static final int l6 = 14;

    public static final int l7 = 48;

    public static final int m = 1;

    public static final int m1 = 5;

    public static final int m2 = 1;

    public static final int m3 = 20;

    public static final int m4 = 1;

    public static final int m5 = 4;

    public static final int m7 = 49;

    public static final int n = 2;

    public static final int n1 = 6;

    public static final int n2 = 2;

    public static final int n3 = 21;

    public static final int n5 = 5;

    public static final int n6 = 0;

    public static final int n7 = 50;

    public static final int o = 3;

    public static final int o4 = 0;

    public static final int o5 = 6;

    public static final int o7 = 51;

    public static final int p = 4;

    public static final int p0 = 3;

    public static final int p3 = 0;

    public static final int p4 = 1;

    public static final int p5 = 7;

    public static final int p6 = 0;

    public static final int p7 = 52;

    public static final int q = 5;

    public static final int q1 = 0;

    public static final int q3 = 1;

    public static final int q5 = 8;

    public static final int q6 = 1;

    public static final int q7 = 53;

    public static final int r = 6;

    public static final int r1 = 1;

    public static final int r3 = 2;

    public static final int r5 = 9;

    public static final int r6 = 2;

    public static final int r7 = 54;

    public static final int s = 7;

    public static final int s0 = 0;

    public static final int s4 = 0;

    public static final int s6 = 3;

    public static final int s7 = 55;

    public static final int t0 = 1;

    public static final int t1 = 0;

    public static final int t3 = 1;

    public static final int t4 = 1;

    public static final int t5 = 0;

    public static final int t6 = 4;

    public static final int t7 = 56;

    public static final int u0 = 3;

    public static final int u1 = 1;

    public static final int u3 = 2;

    public static final int u4 = 2;

    public static final int u5 = 1;

    public static final int u6 = 5;

    public static final int u7 = 59;

    public static final int v = 0;

    public static final int v0 = 4;

    public static final int v1 = 2;

    public static final int v3 = 3;

    public static final int v5 = 2;

    public static final int v6 = 6;

    public static final int v7 = 60;

    public static final int w = 1;

    public static final int w0 = 5;

    public static final int w3 = 4;

    public static final int w4 = 0;

    public static final int w5 = 3;

    public static final int w6 = 7;

    public static final int w7 = 61;

    public static final int x = 2;

    public static final int x0 = 6;

    public static final int x3 = 6;

    public static final int x4 = 1;

    public static final int x5 = 4;

    public static final int x6 = 8;

    public static final int x7 = 62;

    public static final int y0 = 7;

    public static final int y3 = 7;

    public static final int y4 = 2;

    public static final int y5 = 5;

    public static final int y6 = 9;

    public static final int y7 = 63;

    public static final int z0 = 8;

    public static final int z3 = 8;

    public static final int z5 = 6;

    public static final int z6 = 10;

    public static final int z7 = 64;

    /**
     * final fixes only the reference held in a. The elements can still be overwritten by any code
     * that can see this class. Because there is a single shared array, such a write is seen by
     * every reader. This array has 29 entries, so valid indices run from 0 to 28; index 29 throws
     * ArrayIndexOutOfBoundsException. Entries run in ascending order, as they do in every array in
     * this class. An entry inserted out of place breaks that ordering and shifts the position of
     * every later entry.
     */
    public static final int a[] = {
        2130968643, 2130968650, 2130968651, 2130968855, 2130968856, 2130968857, 2130968858, 2130968859,
        2130968860, 2130968898, 2130968915, 2130968916, 2130968947, 2130969060, 2130969067, 2130969073,
        2130969074, 2130969078, 2130969097, 2130969119, 2130969241, 2130969366, 2130969414, 2130969421,
        2130969422, 2130969535, 2130969539, 2130969667, 2130969681
    };

    /**
     * A one-element array: the only valid index is 0. Its single value also appears as the first
     * entry of F1, B2 and S4, but those are separate array objects. A write to one is not
     * reflected in the others.
     */
    public static final int b[] = {
        16842931
    };

    /**
     * Holds one value, which o0 also contains as its first entry. Only index 0 is valid here.
     */
    public static final int c[] = {
        16843071
    };

    /**
     * Empty array: its length is 0, and any index into it throws ArrayIndexOutOfBoundsException. A
     * loop over it runs zero times. It is a different object from the other empty array y, so d ==
     * y is false even though both have no entries.
     */
    public static final int d[] = {};

    public static final int e[] = {
        2130968643, 2130968650, 2130968791, 2130969060, 2130969539, 2130969681
    };

    public static final int f[] = {
        2130968971, 2130969103
    };

    public static final int g[] = {
        16842994, 2130968706, 2130968709, 2130969230, 2130969231, 2130969362, 2130969483, 2130969489
    };

    /**
     * Same six values in the same order as R5. The two are still separate arrays, so comparing
     * them with == is false and Arrays.equals is true. Editing one does not change the other.
     */
    public static final int h[] = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    /**
     * Two entries, valid indices 0 and 1. Its second value, 16843161, is also the first entry of j
     * and the only entry of S5.
     */
    public static final int i[] = {
        16842960, 16843161
    };

    public static final int j[] = {
        16843161, 16843849, 16843850, 16843851
    };

    public static final int k[] = {
        16842964, 16843919, 16844096, 2130968947, 2130968972, 2130969220, 2130969221, 2130969525
    };

    public static final int t[] = {
        2130969516, 2130969517, 2130969521, 2130969522
    };

    public static final int u[] = {
        2130969216, 2130969217, 2130969218
    };

    /**
     * Second empty array. Length 0, so any index throws and an enhanced for loop over it does
     * nothing.
     */
    public static final int y[] = {};

    public static final int z[] = {
        16843033, 2130969507, 2130969665, 2130969666
    };

    public static final int A[] = {
        16843074, 2130969661, 2130969662, 2130969663
    };

    public static final int B[] = {
        16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667
    };

    /**
     * 22 entries, valid indices 0 through 21. Shares the leading value 16842804 with B, r0, v4, C7
     * and H7.
     */
    public static final int C[] = {
        16842804, 2130968637, 2130968638, 2130968639, 2130968640, 2130968641, 2130968928, 2130968929,
        2130968930, 2130968931, 2130968933, 2130968934, 2130968935, 2130968936, 2130968951, 2130969003,
        2130969039, 2130969048, 2130969145, 2130969223, 2130969580, 2130969635
    };

    /**
     * The longest array in this class. Because entries are positional, removing or inserting one
     * value renumbers every entry after it. Any int constant used as an index into this array must
     * then be updated to match.
     */
    public static final int D[] = {
        16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
        2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592,
        2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600,
        2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608,
        2130968609, 2130968610, 2130968614, 2130968618, 2130968619, 2130968620, 2130968621, 2130968636,
        2130968679, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968711, 2130968712,
        2130968738, 2130968749, 2130968804, 2130968805, 2130968806, 2130968808, 2130968809, 2130968810,
        2130968811, 2130968829, 2130968831, 2130968842, 2130968870, 2130968912, 2130968913, 2130968914,
        2130968918, 2130968923, 2130968940, 2130968941, 2130968944, 2130968945, 2130968946, 2130969073,
        2130969091, 2130969226, 2130969227, 2130969228, 2130969229, 2130969232, 2130969233, 2130969234,
        2130969235, 2130969236, 2130969237, 2130969238, 2130969239, 2130969240, 2130969391, 2130969392,
        2130969393, 2130969413, 2130969415, 2130969429, 2130969431, 2130969432, 2130969433, 2130969457,
        2130969458, 2130969459, 2130969460, 2130969499, 2130969500, 2130969546, 2130969603, 2130969605,
        2130969606, 2130969607, 2130969609, 2130969610, 2130969611, 2130969612, 2130969623, 2130969624,
        2130969684, 2130969685, 2130969687, 2130969688, 2130969723, 2130969737, 2130969738, 2130969739,
        2130969740, 2130969741, 2130969742, 2130969743, 2130969744, 2130969745, 2130969746
    };

    public static final int E[] = {
        2130968644, 2130968654, 2130968655, 2130968657, 2130968658, 2130968659, 2130969075, 2130969076,
        2130969294, 2130969372, 2130969721, 2130969722
    };

    public static final int F[] = {
        16843065, 2130969065, 2130969098, 2130969306, 2130969476, 2130969478, 2130969696, 2130969699,
        2130969704
    };

    /**
     * Sixteen entries, indices 0 through 15. Its second value also appears in several other arrays
     * here (I1, J1, N1, Q4, S4, E5, T2); each is an independent copy.
     */
    public static final int O[] = {
        2130968652, 2130968947, 2130968989, 2130968990, 2130968991, 2130968992, 2130968993, 2130968994,
        2130968995, 2130969068, 2130969302, 2130969365, 2130969384, 2130969386, 2130969387, 2130969443
    };

    public static final int P[] = {
        16843072, 2130969113
    };

    public static final int Q[] = {
        16843039, 16843040, 16843840, 2130968652, 2130968666, 2130968667, 2130968668, 2130968669,
        2130968670, 2130968672, 2130968673, 2130968674, 2130969054, 2130969246, 2130969247, 2130969248,
        2130969384, 2130969386, 2130969387, 2130969390, 2130969464, 2130969472
    };

    /**
     * Single entry: index 0 only.
     */
    public static final int m0[] = {
        2130968622
    };

    public static final int n0[] = {
        2130969428, 2130969475
    };

    public static final int o0[] = {
        16843071, 16843072, 2130968715, 2130968716, 2130968717, 2130968719, 2130968720, 2130968721,
        2130968861, 2130968862, 2130968864, 2130968865, 2130968867
    };

    public static final int q0[] = {
        16843016, 2130968735, 2130968736, 2130968737
    };

    public static final int r0[] = {
        16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968741, 2130968742,
        2130968746, 2130968747, 2130968750, 2130968751, 2130968752, 2130968754, 2130968755, 2130968756,
        2130968757, 2130968758, 2130968759, 2130968760, 2130968765, 2130968766, 2130968767, 2130968769,
        2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968961,
        2130969066, 2130969079, 2130969083, 2130969445, 2130969464, 2130969472, 2130969480, 2130969625,
        2130969640
    };

    public static final int g1[] = {
        2130968740, 2130968761, 2130968762, 2130968763, 2130969461, 2130969490, 2130969491
    };

    public static final int o1[] = {
        2130969099, 2130969101, 2130969102
    };

    public static final int p1[] = {
        2130968780, 2130968783
    };

    public static final int s1[] = {
        2130968781, 2130969277, 2130969462
    };

    public static final int w1[] = {
        2130968795, 2130968796, 2130968797, 2130968868, 2130968974, 2130968975, 2130968976, 2130968977,
        2130968978, 2130968979, 2130968980, 2130968981, 2130968988, 2130969050, 2130969297, 2130969452,
        2130969454, 2130969526, 2130969667, 2130969669, 2130969670, 2130969677, 2130969680, 2130969683
    };

    public static final int x1[] = {
        2130969154, 2130969155
    };

    public static final int y1[] = {
        16843173, 16843551, 16844359, 2130968623, 2130969141
    };

    public static final int z1[] = {
        16843015, 2130968703, 2130968713, 2130968714
    };

    /**
     * A1, B1, D1 and z2 share long runs of identical values but differ by a few entries each. A
     * position valid in one does not point at the same value in another, so an index must be
     * matched to the array it was meant for.
     */
    public static final int A1[] = {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556,
        16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968626, 2130968627,
        2130968661, 2130968662, 2130968663, 2130968734, 2130968850, 2130968851, 2130968927, 2130969019,
        2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025, 2130969026, 2130969027,
        2130969028, 2130969029, 2130969030, 2130969031, 2130969033, 2130969034, 2130969035, 2130969036,
        2130969037, 2130969056, 2130969156, 2130969157, 2130969158, 2130969159, 2130969160, 2130969161,
        2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169,
        2130969170, 2130969171, 2130969172, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177,
        2130969178, 2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185,
        2130969186, 2130969187, 2130969188, 2130969189, 2130969190, 2130969191, 2130969192, 2130969193,
        2130969194, 2130969195, 2130969196, 2130969197, 2130969198, 2130969199, 2130969200, 2130969201,
        2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208, 2130969209, 2130969210,
        2130969211, 2130969214, 2130969219, 2130969356, 2130969357, 2130969399, 2130969406, 2130969411,
        2130969423, 2130969424, 2130969425, 2130969707, 2130969709, 2130969711, 2130969728
    };

    public static final int B1[] = {
        16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997,
        16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699,
        16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968661, 2130968662, 2130968663,
        2130968734, 2130968773, 2130968774, 2130968775, 2130968776, 2130968777, 2130968847, 2130968850,
        2130968851, 2130969019, 2130969020, 2130969021, 2130969022, 2130969023, 2130969024, 2130969025,
        2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969033, 2130969034,
        2130969035, 2130969036, 2130969037, 2130969056, 2130969148, 2130969156, 2130969157, 2130969158,
        2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166,
        2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173, 2130969174,
        2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182,
        2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190,
        2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197, 2130969198,
        2130969199, 2130969200, 2130969201, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207,
        2130969208, 2130969209, 2130969210, 2130969211, 2130969214, 2130969215, 2130969219
    };

    public static final int C1[] = {
        2130968853, 2130969410
    };

    public static final int D1[] = {
        16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002,
        16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554,
        16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840,
        2130968626, 2130968627, 2130968661, 2130968662, 2130968663, 2130968734, 2130968846, 2130968850,
        2130968851, 2130968911, 2130968927, 2130969019, 2130969020, 2130969021, 2130969022, 2130969023,
        2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031,
        2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969056, 2130969156, 2130969157,
        2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165,
        2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172, 2130969173,
        2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180, 2130969181, 2130969182,
        2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188, 2130969189, 2130969190,
        2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969198, 2130969199,
        2130969200, 2130969201, 2130969203, 2130969204, 2130969205, 2130969206, 2130969207, 2130969208,
        2130969209, 2130969210, 2130969211, 2130969214, 2130969219, 2130969356, 2130969357, 2130969399,
        2130969406, 2130969411, 2130969425, 2130969709, 2130969711
    };

    public static final int E1[] = {
        2130969140, 2130969524
    };

    public static final int F1[] = {
        16842931, 2130969151, 2130969152, 2130969153, 2130969202, 2130969212, 2130969213
    };

    public static final int G1[] = {
        2130968634, 2130968892, 2130968893, 2130968894, 2130968895, 2130968896, 2130968897, 2130968899,
        2130968900, 2130968901, 2130969304
    };

    public static final int H1[] = {
        2130968632, 2130968633, 2130968660, 2130968803, 2130968932, 2130969053, 2130969498, 2130969646
    };

    /**
     * One entry. The same value appears in I1, J1, N1, O, Q4, S4, T2 and E5.
     */
    public static final int I1[] = {
        2130968947
    };

    public static final int J1[] = {
        2130968794, 2130968947, 2130968982, 2130969066, 2130969480, 2130969484
    };

    public static final int K1[] = {
        2130968664, 2130968665
    };

    public static final int N1[] = {
        16842766, 2130968652, 2130968653, 2130968678, 2130968947, 2130968961, 2130968996, 2130968997,
        2130969066, 2130969077, 2130969296, 2130969420, 2130969445, 2130969464, 2130969472, 2130969480,
        2130969718
    };

    /**
     * One entry, equal to the first value of K1. Index 0 only.
     */
    public static final int d2[] = {
        2130968664
    };

    public static final int f2[] = {
        2130969130, 2130969224
    };

    public static final int i2[] = {
        2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046
    };

    public static final int j2[] = {
        16844082, 16844083, 16844095, 16844143, 16844144, 2130969038, 2130969047, 2130969048, 2130969049,
        2130969716
    };

    public static final int k2[] = {
        16843017, 16843264, 2130969051
    };

    /**
     * Three entries. p2 holds the same values minus the middle one, so index 1 means different
     * values in the two arrays.
     */
    public static final int o2[] = {
        16842755, 16842960, 16842961
    };

    /**
     * Two entries. Its index 1 holds the value that o2 keeps at index 2.
     */
    public static final int p2[] = {
        16842755, 16842961
    };

    public static final int q2[] = {
        16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048,
        16844049, 16844050, 16844051
    };

    public static final int r2[] = {
        16843173, 16844052
    };

    public static final int s2[] = {
        2130968625, 2130968675, 2130968697, 2130968869, 2130968889, 2130969092, 2130969093, 2130969094,
        2130969095, 2130969382, 2130969447, 2130969448, 2130969449, 2130969730
    };

    public static final int t2[] = {
        2130969246, 2130969247, 2130969248, 2130969384, 2130969386, 2130969387, 2130969390
    };

    public static final int u2[] = {
        16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559,
        16843560, 16843770, 16843840, 2130968891, 2130969052, 2130969356, 2130969358, 2130969707, 2130969709,
        2130969711
    };

    public static final int v2[] = {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130968891, 2130969052, 2130969356, 2130969358, 2130969709, 2130969711, 2130969732,
        2130969733, 2130969734, 2130969735, 2130969736
    };

    public static final int w2[] = {
        2130968891, 2130968927, 2130969052, 2130969138, 2130969358, 2130969399, 2130969401, 2130969402,
        2130969403, 2130969404, 2130969492, 2130969709
    };

    public static final int x2[] = {
        16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770,
        16843840, 2130968891, 2130969052, 2130969356, 2130969358, 2130969709, 2130969711, 2130969731,
        2130969732, 2130969733, 2130969734, 2130969735
    };

    public static final int y2[] = {
        2130969052, 2130969358, 2130969359, 2130969360, 2130969374, 2130969376, 2130969377, 2130969713,
        2130969714, 2130969715, 2130969725, 2130969726, 2130969727
    };

    public static final int z2[] = {
        16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702,
        2130968661, 2130968662, 2130968663, 2130968734, 2130968850, 2130968851, 2130969056, 2130969156,
        2130969157, 2130969158, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164,
        2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969172,
        2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969178, 2130969179, 2130969180,
        2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186, 2130969187, 2130969188,
        2130969189, 2130969191, 2130969192, 2130969193, 2130969194, 2130969195, 2130969196, 2130969197,
        2130969198, 2130969199, 2130969200, 2130969201, 2130969203, 2130969204, 2130969205, 2130969206,
        2130969207, 2130969208, 2130969209, 2130969210, 2130969211, 2130969214, 2130969219, 2130969295,
        2130969299, 2130969305, 2130969309
    };

    public static final int A2[] = {
        16842927, 16842948, 16843046, 16843047, 16843048, 2130968916, 2130968921, 2130969300, 2130969479
    };

    public static final int B2[] = {
        16842931, 16842996, 16842997, 16843137
    };

    public static final int C2[] = {
        2130969096, 2130969100
    };

    public static final int F2[] = {
        16843436, 16843437
    };

    public static final int G2[] = {
        2130968645, 2130968646, 2130968647, 2130968648
    };

    public static final int L2[] = {
        2130969249, 2130969250, 2130969251, 2130969252, 2130969253, 2130969254
    };

    public static final int M2[] = {
        16843296, 16843916, 2130969485, 2130969486, 2130969487, 2130969488
    };

    public static final int T2[] = {
        16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968652, 2130968653, 2130968877,
        2130968947, 2130969078, 2130969080, 2130969081, 2130969082, 2130969084, 2130969085, 2130969445,
        2130969464, 2130969472, 2130969527, 2130969528, 2130969682
    };

    public static final int o3[] = {
        2130968739, 2130969461, 2130969491
    };

    public static final int s3[] = {
        16843277, 2130968902, 2130968903, 2130968904, 2130968905, 2130969371, 2130969430, 2130969747,
        2130969748, 2130969749
    };

    public static final int B3[] = {
        16843191, 16843192, 16843193, 16843194, 2130969111, 2130969123, 2130969124, 2130969131,
        2130969132, 2130969136
    };

    public static final int M3[] = {
        16843237, 2130968718, 2130968741, 2130968743, 2130968744, 2130968745, 2130968746, 2130969445,
        2130969464, 2130969472, 2130969518, 2130969527, 2130969528
    };

    public static final int X3[] = {
        16843015, 2130968703, 2130968705, 2130968707, 2130968708, 2130968713, 2130968733, 2130968748,
        2130968962, 2130968968, 2130969719
    };

    public static final int i4[] = {
        2130969519, 2130969520
    };

    public static final int j4[] = {
        2130968917, 2130968919, 2130968920, 2130968922, 2130969146
    };

    /**
     * Both values also appear in X3, at indices 1 and 10 there. Positions are not shared between
     * arrays.
     */
    public static final int k4[] = {
        2130968713, 2130969719
    };

    public static final int n4[] = {
        2130969464, 2130969472
    };

    public static final int q4[] = {
        2130969649, 2130969650, 2130969651, 2130969700, 2130969701, 2130969702
    };

    /**
     * r4 and v4 differ only in their first entry. Indices 1 and 2 hold the same values in both.
     */
    public static final int r4[] = {
        16843958, 16844159, 2130969223
    };

    public static final int v4[] = {
        16842804, 16844159, 2130969223
    };

    public static final int z4[] = {
        2130968782, 2130969139
    };

    public static final int A4[] = {
        2130969242, 2130969244, 2130969365, 2130969536, 2130969668
    };

    public static final int G4[] = {
        16842766, 16842960, 16843156, 16843230, 16843231, 16843232
    };

    public static final int H4[] = {
        16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234,
        16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968624, 2130968854,
        2130969084, 2130969085, 2130969373, 2130969477, 2130969690
    };

    public static final int I4[] = {
        16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969419, 2130969529
    };

    public static final int J4[] = {
        2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315
    };

    public static final int K4[] = {
        2130968626, 2130968627, 2130968927, 2130969355, 2130969357, 2130969399, 2130969423, 2130969424,
        2130969425, 2130969709
    };

    public static final int L4[] = {
        2130969375, 2130969378
    };

    public static final int M4[] = {
        2130968630, 2130968890, 2130969148, 2130969316, 2130969356, 2130969481
    };

    public static final int N4[] = {
        2130968906, 2130969149
    };

    public static final int O4[] = {
        2130969577, 2130969578, 2130969579
    };

    public static final int P4[] = {
        16843093, 16843097, 16843173, 2130969245, 2130969464
    };

    public static final int Q4[] = {
        2130968652, 2130968947, 2130969109, 2130969110, 2130969115, 2130969116, 2130969120, 2130969121,
        2130969122, 2130969134, 2130969135, 2130969136, 2130969144, 2130969301
    };

    public static final int R4[] = {
        2130969059, 2130969118, 2130969303, 2130969384, 2130969390
    };

    public static final int S4[] = {
        16842931, 16842964, 16842973, 16843039, 2130968681, 2130968919, 2130968920, 2130968938,
        2130968947, 2130969059, 2130969110, 2130969112, 2130969114, 2130969115, 2130969116, 2130969117,
        2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127, 2130969128, 2130969129,
        2130969133, 2130969136, 2130969137, 2130969301, 2130969464, 2130969472, 2130969530, 2130969531,
        2130969532, 2130969533, 2130969691
    };

    public static final int T4[] = {
        2130968779, 2130969576
    };

    public static final int U4[] = {
        2130968635, 2130968924, 2130968925, 2130968926, 2130969222, 2130969291, 2130969298, 2130969361,
        2130969369, 2130969380, 2130969446, 2130969502, 2130969503, 2130969504, 2130969505, 2130969506,
        2130969692, 2130969693, 2130969694
    };

    public static final int V4[] = {
        16843126, 16843465, 2130969381
    };

    public static final int W4[] = {
        2130969515
    };

    public static final int X4[] = {
        16842972, 16843551, 2130969190, 2130969356, 2130969728
    };

    public static final int Y4[] = {
        2130969277
    };

    public static final int a5[] = {
        2130969307, 2130969720
    };

    public static final int b5[] = {
        2130969383, 2130969389
    };

    public static final int c5[] = {
        16842948, 16842987, 16842993, 2130968998, 2130968999, 2130969000, 2130969001, 2130969002,
        2130969150, 2130969444, 2130969497, 2130969508
    };

    public static final int d5[] = {
        2130969104
    };

    public static final int e5[] = {
        2130968671
    };

    public static final int g5[] = {
        16842970, 16843039, 16843296, 16843364, 2130968784, 2130968845, 2130968907, 2130969055,
        2130969086, 2130969147, 2130969426, 2130969427, 2130969455, 2130969456, 2130969534, 2130969543,
        2130969729
    };

    public static final int h5[] = {
        2130968872, 2130968873, 2130968874, 2130968875, 2130968876, 2130968878, 2130968879, 2130968880,
        2130968881, 2130968882
    };

    public static final int s5[] = {
        2130968861, 2130968862, 2130968863, 2130968864, 2130968865, 2130968866, 2130968867, 2130969464,
        2130969472, 2130969527, 2130969528
    };

    public static final int C5[] = {
        16842766, 16842788, 16843078, 16843486, 16843487, 2130969057, 2130969058, 2130969142, 2130969143,
        2130969647, 2130969648, 2130969652, 2130969653, 2130969654, 2130969658, 2130969659, 2130969660,
        2130969664, 2130969696, 2130969697, 2130969698, 2130969703
    };

    public static final int D5[] = {
        2130969494, 2130969495, 2130969496
    };

    public static final int E5[] = {
        16843039, 2130968612, 2130968628, 2130968649, 2130968652, 2130968653, 2130968947, 2130969292,
        2130969464, 2130969472
    };

    public static final int P5[] = {
        16842930, 16843126, 16843131, 16843362, 2130969414
    };

    public static final int Q5[] = {
        16842960, 2130968852
    };

    /**
     * Identical in content and order to h. See the note there on separate array objects.
     */
    public static final int R5[] = {
        16843036, 16843156, 16843157, 16843158, 16843532, 16843533
    };

    /**
     * One entry. It equals the last value of i and the first of j.
     */
    public static final int S5[] = {
        16843161
    };

    public static final int T5[] = {
        2130968908
    };

    public static final int U5[] = {
        16843044, 16843045, 16843074, 2130969482, 2130969501, 2130969544, 2130969545, 2130969547,
        2130969655, 2130969656, 2130969657, 2130969695, 2130969705, 2130969706
    };

    /**
     * Single entry, also present in X3 and k4.
     */
    public static final int V5[] = {
        2130969719
    };

    public static final int W5[] = {
        16842754, 16842994, 16843087
    };

    public static final int X5[] = {
        2130969548, 2130969549, 2130969550, 2130969551, 2130969552, 2130969553, 2130969554, 2130969555,
        2130969556, 2130969557, 2130969558, 2130969559, 2130969560, 2130969561, 2130969562, 2130969563,
        2130969564, 2130969565, 2130969566, 2130969567, 2130969568, 2130969569, 2130969571, 2130969573,
        2130969574, 2130969575
    };

    public static final int Y5[] = {
        16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107,
        16843108, 16843692, 16844165, 2130969039, 2130969048, 2130969580, 2130969635
    };

    public static final int m6[] = {
        2130969630
    };

    public static final int o6[] = {
        16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968686, 2130968687,
        2130968688, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695,
        2130968696, 2130968883, 2130968884, 2130968885, 2130968886, 2130968887, 2130968888, 2130968953,
        2130968954, 2130968955, 2130968956, 2130968957, 2130968958, 2130968963, 2130968964, 2130968965,
        2130968966, 2130968967, 2130968969, 2130968970, 2130968973, 2130969061, 2130969062, 2130969063,
        2130969064, 2130969069, 2130969070, 2130969071, 2130969072, 2130969394, 2130969395, 2130969396,
        2130969397, 2130969398, 2130969407, 2130969408, 2130969409, 2130969416, 2130969417, 2130969418,
        2130969464, 2130969472, 2130969510, 2130969511, 2130969512, 2130969513, 2130969514, 2130969540,
        2130969541, 2130969542
    };

    public static final int C7[] = {
        16842804, 2130968959, 2130968960
    };

    public static final int G7[] = {
        16842927, 16843072, 2130968704, 2130968792, 2130968793, 2130968855, 2130968856, 2130968857,
        2130968858, 2130968859, 2130968860, 2130969241, 2130969243, 2130969293, 2130969301, 2130969363,
        2130969364, 2130969414, 2130969535, 2130969537, 2130969538, 2130969667, 2130969671, 2130969672,
        2130969673, 2130969674, 2130969675, 2130969676, 2130969678, 2130969679
    };

    public static final int H7[] = {
        16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968652
    };

    public static final int I7[] = {
        16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560,
        16843770, 16843840, 2130969707
    };

    public static final int J7[] = {
        16842960, 2130968642, 2130968848, 2130968849, 2130968942, 2130969149, 2130969353, 2130969399,
        2130969509, 2130969708, 2130969710
    };

    public static final int K7[] = {
        2130968852, 2130969439, 2130969440, 2130969441, 2130969442
    };

    public static final int L7[] = {
        16842752, 16842970, 2130969385, 2130969388, 2130969645
    };

    public static final int M7[] = {
        16842964, 2130968652, 2130968653
    };

    /**
     * One entry, the same value that opens A1, B1, D1, z2 and c5.
     */
    public static final int N7[] = {
        16842948
    };

    public static final int O7[] = {
        16842960, 16842994, 16842995
    };

    /**
     * The class keeps no instance state, so an instance created through this constructor carries
     * nothing. Every member is reached through the class name.
     */
    public ResourceIds() {
    }

}
