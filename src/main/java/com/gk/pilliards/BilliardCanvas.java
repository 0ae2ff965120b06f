package com.gk.pilliards;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Acts as the game screen and as the command listener for its own in-game menu list.
 */
public class BilliardCanvas extends FullCanvas implements Runnable, CommandListener {

    private PilliardMIDlet midlet;

    /**
     * The three balls that updateBall advances together; playerBall starts at the left serve spot,
     * topBall and bottomBall at centerX, a quarter of the field height above and below the middle.
     */
    private Ball playerBall = null;
    private Ball topBall = null;
    private Ball bottomBall = null;
    /**
     * The ball being served: the aim line is drawn from it, and it follows the left bat during the
     * player's serve. It becomes null once a shot is fired, and updateBall then sets it to the
     * ball that went out, which run moves to the next serve spot.
     */
    private Ball activeBall = null;

    /**
     * leftBat is moved by keys in handleAction and rightBat by the tracking code at the end of
     * updateBall; hits, raised by addHit, decides the game at 5, and rounds counts games won.
     */
    private Tally leftBat;
    private Tally rightBat;

    /**
     * Serve side for startRound: an even value serves from the left and an odd one from the right;
     * it is incremented each round, so serves alternate.
     */
    private int turnCount = 1;
    /**
     * Off-screen image used only when the platform does not double-buffer; otherwise it stays null
     * and paint draws straight to the screen.
     */
    private Image backBuffer;
    private int screenWidth;
    /**
     * Height in pixels of the playing field; the bottom fontHeight pixels of the canvas are kept
     * for the score line.
     */
    private int playHeight;
    /**
     * Field size in world units, that is pixels << 8; a 128-pixel-wide screen gives a worldWidth
     * of 32768.
     */
    private int worldWidth;
    private int worldHeight;
    private int centerY;
    private int centerX;
    /**
     * Vertical distance in world units from the middle to the top and bottom ball start rows.
     * playHeight << 6 equals worldHeight / 4, so a 100-pixel field gives 6400, or 25 pixels.
     */
    private int rowOffset;
    /**
     * Both are read by the game thread and written by UI-thread callers; run keeps looping only
     * while running is true and gameThread still names the current thread.
     */
    private volatile Thread gameThread;
    private volatile boolean running = false;
    private Rect table;
    private int fontHeight;

    /**
     * Bat height in world units, 14 pixels.
     */
    private int batLength;

    /**
     * Ball diameter in pixels; shifting it by 8 gives the diameter in world units, and shifting by
     * 7 gives the radius.
     */
    private static int ballSize;

    private Font font;
    /**
     * aimPoint is the end of the aim line, and aimOffset is the vector from that point to
     * activeBall. A shot moves the ball along the negated aimOffset, from the ball toward
     * aimPoint.
     */
    private Point aimPoint = new Point(0, 0);
    private Vec2 aimOffset = new Vec2(0, 0);
    /**
     * True from the start of a serve until a shot is fired; it makes run call updateSwing instead
     * of updateBall and lets paint draw the aim line.
     */
    private boolean canShoot;
    /**
     * Horizontal distance of the first aim point from the left edge, 20 pixels in world units; the
     * right serve uses worldWidth minus this.
     */
    private final int aimInitX = 20 << 8;
    /**
     * Swing angles run over 0..maxSwing (0..1608), and maxAngle (804) is the midpoint: above it,
     * updateSwing reads the table at the mirrored angle maxSwing - a and negates the entry.
     * maxAngleStep (71) is the change per tick.
     */
    public final int maxAngle = 3216 >> 2;
    private final int maxAngleStep = 71;
    private final int minAngle = 0;

    /**
     * Turning thresholds for updateSwing: swingMin is 402 and swingMax is 1206, a quarter and
     * three quarters of the 1608-unit cycle. swingMin also puts the x reading a quarter cycle
     * ahead of the y reading.
     */
    private final int swingMin = (maxAngle >> 1) + minAngle;
    private final int swingMax = maxAngle + (maxAngle >> 1) + minAngle;
    private final int maxSwing = maxAngle << 1;
    /**
     * Multiplier applied to table entries before >> 8, so each aim component is 12 times the entry
     * read (3072 >> 8 = 12).
     */
    private final int swingVelocity = 3072;
    /**
     * Margin added to or taken from swingAngle before it is compared with the turning thresholds.
     */
    private final int maxSwingAngle = 120;
    private final int wallReserve = 9;
    /**
     * World units the right bat moves per tick while it tracks a ball: 1024 is 4 pixels, and
     * setDifficulty(2) raises it to 1280.
     */
    private int botBatVelocity = 1024;
    private final int maxBotBatVel = 740;
    private final int maxRandVel = 6;

    /**
     * Read by updateSwing at index angle >> 6. Entries are treated as signed values with 8
     * fraction bits, since each is multiplied by swingVelocity and shifted right by 8.
     */
    private int[] sineTable = {0, 62, 122, 174, 215, 242, 255, 251, 231, 199, 152, 96, 34, -26, -89, -146, -194, -229, -250,
            -255, -244, -219, -180, -129, -69, -7, 54, 115, 168, 210, 239, 254, 253, 236, 203, 158, 103, 43, -18,
            -81, -139, -187, -225, -248, -255, -248, -224, -185, -135, -77, -15, 46, 108, 162, 206, 237, 254, 254,
            238, 208, 165, 111, 51, -10, -74, -133, -182, -221, -246, -255, -248, -228, -191, -142, -86, -23, 39,
            101, 155, 200, 234, 253, 255, 241, 213, 171, 119, 59, -3, -66, -126, -176, -217, -244, -255, -251, -230,
            -196, -149, -93, -31, 31, 93, 149, 196, 230, 251, 255, 244, 217, 176, 126, 66, 3, -59, -118, -171, -213,
            -241, -255, -253, -234, -200, -156, -101, -39, 23, 84, 142, 191, 228, 249, 255, 246, 221, 183, 133, 74,
            10, -51, -111, -165, -208, -238, -254, -254, -237, -206, -162, -108, -46, 15, 77, 135, 185, 224, 247,
            255, 248, 225, 188, 139, 81, 18, -42, -103, -158, -203, -235, -253, -254, -239, -211, -168, -115, -54,
            6, 69, 129, 180, 219, 244, 255, 250, 229, 194, 146, 89, 26, -34, -96, -152, -199, -231, -251, -255,
            -242, -215, -174, -122, -62, 0, 62, 122, 174, 215, 242, 255, 251, 233, 199, 152, 96, 36, -26, -89, -146,
            -193, -229, -250, -255, -245, -219, -180, -129, -71, -7, 54, 115, 168, 210, 239, 254, 253, 236, 203,
            158, 103, 43, -18, -81, -139, -187, -225, -248, -255, -248, -224, -185, -135, -78, -15, 46, 108, 161,
            206, 237, 254, 254, 238, 208, 165, 112, 51, -10, -74, -131, -182, -221, -246, -255, -248, -228, -191,
            -142, -86, -23, 39, 101, 155, 200, 234, 253, 255, 241, 213, 171, 119, 59, -3, -66, -125, -176, -217,
            -244, -255, -251, -230, -196, -150, -93, -31, 31, 92, 149, 196, 230, 250, 255, 244, 217, 177, 126, 66,
            3, -59, -118, -171, -213, -241, -255, -253, -234, -200, -156, -101, -39, 23, 84, 142, 191, 228, 249,
            255, 246, 221, 183, 133, 74, 10, -50, -111, -165, -208, -238, -254, -254, -237, -206, -162, -108, -46,
            14, 77, 135, 185, 223, 247, 255, 248, 226, 188, 139, 81, 18, -42, -103, -158, -203, -235, -253, -254,
            -239, -211, -168, -115, -54, 6, 69, 129, 180, 219, 244, 255, 250, 229, 194, 146, 89, 28, -34, -96, -152,
            -198, -231, -251, -255, -243, -215, -174, -122, -63, 0, 62, 122, 174, 215, 242, 255, 251, 233, 199, 152,
            96, 36, -26, -89, -146, -193, -229, -250, -255, -245, -219, -180, -129, -71, -7, 54, 115, 167, 210, 239,
            254, 252, 236, 203, 158, 105, 43, -18, -81, -138, -187, -225, -248, -255, -248, -224, -185, -136, -78,
            -15, 46, 108, 161, 206, 237, 254, 254, 238, 208, 165, 112, 51, -10, -74, -131, -182, -221, -246, -255,
            -248, -228, -191, -143, -86, -23, 39, 99, 155, 200, 234, 252, 255, 241, 213, 172, 119, 59, -3, -65,
            -125, -176, -217, -244, -255, -251, -230, -196, -150, -93, -31, 31, 92, 149, 196, 230, 250, 255, 244,
            217, 177, 126, 66, 3, -57, -118, -171, -213, -241, -255, -253, -234, -202, -156, -101, -39, 21, 84, 142,
            191, 226, 249, 255, 246, 222, 183, 133, 74, 12, -50, -111, -165, -208, -238, -254, -254, -237, -206,
            -162, -108, -46, 14, 77, 135, 185, 223, 247, 255, 248, 226, 188, 139, 81, 20, -42, -103, -158, -203,
            -235, -253, -254, -240, -211, -168, -115, -56, 6, 69, 129, 179, 219, 244, 255, 250, 229, 194, 146, 89,
            28, -34, -96, -152, -198, -231, -251, -255, -243, -215, -174, -122, -63, 0, 62, 122, 173, 215, 242, 255,
            251, 233, 199, 152, 98, 36, -26, -89, -145, -193, -229, -250, -255, -245, -219, -180, -130, -71, -7, 54,
            115, 167, 210, 239, 254, 252, 236, 203, 158, 105, 43, -18, -81, -138, -187, -225, -248, -255, -248,
            -224, -185, -136, -78, -15, 46, 106, 161, 206, 237, 253, 254, 238, 208, 166, 112, 51, -10, -72, -131,
            -182, -221, -246, -255, -248, -228, -191, -143, -86, -23, 39, 99, 155, 200, 234, 252, 255, 241, 213,
            172, 119, 59, -3, -65, -125, -176, -217, -243, -255, -251, -230, -197, -150, -93, -31, 29, 92, 149, 196,
            230, 250, 255, 244, 218, 177, 126, 66, 4, -57, -118, -171, -213, -241, -255, -253, -234, -202, -156,
            -101, -39, 21, 84, 142, 191, 226, 249, 255, 246, 222, 183, 133};

