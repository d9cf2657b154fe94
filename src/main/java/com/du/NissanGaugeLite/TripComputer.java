/*
 * Keeps the state of a trip computer and derives fuel rate, distance steps, totals, economy, range
 * and instant consumption from values pushed in through the setters. Every field is static, so all
 * instances share one set of values, and a constructor or setter call on any instance overwrites
 * them for all. Unit mode 1, 2 or 3 selects each formula; any other mode makes convertUnits return
 * 0 and leaves the switch-based results at their previous values. One distance step runs
 * computeEngineRpm and updateAirFuelRatio, then computeFuelRate, computeDistanceDelta and the
 * accumulate methods; one fuel step runs computePulseRate, computePulseIncrement, then
 * accumulateTotalFuel and accumulateOdometer.
 */
package com.du.NissanGaugeLite;

/**
 * The trip computer.
 */
public class TripComputer {
    /**
     * Shared by every instance because it is static; setStartTime and reset are its only writers.
     */
    private static long startTime; //Start of the trip
    private static int pulseCount; //fuel pulse counter
    /**
     * Baseline for computePulseRate; only setPreviousPulseCount and reset change it, so the caller
     * must advance it after each pulse step.
     */
    private static int previousPulseCount;
    private static double tankCapacity;
    private static double airFlow;
    private static double loadFraction; //(0-1)
    private static double distanceDelta;
    private static double totalDistance;
    private static double pulseRate;
    private static double fuelRate;
    private static double totalFuel;
    private static double fuelEconomy;
    private static double average;
    private static double fuelPerDistance;
    private static long elapsedTime;
    /**
     * Selects the formulas: 1, 2 or 3; reset sets it to 0, which stops every conversion until
     * setUnitMode is called again.
     */
    private static int unitMode;
    private static double correctionBase;
    /**
     * Starts as the constructor's trip value times 1000 and grows by distanceDelta in
     * accumulateTripDistance.
     */
    private static double tripDistanceM;
    private static long sampleCount;//Number of samples averaged
    private static double sampleSum;//total of samples
    private static double tankRemaining;//Fuel remaining in tank
    private static double range;//range
    private static double vehicleSpeed;
    private static double manifoldPressure;
    private static double instantConsumption;
    private static double engineSpeed;
    private static double baseIt;
    private static double airTemperature2;
    private static double distanceTravelled;
    private static double ceilKm;
    private static double floorKm;
    private static double odometerReading;
    private static double auxSensor;//analog sensor
    private static double engineTemperature;//coolant temp
    private static double temperatureFactor;
    private static double efficiency;
    private static boolean correctionEnabled;
    private static double runningAverage;
    private static double airFuelRatio;
    private static double pulseIncrement;

    public TripComputer(int unitMode, double fuel, int tankSize, double totalDistanceTraveled, double tripDistanceTraveled) {
        this.unitMode = unitMode;
        tankRemaining = fuel;
        tankCapacity = tankSize;
        // Mode 3 multiplies by 1.609, modes 1 and 2 keep the value, and any other mode stores 0.
        distanceTravelled = convertUnits(unitMode, totalDistanceTraveled, 1.609);

        // The trip value is scaled by 1000 before the mode factor, so 12.5 becomes 12500 in mode 1
        // and 47312.5 in mode 3.
        tripDistanceM = convertUnits(unitMode, tripDistanceTraveled * 1000, 3.785);
        totalDistance = 0.0d;
        totalFuel = 0.0d;
        // Starts at 1 so computeFuelRate adds no efficiency term until setEfficiency supplies
        // another value.
        efficiency = 1.0d;
    }

    private double convertUnits(int unitMode, double value, double toMetric) {
        double result = 0.0d;
        // modes 1 and 2 pass the value through, mode 3 applies the factor, any other mode yields 0
        switch (unitMode) {
            case 1:
                result = value * 1;
                break;
            case 2:
                result = value * 1;
                break;
            case 3:
                result = value * toMetric;
                break;
        }

        return result;
    }

    public double getConvertedDistance(){
        return convertUnits(unitMode,distanceTravelled,0.621);
    }

    public void consumeFuel() {

        double distKm = distanceDelta / 1000.0;
        //convert if necessary
        distKm = convertUnits(unitMode, distKm, 0.264);
        // Subtracts distanceDelta divided by 1000 (times 0.264 in mode 3), so it must follow
        // computeDistanceDelta or setDistanceDelta.
        tankRemaining -= distKm;
    }

