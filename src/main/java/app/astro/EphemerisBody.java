package app.astro;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Полиномиальные коэффициенты одного интервала эфемерид.
 */
public class EphemerisBody {

    /** Признак отсутствующего значения */
    private final double missing = -999.0;

    public double extraA, extraB;

    public String source;

    public double correctionSeconds, deltaSeconds;

    public double baseDays() { return this.deltaSeconds / 86400.0; }
    /**
     * Inverse of hourAngleAt: turns hours back into a Julian day using the same day start and
     * offset.
     */
    public double dayFromTime(double jd) { return Math.floor(this.epoch + 0.5) - 0.5 + (jd + this.offset) / 24.0;}
    public double correctionDays() {return this.correctionSeconds / 86400.0; }
    public double hourAngleAt(double jd) {
        // The day starts at the preceding .5 Julian day: epoch 2460000.7 gives 2460000.5, and jd
        // 2460000.75 then maps to 6 hours minus offset.
        double dayStart = Math.floor(this.epoch + 0.5) - 0.5;
        return (jd - dayStart) * 24.0 - this.offset;
    }
    public double radiansAt(double jd) {return Math.toRadians(normalizedDegrees(jd));}
    public double normalizedDegrees(double jd) {
        double angle = this.phaseBase + (this.phaseLinear + this.phaseQuadratic * jd) * jd;

        // Only values above 360 are reduced; negative angles stay negative and exactly 360 is
        // kept.
        while (angle > 360.0)
            angle -= 360.0;

        return angle;
    }
    public double longitudeRadFromDeg(double jd) {return Math.toRadians(longitudeDegAt(jd));}

    public int index;

    // ── Дополнительные поля из CSV ────────────────────────────────────────

    public double epoch;        // юлианский день опорного момента
    public double offset;
    public double rangeMin, rangeMax; // интервал действия (JD)

    private double hourAngle = -999.0;
    private double declination = -999.0;

    public double xBase, xLinear, xQuadratic, xCubic;
    public double yBase, yLinear, yQuadratic, yCubic;
    public double angleBase, angleLinear, angleQuadratic; // угол в градусах
    public double phaseBase, phaseLinear, phaseQuadratic; // фаза в градусах
    public double rBase,rLinear,rQuadratic; // r
    public double sBase,sLinear,sQuadratic; // s
    public EphemerisBody() {
        this.index = -1;
        this.epoch = -999.0;
        this.offset = -999.0;
        // The inverted range makes inRange false for every jd.
        this.rangeMin = 999.0;
        this.rangeMax = -999.0;
        this.source = "";
    }
    /**
     * Создаёт объект, извлекая данные из строки датасета.
     *
     * @param index номер строки в EphemerisTable
     */
    public EphemerisBody(int index) {
        this.index = index;

        // The row layout differs from the CSV one: indices 4 and 5 hold the time values before the
        // coefficients, and the row needs at least 28 entries.
        double[] row = EphemerisTable.rows[index];

        this.epoch           = row[0];
        this.offset          = row[1];
        this.rangeMin        = row[2];     // начало интервала действия
        this.rangeMax = row[3];     // конец интервала действия

        this.deltaSeconds        = row[4];
        this.correctionSeconds        = row[5];

        this.xBase           = row[6];
        this.xLinear            = row[7];
        this.xQuadratic            = row[8];
        this.xCubic           = row[9];

        this.yBase        = row[10];
        this.yLinear        = row[11];
        this.yQuadratic        = row[12];
        this.yCubic         = row[13];

        this.angleBase = row[14];
        this.angleLinear = row[15];
        this.angleQuadratic = row[16];

        this.phaseBase       = row[17];
        this.phaseLinear        = row[18];
        this.phaseQuadratic        = row[19];

        this.rBase       = row[20];  // r
        this.rLinear        = row[21];  // r
        this.rQuadratic        = row[22];  // r

        this.sBase       = row[23];  // s
        this.sLinear        = row[24];  // s
        this.sQuadratic        = row[25];  // s

        this.extraA          = row[26];
        this.extraB          = row[27];

        // ещё не вычислены
        this.hourAngle  = -999.0;
        this.declination = -999.0;
        this.source = "";

    }

