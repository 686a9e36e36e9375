/*
 * Holds constant Moon coefficient tables and has no code of its own: two series whose rows hold
 * integer multiples of four angles, two tables whose rows hold five integer multipliers and two
 * real coefficients, and five-entry polynomial arrays listed constant term first. Every field is
 * static, final and package-private, so all code in the package shares one copy of each array. The
 * final modifier fixes only the array reference, so a value written into any element changes it
 * for every reader.
 */
package astro.ephemeris;

/**
 * Has only static fields, so no lookup depends on an instance.
 */
public class LunarTables {

   /**
    * Moon longitude and distance
    *
    * The table is constructed as follows:
    *
    * 1 - multiples of Delta, the difference in mean elongation of
    * the Moon and the Sun
    * 2 - multiples of M, the Sun's mean anomaly
    * 3 - multiples of M', the Moon's mean anomaly
    * 4 - multiples of F, the Moon's mean longitude from the ascending node 
    * 5 - Coefficients for sine of longitude, Sigma_l
    * 6 - Coefficients for cosine of distance, Sigma_r
    */
   static final LunarTerm lonDistTerms[] = {
      new LunarTerm( 0, 0, 1, 0, 6288774L, -20905355L),
      new LunarTerm( 2, 0,-1, 0, 1274027L, -3699111L),
      new LunarTerm( 2, 0, 0, 0,  658314L, -2955968L),
      new LunarTerm( 0, 0, 2, 0,  213618L,  -569925L),
      new LunarTerm( 0, 1, 0, 0, -185116L,    48888L),
      new LunarTerm( 0, 0, 0, 2, -114332L,    -3149L),
      new LunarTerm( 2, 0,-2, 0,   58793L,   246158L),
      new LunarTerm( 2,-1,-1, 0,   57066L,  -152138L),
      new LunarTerm( 2, 0, 1, 0,   53322L,  -170733L),
      new LunarTerm( 2,-1, 0, 0,   45758L,  -204586L),
      new LunarTerm( 0, 1,-1, 0,  -40923L,  -129620L),
      new LunarTerm( 1, 0, 0, 0,  -34720L,   108743L),
      new LunarTerm( 0, 1, 1, 0,  -30383L,   104755L),
      new LunarTerm( 2, 0, 0,-2,   15327L,    10321L),
      new LunarTerm( 0, 0, 1, 2,  -12528L,        0L),
      new LunarTerm( 0, 0, 1,-2,   10980L,    79661L),
      new LunarTerm( 4, 0,-1, 0,   10675L,   -34782L),
      new LunarTerm( 0, 0, 3, 0,   10034L,   -23210L),
      new LunarTerm( 4, 0,-2, 0,    8548L,   -21636L),
      new LunarTerm( 2, 1,-1, 0,   -7888L,    24208L),
      new LunarTerm( 2, 1, 0, 0,   -6766L,    30824L),
      new LunarTerm( 1, 0,-1, 0,   -5163L,    -8379L),
      new LunarTerm( 1, 1, 0, 0,    4987L,   -16675L),
      new LunarTerm( 2,-1, 1, 0,    4036L,   -12831L),
      new LunarTerm( 2, 0, 2, 0,    3994L,   -10445L),
      new LunarTerm( 4, 0, 0, 0,    3861L,   -11650L),
      new LunarTerm( 2, 0,-3, 0,    3665L,    14403L),
      new LunarTerm( 0, 1,-2, 0,   -2689L,    -7003L),
      new LunarTerm( 2, 0,-1, 2,   -2602L,        0L),
      new LunarTerm( 2,-1,-2, 0,    2390L,    10056L),
      new LunarTerm( 1, 0, 1, 0,   -2348L,     6322L),
      new LunarTerm( 2,-2, 0, 0,    2236L,    -9884L),
      new LunarTerm( 0, 1, 2, 0,   -2120L,     5751L),
      new LunarTerm( 0, 2, 0, 0,   -2069L,        0L),
      new LunarTerm( 2,-2,-1, 0,    2048L,    -4950L),
      new LunarTerm( 2, 0, 1,-2,   -1773L,     4130L),
      new LunarTerm( 2, 0, 0, 2,   -1595L,        0L),
      new LunarTerm( 4,-1,-1, 0,    1215L,    -3958L),
      new LunarTerm( 0, 0, 2, 2,   -1110L,        0L),
      new LunarTerm( 3, 0,-1, 0,    -892L,     3258L),
      new LunarTerm( 2, 1, 1, 0,    -810L,     2616L),
      new LunarTerm( 4,-1,-2, 0,     759L,    -1897L),
      new LunarTerm( 0, 2,-1, 0,    -713L,    -2117L),
      new LunarTerm( 2, 2,-1, 0,    -700L,     2354L),
      new LunarTerm( 2, 1,-2, 0,     691L,        0L),
      new LunarTerm( 2,-1, 0,-2,     596L,        0L),
      new LunarTerm( 4, 0, 1, 0,     549L,    -1423L),
      new LunarTerm( 0, 0, 4, 0,     537L,    -1117L),
      new LunarTerm( 4,-1, 0, 0,     520L,    -1571L),
      new LunarTerm( 1, 0,-2, 0,    -487L,    -1739L),
      new LunarTerm( 2, 1, 0,-2,    -399L,        0L),
      new LunarTerm( 0, 0, 2,-2,    -381L,    -4421L),
      new LunarTerm( 1, 1, 1, 0,     351L,        0L),
      new LunarTerm( 3, 0,-2, 0,    -340L,        0L),
      new LunarTerm( 4, 0,-3, 0,     330L,        0L),
      new LunarTerm( 2,-1, 2, 0,     327L,        0L),
      new LunarTerm( 0, 2, 1, 0,    -323L,     1165L),
      new LunarTerm( 1, 1,-1, 0,     299L,        0L),
      new LunarTerm( 2, 0, 3, 0,     294L,        0L),
      new LunarTerm( 2, 0,-1,-2,       0L,     8752L)
   };