    // fixed-point square roots: sqrtTable[n] is about sqrt(n << 13)
    public static int[] sqrtTable = {0, 90, 128, 156, 181, 202, 221, 239, 256, 271, 286, 300, 313, 326, 338, 350, 362, 373,
            384, 394, 404, 414, 424, 434, 443, 452, 461, 470, 478, 487, 495, 503, 512, 519, 527, 535, 543, 550, 557,
            565, 572, 579, 586, 593, 600, 607, 613, 620, 627, 633, 640, 646, 652, 658, 665, 671, 677, 683, 689, 695,
            701, 706, 712, 718, 724, 729, 735, 740, 746, 751, 757, 762, 768, 773, 778, 783, 789, 794, 799, 804, 809,
            814, 819, 824, 829, 834, 839, 844, 849, 853, 858, 863, 868, 872, 877, 882, 886, 891, 896, 900, 905, 909,
            914, 918, 923, 927, 931, 936, 940, 944, 949, 953, 957, 962, 966, 970, 974, 979, 983, 987, 991, 995, 999,
            1003, 1007, 1011, 1015, 1019, 1024, 1027, 1031, 1035, 1039, 1043, 1047, 1051, 1055, 1059, 1063, 1067, 1070,
            1074, 1078, 1082, 1086, 1089, 1093, 1097, 1101, 1104, 1108, 1112, 1115, 1119, 1123, 1126, 1130, 1134, 1137,
            1141, 1144, 1148, 1152, 1155, 1159, 1162, 1166, 1169, 1173, 1176, 1180, 1183, 1187, 1190, 1193, 1197, 1200,
            1204, 1207, 1210, 1214, 1217, 1221, 1224, 1227, 1231, 1234, 1237, 1241, 1244, 1247, 1250, 1254, 1257, 1260,
            1263, 1267, 1270, 1273, 1276, 1280, 1283, 1286, 1289, 1292, 1295, 1299, 1302, 1305, 1308, 1311, 1314, 1317,
            1320, 1324, 1327, 1330, 1333, 1336, 1339, 1342, 1345, 1348, 1351, 1354, 1357, 1360, 1363, 1366, 1369, 1372,
            1375, 1378, 1381, 1384, 1387, 1390, 1393, 1396, 1399, 1402, 1405, 1408, 1410, 1413, 1416, 1419, 1422, 1425,
            1428, 1431, 1433, 1436, 1439, 1442, 1445, 1448, 1450, 1453, 1456, 1459, 1462, 1465, 1467, 1470, 1473, 1476,
            1478, 1481, 1484, 1487, 1489, 1492, 1495, 1498, 1500, 1503, 1506, 1509, 1511, 1514, 1517, 1519, 1522, 1525,
            1527, 1530, 1533, 1536, 1538, 1541, 1543, 1546, 1549, 1551, 1554, 1557, 1559, 1562, 1565, 1567, 1570, 1572,
            1575, 1578, 1580, 1583, 1585, 1588, 1591, 1593, 1596, 1598, 1601, 1603, 1606, 1608, 1611, 1614, 1616, 1619,
            1621, 1624, 1626, 1629, 1631, 1634, 1636, 1639, 1641, 1644, 1646, 1649, 1651, 1654, 1656, 1659, 1661, 1664,
            1666, 1668, 1671, 1673, 1676, 1678, 1681, 1683, 1686, 1688, 1690, 1693, 1695, 1698, 1700, 1702, 1705, 1707,
            1710, 1712, 1714, 1717, 1719, 1722, 1724, 1726, 1729, 1731, 1733, 1736, 1738, 1740, 1743, 1745, 1748, 1750,
            1752, 1755, 1757, 1759, 1762, 1764, 1766, 1768, 1771, 1773, 1775, 1778, 1780, 1782, 1785, 1787, 1789, 1792,
            1794, 1796, 1798, 1801, 1803, 1805, 1807, 1810, 1812, 1814, 1816, 1819, 1821, 1823, 1825, 1828, 1830, 1832,
            1834, 1837, 1839, 1841, 1843, 1846, 1848, 1850, 1852, 1854, 1857, 1859, 1861, 1863, 1865, 1868, 1870, 1872,
            1874, 1876, 1879, 1881, 1883, 1885, 1887, 1889, 1892, 1894, 1896, 1898, 1900, 1902, 1905, 1907, 1909, 1911,
            1913, 1915, 1917, 1920, 1922, 1924, 1926, 1928, 1930, 1932, 1934, 1936, 1939, 1941, 1943, 1945, 1947, 1949,
            1951, 1953, 1955, 1958, 1960, 1962, 1964, 1966, 1968, 1970, 1972, 1974, 1976, 1978, 1980, 1982, 1985, 1987,
            1989, 1991, 1993, 1995, 1997, 1999, 2001, 2003, 2005, 2007, 2009, 2011, 2013, 2015, 2017, 2019, 2021, 2023,
            2025, 2027, 2029, 2031, 2033, 2035, 2037, 2039, 2041, 2043, 2045, 2048, 2049, 2051, 2053, 2055, 2057, 2059,
            2061, 2063, 2065, 2067, 2069, 2071, 2073, 2075, 2077, 2079, 2081, 2083, 2085, 2087, 2089, 2091, 2093, 2095,
            2097, 2099, 2101, 2103, 2105, 2107, 2109, 2111, 2112, 2114, 2116, 2118, 2120, 2122, 2124, 2126, 2128, 2130,
            2132, 2134, 2136, 2138, 2139, 2141, 2143, 2145, 2147, 2149, 2151, 2153, 2155, 2157, 2158, 2160, 2162, 2164,
            2166, 2168, 2170, 2172, 2174, 2176, 2177, 2179, 2181, 2183, 2185, 2187, 2189, 2191, 2192, 2194, 2196, 2198,
            2200, 2202, 2204, 2205, 2207, 2209, 2211, 2213, 2215, 2217, 2218, 2220, 2222, 2224, 2226, 2228, 2229, 2231,
            2233, 2235, 2237, 2239, 2240, 2242, 2244, 2246, 2248, 2250, 2251, 2253, 2255, 2257, 2259, 2260, 2262, 2264,
            2266, 2268, 2269, 2271, 2273, 2275, 2277, 2278, 2280, 2282, 2284, 2286, 2287, 2289, 2291, 2293, 2295, 2296,
            2298, 2300, 2302, 2304, 2305, 2307, 2309, 2311, 2312, 2314, 2316, 2318, 2319, 2321, 2323, 2325, 2326, 2328,
            2330, 2332, 2334, 2335, 2337, 2339, 2341, 2342, 2344, 2346, 2348, 2349, 2351, 2353, 2354, 2356, 2358, 2360,
            2361, 2363, 2365, 2367, 2368, 2370, 2372, 2374, 2375, 2377, 2379, 2380, 2382, 2384, 2386, 2387, 2389, 2391,
            2392, 2394, 2396, 2398, 2399, 2401, 2403, 2404, 2406, 2408, 2410, 2411, 2413, 2415, 2416, 2418, 2420, 2421,
            2423, 2425, 2426, 2428, 2430, 2432, 2433, 2435, 2437, 2438, 2440, 2442, 2443, 2445, 2447, 2448, 2450, 2452,
            2453, 2455, 2457, 2458, 2460, 2462, 2463, 2465, 2467, 2468, 2470, 2472, 2473, 2475, 2477, 2478, 2480, 2482,
            2483, 2485, 2486, 2488, 2490, 2491, 2493, 2495, 2496, 2498, 2500, 2501, 2503, 2505, 2506, 2508, 2509, 2511,
            2513, 2514, 2516, 2518, 2519, 2521, 2522, 2524, 2526, 2527, 2529, 2531, 2532, 2534, 2535, 2537, 2539, 2540,
            2542, 2543, 2545, 2547, 2548, 2550, 2551, 2553, 2555, 2556, 2558, 2560, 2561, 2563, 2564, 2566, 2567, 2569,
            2571, 2572, 2574, 2575, 2577, 2579, 2580, 2582, 2583, 2585, 2587, 2588, 2590, 2591, 2593, 2594, 2596, 2598,
            2599, 2601, 2602, 2604, 2605, 2607, 2609, 2610, 2612, 2613, 2615, 2616, 2618, 2620, 2621, 2623, 2624, 2626,
            2627, 2629, 2631, 2632, 2634, 2635, 2637, 2638, 2640, 2641, 2643, 2644, 2646, 2648, 2649, 2651, 2652, 2654,
            2655, 2657, 2658, 2660, 2661, 2663, 2665, 2666, 2668, 2669, 2671, 2672, 2674, 2675, 2677, 2678, 2680, 2681,
            2683, 2684, 2686, 2688, 2689, 2691, 2692, 2694, 2695, 2697, 2698, 2700, 2701, 2703, 2704, 2706, 2707, 2709,
            2710, 2712, 2713, 2715, 2716, 2718, 2719, 2721, 2722, 2724, 2725, 2727, 2728, 2730, 2731, 2733, 2734, 2736,
            2737, 2739, 2740, 2742, 2743, 2745, 2746, 2748, 2749, 2751, 2752, 2754, 2755, 2757, 2758, 2760, 2761, 2763,
            2764, 2766, 2767, 2769, 2770, 2772, 2773, 2774, 2776, 2777, 2779, 2780, 2782, 2783, 2785, 2786, 2788, 2789,
            2791, 2792, 2794, 2795, 2797, 2798, 2799, 2801, 2802, 2804, 2805, 2807, 2808, 2810, 2811, 2813, 2814, 2816,
            2817, 2818, 2820, 2821, 2823, 2824, 2826, 2827, 2829, 2830, 2831, 2833, 2834, 2836, 2837, 2839, 2840, 2842,
            2843, 2844, 2846, 2847, 2849, 2850, 2852, 2853, 2855, 2856, 2857, 2859, 2860, 2862, 2863, 2865, 2866, 2867,
            2869, 2870, 2872, 2873, 2875, 2876, 2877, 2879, 2880, 2882, 2883, 2884, 2886, 2887, 2889, 2890, 2892, 2893,
            2894, 2896, 2897, 2899, 2900, 2901, 2903, 2904, 2906, 2907, 2909, 2910, 2911, 2913, 2914, 2916, 2917, 2918,
            2920, 2921, 2923, 2924, 2925, 2927, 2928, 2930, 2931, 2932, 2934, 2935, 2937, 2938, 2939, 2941, 2942, 2944,
            2945, 2946, 2948, 2949, 2950, 2952, 2953, 2955, 2956, 2957, 2959, 2960, 2962, 2963, 2964, 2966, 2967, 2968,
            2970, 2971, 2973, 2974, 2975, 2977, 2978, 2979, 2981, 2982, 2984, 2985, 2986, 2988, 2989, 2990, 2992, 2993,
            2995, 2996, 2997, 2999, 3000, 3001, 3003, 3004, 3005, 3007, 3008, 3010, 3011, 3012, 3014, 3015, 3016, 3018,
            3019, 3020, 3022, 3023, 3024, 3026, 3027, 3029, 3030, 3031, 3033, 3034, 3035, 3037, 3038, 3039, 3041, 3042,
            3043, 3045, 3046, 3047, 3049, 3050, 3051, 3053, 3054, 3055, 3057, 3058, 3059, 3061, 3062, 3063, 3065, 3066,
            3067, 3069, 3070, 3072, 3073, 3074, 3075, 3077, 3078, 3079, 3081, 3082, 3083, 3085, 3086, 3087, 3089, 3090,
            3091, 3093, 3094, 3095, 3097, 3098, 3099, 3101, 3102, 3103, 3105, 3106, 3107, 3109, 3110, 3111, 3113, 3114,
            3115, 3117, 3118, 3119, 3120, 3122, 3123, 3124, 3126, 3127, 3128, 3130, 3131, 3132, 3134, 3135, 3136, 3137,
            3139, 3140, 3141, 3143, 3144, 3145, 3147, 3148, 3149, 3150, 3152, 3153, 3154, 3156, 3157, 3158, 3160, 3161,
            3162, 3163, 3165, 3166, 3167, 3169, 3170, 3171, 3173, 3174, 3175, 3176, 3178, 3179, 3180, 3182, 3183, 3184,
            3185, 3187, 3188, 3189, 3191, 3192, 3193, 3194, 3196, 3197, 3198};

