/*
 * Performs one gauge refresh per run and reschedules itself a second later through uiHandler while
 * the car is connected and has fuel. Each run reads the raw readings that ObdCommandRunnable
 * stores in gaugeCalc, steps gaugeCalc's trip, fuel and distance totals in a fixed order, and
 * copies the results into the activity's fields, labels and meters. When notConnected is set or
 * fuelLevel is 0 or below, it broadcasts IGN_OFF or FUEL_OFF instead and does not reschedule,
 * which ends the chain.
 */
package com.du.NissanGaugeLite;

import android.os.SystemClock;

import java.text.DecimalFormat;

class GaugeUpdateRunnable implements Runnable {
    final SimpleMainActivity activity;

    GaugeUpdateRunnable(SimpleMainActivity simpleMainActivity) {
        this.activity = simpleMainActivity;
    }

    @Override
    public void run() {
        // Trip time is measured from the start time that ObdCommandRunnable sets when polling
        // begins; for example 65400 ms gives seconds = 65 for the time label.
        this.activity.lastTimeMs = SystemClock.uptimeMillis() - this.activity.gaugeCalc.getStartTime();
        long seconds = this.activity.lastTimeMs / 1000;
        // The disconnect check comes first, so when both conditions hold only IGN_OFF is sent.
        if (this.activity.notConnected) {
            this.activity.sendBroadcastAction("IGN_OFF");
        } else if (this.activity.fuelLevel <= 0.0d) {
            this.activity.sendBroadcastAction("FUEL_OFF");
        } else {
            this.activity.gaugeCalc.computeEngineRpm();
            this.activity.timeValue.setText(this.activity.formatElapsed(seconds));
            // Exactly one second is added per tick, whatever time was actually measured, so
            // elapsedSeconds follows the number of ticks.
            this.activity.gaugeCalc.addElapsedTime(1L);
            this.activity.elapsedSeconds = this.activity.gaugeCalc.getElapsedTime();
            // computePulseRate runs before the current count is stored as the previous one, so
            // while it runs the previous count still holds last tick's value, or 0 right after a
            // trip start.
            this.activity.gaugeCalc.computePulseRate();
            this.activity.gaugeCalc.setPreviousPulseCount(this.activity.gaugeCalc.getPulseCount());
            this.activity.gaugeCalc.computePulseIncrement();
            this.activity.gaugeCalc.accumulateOdometer();
            this.activity.gaugeCalc.accumulateTotalFuel();
            this.activity.tripDistance = this.activity.gaugeCalc.getConvertedDistance();
            double displayValue = this.activity.gaugeCalc.getTotalFuelConverted();
            // The pattern keeps one decimal place; for example 12.34 shows as 12.3.
            this.activity.tripValue.setText(String.valueOf(new DecimalFormat("##.#").format(displayValue)));
            this.activity.gaugeCalc.computeFuelRate();
            this.activity.gaugeCalc.computeDistanceDelta();
            this.activity.gaugeCalc.accumulateDistance();
            displayValue = this.activity.gaugeCalc.computeFuelOverTotal();
            this.activity.fuelFlowValue.setText(String.valueOf(new DecimalFormat("##.#").format(displayValue)));
            this.activity.gaugeCalc.accumulateTripDistance();
            this.activity.fuelFlow = this.activity.gaugeCalc.computeFuelOverTrip();
            this.activity.gaugeCalc.splitWholeKm();
            // The flow meter's range is taken from splitWholeKm's floor and ceiling before the
            // value is applied, so the value is placed against the new range.
            this.activity.fuelFlowMeter.setRange(this.activity.gaugeCalc.getFloorKm(), this.activity.gaugeCalc.getCeilKm());
            this.activity.fuelFlowMeter.setScaledValue(displayValue);
            this.activity.gaugeCalc.consumeFuel();
            this.activity.fuelLevel = this.activity.gaugeCalc.getFuelRemaining();
            this.activity.fuelMeter.setScaledValue(this.activity.fuelLevel);
            this.activity.fuelLevelValue.setText(String.valueOf(new DecimalFormat("##.#").format(this.activity.fuelLevel)));
            this.activity.fuelUsedTotal = this.activity.gaugeCalc.computeEconomy();
            this.activity.instFuelValue.setText(String.valueOf(new DecimalFormat("###.#").format(this.activity.fuelUsedTotal)));
            this.activity.instFuelEco = this.activity.gaugeCalc.computeInstantConsumption();
            // Above 99 the decimal is dropped to keep the label narrow; 123.4 shows as 123, while
            // 45.67 shows as 45.7.
            if (this.activity.instFuelEco > 99.0d) {
                this.activity.aveFuelEcoValue.setText(String.valueOf(new DecimalFormat("##").format(this.activity.instFuelEco)));
            } else {
                this.activity.aveFuelEcoValue.setText(String.valueOf(new DecimalFormat("###.#").format(this.activity.instFuelEco)));
            }
            this.activity.gaugeCalc.calculateFuel(this.activity.tripDistance, this.activity.fuelFlow);
            // On ticks 15, 30, 45 and so on, the current instant value is added to a sum and count
            // held on the activity. Both are then copied into gaugeCalc before the average is
            // taken.
            if (this.activity.elapsedSeconds % 15 == 0) {
                this.activity.fuelSampleSum = this.activity.fuelSampleSum + this.activity.instFuelEco;
                this.activity.gaugeCalc.setSampleSum(this.activity.fuelSampleSum);
                this.activity.fuelSampleCount = this.activity.fuelSampleCount + 1;
                this.activity.gaugeCalc.setSampleCount(this.activity.fuelSampleCount);
                this.activity.aveFuelEco = this.activity.gaugeCalc.computeAverage();
            }
            this.activity.rangeKm = this.activity.gaugeCalc.computeRange();
            this.activity.rangeValue.setText(String.valueOf(new DecimalFormat("###").format(this.activity.rangeKm)));
            // Rescheduling is the last step and happens only on this branch, so a refresh that
            // hits either stop condition is never repeated.
            this.activity.uiHandler.postDelayed(this.activity.delayTask, 1000L);
        }
    }
}