    public double getFuelRemaining(){
        return tankRemaining;
    }

    public double computeRange(){
        switch (unitMode) {
            case 1:
                // With 8 per 100 and 40 in the tank this gives 500; without a fuel figure it falls
                // back to the odometer distance per thousand trip units.
                if (fuelPerDistance > 0)
                    range = 100 / fuelPerDistance * tankRemaining;
                else if (tripDistanceM > 0)
                    range = distanceTravelled / (tripDistanceM / 1000) * tankRemaining;
                else
                    range = 0;
                break;
            case 2:
                range = fuelPerDistance * tankRemaining;
                break;
            case 3:
                range = (fuelPerDistance * tankRemaining * 0.264d);
                break;
        }
        // Modes outside 1 to 3 return the range left by the previous call.
        return range;
    }

    public double computeEconomy(){
        switch (unitMode) {
            case 1:
                // Each branch is guarded against division by zero; when the guard fails, the
                // previous economy value is returned.
                if (totalFuel > 0) {
                    // A totalDistance of 50000 and totalFuel of 5 give 5000 / 5 = 1000.
                    fuelEconomy = (totalDistance / 10) / totalFuel;
                }
                break;
            case 2:
                if (totalDistance > 0) {
                    fuelEconomy = totalFuel / (totalDistance / 1000);
                }
                break;
            case 3:
                if (totalDistance > 0) {
                    fuelEconomy = totalFuel * 0.621d / (totalDistance / 1000 * 0.264d);
                }
                break;
        }
        return fuelEconomy;
    }

    //Calculate fuel use
    public double computeInstantConsumption() {
        switch (unitMode) {
            case 1:
                if (pulseCount > 0 && elapsedTime > 0) {
                    // A distanceDelta of 5 with 3600 pulses gives 0.5 * 3600 / 3600 = 0.5, which
                    // the floor below then raises.
                    instantConsumption = ((distanceDelta / 10) * 3600 / (double) pulseCount);
                } else {
                    instantConsumption = 0d;
                }
                if (instantConsumption > 0.0d && instantConsumption < 3.33d) {
                    //small positive values are raised to a minimum of 3.33
                    instantConsumption = 3.33d;
                }
                break;
            case 2:
                // When distanceDelta is 0, the previous result is kept and only the cap below
                // applies to it.
                if (distanceDelta > 0) {
                    instantConsumption = pulseCount / ((distanceDelta / 1000) * 3600d);
                }
                if (instantConsumption > 99) {
                    instantConsumption = 99;
                }
                break;
            case 3:
                if (distanceDelta > 0) {
                    instantConsumption = pulseCount * 0.621d / ((distanceDelta / 1000) * 3600 * 0.264d);
                }
                if (instantConsumption > 99) {
                    instantConsumption = 99;
                }
                break;
        }
        return instantConsumption;
    }

    public double computeAverage(){
        // With no samples the previous average is returned instead of dividing by zero.
        if (sampleCount != 0) {
            average = sampleSum / sampleCount;
        }
        return average;
    }

    public void splitWholeKm(){
        // For 12345 the remainder is 0.345, giving 12 and 13; an exact 12000 gives 12 and 13, and
        // a negative total is truncated toward zero because Java's % keeps the sign.
        double remainder = (totalDistance / 1000) % 1.0d;//Modulus basically (non integer part)

        floorKm = (totalDistance / 1000) - remainder;//get floor first
        ceilKm = floorKm + 1;//then get strict integer directly above it
    }

    public double getFloorKm() {
        return floorKm;
    }

    public double getCeilKm() {
        return ceilKm;
    }

    /**
     * Leaves tankRemaining, efficiency, fuelRate, engineSpeed, airFuelRatio, correction settings,
     * runningAverage and the whole-km split untouched; only the listed values are cleared.
     */
    public void reset(){
        startTime=0;
        pulseCount = 0;
        previousPulseCount = 0;
        vehicleSpeed = 0.0d;
        airFlow = 0.0d;
        loadFraction = 0.0d; //(0-1)
        pulseIncrement = 0.0d;
        distanceDelta = 0.0d;
        totalDistance = 0.0d;
        pulseRate = 0.0d;
        pulseIncrement = 0.0d;
        totalFuel = 0.0d;
        range = 0.0d;
        fuelEconomy = 0.0d;
        average = 0.0d;
        fuelPerDistance = 0.0d;
        elapsedTime = 0;
        unitMode = 0;
        tankCapacity = 0.0d;
        distanceTravelled = 0.0d;
        tripDistanceM = 0.0d;
        sampleCount = 0; //Number of samples averaged
        sampleSum = 0.0d; //total of samples

    }
    public void setTankRemaining(double tankRemaining) {
        this.tankRemaining = tankRemaining;
    }

