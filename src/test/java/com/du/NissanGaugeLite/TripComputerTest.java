/*
 * Checks TripComputer's arithmetic on its own, without Android, by setting inputs through setters,
 * calling the compute steps in order and comparing the results with figures worked by hand. The
 * last two constructor arguments are a carried-over distance and fuel, the values that
 * getConvertedDistance and computeFuelOverTrip report. In the fuel-rate tests the steps run as
 * computeEngineRpm, computeFuelRate, computeDistanceDelta and then accumulateDistance. The value
 * computeEngineRpm gives is the divisor that computeFuelOverTotal applies.
 */
package com.du.NissanGaugeLite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TripComputerTest {
	/**
	 * This absolute tolerance serves the plain comparisons; results scaled by 1000 use 1e-6
	 * instead.
	 */
	private static final double EPS = 1e-9;

	/** A computer in the given unit mode, with 40 left in the tank and nothing else carried over. */
	private static TripComputer calc(int unitMode) {
		TripComputer calc = new TripComputer(unitMode, 40, 45, 0, 0);
		// reset runs first, and the unit mode and correction are set after it, so they hold the
		// wanted values whatever reset changes.
		calc.reset();
		calc.setUnitMode(unitMode);
		calc.setCorrectionEnabled(false);
		return calc;
	}

	@Test
	public void unitModesConvertOnlyForMpgAndZeroOtherwise() {
		assertEquals(10, new TripComputer(1, 40, 45, 10, 2.5).getConvertedDistance(), EPS);
		assertEquals(2.5, new TripComputer(2, 40, 45, 10, 2.5).computeFuelOverTrip(), EPS);
		TripComputer mpg = new TripComputer(3, 40, 45, 10, 2.5);
		assertEquals(10 * 1.609 * 0.621, mpg.getConvertedDistance(), EPS);
		assertEquals(2.5 * 3.785 * 0.264, mpg.computeFuelOverTrip(), EPS);
		mpg.setVehicleSpeed(2);
		assertEquals(67.6, mpg.getVehicleSpeed(), EPS);
		assertEquals(0, new TripComputer(4, 40, 45, 10, 2.5).getConvertedDistance(), EPS);
	}

	@Test
	public void economyDividesOnlyByAPositiveTotalAndKeepsTheLastValueOtherwise() {
		TripComputer calc = calc(1);
		calc.setTotalDistance(50000);
		calc.setTotalFuel(50);
		// The expected figures fit a distance of 50000 in metres: 50 km on 50 L gives 100 in mode
		// 1, 1 km/L in mode 2, and that 1 scaled by 0.621/0.264 in mode 3.
		assertEquals(100, calc.computeEconomy(), EPS);
		calc.setUnitMode(2);
		assertEquals(1, calc.computeEconomy(), EPS);
		calc.setUnitMode(3);
		assertEquals(0.621 / 0.264, calc.computeEconomy(), EPS);
		calc.setTotalDistance(0);
		assertEquals(0.621 / 0.264, calc.computeEconomy(), EPS);
		calc.setSampleSum(30);
		assertEquals(0, calc.computeAverage(), EPS);
		calc.setSampleCount(4);
		assertEquals(7.5, calc.computeAverage(), EPS);
		calc.setRunningAverage(10);
		// The expected 20 matches avg + (x - avg)/n: 10 + (20-10)/2 = 15, then 15 + (30-15)/3 =
		// 20.
		calc.updateRunningAverage(20, 2);
		calc.updateRunningAverage(30, 3);
		assertEquals(20, calc.getRunningAverage(), EPS);
	}

	@Test
	public void instantConsumptionHasAFloorInL100kmAndACapOtherwise() {
		TripComputer calc = calc(1);
		calc.setDistanceDelta(1);
		calc.setPulseCount(3600);
		assertEquals(0, calc.computeInstantConsumption(), EPS); // no time yet
		calc.addElapsedTime(1);
		assertEquals(3.33, calc.computeInstantConsumption(), EPS);
		calc.setDistanceDelta(100);
		assertEquals(10, calc.computeInstantConsumption(), EPS);
		calc.setUnitMode(2);
		calc.setDistanceDelta(1);
		assertEquals(99, calc.computeInstantConsumption(), EPS);
		calc.setDistanceDelta(1000);
		assertEquals(1, calc.computeInstantConsumption(), EPS);
		calc.setDistanceDelta(0);
		assertEquals(1, calc.computeInstantConsumption(), EPS);
	}

	@Test
	public void rangeFollowsTheTripEconomyOrTheDistanceSoFar() {
		TripComputer calc = calc(1);
		assertEquals(0, calc.computeRange(), EPS);
		calc.calculateFuel(100, 5); // 5 L/100km
		// 40 L left at 5 L/100km gives 40 / 5 * 100 = 800 km; in mode 2, 20 km/L times 40 is again
		// 800.
		assertEquals(800, calc.computeRange(), EPS);
		calc.setUnitMode(2);
		calc.calculateFuel(100, 5); // 20 km/L
		assertEquals(800, calc.computeRange(), EPS);
		calc.setUnitMode(3);
		calc.calculateFuel(100, 0); // no fuel used: the last figure stays
		assertEquals(20 * 40 * 0.264, calc.computeRange(), EPS);

		calc(1).reset(); // no trip economy yet: the range comes from the distance so far
		TripComputer fresh = new TripComputer(1, 40, 45, 100, 8);
		fresh.calculateFuel(0, 5);
		// With no trip economy yet, 100 over 8 times the 40 left gives 500.
		assertEquals(100 / 8.0 * 40, fresh.computeRange(), EPS);
	}

	@Test
	public void fuelRateClampsTheRatioAndAddsTheCorrection() {
		TripComputer calc = calc(1);
		calc.setBaseIt(0.711);
		calc.setAirTemperature(0);
		calc.setManifoldPressure(100);
		calc.computeEngineRpm(); // 621
		calc.setAirFlow(147);
		calc.setLoadFraction(0.5);
		calc.setVehicleSpeed(30);
		calc.updateAirFuelRatio(2); // slow: 14.7
		calc.computeFuelRate(); // 10 + 5 + 0
		calc.computeDistanceDelta();
		calc.accumulateDistance();
		// A rate of 15 over a divisor of 621 gives 15 * 1000 / 621.
		assertEquals(15 * 1000 / 621.0, calc.computeFuelOverTotal() * 1000, 1e-6);

		calc.setVehicleSpeed(60);
		calc.updateAirFuelRatio(0); // 17.258, clamped to 17.2
		calc.setCorrectionEnabled(true);
		calc.setCorrectionBase(5);
		// The total distance is cleared so that the second figure covers only this step.
		calc.setTotalDistance(0);
		calc.computeFuelRate();
		calc.computeDistanceDelta();
		calc.accumulateDistance();
		// The slow rate of 10 from 147 / 14.7 became 15, which is a factor of 1.5; the correction
		// base of 5 adds a further factor of 1.05.
		assertEquals(147 / 17.2 * 1.5 * 1.05 * 1000 / 621.0, calc.computeFuelOverTotal() * 1000, 1e-6);
	}

	@Test
	public void densityIsClampedTo600To770() {
		TripComputer calc = calc(1);
		calc.setAirFlow(147);
		calc.setLoadFraction(1);
		calc.setVehicleSpeed(30);
		calc.updateAirFuelRatio(0.5);
		calc.computeFuelRate(); // 10
		calc.setBaseIt(0.711);
		calc.setAirTemperature(0);
		calc.setManifoldPressure(0); // baseIt alone, 0.711
		calc.computeEngineRpm();
		calc.computeDistanceDelta();
		calc.accumulateDistance();
		assertEquals(10 * 1000 / 600.0, calc.computeFuelOverTotal() * 1000, 1e-6);
		// A divisor of 0.711 is raised to 600, and 801 is lowered to 770.
		calc.setManifoldPressure(-100); // 801
		calc.computeEngineRpm();
		calc.computeDistanceDelta();
		calc.setTotalDistance(0);
		calc.accumulateDistance();
		assertEquals(10 * 1000 / 770.0, calc.computeFuelOverTotal() * 1000, 1e-6);
	}
}