    /**
     * Создаёт объект, разбирая строку CSV.
     *
     * @param index номер строки
     * @param data строка CSV
     * @param deltaTseconds значение по умолчанию, если в строке его нет
     */
    public EphemerisBody(int index, String data, double deltaTseconds) {
        this.index = index;
        this.deltaSeconds = deltaTseconds;
        this.correctionSeconds = deltaTseconds;

        this.source =  data;

        // Парсинг CSV

        StringTokenizer tokenizer = new StringTokenizer(data, ",");

        // StringTokenizer drops empty fields, so an empty column shifts all later values; too few
        // fields throw NoSuchElementException.
        tokenizer.nextToken();// SKIP: ID
        tokenizer.nextToken();// SKIP: ID

        this.epoch = Double.parseDouble(tokenizer.nextToken());
        this.offset = Double.parseDouble(tokenizer.nextToken());
        this.rangeMin = Double.parseDouble(tokenizer.nextToken());//Нижняя граница интервала
        this.rangeMax = Double.parseDouble(tokenizer.nextToken());//Верхняя граница интервала

        this.xBase = Double.parseDouble(tokenizer.nextToken());
        this.xLinear = Double.parseDouble(tokenizer.nextToken());
        this.xQuadratic = Double.parseDouble(tokenizer.nextToken());
        this.xCubic = Double.parseDouble(tokenizer.nextToken());

        this.yBase = Double.parseDouble(tokenizer.nextToken());
        this.yLinear = Double.parseDouble(tokenizer.nextToken());
        this.yQuadratic = Double.parseDouble(tokenizer.nextToken());
        this.yCubic = Double.parseDouble(tokenizer.nextToken());

        this.angleBase = Double.parseDouble(tokenizer.nextToken());
        this.angleLinear = Double.parseDouble(tokenizer.nextToken());
        this.angleQuadratic = Double.parseDouble(tokenizer.nextToken());

        this.phaseBase = Double.parseDouble(tokenizer.nextToken());
        this.phaseLinear = Double.parseDouble(tokenizer.nextToken());
        this.phaseQuadratic = Double.parseDouble(tokenizer.nextToken());

        this.rBase = Double.parseDouble(tokenizer.nextToken());
        this.rLinear = Double.parseDouble(tokenizer.nextToken());
        this.rQuadratic = Double.parseDouble(tokenizer.nextToken());

        this.sBase = Double.parseDouble(tokenizer.nextToken());
        this.sLinear = Double.parseDouble(tokenizer.nextToken());
        this.sQuadratic = Double.parseDouble(tokenizer.nextToken());

        this.extraA = Double.parseDouble(tokenizer.nextToken());
        this.extraB = Double.parseDouble(tokenizer.nextToken());

        // An optional 29th field overrides the default for both deltaSeconds and
        // correctionSeconds.
        if (tokenizer.hasMoreTokens()){
            this.deltaSeconds = Double.parseDouble(tokenizer.nextToken());
            this.correctionSeconds = this.deltaSeconds;
        }else {
            // значение по умолчанию дописывается в исходную строку
            this.source += String.format(Locale.US, ",%.2f", this.correctionSeconds);
        }


        // ещё не вычислены
        this.hourAngle = -999.0;
        this.declination = -999.0;
    }

    /**
     * Returns the third field, which the CSV constructor reads as epoch.
     */
    public static double parseThirdValue(String data) {
        StringTokenizer tokenizer = new StringTokenizer(data, ",");

        tokenizer.nextToken();
        tokenizer.nextToken();
        String str = tokenizer.nextToken();

        return Double.parseDouble(str);
    }

    private static double fraction(double value) {
        // Always in [0, 1), also for negative input: -0.25 gives 0.75.
        return value - Math.floor(value);
    }

    private static double wrapTo(double value, double limit) {
        // A zero limit yields 0 instead of dividing by zero.
        return (limit != 0.0) ? limit * fraction(value / limit) : 0.0;
    }

    public static double siderealHours(double julianDay, double longitude) {
        double siderealTimeApprox = 6.604441111 + 0.06570982237 * (julianDay - 2443873.5) + longitude / 15.0;
        // The 0.5 shift counts the fraction from midnight, since Julian days begin at noon.
        double localMean = 24.0 * fraction(julianDay + 0.50001);
        return wrapTo(siderealTimeApprox + localMean, 24.0);
    }

    public double longitudeDegAt(double jd) {return angleBase + (this.angleLinear + this.angleQuadratic * jd) * jd;} // угол в градусах
    /**
     * Derivative of longitudeDegAt, converted to radians.
     */
    public double longitudeRadAt(double jd) {return Math.toRadians(this.angleLinear + this.angleQuadratic * 2.0 * jd);}
    /**
     * Derivative of the phase polynomial, converted to radians.
     */
    public double latitudeRadAt(double jd) {return Math.toRadians(phaseLinear + phaseQuadratic * 2.0 * jd);}


