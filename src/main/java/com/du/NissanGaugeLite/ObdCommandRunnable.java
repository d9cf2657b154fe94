/*
 * Drives adapter communication using zeroCounter as the connection stage and pollSlot as the
 * position in the reading cycle. Stages 0 to 5 send the reset and init commands. Stage 6 checks
 * the init reply and either moves on to polling or starts over. Stage 7 parses the last reply into
 * gaugeCalc and sends the next request. All state lives on the shared SimpleMainActivity, and the
 * first polling run resets the trip totals and starts delayTask, the one-second refresh chain.
 */
package com.du.NissanGaugeLite;

import android.os.SystemClock;
import android.util.Log;

/**
 * Advances the activity's adapter state machine by one step per run. Each step sends at most one
 * command, and a later step reads the reply left in lastReply.
 */
class ObdCommandRunnable implements Runnable {
    final SimpleMainActivity activity;

    ObdCommandRunnable(SimpleMainActivity simpleMainActivity) {
        this.activity = simpleMainActivity;
    }

    @Override
    public void run() {
        // sampleCount counts runs since its last reset and is capped at 100. It drives both the
        // progress dots and the debug-log window at the end of run.
        if (this.activity.sampleCount < 100) {
            this.activity.sampleCount++;
        }
        // Runs 1 to 6 show one to six dots and run 7 shows Connected. Run 8 matches no case and
        // leaves the text as it is. Every restart sets the count back to 0, so the dots begin
        // again.
        if (this.activity.sampleCount < 9) {
            switch (this.activity.sampleCount) {
                case 1:
                    this.activity.statusText.setText(".");
                    break;
                case 2:
                    this.activity.statusText.setText("..");
                    break;
                case 3:
                    this.activity.statusText.setText("...");
                    break;
                case 4:
                    this.activity.statusText.setText("....");
                    break;
                case 5:
                    this.activity.statusText.setText(".....");
                    break;
                case 6:
                    this.activity.statusText.setText("......");
                    break;
                case 7:
                    this.activity.statusText.setText("Connected");
                    break;
            }
        }
        // Connection state machine: reset the adapter, send the init commands, then poll the readings in turn
        switch (this.activity.zeroCounter) {
            // Step 0 clears averageSampleCount so the sample index used in poll slot 9 starts over after
            // every restart of the sequence.
            case 0:
                this.activity.averageSampleCount = 0;
                this.activity.zeroCounter = 1;
                Log.d("Nissan Gauge Lite", "send ATZ reset");
                this.activity.sendCommand(SimpleMainActivity.encodedValueW + "\r");
                break;
            case 1:
                this.activity.zeroCounter = 2;
                Log.d("Nissan Gauge Lite", "Wait for ATZ");
                // Stage 1 sends nothing; it only reposts cycleTask after 2.5 seconds, giving the
                // reset time to complete before stage 2 sends the next command.
                this.activity.uiMessageHandler.postDelayed(this.activity.cycleTask, 2500L);
                break;
            // Stages 2 to 5 each send one init command and advance by one, so the four commands go
            // out on four successive runs in a fixed order.
            case 2:
                this.activity.zeroCounter = 3;
                this.activity.sendCommand(this.activity.encodedKeyR + "\r");
                break;
            case 3:
                this.activity.zeroCounter = 4;
                this.activity.sendCommand(SimpleMainActivity.encodedValueV + "\r");
                break;
            case 4:
                this.activity.zeroCounter = 5;
                this.activity.sendCommand(this.activity.encodedKeyQ + "\r");
                break;
            case 5:
                this.activity.zeroCounter = 6;
                this.activity.sendCommand("2212010401\r");
                break;
            case 6:
                // cycleCount counts init checks and is never reset in this class, so it keeps
                // rising across restarts.
                this.activity.cycleCount++;
                // A reply containing encodedValueZ counts as a good init. tripStarted is cleared
                // so the first stage-7 run resets the trip, and the next run is scheduled 1.25
                // seconds later. Any other reply returns to stage 0 and restarts the dots.
                if (this.activity.lastReply.contains(SimpleMainActivity.encodedValueZ)) {
                    this.activity.tripStarted = false;
                    this.activity.engineRunning = false;
                    this.activity.zeroCounter = 7;
                    this.activity.uiMessageHandler.postDelayed(this.activity.cycleTask, 1250L);
                } else {
                    this.activity.statusText.setText("SEARCHING..");
                    this.activity.zeroCounter = 0;
                    this.activity.sampleCount = 0;
                    this.activity.uiMessageHandler.postDelayed(this.activity.cycleTask, 1250L);
                }
                // This check runs after the branch above and overrides it: a reply holding
                // encodedValueY forces stage 0 even when encodedValueZ was also found. The check
                // is skipped on the first attempt (cycleCount 1), so only a repeated failure shows
                // the error text.
                if (this.activity.lastReply.contains(SimpleMainActivity.encodedValueY) && this.activity.cycleCount > 1) {
                    this.activity.statusText.setText("BUS INIT: ERROR");
                    this.activity.sampleCount = 0;
                    this.activity.zeroCounter = 0;
                }
                break;
            case 7:
                // Stage 7 is the steady state; no code in this class moves zeroCounter away from
                // 7.
                this.activity.zeroCounter = 7;
                if (!this.activity.notConnected) {
                    // The reading switch is skipped while fuelLevel is not above 0, but the
                    // trip-start check below still runs.
                    if (this.activity.lastReply != "" && this.activity.fuelLevel > 0.0d) {
                        // pollSlot picks the reading to poll. Each slot parses the reply to the
                        // command the previous slot sent, then sends the next one, so slot n reads
                        // the answer to slot n-1. Slot 0 only primes the first request, and the
                        // loop then cycles 1 to 10.
                        switch (this.activity.pollSlot) {
                            case 0:
                                this.activity.sendCommand(SimpleMainActivity.encodedValueD + "\r");
                                this.activity.pollSlot++;
                                break;
                            case 1:
                                // The previous value is the fallback: it is passed as
                                // extractValue's default and restored if the reply is not an
                                // integer.
                                int primaryReading = this.activity.gaugeCalc.getPulseCount();
                                try {
                                    this.activity.replyValue = this.activity.connection.extractValue(SimpleMainActivity.encodedValueD + "\r", this.activity.lastReply, String.valueOf(primaryReading));
                                    // parseInt accepts only whole numbers, so a reply such as 12.5
                                    // falls into the catch and the previous count is kept.
                                    this.activity.gaugeCalc.setPulseCount(Integer.parseInt(this.activity.replyValue));
                                } catch (NumberFormatException unused) {
                                    this.activity.gaugeCalc.setPulseCount(primaryReading);
                                }
                                this.activity.sendCommand(SimpleMainActivity.encodedValueB + "\r");
                                this.activity.pollSlot++;
                                break;
                            case 2:
                                try {
                                    this.activity.replyValue = this.activity.connection.extractValue(SimpleMainActivity.encodedValueB + "\r", this.activity.lastReply, this.activity.temperatureValue.getText().toString());
                                    // replyValue is assigned before parsing. So when the text is
                                    // not an integer, the label below still shows that text, while
                                    // the pressure drops to 0 rather than keeping its old value.
                                    this.activity.gaugeCalc.setManifoldPressure(Integer.parseInt(this.activity.replyValue));
                                } catch (NumberFormatException unused2) {
                                    this.activity.gaugeCalc.setManifoldPressure(0.0d);
                                }
                                this.activity.temperatureValue.setText(this.activity.replyValue);
                                this.activity.tempMeter.setScaledValue(this.activity.gaugeCalc.getManifoldPressure());
                                this.activity.sendCommand(SimpleMainActivity.encodedValueC + "\r");
                                this.activity.pollSlot++;
                                break;
                            case 3:
                                double secondaryReading = this.activity.gaugeCalc.getAirFlow();
                                try {
                                    this.activity.replyValue = this.activity.connection.extractValue(SimpleMainActivity.encodedValueC + "\r", this.activity.lastReply, String.valueOf(secondaryReading));
                                    this.activity.gaugeCalc.setAirFlow(Double.parseDouble(this.activity.replyValue));
                                } catch (NumberFormatException unused3) {
                                    this.activity.gaugeCalc.setAirFlow(secondaryReading);
                                }
                                this.activity.sendCommand(SimpleMainActivity.encodedValueE + "\r");
                                this.activity.pollSlot++;
                                break;
                            case 4:
                                double afAlpha = this.activity.gaugeCalc.getLoadFraction();
                                try {
                                    this.activity.replyValue = this.activity.connection.extractValue(SimpleMainActivity.encodedValueE + "\r", this.activity.lastReply, this.activity.afAlphaValue.getText().toString());
                                    // The reply is a percentage stored as a fraction, and the
                                    // meter scales it back up. A reply of 45 stores 0.45 and moves
                                    // the meter to 45.
                                    this.activity.gaugeCalc.setLoadFraction(Double.parseDouble(this.activity.replyValue) / 100.0d);
                                } catch (NumberFormatException unused4) {
                                    this.activity.gaugeCalc.setLoadFraction(afAlpha);
                                }
                                this.activity.afAlphaValue.setText(this.activity.replyValue);
                                this.activity.afAlphaMeter.setScaledValue(this.activity.gaugeCalc.getLoadFraction() * 100.0d);
                                this.activity.sendCommand(SimpleMainActivity.encodedValueF + "\r");
                                this.activity.pollSlot++;
                                break;
                            case 5:
                                try {
                                    // Unlike the other slots, the default here is empty and no
                                    // previous value is kept. Any parse failure shows 0 and zeroes
                                    // the reading.
                                    this.activity.replyValue = this.activity.connection.extractValue(SimpleMainActivity.encodedValueF + "\r", this.activity.lastReply, "");
                                    this.activity.gaugeCalc.setAuxSensor(Double.parseDouble(this.activity.replyValue));
                                } catch (NumberFormatException unused5) {
                                    this.activity.replyValue = "0";
                                    this.activity.gaugeCalc.setAuxSensor(0.0d);
                                }
                                // A zero reading, whether parsed or set in the catch, sets
                                // notConnected. From the next run on, stage 7 skips polling, and
                                // GaugeUpdateRunnable broadcasts IGN_OFF and stops rescheduling.
                                if (this.activity.gaugeCalc.getAuxSensor() == 0.0d) {
                                    this.activity.notConnected = true;
                                }
                                this.activity.batteryValue.setText(this.activity.replyValue);
                                this.activity.sendCommand(SimpleMainActivity.encodedValueG + "\r");
                                this.activity.pollSlot++;
                                break;
                            case 6:
                                double afRatio = this.activity.gaugeCalc.getEfficiency();
                                try {
                                    this.activity.replyValue = this.activity.connection.extractValue(SimpleMainActivity.encodedValueG + "\r", this.activity.lastReply, String.valueOf(afRatio));
                                    // Stored as a fraction as in slot 4, so 98 becomes 0.98, while
                                    // the label below shows the raw reply text.
                                    this.activity.gaugeCalc.setEfficiency(Double.parseDouble(this.activity.replyValue) / 100.0d);
                                } catch (NumberFormatException unused6) {
                                    this.activity.gaugeCalc.setEfficiency(afRatio);
                                }
                                this.activity.afRatioValue.setText(this.activity.replyValue);
                                this.activity.sendCommand(SimpleMainActivity.encodedValueH + "\r");
                                this.activity.pollSlot++;
                                break;
                            case 7:
                                double vehicleSpeed = this.activity.gaugeCalc.getVehicleSpeed();
                                try {
                                    this.activity.replyValue = this.activity.connection.extractValue(SimpleMainActivity.encodedValueH + "\r", this.activity.lastReply, String.valueOf(vehicleSpeed));
                                    this.activity.gaugeCalc.setVehicleSpeed(Double.parseDouble(this.activity.replyValue));
                                } catch (NumberFormatException unused7) {
                                    this.activity.gaugeCalc.setVehicleSpeed(vehicleSpeed);
                                }
                                // Engine speed is recomputed as soon as the vehicle speed changes,
                                // in addition to the recompute in the one-second refresh.
                                this.activity.gaugeCalc.computeEngineRpm();
                                this.activity.vssValue.setText(this.activity.replyValue);
                                this.activity.sendCommand(SimpleMainActivity.encodedValueA + "\r");
                                this.activity.pollSlot++;
                                break;
                            case 8:
                                double auxReading = this.activity.gaugeCalc.getOdometerReading();
                                try {
                                    this.activity.replyValue = this.activity.connection.extractValue(SimpleMainActivity.encodedValueA + "\r", this.activity.lastReply, String.valueOf(auxReading));
                                    this.activity.gaugeCalc.setOdometerReading(Double.parseDouble(this.activity.replyValue));
                                } catch (NumberFormatException unused8) {
                                    this.activity.gaugeCalc.setOdometerReading(auxReading);
                                }
                                this.activity.sendCommand(SimpleMainActivity.encodedValueJ + "\r");
                                this.activity.pollSlot++;
                                break;
                            case 9:
                                double averagedReading = this.activity.gaugeCalc.getRunningAverage();
                                try {
                                    this.activity.replyValue = this.activity.connection.extractValue(SimpleMainActivity.encodedValueJ + "\r", this.activity.lastReply, String.valueOf(averagedReading));
                                    // averageSampleCount runs 1 to 11 on the first pass after step 0, then
                                    // cycles 2 to 11. After 11 it wraps to 2, and 1 is never
                                    // reached again until step 0 clears it.
                                    if (this.activity.averageSampleCount > 10) {
                                        this.activity.averageSampleCount = 2;
                                    } else {
                                        this.activity.averageSampleCount++;
                                    }
                                    // The new reading is combined with the sample index, and the
                                    // resulting average is then passed on to update the air-fuel
                                    // ratio.
                                    this.activity.gaugeCalc.updateRunningAverage(Double.parseDouble(this.activity.replyValue), this.activity.averageSampleCount);
                                    this.activity.gaugeCalc.updateAirFuelRatio(this.activity.gaugeCalc.getRunningAverage());
                                } catch (NumberFormatException unused9) {
                                    // On a bad reply the average is forced to 0.45 and the index
                                    // to 2, the same value the wrap above uses, not 1.
                                    this.activity.averageSampleCount = 2;
                                    this.activity.gaugeCalc.setRunningAverage(0.45d);
                                }
                                this.activity.sendCommand(SimpleMainActivity.encodedValueK + "\r");
                                this.activity.pollSlot++;
                                break;
                            case 10:
                                double correctionReading = this.activity.gaugeCalc.getCorrectionBase();
                                try {
                                    this.activity.replyValue = this.activity.connection.extractValue(SimpleMainActivity.encodedValueK + "\r", this.activity.lastReply, String.valueOf(correctionReading));
                                    this.activity.gaugeCalc.setCorrectionBase(Double.parseDouble(this.activity.replyValue));
                                } catch (NumberFormatException unused10) {
                                    // Unlike most slots, a bad reply here zeroes the base instead
                                    // of keeping the previous value.
                                    this.activity.gaugeCalc.setCorrectionBase(0.0d);
                                }
                                // This request is answered in slot 1, which closes the loop
                                // without passing through slot 0 again.
                                this.activity.sendCommand(SimpleMainActivity.encodedValueD + "\r");
                                this.activity.pollSlot = 1;
                                break;
                            // Any other pollSlot re-primes with the slot-1 command and resumes
                            // at slot 1.
                            default:
                                this.activity.sendCommand(SimpleMainActivity.encodedValueD + "\r");
                                this.activity.pollSlot = 1;
                                break;
                        }
                    }
                    // tripStarted is cleared only in step 6 on a good init. As a result, the trip
                    // reset and the start of the 1-second delayTask happen once per connection, on
                    // the first step-7 run.
                    if (!this.activity.tripStarted) {
                        // The trip clock restarts at the current uptime; GaugeUpdateRunnable
                        // measures lastTimeMs from this start time.
                        this.activity.gaugeCalc.setStartTime(SystemClock.uptimeMillis());
                        this.activity.gaugeCalc.setPreviousPulseCount(0);
                        this.activity.gaugeCalc.setSampleCount(0);
                        // Elapsed time is seeded with elapsedSeconds, the value the one-second
                        // refresh last stored, so the count carries over a reconnection instead of
                        // restarting at 0.
                        this.activity.gaugeCalc.setElapsedTime(this.activity.elapsedSeconds);
                        // The stored settings are scaled down before use; for example a fuelMass
                        // of 750 becomes 0.75, and a fuelTempOffset of 25 becomes 0.25.
                        this.activity.gaugeCalc.setBaseIt(this.activity.fuelMass / 1000.0d);
                        this.activity.gaugeCalc.setAirTemperature(this.activity.fuelTempOffset / 100.0d);
                        this.activity.gaugeCalc.setCorrectionEnabled(this.activity.formulaMode);
                        this.activity.gaugeCalc.setTotalDistance(0.0d);
                        this.activity.gaugeCalc.setDistanceDelta(0.0d);
                        this.activity.gaugeCalc.setTotalFuel(0.0d);
                        this.activity.tripStarted = true;
                        // delayTask, the task GaugeUpdateRunnable reposts each second, starts 100
                        // ms from now. Because tripStarted is now true, later runs do not start a
                        // second chain.
                        this.activity.uiHandler.postDelayed(this.activity.delayTask, 100L);
                    }
                    break;
                }
                // Reached only while notConnected is true, because the connected path breaks
                // above. startTimeMs grows by lastTimeMs on every such run. With sampleCount
                // cleared, each run raises it to 1 at the top, so the status shows a single dot.
                this.activity.tripStarted = true;
                this.activity.startTimeMs = this.activity.startTimeMs + this.activity.lastTimeMs;
                this.activity.sampleCount = 0;
                break;
        }
        // sampleCount is at least 1 after the increment at the top, so only runs 1 to 49 after a
        // reset are logged, and only while debugLog is on and lastReply is nonempty.
        if (this.activity.debugLog && this.activity.sampleCount < 50 && this.activity.lastReply.length() > 0) {
            this.activity.appendDebugLog(this.activity.lastReply);
        }
    }
}