    /**
     * Game action of a held key, or -1 when none. handleAction sets it, keyReleased clears it, and
     * run applies it again on each pass, so holding a key keeps the bat moving.
     */
    int pendingKey = -1;

    /**
     * Phase of the round: stateReady while aiming or while balls roll; stateLeftScored or
     * stateRightScored while run waits after a ball went out past the left or the right edge.
     */
    private int gameState = 0;
    private int stateReady = 0;
    private int stateLeftScored = 1;
    private int stateRightScored = 2;

    /**
     * Times in milliseconds: lastTickTime marks when a ball went out and starts the roundDelay
     * wait, and blinkTime marks the last switch of arrow frame.
     */
    private long lastTickTime;
    private long blinkTime;

    /**
     * Arrow blink interval in milliseconds; run sleeps 150 ms per pass, so during the wait the
     * frame flips on every pass.
     */
    private int blinkPeriod = 50;
    /**
     * Milliseconds run waits after a ball goes out before the game-over check and the next serve.
     */
    private int roundDelay = 750;
    /**
     * Pixel position of the arrow that marks where a ball went out, set in updateBall.
     */
    private int arrowX;
    private int arrowY;
    /**
     * Left- or right-pointing arrow chosen by the side the ball left through. paint treats each
     * image as a horizontal strip of frames, each arrowWidth by arrowHeight pixels.
     */
    private Image currentArrow;
    private Image arrowLeftImage;
    private Image arrowRightImage;
    private int arrowWidth = 19;
    private int arrowHeight = 15;
    /**
     * Index of the arrow frame shown, toggled between 0 and 1 by run.
     */
    private int arrowFrame = 0;

    /**
     * Screen that showResult fills with the game result and shows through midlet.showGameCanvas.
     */
    private PilliardCanvas messageBox;