   /**
    * Moon latitude
    *
    * The table is constructed as follows:
    *
    * 1 - multiples of Delta, the difference in mean elongation of
    * the Moon and the Sun
    * 2 - multiples of M, the Sun's mean anomaly
    * 3 - multiples of M', the Moon's mean anomaly
    * 4 - multiples of F, the Moon's mean longitude from the ascending node 
    * 5 - Coefficients for sine of latitude, Sigma_b
    */
   static final LunarLatitudeTerm latTerms[] = {
      new LunarLatitudeTerm( 0, 0, 0, 1, 5128122L),
      new LunarLatitudeTerm( 0, 0, 1, 1,  280602L),
      new LunarLatitudeTerm( 0, 0, 1,-1,  277693L),
      new LunarLatitudeTerm( 2, 0, 0,-1,  173237L),
      new LunarLatitudeTerm( 2, 0,-1, 1,   55413L),
      new LunarLatitudeTerm( 2, 0,-1,-1,   46271L),
      new LunarLatitudeTerm( 2, 0, 0, 1,   32573L),
      new LunarLatitudeTerm( 0, 0, 2, 1,   17198L),
      new LunarLatitudeTerm( 2, 0, 1,-1,    9266L),
      new LunarLatitudeTerm( 0, 0, 2,-1,    8822L),
      new LunarLatitudeTerm( 2,-1, 0,-1,    8216L),
      new LunarLatitudeTerm( 2, 0,-2,-1,    4324L),
      new LunarLatitudeTerm( 2, 0, 1, 1,    4200L),
      new LunarLatitudeTerm( 2, 1, 0,-1,   -3359L),
      new LunarLatitudeTerm( 2,-1,-1, 1,    2463L),
      new LunarLatitudeTerm( 2,-1, 0, 1,    2211L),
      new LunarLatitudeTerm( 2,-1,-1,-1,    2065L),
      new LunarLatitudeTerm( 0, 1,-1,-1,   -1870L),
      new LunarLatitudeTerm( 4, 0,-1,-1,    1828L),
      new LunarLatitudeTerm( 0, 1, 0, 1,   -1794L),
      new LunarLatitudeTerm( 0, 0, 0, 3,   -1749L),
      new LunarLatitudeTerm( 0, 1,-1, 1,   -1565L),
      new LunarLatitudeTerm( 1, 0, 0, 1,   -1491L),
      new LunarLatitudeTerm( 0, 1, 1, 1,   -1475L),
      new LunarLatitudeTerm( 0, 1, 1,-1,   -1410L),
      new LunarLatitudeTerm( 0, 1, 0,-1,   -1344L),
      new LunarLatitudeTerm( 1, 0, 0,-1,   -1335L),
      new LunarLatitudeTerm( 0, 0, 3, 1,    1107L),
      new LunarLatitudeTerm( 4, 0, 0,-1,    1021L),
      new LunarLatitudeTerm( 4, 0,-1, 1,     833L),
      new LunarLatitudeTerm( 0, 0, 1,-3,     777L),
      new LunarLatitudeTerm( 4, 0,-2, 1,     671L),
      new LunarLatitudeTerm( 2, 0, 0,-3,     607L),
      new LunarLatitudeTerm( 2, 0, 2,-1,     596L),
      new LunarLatitudeTerm( 2,-1, 1,-1,     491L),
      new LunarLatitudeTerm( 2, 0,-2, 1,    -451L),
      new LunarLatitudeTerm( 0, 0, 3,-1,     439L),
      new LunarLatitudeTerm( 2, 0, 2, 1,     422L),
      new LunarLatitudeTerm( 2, 0,-3,-1,     421L),
      new LunarLatitudeTerm( 2, 1,-1, 1,    -366L),
      new LunarLatitudeTerm( 2, 1, 0, 1,    -351L),
      new LunarLatitudeTerm( 4, 0, 0, 1,     331L),
      new LunarLatitudeTerm( 2,-1, 1, 1,     315L),
      new LunarLatitudeTerm( 2,-2, 0,-1,     302L),
      new LunarLatitudeTerm( 0, 0, 1, 3,    -283L),
      new LunarLatitudeTerm( 2, 1, 1,-1,    -229L),
      new LunarLatitudeTerm( 1, 1, 0,-1,     223L),
      new LunarLatitudeTerm( 1, 1, 0, 1,     223L),
      new LunarLatitudeTerm( 0, 1,-2,-1,    -220L),
      new LunarLatitudeTerm( 2, 1,-1,-1,    -220L),
      new LunarLatitudeTerm( 1, 0, 1, 1,    -185L),
      new LunarLatitudeTerm( 2,-1,-2,-1,     181L),
      new LunarLatitudeTerm( 0, 1, 2, 1,    -177L),
      new LunarLatitudeTerm( 4, 0,-2,-1,     176L),
      new LunarLatitudeTerm( 4,-1,-1,-1,     166L),
      new LunarLatitudeTerm( 1, 0, 1,-1,    -164L),
      new LunarLatitudeTerm( 4, 0, 1,-1,     132L),
      new LunarLatitudeTerm( 1, 0,-1,-1,    -119L),
      new LunarLatitudeTerm( 4,-1, 0,-1,     115L),
      new LunarLatitudeTerm( 2,-2, 0, 1,     107L)
   };