    /**
     * The range parameter shadows the field, so this writes only fuelPerDistance; in mode 1 a
     * weight of 6 over a range of 75 gives 8.
     */
    public void calculateFuel(double range, double weight){
        switch (unitMode) {
            case 1://metric
                if (range > 0)
                    fuelPerDistance = weight / range * 100;
                break;
            case 2:
                if (weight > 0)
                    fuelPerDistance = range / weight;
                break;
            case 3://US
                if (weight > 0)
                    fuelPerDistance = range * 0.621d / (weight * 0.264d);
                break;
        }
    }

    public void updateRunningAverage(double l, int m) {
        // The average of m - 1 samples takes in the m-th, so 15 and 30 at m = 3 give 20. An m of 0
        // gives Infinity or NaN, not an exception.
        runningAverage = runningAverage * (m - 1) + l;
        runningAverage /= m;
    }

    public void setUnitMode(int unitMode) {
        this.unitMode = unitMode;
    }

    public void setStartTime(long curTime) {
        startTime = curTime;
    }

    public void setCorrectionEnabled(boolean correctionEnabled) {
        this.correctionEnabled = correctionEnabled;
    }

    public int getUnitMode() {
        return unitMode;
    }

    public void setTankCapacity(double f) {
        this.tankCapacity = f;
    }