    /**
     * Result form reused across games; showResult empties it before appending the new totals.
     */
    private Form resultForm;
    private List menuList;
    private Display display;

    private int difficulty;
    private Image leftBatImage;
    private Image rightBatImage;
    private Image wallImage;
    private Image playerBallImage;
    private Image topBallImage;
    private Image bottomBallImage;
    private Image arrowImage;
    public Image backgroundImage;

    /**
     * Tone sequences handed to the Sound player in FORMAT_TONE. bounceSound plays on wall, bat and
     * ball contacts; the score sounds play on a point that leaves the scorer below 5, and the win
     * sounds play when the scorer reaches 5.
     */
    private final byte[] bounceSound = {2, 74, 58, 64, 4, 0, 13, 28, -59, -111, -126, 72, -64, 0};
    private final byte[] leftScoreSound = {2, 74, 58, -128, 64, 65, 51, 13, -88, -110, -80, 35, 4, 26, -127, 104, -128, 0};
    private final byte[] rightScoreSound = {2, 74, 58, 64, 4, 0, 13, 28, -59, 17, -127, 56, 21, -128, 0};

    private final byte[] leftWinSound = {
        2, 74, 58, 64, 4, 0, 35, 28, -60, 17, -95, 106, 26, -94, 72, -48, -75, 13, 80, -115, 11,
        80, -43, 20, 70, 5, -96, 106, 0, 0
    };
    private final byte[] rightWinSound = {
        2, 74, 58, 64, 4, 0, 35, 28, -59, 26, -95, 106, 17, -94, 77, 80, -75, 8, -48, -43, 11,
        80, -115, 16, 106, 5, -96, 70, 0, 0
    };

    /**
     * A single player is reused for every sound: each use stops it and re-initializes it with a
     * new sequence, so a new sound cuts off the one playing.
     */
    private Sound soundPlayer;

    /**
     * Builds the layout from the canvas size, then places the bats, balls and aim. Images and the
     * font are loaded first, because the font height sets how much of the canvas is left for play.
     */
    public BilliardCanvas(PilliardMIDlet midlet) {
        loadImages();
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        this.midlet = midlet;
        screenWidth = getWidth();
        playHeight = getHeight() - fontHeight;

        worldWidth = screenWidth << 8;
        worldHeight = playHeight << 8;

        batLength = 14 << 8;
        // Shift binds more loosely than minus, so this is (worldHeight - batLength) >> 1, the y
        // that centres a bat vertically.
        int y = worldHeight - batLength >> 1;
        // The left bat starts 1 pixel in and the right bat 5 pixels from the right edge; both are
        // 2 pixels wide (1 << 9) and batLength tall.
        leftBat = new Tally(256, y,
                1 << 9, batLength);
        rightBat = new Tally(worldWidth - 5 * (1 << 8), y,
                1 << 9, batLength);

        // A back buffer is made only when the platform does not double-buffer, sized to the full
        // canvas height so the score line is buffered too.
        if (!isDoubleBuffered()) {
            backBuffer = Image.createImage(screenWidth, getHeight());
        }

        centerY = worldHeight >> 1;
        centerX = worldWidth >> 1;
        rowOffset = playHeight << 6;

        ballSize = 10;
        int sizeFixed = ballSize << 8;
        // Marker circle at the top ball's start spot, with a radius of half a ball; resolveOverlap
        // measures from it to tell whether that spot is taken.
        sensor = new Body(centerX, centerY - rowOffset, sizeFixed >> 1);

        table = new Rect(0, 0, worldWidth, worldHeight);
        // 6 pixels from the left edge plus a radius: 1536 + 1280 = 2816 world units for the
        // 10-pixel ball, so its left side is at pixel 6.
        playerBall = new Ball(6 * (1 << 8) + (sizeFixed >> 1), centerY, sizeFixed);
        topBall = new Ball(centerX, centerY - rowOffset, sizeFixed);
        bottomBall = new Ball(centerX, centerY + rowOffset, sizeFixed);

        canShoot = true;
        leftTurn = true;
        activeBall = playerBall;

        // resetAim reads activeBall's position, so it must run after activeBall is assigned above.
        resetAim();
        random = new RandomSource();

        // The player is created with bounceSound and re-initialized before every later play.
        soundPlayer = new Sound(bounceSound, Sound.FORMAT_TONE);
    }

    public void setMessageBox(PilliardCanvas messageBox) {
        this.messageBox = messageBox;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }

    /**
     * Puts the aim point at the left start position at mid-height and recomputes aimOffset from
     * activeBall, which must not be null. Sets the swing to start at maxAngle moving toward
     * swingMin and gives the turn to the left side.
     */
    public void resetAim() {
        aimPoint.posX = aimInitX;
        aimPoint.posY = (worldHeight >> 1);
        // offset
        aimOffset.x = activeBall.posX - aimPoint.posX;
        aimOffset.y = activeBall.posY - aimPoint.posY;

        swingingReverse = false;
        leftTurn = true;
        swingAngle = maxAngle;
    }

    /**
     * Loads every sprite from the application resources; an exception stops loading at that image
     * and leaves it and the later fields null.
     */
    public void loadImages() {
        try {
            backgroundImage = Image.createImage("/background.png");
            rightBatImage = Image.createImage("/bat02.png");
            leftBatImage = Image.createImage("/bat01.png");
            wallImage = Image.createImage("/wall.png");
            playerBallImage = Image.createImage("/ball1.png");
            topBallImage = Image.createImage("/ball2.png");
            bottomBallImage = Image.createImage("/ball3.png");
            arrowImage = Image.createImage("/arrow.png");
            arrowLeftImage = Image.createImage("/arrow_left.png");
            arrowRightImage = Image.createImage("/arrow_right.png");

        } catch (Exception e) {
        }
    }