   /**
    * Each row holds five integer multipliers followed by two real coefficients, and rows run from
    * the largest coefficient magnitude down, 0.40720 first and 0.00002 last, so cutting rows off
    * the end drops only the smallest terms. The two coefficient columns differ only in the first
    * seven rows, e.g. -0.40720 against -0.40614, and match from row eight on, whereas in
    * quarterMoonTerms they match in every row. Both tables hold 25 rows.
    */
   static final PlanetTerm newFullMoonTerms[] = {
      new PlanetTerm( 0, 0, 1, 0, 0,  -0.40720, -0.40614),
      new PlanetTerm( 1, 1, 0, 0, 0,   0.17241,  0.17302),
      new PlanetTerm( 0, 0, 2, 0, 0,   0.01608,  0.01614),
      new PlanetTerm( 0, 0, 0, 2, 0,   0.01039,  0.01043),
      new PlanetTerm( 1,-1, 1, 0, 0,   0.00739,  0.00734),
      new PlanetTerm( 1, 1, 1, 0, 0,  -0.00514, -0.00515),
      new PlanetTerm( 2, 2, 0, 0, 0,   0.00208,  0.00209),
      new PlanetTerm( 0, 0, 1,-2, 0,  -0.00111, -0.00111),
      new PlanetTerm( 0, 0, 1, 2, 0,  -0.00057, -0.00057),
      new PlanetTerm( 1, 1, 2, 0, 0,   0.00056,  0.00056),
      new PlanetTerm( 0, 0, 3, 0, 0,  -0.00042, -0.00042),
      new PlanetTerm( 1, 1, 0, 2, 0,   0.00042,  0.00042),
      new PlanetTerm( 1, 1, 0,-2, 0,   0.00038,  0.00038),
      new PlanetTerm( 1,-1, 2, 0, 0,  -0.00024, -0.00024),
      new PlanetTerm( 0, 0, 0, 0, 1,  -0.00017, -0.00017),
      new PlanetTerm( 0, 2, 1, 0, 0,  -0.00007, -0.00007),
      new PlanetTerm( 0, 0, 2,-2, 0,   0.00004,  0.00004),
      new PlanetTerm( 0, 3, 0, 0, 0,   0.00004,  0.00004),
      new PlanetTerm( 0, 1, 1,-2, 0,   0.00003,  0.00003),
      new PlanetTerm( 0, 0, 2, 2, 0,   0.00003,  0.00003),
      new PlanetTerm( 0, 1, 1, 2, 0,  -0.00003, -0.00003),
      new PlanetTerm( 0,-1, 1, 2, 0,   0.00003,  0.00003),
      new PlanetTerm( 0,-1, 1,-2, 0,  -0.00002, -0.00002),
      new PlanetTerm( 0, 1, 3, 0, 0,  -0.00002, -0.00002),
      new PlanetTerm( 0, 0, 4, 0, 0,   0.00002,  0.00002)
   };

