package app.astro;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Полиномиальные коэффициенты одного интервала эфемерид.
 */
public class EphemerisBody {

    /** Признак отсутствующего значения */
    private final double missing = -999.0;

    public double tanF1, tanF2;

    public String source;

    public double deltaTSeconds, deltaUtcSeconds;

    public double deltaUtcDays() { return this.deltaUtcSeconds / 86400.0; }
    /**
     * Inverse of hoursFromDay: turns hours back into a Julian day using the same day start and
     * t0.
     */
    public double dayFromTime(double t) { return Math.floor(this.epoch + 0.5) - 0.5 + (t + this.t0) / 24.0;}
    public double deltaTDays() {return this.deltaTSeconds / 86400.0; }
    public double hoursFromDay(double jd) {
        // The day starts at the preceding .5 Julian day: epoch 2460000.7 gives 2460000.5, and jd
        // 2460000.75 then maps to 6 hours minus t0.
        double dayStart = Math.floor(this.epoch + 0.5) - 0.5;
        return (jd - dayStart) * 24.0 - this.t0;
    }
    public double muRadAt(double t) {return Math.toRadians(muDegAt(t));}
    public double muDegAt(double t) {
        double angle = this.muBase + (this.muLinear + this.muQuadratic * t) * t;

        // Only values above 360 are reduced; negative angles stay negative and exactly 360 is
        // kept.
        while (angle > 360.0)
            angle -= 360.0;

        return angle;
    }
    public double dRadAt(double t) {return Math.toRadians(dDegAt(t));}

    public int index;

    // ── Дополнительные поля из CSV ────────────────────────────────────────

    public double epoch;        // юлианский день опорного момента
    public double t0;
    public double rangeMin, rangeMax; // интервал действия (часы от t0)

    private double maxTime = -999.0;
    private double gamma = -999.0;

    public double xBase, xLinear, xQuadratic, xCubic;
    public double yBase, yLinear, yQuadratic, yCubic;
    public double dBase, dLinear, dQuadratic; // угол в градусах
    public double muBase, muLinear, muQuadratic; // фаза в градусах
    public double l1Base,l1Linear,l1Quadratic; // l1
    public double l2Base,l2Linear,l2Quadratic; // l2
    public EphemerisBody() {
        this.index = -1;
        this.epoch = -999.0;
        this.t0 = -999.0;
        // The inverted range makes inRange false for every t.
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
        this.t0          = row[1];
        this.rangeMin        = row[2];     // начало интервала действия
        this.rangeMax = row[3];     // конец интервала действия

        this.deltaUtcSeconds        = row[4];
        this.deltaTSeconds        = row[5];

        this.xBase           = row[6];
        this.xLinear            = row[7];
        this.xQuadratic            = row[8];
        this.xCubic           = row[9];

        this.yBase        = row[10];
        this.yLinear        = row[11];
        this.yQuadratic        = row[12];
        this.yCubic         = row[13];

        this.dBase = row[14];
        this.dLinear = row[15];
        this.dQuadratic = row[16];

        this.muBase       = row[17];
        this.muLinear        = row[18];
        this.muQuadratic        = row[19];

        this.l1Base       = row[20];  // l1
        this.l1Linear        = row[21];  // l1
        this.l1Quadratic        = row[22];  // l1

        this.l2Base       = row[23];  // l2
        this.l2Linear        = row[24];  // l2
        this.l2Quadratic        = row[25];  // l2

        this.tanF1          = row[26];
        this.tanF2          = row[27];

        // ещё не вычислены
        this.maxTime  = -999.0;
        this.gamma = -999.0;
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
        this.deltaUtcSeconds = deltaTseconds;
        this.deltaTSeconds = deltaTseconds;

        this.source =  data;

        // Парсинг CSV

        StringTokenizer tokenizer = new StringTokenizer(data, ",");

        // StringTokenizer drops empty fields, so an empty column shifts all later values; too few
        // fields throw NoSuchElementException.
        tokenizer.nextToken();// SKIP: ID
        tokenizer.nextToken();// SKIP: ID

        this.epoch = Double.parseDouble(tokenizer.nextToken());
        this.t0 = Double.parseDouble(tokenizer.nextToken());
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

        this.dBase = Double.parseDouble(tokenizer.nextToken());
        this.dLinear = Double.parseDouble(tokenizer.nextToken());
        this.dQuadratic = Double.parseDouble(tokenizer.nextToken());

        this.muBase = Double.parseDouble(tokenizer.nextToken());
        this.muLinear = Double.parseDouble(tokenizer.nextToken());
        this.muQuadratic = Double.parseDouble(tokenizer.nextToken());

        this.l1Base = Double.parseDouble(tokenizer.nextToken());
        this.l1Linear = Double.parseDouble(tokenizer.nextToken());
        this.l1Quadratic = Double.parseDouble(tokenizer.nextToken());

        this.l2Base = Double.parseDouble(tokenizer.nextToken());
        this.l2Linear = Double.parseDouble(tokenizer.nextToken());
        this.l2Quadratic = Double.parseDouble(tokenizer.nextToken());

        this.tanF1 = Double.parseDouble(tokenizer.nextToken());
        this.tanF2 = Double.parseDouble(tokenizer.nextToken());

        // An optional 29th field overrides the default for both deltaUtcSeconds and
        // deltaTSeconds.
        if (tokenizer.hasMoreTokens()){
            this.deltaUtcSeconds = Double.parseDouble(tokenizer.nextToken());
            this.deltaTSeconds = this.deltaUtcSeconds;
        }else {
            // значение по умолчанию дописывается в исходную строку
            this.source += String.format(Locale.US, ",%.2f", this.deltaTSeconds);
        }


        // ещё не вычислены
        this.maxTime = -999.0;
        this.gamma = -999.0;
    }