    /**
     * Draws into the back buffer when there is one, otherwise straight to the screen. Later
     * drawings cover earlier ones, in this order: background, walls, balls, bats, aim line, score
     * line, blinking arrow.
     */
    public void paint(Graphics g) {
        Graphics bG = g;
        if (backBuffer != null) {
            bG = backBuffer.getGraphics();
        }

        //Clear the canvas
        bG.setColor(0xffffff);
        // Clears the whole canvas, including the score line below playHeight.
        bG.fillRect(0, 0, screenWidth, playHeight + fontHeight);
        bG.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        bG.setColor(0x000000);

        //Draw the boundaries
        bG.drawImage(wallImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The same wall image is drawn along the top and along the bottom, 3 pixels above
        // playHeight.
        bG.drawImage(wallImage, 0, playHeight - 3, Graphics.LEFT | Graphics.TOP);

        // draw ball
        if (gameState == stateReady || playerBall
          != activeBall) {
            // Balls are drawn with their top-left corner at centre minus radius. Outside
            // stateReady, the ball that went out (activeBall) is hidden and the arrow marks it
            // instead.
            bG.drawImage(playerBallImage, (playerBall.posX - playerBall.radius) >> 8, (playerBall.posY - playerBall.radius) >> 8,
              Graphics.LEFT | Graphics.TOP);
        }
        if (gameState == stateReady || topBall
          != activeBall) {
            bG.drawImage(topBallImage, (topBall.posX - topBall.radius) >> 8, (topBall.posY - topBall.radius) >> 8,
              Graphics.LEFT | Graphics.TOP);
        }
        if (gameState == stateReady || bottomBall
          != activeBall) {
            bG.drawImage(bottomBallImage, (bottomBall.posX - bottomBall.radius) >> 8, (bottomBall.posY - bottomBall.radius) >> 8,
              Graphics.LEFT | Graphics.TOP);
        }

        // Bats are positioned by their top-left corner, so they need no radius offset.
        bG.drawImage(leftBatImage, leftBat.x >> 8, leftBat.y >> 8, Graphics.LEFT | Graphics.TOP);
        bG.drawImage(rightBatImage, rightBat.x >> 8, rightBat.y >> 8, Graphics.LEFT | Graphics.TOP);

        // read once, as a shot on the game thread clears it
        Ball shooter = activeBall;
        // The aim line runs from the serving ball's centre to aimPoint and is drawn only before a
        // shot.
        if (canShoot && shooter != null) {
            bG.setColor(0x000000);

            bG.drawLine(shooter.posX >> 8, shooter.posY >> 8, aimPoint.posX >> 8, aimPoint.posY >> 8);
        }

        // draw scores
        bG.setFont(font);
        bG.drawImage(arrowImage, screenWidth - 11, playHeight - 3, Graphics.LEFT | Graphics.TOP);
        bG.setColor(0x000000);

        // Score line anchored by its bottom-left corner at the canvas bottom, with the left bat's
        // hits first and then the right bat's.
        bG.drawString(Messages.texts[11] + leftBat.hits + Messages.texts[12] + rightBat.hits,
          0, playHeight + fontHeight, Graphics.BOTTOM | Graphics.LEFT);

        if (gameState != stateReady) {
            // The clip shows one arrowWidth-wide frame; shifting the strip left by arrowWidth *
            // arrowFrame selects frame 0 or 1.
            bG.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
            bG.drawImage(currentArrow, arrowX - (arrowWidth * arrowFrame), arrowY, Graphics.LEFT | Graphics.TOP);
        }

        // When a back buffer was used, it is copied to the screen in one step.
        if (bG != g) {
            g.drawImage(backBuffer, 0, 0, 0);
        }

    }

    /**
     * Sets up a fresh serve: puts the three balls on their start spots with zero speed, picks the
     * serving side from turnCount, recentres both bats and returns to stateReady. showResult calls
     * it after a game ends.
     */
    public void startRound() {
        canShoot = true;
        playerBall.posY = centerY;
        // An even turnCount serves from the left, with the ball 6 pixels plus a radius from the
        // left edge and the swing at maxAngle. An odd one serves from the right, 5 pixels plus a
        // radius from the right edge, with the swing at 0.
        if (turnCount % 2 == 0) {
            leftTurn = true;
            // player ball x
            playerBall.posX = 6 * (1 << 8) + (ballSize << 7);
            swingAngle = maxAngle;
            // offset
            aimPoint.posX = aimInitX;
            // This aimPoint is only a start value; while canShoot holds, updateSwing recomputes
            // aimPoint and aimOffset from swingAngle on the next tick.
            aimPoint.posY = centerY >> 1;

        } else {
            leftTurn = false;
            playerBall.posX = worldWidth - 5 * (1 << 8) - (ballSize << 7);

            // offset
            aimPoint.posX = worldWidth - aimInitX;
            aimPoint.posY = centerY >> 1;

            swingAngle = 0;
        }
        topBall.posX = centerX;
        topBall.posY = centerY - rowOffset;
        bottomBall.posX = centerX;
        bottomBall.posY = centerY + rowOffset;

        // Incremented after use, so the next round serves from the other side.
        turnCount++;

        playerBall.velocity.x = playerBall.velocity.y = 0;
        topBall.velocity.x = topBall.velocity.y = 0;
        bottomBall.velocity.x = bottomBall.velocity.y = 0;

        // Whichever ball went out last, startRound serves with playerBall.
        activeBall = playerBall;
        aimOffset.x = activeBall.posX - aimPoint.posX;
        aimOffset.y = activeBall.posY - aimPoint.posY;

        gameState = stateReady;

        // Both bats return to mid-height before their reset calls.
        rightBat.y = leftBat.y = ((worldHeight - batLength) >> 1);
        leftBat.reset();
        rightBat.reset();
    }

    /**
     * Clears both bats' hit counts and puts playerBall and the aim at the left serve spot.
     * turnCount becomes 0, so a later startRound serves from the left. Ball speeds and the other
     * two balls are left as they are.
     */
    public void resetGame() {
        leftBat.clearHits();
        rightBat.clearHits();

        // player ball x
        playerBall.posX = 6 * (1 << 8) + (ballSize << 7);
        playerBall.posY = worldHeight >> 1;

        leftTurn = true;
        swingAngle = maxAngle;
        // offset
        aimPoint.posX = aimInitX;
        aimPoint.posY = (worldHeight >> 1);

        turnCount = 0;

        gameState = stateReady;
    }


    /**
     * Advances all balls by one tick of 256 time units (1.0 with 8 fraction bits) in sub-steps.
     * Each pass finds the earliest wall contact and the earliest ball-to-ball contact within the
     * time left, moves every ball to that moment, handles that one event and repeats with the
     * remaining time. A ball that passes a side edge outside its bat ends the tick early and stops
     * all balls. After the physics, while no shot is pending, the right bat tracks the leading
     * ball moving right.
     */
    public void updateBall() {
        // time is represented in 1:8

        // time left
        int timeLeft = (1 << 8);
        // Both start at a full tick and only shrink to a found event time; firstBall and
        // otherBall1 stay null when a pass finds no event.
        int cushionTime = (1 << 8);
        int collisionTime = (1 << 8);
        int eventTime;
        int time;

        do {
            Ball otherBall1 = null;
            Ball otherBall2 = null;
            Ball firstBall = null;

            // time to collision
            eventTime = playerBall.timeToCushion(table);
            // Strict comparisons mean a tie keeps the ball checked first, in the order playerBall,
            // topBall, bottomBall.
            if (eventTime < cushionTime && eventTime < timeLeft) {
                cushionTime = eventTime;
                firstBall = playerBall;
            }

            eventTime = topBall.timeToCushion(table);
            if (eventTime < cushionTime && eventTime < timeLeft) {
                cushionTime = eventTime;
                firstBall = topBall;
            }

            eventTime = bottomBall.timeToCushion(table);
            if (eventTime < cushionTime && eventTime < timeLeft) {
                cushionTime = eventTime;
                firstBall = bottomBall;
            }

            //ball to enemy ball
            eventTime = playerBall.timeToCollision(topBall);
            // A small negative result, between -50 and 0, is taken as its magnitude, so pairs
            // already slightly inside each other still count as colliding. Larger negative values
            // fail the >= 0 check below.
            if (eventTime > -50 && eventTime < 0) {
                eventTime = -eventTime;
            }
            if (eventTime < collisionTime && eventTime >= 0 && eventTime < timeLeft) {
                collisionTime = eventTime;
                otherBall1 = playerBall;
                otherBall2 = topBall;
            }
            eventTime = playerBall.timeToCollision(bottomBall);
            if (eventTime > -50 && eventTime < 0) {
                eventTime = -eventTime;
            }
            if (eventTime < collisionTime && eventTime >= 0 && eventTime < timeLeft) {
                collisionTime = eventTime;
                otherBall1 = playerBall;
                otherBall2 = bottomBall;
            }
            eventTime = topBall.timeToCollision(bottomBall);
            if (eventTime > -50 && eventTime < 0) {
                eventTime = -eventTime;
            }
            if (eventTime < collisionTime && eventTime >= 0 && eventTime < timeLeft) {
                collisionTime = eventTime;
                otherBall1 = topBall;
                otherBall2 = bottomBall;
            }

            // time is the minimum of the two timings
            time = collisionTime >= timeLeft ? timeLeft : collisionTime;
            // Example: with timeLeft 256, a cushion at 100 and a collision at 180, time becomes
            // 100 and only the cushion is handled in this pass.
            time = time >= cushionTime ? cushionTime : time;

            // move
            if (playerBall.velocity.x != 0 || playerBall.velocity.y != 0) {
                // Distance is velocity times time, shifted right by 8: a velocity of 2500 over a
                // full tick of 256 moves 2500 world units, just under 10 pixels.
                playerBall.posX += (playerBall.velocity.x * time) >> 8;
                playerBall.posY += (playerBall.velocity.y * time) >> 8;
            }
            if (topBall.velocity.x != 0 || topBall.velocity.y != 0) {
                topBall.posX += (topBall.velocity.x * time) >> 8;
                topBall.posY += (topBall.velocity.y * time) >> 8;
            }
            if (bottomBall.velocity.x != 0 || bottomBall.velocity.y != 0) {
                bottomBall.posX += (bottomBall.velocity.x * time) >> 8;
                bottomBall.posY += (bottomBall.velocity.y * time) >> 8;
            }
            // ball to cushion collision
            boolean isOut = false;
            // The cushion event is handled when it falls at or before the step; otherwise a ball
            // collision is handled. Each pass handles one event.
            if (cushionTime <= time && firstBall != null) {
                // cushionSide, set by timeToCushion, tells which edge was reached: 1 and 2 bounce
                // off the walls, 3 is tested against the left bat and 4 against the right bat.
                switch (firstBall.cushionSide) {
                    case 1:
                    case 2:
                        if (midlet.soundOn) {
                            soundPlayer.stop();
                            soundPlayer.init(bounceSound, Sound.FORMAT_TONE);
                            soundPlayer.play(1);
                        }
                        // top or bottom -> bounce off
                        firstBall.velocity.y = -firstBall.velocity.y;
                        break;
                    case 3:
                        // A miss means the ball lies wholly above or wholly below the bat's span;
                        // touching the bat by any amount counts as a return.
                        if (firstBall.posY - firstBall.radius > leftBat.y + leftBat.height
                          || firstBall.posY + firstBall.radius < leftBat.y) {
                            // missed
                            // arrow will show at left side
                            currentArrow = arrowLeftImage;
                            arrowX = 9;
                            isOut = true;

                            // A ball out on the left scores for the right bat, and gameState
                            // records the side it left by, which run uses to serve from the left
                            // next.
                            rightBat.addHit();
                            gameState = stateLeftScored;

                            if (midlet.soundOn) {
                                // The win sound plays when this point brings the right bat to 5 or
                                // more; otherwise the point sound plays.
                                if (rightBat.hits >= 5) {
                                    soundPlayer.stop();
                                    soundPlayer.init(rightWinSound,
                                      Sound.FORMAT_TONE);
                                    soundPlayer.play(1);
                                } else {
                                    soundPlayer.stop();
                                    soundPlayer.init(leftScoreSound,
                                      Sound.FORMAT_TONE);
                                    soundPlayer.play(1);
                                }
                            }
                        } else {
                            // A return off the bat only mirrors the horizontal speed, so the bat's
                            // motion does not change the ball's path.
                            firstBall.velocity.x = -firstBall.velocity.x;
                            if (midlet.soundOn) {
                                soundPlayer.stop();
                                soundPlayer.init(bounceSound,
                                  Sound.FORMAT_TONE);
                                soundPlayer.play(1);
                            }
                        }
                        break;
                    case 4:
                        if (firstBall.posY - firstBall.radius > rightBat.y + rightBat.height
                          || firstBall.posY + firstBall.radius < rightBat.y) {
                            // missed
                            // arrow will show at right side
                            currentArrow = arrowRightImage;
                            // The right arrow sits 9 pixels in from the right edge, as the left
                            // arrow sits 9 pixels from the left.
                            arrowX = this.getWidth() - 9 - arrowWidth;
                            isOut = true;

                            leftBat.addHit();
                            gameState = stateRightScored;

                            if (midlet.soundOn) {
                                if (leftBat.hits >= 5) {
                                    soundPlayer.stop();
                                    soundPlayer.init(leftWinSound,
                                      Sound.FORMAT_TONE);
                                    soundPlayer.play(1);
                                } else {
                                    soundPlayer.stop();
                                    soundPlayer.init(rightScoreSound,
                                      Sound.FORMAT_TONE);
                                    soundPlayer.play(1);
                                }

                            }
                        } else {
                            firstBall.velocity.x = -firstBall.velocity.x;
                            if (midlet.soundOn) {
                                soundPlayer.stop();
                                soundPlayer.init(bounceSound,
                                  Sound.FORMAT_TONE);
                                soundPlayer.play(1);
                            }
                        }
                        break;
                }
                // The ball that went out becomes activeBall so that run can move it to the next
                // serve spot, and the arrow is centred vertically on it.
                if (isOut) {
                    // pick new active ball
                    activeBall = firstBall;
                    arrowY = (firstBall.posY >> 8) - (arrowHeight >> 1);

                    // halt
                    playerBall.velocity.x = topBall.velocity.x = bottomBall.velocity.x = 0;
                    playerBall.velocity.y = topBall.velocity.y = bottomBall.velocity.y = 0;
                    // Both timers start now: run waits roundDelay from lastTickTime and blinks
                    // from blinkTime.
                    blinkTime = lastTickTime = System.currentTimeMillis();

                    // Leaves the loop with the rest of the tick unused, since all balls are now
                    // stopped.
                    break;
                }
            } // check ball to ball
            else if (collisionTime <= timeLeft && otherBall1 != null) {
                // collide gets the earliest pair found, and the balls were just moved to the
                // moment of contact.
                otherBall1.collide(otherBall2);
                if (midlet.soundOn) {
                    soundPlayer.stop();
                    soundPlayer.init(bounceSound, Sound.FORMAT_TONE);
                    soundPlayer.play(1);
                }
            }
            // The step is spent: the remaining time becomes the new limit for both event searches
            // in the next pass, and the loop ends when it reaches 0.
            time = timeLeft - time;
            timeLeft = collisionTime = cushionTime = time;
        }// end of loop
        while (timeLeft > 0);

        // ai after shooting
        if (!canShoot) {
            // -1 means no ball is moving right, which leaves the bat where it is.
            int ballY = -1;

            // Picks the ball that is moving right and lies furthest right among those moving
            // right, that is the next one to reach the right bat; the checks go playerBall,
            // topBall, bottomBall.
            if (playerBall.velocity.x > 0 && (playerBall.posX >= topBall.posX || topBall.velocity.x <= 0)
              && (playerBall.posX >= bottomBall.posX || bottomBall.velocity.x <= 0)) {
                ballY = playerBall.posY;
            } else if (topBall.velocity.x > 0 && (topBall.posX >= playerBall.posX || playerBall.velocity.x <= 0)
              && (topBall.posX >= bottomBall.posX || bottomBall.velocity.x <= 0)) {
                ballY = topBall.posY;
            } else if (bottomBall.velocity.x > 0 && (bottomBall.posX >= playerBall.posX || playerBall.velocity.x <= 0)
              && (bottomBall.posX >= topBall.posX || topBall.velocity.x <= 0)) {
                ballY = bottomBall.posY;
            }

            // Moves the bat's top edge toward the ball's centre y by botBatVelocity per tick.
            // Moving down is allowed while the bat's top is no lower than worldHeight - 1536 -
            // batLength (its bottom 6 pixels or more above the field bottom), and moving up while
            // its top is at least 768 (3 pixels).
            if (ballY > rightBat.y && rightBat.y <= worldHeight - 1536
              - batLength) {
                rightBat.y += botBatVelocity;
            } else if (ballY >= 0 && ballY < rightBat.y && rightBat.y >= 768) {
                rightBat.y -= botBatVelocity;
            }
        }

    }

    /**
     * Sets the right bat's tracking speed: 1 gives 1024 (4 pixels per tick) and 2 gives 1280 (5
     * pixels); any other value keeps the current speed. showResult also uses difficulty to choose
     * which stats to update.
     */
    public final void setDifficulty(int d) {
        difficulty = d;
        if (difficulty == 1) {
            botBatVelocity = 1024;
        } else if (difficulty == 2) {
            botBatVelocity = 1280;
        }
    }

    /**
     * run calls this with the ball that went out, before moving that ball to the serve spot. It
     * separates the other two balls if they touch, and brings either one back to the centre column
     * if it lies within ballSize + 9 pixels of a side edge.
     */
    private final void resolveOverlap(Ball firstBall) {
        Ball secondBall;
        Ball otherBall;
        // get matching balls
        if (firstBall == playerBall) {
            secondBall = topBall;
            otherBall = bottomBall;
        } else if (firstBall == topBall) {
            secondBall = playerBall;
            otherBall = bottomBall;
        } else {
            secondBall = playerBall;
            otherBall = topBall;
        }

        // If the two overlap, the one further right is pushed right by one diameter and the other
        // keeps its place.
        if (secondBall.distanceTo(otherBall)
          <= secondBall.diameter) {
            if (secondBall.posX > otherBall.posX) {
                secondBall.posX += secondBall.diameter;
            } else {
                otherBall.posX += otherBall.diameter;
            }
        }
        // A ball too near either side moves to centerX and the top start row, unless the other
        // ball is within ballSize of the top-spot marker; then it takes the bottom row.
        if (secondBall.posX < ((ballSize + 9) << 8)
          || secondBall.posX > ((screenWidth - ballSize - 9) << 8)) {
            // reset ball
            secondBall.posX = centerX;
            if (sensor.distanceTo(otherBall)
              >= ballSize << 8) {
                secondBall.posY = centerY - rowOffset;
            } else {
                secondBall.posY = centerY + rowOffset;
            }
        }
        if (otherBall.posX < ((ballSize + 9) << 8)
          || otherBall.posX > ((screenWidth - ballSize - 9) << 8)) {
            // reset ball
            otherBall.posX = centerX;
            if (sensor.distanceTo(secondBall)
              >= ballSize << 8) {
                otherBall.posY = centerY - rowOffset;
            } else {
                otherBall.posY = centerY + rowOffset;
            }
        }
    }

    /**
     * Ends a game: stops the thread, updates and saves the ScoreStore stats for the difficulty,
     * fills messageBox and resultForm with the outcome and the games-won totals, sets up a fresh
     * round and shows messageBox. run calls it only when a bat has 5 or more hits.
     */
    private final void showResult() {
        stopThread();

        messageBox.reset();
        messageBox.addText(Messages.texts[13], 0, 1, 0, 0);

        // difficulty 1 counts as an easy game; every other value counts as hard.
        int scoreIndex = 0;
        if (difficulty == 1) {
            ScoreStore.stats[ScoreStore.EASY_GAMES_INDEX]++;
            scoreIndex = ScoreStore.EASY_WINS_INDEX;
        } else {
            ScoreStore.stats[ScoreStore.HARD_GAMES_INDEX]++;
            scoreIndex = ScoreStore.HARD_WINS_INDEX;

        }
        if (resultForm != null) {
            int s = resultForm.size();
            while (--s >= 0) {
                resultForm.delete(0);
            }
        } else {
            resultForm = new Form(Messages.texts[13]);
        }

        // The player wins only with exactly 5 hits; any other outcome adds a games-won point to
        // the right bat.
        if (leftBat.hits == 5) {
            leftBat.rounds++;
            ScoreStore.stats[scoreIndex]++;
            // A missing image skips only the picture; the text is still added.
            try {
                messageBox.addImage(Image.createImage("/win.png"), 0, 1);
            } catch (Exception ex) {
            }
            messageBox.addText("\n" + Messages.texts[14] + "\n",
              0, 1, 0, 0);
        } else {
            rightBat.rounds++;
            try {
                messageBox.addImage(Image.createImage("/lose.png"), 0, 1);
            } catch (Exception ex) {
            }
            messageBox.addText("\n" + Messages.texts[15] + "\n",
              0, 1, 0, 0);
        }
        // Saved after the games counter and any win counter above are raised.
        ScoreStore.save();
        resultForm.append(Messages.texts[16] + leftBat.rounds + "\n");
        resultForm.append(Messages.texts[12] + rightBat.rounds);
        messageBox.addText(
          "\n" + Messages.texts[16] + leftBat.rounds + "\n",
          0, 1, 0, 0);
        messageBox.addText(
          Messages.texts[12] + rightBat.rounds,
          0, 1, 0, 0);

        // The next round is set up while the thread is stopped, so a later resume starts from a
        // fresh serve.
        startRound();
        midlet.showGameCanvas(messageBox);
    }

    /**
     * Any key other than the right soft key is turned into a game action and applied at once; run
     * keeps applying it through pendingKey until the key is released.
     */
    protected void keyPressed(int key) {
        // right soft key opens the menu
        if (key == -7) {
            showMenu();
        } else {
            int action = getGameAction(key);

            handleAction(action);
        }
    }

    /**
     * Releasing any key stops the repeat, even while another key is still held.
     */
    protected void keyReleased(int keyCode) {
        pendingKey = -1;
    }

    /**
     * Applies one game action: UP/RIGHT and LEFT/DOWN move the left bat by 5 pixels, carrying the
     * serving ball and the aim point along during the player's serve, and FIRE shoots. It runs on
     * both the UI thread and the game thread, hence the lock shared with updateSwing.
     */
    private final synchronized void handleAction(int action) {
        switch (action) {
            case UP:
            case RIGHT:
                pendingKey = action;

                // Moves up only while the bat's top is at least 6 pixels below the field top, so
                // it stops between 1 and 6 pixels from the top.
                if (leftBat.y >= 6 << 8) {
                    leftBat.y -= 5 * (1 << 8);

                    // During the player's serve, the ball and the aim point move with the bat,
                    // which leaves aimOffset unchanged.
                    if (activeBall != null && leftTurn) {
                        activeBall.posY -= 5 * (1 << 8);
                        aimPoint.posY -= 5 * (1 << 8);
                    }
                }

                break;
            case LEFT:
            case DOWN:
                pendingKey = action;
                // Mirror of the upward limit: the bat's bottom must stay at least 6 pixels above
                // the field bottom before it moves.
                if (leftBat.y + leftBat.height <= worldHeight - (6 << 8)) {
                    leftBat.y += 5 * (1 << 8);

                    if (activeBall != null && leftTurn) {
                        aimPoint.posY += 5 * (1 << 8);
                        activeBall.posY += 5 * (1 << 8);
                    }
                }
                break;
            case FIRE:
                // Only the player's own serve can be fired, and only once: canShoot is cleared at
                // once, so run switches to updateBall.
                if (activeBall != null && leftTurn && canShoot) {
                    canShoot = false;
                    // A zero vertical offset is raised to 128 before normalizing, so the shot has
                    // a small vertical component.
                    if (aimOffset.y == 0) {
                        aimOffset.y += 128;
                    }
                    // The ball moves along the negated, normalized offset scaled by 2500, from the
                    // ball toward aimPoint.
                    Vec2 v = aimOffset.normalize();
                    v.scale(2500);
                    activeBall.velocity.x = -v.x;
                    // Horizontal speed is kept at 10 or more, so a player's shot heads toward the
                    // right side.
                    if (activeBall.velocity.x < 10) {
                        activeBall.velocity.x = 10;
                    }
                    activeBall.velocity.y = -v.y;
                    // Clearing activeBall hides the aim line and makes updateSwing return early.
                    activeBall = null;
                }
                break;
        }
    }

    /**
     * Handles menu selections: index 0 asks the midlet for a new game, and index 1 resumes by
     * restarting the thread and showing this canvas again.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            switch (((List) d).getSelectedIndex()) {
                case 0:
                    midlet.startNewGame();
                    break;
                case 1:
                    startThread();
                    display.setCurrent(this);
                    break;
            }
        }
    }

    /**
     * Stops the game thread and shows the menu; the list is built on first use and reused after
     * that.
     */
    private void showMenu() {
        stopThread();
        if (menuList == null) {
            menuList = new List(Messages.texts[19], List.IMPLICIT);
            menuList.append(Messages.texts[8], null);
            menuList.append(Messages.texts[20], null);

            menuList.setCommandListener(this);
        }
        display.setCurrent(menuList);
    }

    /**
     * swingingReverse is the swing direction, leftTurn tells whether the current serve is the
     * player's, swingAngle is the aim angle in the units set out at maxAngle, and sensor is the
     * marker used by resolveOverlap.
     */
    private boolean swingingReverse;
    private boolean leftTurn;
    private int swingAngle;
    private Body sensor;

    /**
     * Moves the aim one step per tick: swingAngle rocks between turning thresholds, the table
     * turns it into an (x, y) offset, and aimPoint is placed that far from activeBall. On the
     * computer's serve it then gives aiShoot a chance to fire. It returns at once when activeBall
     * is null.
     */
    private synchronized void updateSwing() {
        if (activeBall == null) {
            return;
        }

        // Player serve: with no wrap-around, the angle rocks between about 520 and 1088. From 804
        // it falls through 733, 662 and 591 to 520, where 520 - 120 <= 402 turns it to 591; it
        // then climbs to 1088, where 1088 + 120 >= 1206 turns it back.
        if (leftTurn) {
            if (swingingReverse) {
                if (swingAngle + maxSwingAngle >= swingMax) {
                    swingingReverse = false;
                    swingAngle -= maxAngleStep;
                } else {
                    swingAngle += maxAngleStep;
                }
            } else {
                if (swingAngle - maxSwingAngle <= swingMin) {
                    swingAngle += maxAngleStep;
                    swingingReverse = true;
                } else {
                    swingAngle -= maxAngleStep;
                }
            }
        } else {
            // Computer serve: the angle swings across the wrap point. Moving down from 0 it steps
            // to -71, which wraps to 1537, and falls to 1324, where 1324 - 120 < 1206 turns it.
            // Climbing, it reaches 1608, steps to 1679, wraps to 71 and rises to 284, where 284 +
            // 120 > 402 turns it back down.
            if (swingingReverse) {
                if (swingAngle < swingMax && (swingAngle + maxSwingAngle)
                  > swingMin) {
                    swingingReverse = false;
                    swingAngle -= maxAngleStep;
                } else {
                    swingAngle += maxAngleStep;
                }
            } else {
                if (swingAngle > swingMin && (swingAngle - maxSwingAngle)
                  < swingMax) {
                    swingAngle += maxAngleStep;
                    swingingReverse = true;
                } else {
                    swingAngle -= maxAngleStep;
                }
            }

            // Wraps the angle into the cycle; 0 itself is stored as maxSwing.
            if (swingAngle >= maxSwing) {
                swingAngle -= maxSwing;
            }
            if (swingAngle <= 0) {
                swingAngle += maxSwing;
            }
        }

        // Angles up to maxAngle read the table directly, and larger ones read it at the mirrored
        // angle with the sign flipped. Example: swingAngle 1088 reads index (1608 - 1088) >> 6 =
        // 8, negated.
        int y;
        if (swingAngle > maxAngle + minAngle) {
            y = -sineTable[(maxSwing - swingAngle) >> 6];
        } else {
            y = sineTable[swingAngle >> 6];
        }
        // x uses the angle advanced by swingMin, a quarter of the cycle, wrapped below maxSwing.
        // For swingAngle 804, x uses 1206, which reads index (1608 - 1206) >> 6 = 6, negated.
        int x = (swingAngle + swingMin) < maxSwing
          ? swingAngle + swingMin
          : (swingAngle + swingMin) - maxSwing;
        if (x > maxAngle + minAngle) {
            x = -sineTable[(maxSwing - x) >> 6];
        } else {
            x = sineTable[x >> 6];
        }
        // Both parts become table entries times 12 (3072 >> 8).
        x = (swingVelocity * x) >> 8;
        y = (swingVelocity * y) >> 8;

        aimOffset.x = x;
        aimOffset.y = y;

        // aimPoint is placed so that activeBall minus aimPoint equals aimOffset, which a shot
        // later negates.
        aimPoint.posX = activeBall.posX - aimOffset.x;
        aimPoint.posY = activeBall.posY - aimOffset.y;

        if (!leftTurn) {
            aiShoot();
        }
    }
    /**
     * Number of random bits drawn per tick in aiShoot; the computer fires only on ticks where the
     * draw equals 1.
     */
    private final static int shotChanceBits = 3;
    private final RandomSource random;

    /**
     * Fires the computer's serve on a random tick in the same way as the player's FIRE, except
     * that horizontal speed is kept at -10 or less so the shot heads toward the left side.
     */
    private final void aiShoot() {
        if (random.next(shotChanceBits) == 1) {
            if (aimOffset.y == 0) {
                aimOffset.y += 128;
            }
            Vec2 v = aimOffset.normalize();
            v.scale(2500);
            activeBall.velocity.x = -v.x;
            if (activeBall.velocity.x > -10) {
                activeBall.velocity.x = -10;
            }
            activeBall.velocity.y = -v.y;
            activeBall = null;
            canShoot = false;
        }
    }

    /**
     * Creates and starts a game thread at priority 2, unless the current one is still running.
     */
    public void startThread() {
        // a stopped thread still asleep ends, as it is no longer the game thread
        if (!running || gameThread == null || !gameThread.isAlive()) {
            gameThread = new Thread(this);
            running = true;
            gameThread.setPriority(2);
            gameThread.start();
        }
    }

    /**
     * Only clears running; the thread finishes its current pass and sleep before leaving run, and
     * any sound is stopped when sound is on.
     */
    public void stopThread() {
        running = false;
        if (midlet.soundOn) {
            soundPlayer.stop();
        }
    }

    /**
     * Game loop, one pass per 150 ms sleep plus the work done. In stateReady it swings the aim
     * while a shot is pending and advances the balls otherwise; after a point it waits roundDelay
     * while blinking the arrow, then either ends the game or moves the ball that went out to the
     * next serve. Each pass repaints and applies any held key again.
     */
    public void run() {
        long curTime;
        while (running && gameThread == Thread.currentThread()) {
            if (gameState == stateReady) {
                if (canShoot) {
                    updateSwing();
                } else {
                    updateBall();
                }
            } else {
                curTime = System.currentTimeMillis();
                // Once the wait is over, a game in which either bat has 5 or more hits goes to
                // showResult; otherwise resolveOverlap tidies the other two balls before the out
                // ball is placed.
                if (curTime >= lastTickTime + roundDelay) {
                    // check whether the game is over
                    if (rightBat.hits >= 5
                      || leftBat.hits >= 5) {
                        // game over
                        showResult();
                        // The loop ends here, as showResult has already cleared running.
                        break;
                    }
                    // just resume round

                    resolveOverlap(activeBall);

                    // A ball out on the left is served by the player from the left spot with the
                    // swing at maxAngle; a ball out on the right is served by the computer from
                    // the right spot with the swing at 0. Unlike in startRound, the served ball is
                    // the one that went out, which may be topBall or bottomBall.
                    if (gameState == stateLeftScored) {
                        // player ball x
                        activeBall.posX = 6 * (1 << 8) + (ballSize << 7);
                        activeBall.posY = worldHeight >> 1;

                        // offset
                        aimPoint.posX = aimInitX;
                        aimPoint.posY = worldHeight >> 1;

                        swingAngle = maxAngle;
                        // its players turn now
                        leftTurn = true;
                    } else {
                        swingAngle = 0;

                        activeBall.posX = worldWidth - 5 * (1 << 8) - (ballSize << 7);
                        activeBall.posY = worldHeight >> 1;

                        // offset
                        aimPoint.posX = worldWidth - aimInitX;
                        aimPoint.posY = worldHeight >> 1;

                        // its opponent's turn now
                        leftTurn = false;
                    }

                    // reset bats
                    leftBat.y = rightBat.y = ((worldHeight - batLength) >> 1);

                    // aimOffset is set from the new spots; updateSwing replaces it on the next
                    // tick.
                    aimOffset.x = activeBall.posX - aimPoint.posX;
                    aimOffset.y = activeBall.posY - aimPoint.posY;

                    // Returning to stateReady with canShoot set makes the next pass call
                    // updateSwing.
                    canShoot = true;
                    gameState = stateReady;
                } else if (curTime >= blinkTime + blinkPeriod) {
                    blinkTime = curTime;
                    // blink the arrow
                    arrowFrame = arrowFrame == 0 ? 1 : 0;
                }

            }

            repaint();

            // A held key is applied again on every pass, moving the bat 5 pixels about every 150
            // ms.
            if (pendingKey != -1) {
                handleAction(pendingKey);
            }
            try {
                // The 150 ms sleep sets the game speed, since every velocity and bat step above is
                // applied per pass.
                Thread.sleep(150);
            } catch (InterruptedException ie) {
            }
        }
    }

    /**
     * Drops the bats, back buffer, thread, table and midlet references. With gameThread null, any
     * running loop in run stops at its next check, and paint and the game methods read these
     * fields, so this belongs at the end of the canvas's use.
     */
    public void release() {
        rightBat = null;
        leftBat = null;
        backBuffer = null;

        gameThread = null;

        table = null;
        midlet = null;
    }

    /**
     * When the canvas is hidden while the midlet is not paused, and none of the game's own screens
     * (this canvas, messageBox, the midlet's menu, the in-game list) is showing, the game is
     * paused through the midlet behind a pause form.
     */
    public final void hideNotify() {
        if (midlet != null && !midlet.isPaused()) {
            if (!this.isShown() && !messageBox.isShown()
              && !midlet.menu.isShown()) {
                if (menuList == null || !menuList.isShown()) {
                    midlet.createPauseForm();
                    midlet.pause(this);
                }
            }
        }
    }

    /**
     * If the canvas comes back while the midlet is paused, the pause form is shown instead.
     */
    public final void showNotify() {
        if (midlet.isPaused()) {
            midlet.showPauseForm();
        }
    }
}