   /**
    * Same layout as newFullMoonTerms, and again only the row (0, 0, 0, 0, 1) uses the fifth
    * multiplier.
    */
   static final PlanetTerm quarterMoonTerms[] = {
      new PlanetTerm( 0, 0, 1, 0, 0,  -0.62801, -0.62801),
      new PlanetTerm( 1, 1, 0, 0, 0,   0.17172,  0.17172),
      new PlanetTerm( 1, 1, 1, 0, 0,  -0.01183, -0.01183),
      new PlanetTerm( 0, 0, 2, 0, 0,   0.00862,  0.00862),
      new PlanetTerm( 0, 0, 0, 2, 0,   0.00804,  0.00804),
      new PlanetTerm( 1,-1, 1, 0, 0,   0.00454,  0.00454),
      new PlanetTerm( 2, 2, 0, 0, 0,   0.00204,  0.00204),
      new PlanetTerm( 0, 0, 1,-2, 0,  -0.00180, -0.00180),
      new PlanetTerm( 0, 0, 1, 2, 0,  -0.00070, -0.00070),
      new PlanetTerm( 0, 0, 3, 0, 0,  -0.00040, -0.00040),
      new PlanetTerm( 1,-1, 2, 0, 0,  -0.00034, -0.00034),
      new PlanetTerm( 1, 1, 0, 2, 0,   0.00032,  0.00032),
      new PlanetTerm( 1, 1, 0,-2, 0,   0.00032,  0.00032),
      new PlanetTerm( 2, 2, 1, 0, 0,  -0.00028, -0.00028),
      new PlanetTerm( 1, 1, 2, 0, 0,   0.00027,  0.00027),
      new PlanetTerm( 0, 0, 0, 0, 1,  -0.00017, -0.00017),
      new PlanetTerm( 0,-1, 1,-2, 0,  -0.00005, -0.00005),
      new PlanetTerm( 0, 0, 2, 2, 0,   0.00004,  0.00004),
      new PlanetTerm( 0, 1, 1, 2, 0,  -0.00004, -0.00004),
      new PlanetTerm( 0,-2, 1, 0, 0,   0.00004,  0.00004),
      new PlanetTerm( 0, 1, 1,-2, 0,   0.00003,  0.00003),
      new PlanetTerm( 0, 3, 0, 0, 0,   0.00003,  0.00003),
      new PlanetTerm( 0, 0, 2,-2, 0,   0.00002,  0.00002),
      new PlanetTerm( 0,-1, 1, 2, 0,   0.00002,  0.00002),
      new PlanetTerm( 0, 1, 3, 0, 0,  -0.00002, -0.00002)
   };