    public void setPulseCount(int pulseCount) {
        this.pulseCount = pulseCount;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setTotalDistance(double l) {
        this.totalDistance = l;
    }

    public void setPreviousPulseCount(int i) {
        previousPulseCount = i;
    }

    public void addElapsedTime(long l) {
        elapsedTime+=l;
    }

    public int getPulseCount() {
        return pulseCount;
    }

    public void setVehicleSpeed(double v) {
        // Mode 3 multiplies by 33.8 and any mode outside 1 to 3 stores 0, and updateAirFuelRatio
        // compares this stored value against 55.
        this.vehicleSpeed = convertUnits(unitMode,v,33.8d);
    }

    public void setPulseIncrement(int pulseIncrement) {
        this.pulseIncrement = pulseIncrement;
    }

    public void setSampleCount(long sampleCount) {
        this.sampleCount = sampleCount;
    }

    public double getVehicleSpeed() {
        return vehicleSpeed;
    }

    public void setManifoldPressure(double d) {
        manifoldPressure = d;
    }

    public double getManifoldPressure() {
        return manifoldPressure;
    }

    public void setBaseIt(double baseIt) {
        this.baseIt = baseIt;
    }

    public void computeEngineRpm(){
        if (manifoldPressure != 0) {
            // A pressure of 100, air temperature of 0.5 and base of 0.8 give (150 * -0.0009 + 0.8)
            // * 1000 = 665; with zero pressure the base is used without the factor of 1000.
            engineSpeed = (((manifoldPressure + (manifoldPressure * airTemperature2)) * -0.0009d) + baseIt) * 1000;
        } else {
            engineSpeed = (baseIt);
        }
    }

    public void setAirTemperature(double airTemperature2) {
        this.airTemperature2 = airTemperature2;
    }

    public double getOdometerReading() {
        return odometerReading;
    }

    public void setOdometerReading(double l) {
        odometerReading = l;
    }

    public double getEfficiency() {
        return efficiency;
    }

    public void updateAirFuelRatio(double d){
        // Out-of-range input is replaced by 0.5; above speed 55 the ratio runs from 17.258 at 0 to
        // 12.0331 at 1.
        if (d < 0 || d > 1) {//sanity check
            d = 0.5d;
        }
        if (vehicleSpeed > 55)
            airFuelRatio = ((-5.2249d) * d) + 17.258d;
        else
            airFuelRatio = 14.7d;
    }
    public double getAirFlow() {
        return airFlow;
    }

    public void setEfficiency(double efficiency) {
        // A value of exactly 1 is ignored, so once another value is set efficiency cannot return
        // to 1 except through a new constructor.
        if (efficiency != 1)
            this.efficiency = efficiency;
    }

    public double getLoadFraction() {
        return loadFraction;
    }

    public void setAirFlow(double airFlow) {
        this.airFlow = airFlow;
    }

    public double getAuxSensor() {
        return auxSensor;
    }

    public void setLoadFraction(double load) {
        this.loadFraction = load;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setAuxSensor(double auxSensor) {
        this.auxSensor = auxSensor;
    }

    public void computeFuelRate(){
        // Depends on updateAirFuelRatio having run; the clamps keep the ratio in 8 to 17.2, so a
        // ratio of 17.258 is used as 17.2.
        if (airFuelRatio <= 8)
            airFuelRatio = 14.7d;
        if (airFuelRatio > 17.2)
            airFuelRatio = 17.2d;

        double flow = airFlow / airFuelRatio;
        double throttleAdjust = (1 - loadFraction) * flow;//adjusts for throttle input
        double efficiencyAdjust = (1 - efficiency) * flow;//estimate of engine efficiency
        if (!correctionEnabled) {

            // The sum equals flow * (3 - loadFraction - efficiency): airFlow 14.7, ratio 14.7,
            // load 0.5 and efficiency 0.8 give 1 + 0.5 + 0.2 = 1.7.
            fuelRate = flow + throttleAdjust + efficiencyAdjust;

        } else {
            // The extra term is the sum times correctionBase / 100, so a base of 10 turns 1.7 into
            // 1.87; a base of 0 makes the divisor infinite and adds 0.
            fuelRate = flow + throttleAdjust + efficiencyAdjust + ((flow + throttleAdjust + efficiencyAdjust) / (100.0d / this.correctionBase));
        }
    }

    public void setEngineTemperature(double v) {
        this.engineTemperature = v;
        // A coolant temperature of 90 gives 43 * (0.927 + 0.2345) = 49.9445.
        temperatureFactor = 43.0d * ((0.0103*engineTemperature)+0.2345);

    }

    public double getCorrectionBase() {
        return correctionBase;
    }

    public void setCorrectionBase(double correctionBase) {
        this.correctionBase = correctionBase;
    }

    public double getRunningAverage() {
        return runningAverage;
    }

    public void setRunningAverage(double runningAverage) {
        this.runningAverage = runningAverage;
    }

    public void computeDistanceDelta(){
        //keep engine speed between 600 and 770
        if (engineSpeed <= 600)
            engineSpeed = 600d;
        else if (engineSpeed >= 770)
            engineSpeed = 770d;
        // The clamped speed is written back to engineSpeed; a fuelRate of 1.7 at 680 gives 2.5.
        distanceDelta = fuelRate * (1000.0d / (engineSpeed));
    }

    public void setDistanceDelta(double d) {
        this.distanceDelta = d;
    }

    public double computeFuelOverTotal(){
        // Modes 1 and 2 return thousandths of totalDistance, mode 3 multiplies by 0.264, and other
        // modes return 0.
        return convertUnits(unitMode, totalDistance / 1000, 0.264);
    }

    public void setTotalFuel(double v) {
        totalFuel = v;
    }

    public double computeFuelOverTrip(){
        return convertUnits(unitMode, tripDistanceM / 1000, 0.264d);
    }
    public void setSampleSum(double sampleSum) {
        this.sampleSum = sampleSum;
    }

    public void accumulateDistance(){//Works like an odometer
        // Each call adds the current distanceDelta once, so calling it twice for one step counts
        // that step twice.
        totalDistance += distanceDelta;
    }
    public void accumulateTripDistance(){//add to trip mileage
        tripDistanceM += distanceDelta;
    }

    public void computePulseRate(){
        // A count of 1500 against a previous 500 gives 1000 * 0.0003 = 0.3.
        pulseRate = (pulseCount - previousPulseCount) * 0.0003d;
    }
    public void computePulseIncrement(){
        // Right after computePulseRate this equals pulseCount * 0.0003, so 500 and 1500 give 0.15
        // + 0.3 = 0.45.
        pulseIncrement = previousPulseCount * 0.0003d + pulseRate;
    }

    public void accumulateTotalFuel(){//Works like an odometer
        totalFuel += pulseIncrement;
    }
    public void accumulateOdometer(){
        // Adds the pulse increment to distanceTravelled, the value that getConvertedDistance and
        // the mode 1 range fallback read.
        distanceTravelled += pulseIncrement;
    }

    public double getTotalFuelConverted() {
        // Mode 3 multiplies by 0.621, modes 1 and 2 return the total unchanged, and other modes
        // return 0.
        return convertUnits(unitMode, totalFuel, 0.621d);
    }
}