    /**
     * Returns the third field, which the CSV constructor reads as epoch.
     */
    public static double parseEpoch(String data) {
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

    public double dDegAt(double t) {return dBase + (this.dLinear + this.dQuadratic * t) * t;} // угол в градусах
    /**
     * Derivative of dDegAt, converted to radians.
     */
    public double dRateAt(double t) {return Math.toRadians(this.dLinear + this.dQuadratic * 2.0 * t);}
    /**
     * Derivative of the mu polynomial, converted to radians.
     */
    public double muRateAt(double t) {return Math.toRadians(muLinear + muQuadratic * 2.0 * t);}


    public double xAt(double t) {
        return this.xBase + (this.xLinear + (this.xQuadratic + this.xCubic * t) * t) * t;
    }

    public double yAt(double t) {
        return this.yBase + (this.yLinear + (this.yQuadratic + this.yCubic * t) * t) * t;
    }

    /**
     * Производная l1At.
     */
    public double l1RateAt(double t) {
        return l1Linear + l1Quadratic * 2.0 * t;
    }

    /**
     * Производная l2At.
     */
    public double l2RateAt(double t) {
        return l2Linear + l2Quadratic * 2.0 * t;
    }


    public double l1At(double t) {
        return this.l1Base + (l1Linear + l1Quadratic * t) * t;
    }

    public double l2At(double t) {
        return this.l2Base + (l2Linear + l2Quadratic * t) * t;
    }

    /**
     * Проверяет, принадлежит ли t интервалу [rangeMin, rangeMax].
     *
     * @param t hours from t0
     * @return true если в интервале
     */
    public boolean inRange(double t) {
        return t >= rangeMin && t <= rangeMax;
    }

    public double firstDerivativeX(double t) {
        return this.xLinear + (this.xQuadratic * 2.0 + this.xCubic * 3.0 * t) * t;
    }

    public double firstDerivativeY(double t) {
        return this.yLinear + (this.yQuadratic * 2.0 + this.yCubic * 3.0 * t) * t;
    }

    public double getMaxTime() {
        // The -999.0 sentinel makes the search run once and fill both cached values; a result of
        // exactly -999.0 would be recomputed on each call.
        if (this.maxTime == missing)
            calculateMaximum();

        return this.maxTime;
    }

    public double getGamma() {
        if (this.gamma == missing)
            calculateMaximum();

        return this.gamma;
    }

    /** Clears the cached values of getMaxTime and getGamma, which are then computed anew. */
    public void reset() {
        this.maxTime = missing;
        this.gamma = missing;
    }

    // Метод Ньютона: ищет момент минимума x² + y², начиная с опорной эпохи
    private void calculateMaximum() {
        final int MAX_ITERATIONS = 3;

        final double CONVERGENCE_THRESHOLD = 0.0001;

        // Starts from the reference epoch converted to hours from the day start, so the result is
        // on that hour scale, not a Julian day.
        double t = this.hoursFromDay(this.epoch);

        int loopIndex = 0;

        double step;
        // Runs at most three steps, and stops earlier once a step is no larger than 0.0001 in
        // magnitude.
        do {
            double xValue = this.xAt(t);
            double derivativeX = this.firstDerivativeX(t);
            double yValue = this.yAt(t);
            double derivativeY = this.firstDerivativeY(t);
            double p1 = xValue * derivativeX + yValue * derivativeY;
            double p0 = derivativeX * derivativeX + derivativeY * derivativeY;
            // Gauss-Newton step toward the minimum of x² + y² along a linear track: t changes by
            // -(x·x' + y·y') / (x'² + y'²), in the same hour units that xAt and yAt take.
            step = -p1 / p0;
            t += step;
            ++loopIndex;
        } while(loopIndex < MAX_ITERATIONS && Math.abs(step) >CONVERGENCE_THRESHOLD);

        this.gamma = this.gammaAt(t);
        this.maxTime = t;
    }

    public double gammaAt(double t) {
        double x = this.xAt(t);
        double y = this.yAt(t);

        // Distance from the origin carrying the sign of y; when y is 0 the result is 0 even if x
        // is not.
        return Math.sqrt(x * x + y * y) * Math.signum(y);
    }

    public double rightAscensionAt(double jd) {
        // Sidereal hours times 15 give degrees; jd is first moved back by deltaTSeconds, e.g.
        // 69.2 s is about 0.0008 day.
        double angle = siderealHours(jd - this.deltaTDays(), 0.0) * 15.0;

        double mu = muDegAt(this.hoursFromDay(jd));
        angle -= mu;

        // Unlike muDegAt, this wraps fully into [0, 360).
        while(angle >= 360.0) {
            angle -= 360.0;
        }

        while(angle < 0.0) {
            angle += 360.0;
        }

        return Math.toRadians(angle);
    }

}