    public double xAt(double jd) {
        return this.xBase + (this.xLinear + (this.xQuadratic + this.xCubic * jd) * jd) * jd;
    }

    public double yAt(double jd) {
        return this.yBase + (this.yLinear + (this.yQuadratic + this.yCubic * jd) * jd) * jd;
    }

    /**
     * Производная rAt.
     */
    public double sizeAt(double jd) {
        return rLinear + rQuadratic * 2.0 * jd;
    }

    /**
     * Производная sAt.
     */
    public double distanceAt(double jd) {
        return sLinear + sQuadratic * 2.0 * jd;
    }


    public double rAt(double jd) {
        return this.rBase + (rLinear + rQuadratic * jd) * jd;
    }

    public double sAt(double jd) {
        return this.sBase + (sLinear + sQuadratic * jd) * jd;
    }

    /**
     * Проверяет, принадлежит ли jd интервалу [rangeMin, rangeMax].
     *
     * @param jd юлианский день
     * @return true если в интервале
     */
    public boolean inRange(double jd) {
        return jd >= rangeMin && jd <= rangeMax;
    }

    public double firstDerivativeX(double jd) {
        return this.xLinear + (this.xQuadratic * 2.0 + this.xCubic * 3.0 * jd) * jd;
    }

    public double firstDerivativeY(double jd) {
        return this.yLinear + (this.yQuadratic * 2.0 + this.yCubic * 3.0 * jd) * jd;
    }

    public double getHourAngle() {
        // The -999.0 sentinel makes the search run once and fill both cached values; a result of
        // exactly -999.0 would be recomputed on each call.
        if (this.hourAngle == missing)
            calculateSiderealHourAngle();

        return this.hourAngle;
    }

    public double getDeclination() {
        if (this.declination == missing)
            calculateSiderealHourAngle();

        return this.declination;
    }

    /** Clears the cached values of getHourAngle and getDeclination, which are then computed anew. */
    public void reset() {
        this.hourAngle = missing;
        this.declination = missing;
    }

    // Метод Ньютона: ищет момент минимума x² + y², начиная с опорной эпохи
    private void calculateSiderealHourAngle() {
        final int MAX_ITERATIONS = 3;

        final double CONVERGENCE_THRESHOLD = 0.0001;

        // Starts from the reference epoch converted to hours from the day start, so the result is
        // on that hour scale, not a Julian day.
        double iteration = this.hourAngleAt(this.epoch);

        int loopIndex = 0;

        double correlate;
        // Runs at most three steps, and stops earlier once a step is no larger than 0.0001 in
        // magnitude.
        do {
            double xValue = this.xAt(iteration);
            double derivativeX = this.firstDerivativeX(iteration);
            double yValue = this.yAt(iteration);
            double derivativeY = this.firstDerivativeY(iteration);
            double p1 = xValue * derivativeX + yValue * derivativeY;
            double p0 = derivativeX * derivativeX + derivativeY * derivativeY;
            // Gauss-Newton step toward the minimum of x² + y² along a linear track: t changes by
            // -(x·x' + y·y') / (x'² + y'²), in the same hour units that xAt and yAt take.
            correlate = -p1 / p0;
            iteration += correlate;
            ++loopIndex;
        } while(loopIndex < MAX_ITERATIONS && Math.abs(correlate) >CONVERGENCE_THRESHOLD);

        this.declination = this.declinationAt(iteration);
        this.hourAngle = iteration;
    }

    public double declinationAt(double jd) {
        double val = this.xAt(jd);
        double derivativeY = this.yAt(jd);

        // Distance from the origin carrying the sign of y; when y is 0 the result is 0 even if x
        // is not.
        return Math.sqrt(val * val + derivativeY * derivativeY) * Math.signum(derivativeY);
    }

    public double riseAngleAt(double jd) {
        // Sidereal hours times 15 give degrees; jd is first moved back by correctionSeconds, e.g.
        // 69.2 s is about 0.0008 day.
        double angle = siderealHours(jd - this.correctionDays(), 0.0) * 15.0;

        double hourAngle = normalizedDegrees(this.hourAngleAt(jd));
        angle -= hourAngle;

        // Unlike normalizedDegrees, this wraps fully into [0, 360).
        while(angle >= 360.0) {
            angle -= 360.0;
        }

        while(angle < 0.0) {
            angle += 360.0;
        }

        return Math.toRadians(angle);
    }

}