   /**
    * Five coefficients for powers zero to four of one variable, constant first. At zero the sum is
    * 218.3164477; at one it is about 481486.1961, since the linear coefficient dominates and the
    * three higher powers together change it by under 0.002.
    */
   static final double meanLongitudeMoon[] = {
      218.3164477, 481267.88123421, -.0015786, 1.85583502e-06, -1.53388349e-08
   };

   /**
    * Same layout; its linear coefficient is about 36000.77 below that of meanLongitudeMoon, so at
    * one the sum is about 445564.9597 rather than 481486.1961.
    */
   static final double meanElongationMoon[] = {
      297.8501921, 445267.1114034, -.0018819, 1.83194472e-06, -8.84447e-09
   };

   /**
    * The last entry is 0., so only powers up to three contribute; at one the sum is about
    * 36356.5792.
    */
   static final double sunMeanAnomaly[] = {
      357.5291092, 35999.0502909, -.0001536, 4.08329931e-08, 0.
   };

   /**
    * Its quadratic coefficient, 0.0087414, is positive where meanLongitudeMoon's is negative, so
    * the squared term raises the sum for either sign of the variable; at one the sum is about
    * 477333.8397.
    */
   static final double moonMeanAnomaly[] = {
      134.9633964, 477198.8675055, .0087414, 1.43474081e-05, -6.79717238e-08
   };

   /**
    * Negative quadratic and cubic coefficients with a positive quartic one; at one the sum is
    * about 483295.2860, the quadratic term taking off 0.0036539.
    */
   static final double moonArgLatitude[] = {
      93.272095, 483202.0175233, -.0036539, -2.83607487e-07, 1.15833247e-09
   };

   /**
    * The auxiliary arguments share the five-entry layout; a trailing 0. drops the fourth power, as
    * here and in phaseNodeLongitude.
    */
   static final double phaseSunMeanAnomaly[] = {
      2.5534, 29.1053567, -.0000014, -.00000011, 0.
   };

   /**
    * All five entries are nonzero, so unlike phaseSunMeanAnomaly and phaseNodeLongitude every
    * power contributes; at ten the sum is about 4060.8213, of which the linear term gives
    * 3858.1693528.
    */
   static final double phaseMoonMeanAnomaly[] = {
      201.5643, 385.81693528, .0107582, .00001238, -.000000058 
   };

   /**
    * At ten the sum is about 4067.2525, the quadratic term taking off 0.16118.
    */
   static final double phaseMoonArgLatitude[] = {
      160.7108, 390.67050284, -.0016118, -.00000227, .000000011 
   };

   /**
    * The only array here with a negative linear coefficient, so the sum falls as the variable
    * rises from zero; at ten it is about 109.3459, from 124.7746 minus 15.6375588 plus 0.20672 and
    * 0.00215.
    */
   static final double phaseNodeLongitude[] = {
      124.7746, -1.56375588, .0020672, .00000215, 0.
   };
}
