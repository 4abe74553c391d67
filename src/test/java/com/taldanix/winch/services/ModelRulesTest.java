/*
 * Checks the rules of WinchModelConfig for the thinLinePowered model. These are the conversion
 * between drum counts and line length, the round trip through registers, the refusal or cropping
 * of out-of-range settings, and the target window of MoveTargetValidator for each direction of
 * travel. JUnit makes a new instance for each test method, so the changes to model in one test do
 * not reach the others.
 */
package com.taldanix.winch.services;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The winch model's counts and lengths, its registers, its limits and the move target windows. */
class ModelRulesTest {
    final WinchModelConfig model = new WinchModelConfig(WinchDevice.thinLinePowered.toMap());

    @Test
    void countsAndLengthsAreInverse() {
        // A length of zero maps to zero counts.
        assertEquals(0, model.countsAtLength(0.0));
        for (double m : new double[] { 1, 10, 50, 100, 149 }) {
            int counts = model.countsAtLength(m);
            // The tolerance is the meters covered by one count, since rounding to whole counts can
            // lose at most about that much.
            assertEquals(m, model.lengthAtCounts(counts), model.getMaxMetersPerCount());
            // Counts must rise strictly with length. At m = 1 the comparison is with the counts at
            // 0 m.
            assertTrue(counts > model.countsAtLength(m - 1), "counts grow with length");
        }
    }

    @Test
    void registersBothWays() throws Exception {
        RegCache registers = model.toRegisters();
        assertTrue(WinchModelConfig.isValidConfig(registers));
        // This model writes 100 into WINCH_MODEL.
        assertEquals(100, registers.get(WinchPortField.WINCH_MODEL).value);
        // A config rebuilt from the registers must write the same value back for every field the
        // first set holds.
        RegCache again = new WinchModelConfig(WinchDevice.thinLinePowered, registers).toRegisters();
        for (WinchPortField f : WinchPortField.values())
            if (registers.get(f) != null)
                assertEquals(registers.get(f).value, again.get(f).value, f.name());
        // SEGMENT_LEN is given in bottom-up counts for 20 m. updateFromRegisters must report a
        // change and read it back to within 0.1 m.
        registers.put(new RegCache.Reading(WinchPortField.SEGMENT_LEN, model.bottomUpCountsAtLength(20.0)));
        WinchModelConfig changed = new WinchModelConfig(model.toMap());
        assertTrue(changed.updateFromRegisters(registers));
        assertEquals(20.0, changed.getSegmentLengthM(), 0.1);
        RegCache broken = model.toRegisters();
        // A STOP_LENGTH of 0 is below its register range of 1 to 80, so building a config from
        // these registers must throw.
        broken.put(new RegCache.Reading(WinchPortField.STOP_LENGTH, 0));
        assertThrows(IllegalArgumentException.class, () -> new WinchModelConfig(WinchDevice.thinLinePowered, broken));
    }

    @Test
    void limitsAndCropping() {
        assertThrows(IllegalArgumentException.class, () -> model.updateSegmentInfoWithLength(-1, 5));
        assertThrows(IllegalArgumentException.class, () -> model.updateSegmentInfoWithLength(10, 65536));
        // The value 30001 is one above the REELIN_TORQUE maximum of 30000.
        assertThrows(IllegalArgumentException.class, () -> model.updateReelinTorque(30001));
        assertThrows(IllegalArgumentException.class, () -> model.updateWorkingLengthWithLengths(50, 200));
        assertThrows(IllegalArgumentException.class, () -> model.updateTotalWithLength(1.0, 100));
        // A segment of 500 m is not refused but cropped to the usable line length.
        model.updateSegmentInfoWithLength(500, 5);
        assertEquals(model.getUsableLineLength(), model.getSegmentLengthM(), 1e-9, "segment cropped to usable line");
        model.updateWorkingLengthWithLengths(40, 40);
        // Equal minimum and maximum working lengths are moved apart, so the minimum ends up
        // strictly below the maximum.
        assertTrue(model.getMinWorkingLengthM() < model.getMaxWorkingLengthM(), "equal bounds are pulled apart");
        model.updateWorkingLengthWithLengths(0, 140);
        // Shrinking the usable line to 100 m crops the maximum working length from 140 to 100.
        model.updateTotalWithLength(10.0, 100.0);
        assertEquals(100.0, model.getMaxWorkingLengthM(), 0.01, "working length cropped to the new usable line");
        RegCache registers = new RegCache();
        registers.put(new RegCache.Reading(WinchPortField.USE_LINE_LENGTH, 900));
        registers.put(new RegCache.Reading(WinchPortField.MAX_WORKING_LENGTH, 800));
        registers.put(new RegCache.Reading(WinchPortField.MIN_WORKING_LENGTH, 100));
        // The registers 900, 800 and 100 already fit within 1000, so cropValues returns false and
        // leaves the values as they are.
        assertFalse(WinchModelConfig.cropValues(registers, 1000), "consistent registers stay");
        assertEquals(100, registers.get(WinchPortField.MIN_WORKING_LENGTH).value);
    }

    @Test
    void moveTargetWindowFollowsTheDirectionOfTravel() {
        WinchDevice device = new WinchDevice();
        int target = model.countsAtLength(12.0);
        // With a target of 12 m and the arguments 32 and 20, the assertions below show the
        // accepted window when paying out from 0: from target - 32 to target + 20 counts.
        MoveTargetValidator out = new MoveTargetValidator(device, device.GetCommandAPI(), model, 12.0, 32, 20);
        // validateTarget refuses every target until initStartCounts has set the start.
        assertThrows(WinchException.class, () -> out.validateTarget(target), "start not given");
        out.initStartCounts(0);
        assertDoesNotThrow(() -> out.validateTarget(target - 32));
        assertDoesNotThrow(() -> out.validateTarget(target + 20));
        assertThrows(WinchException.class, () -> out.validateTarget(target - 33));
        assertThrows(WinchException.class, () -> out.validateTarget(target + 21));
        MoveTargetValidator in = new MoveTargetValidator(device, device.GetCommandAPI(), model, 12.0, 32, 20);
        // Starting 10 counts past the target means reeling in. target + 11 lies beyond the start
        // and is refused, even though it falls inside the +20 window.
        in.initStartCounts(target + 10);
        assertDoesNotThrow(() -> in.validateTarget(target - 20));
        assertThrows(WinchException.class, () -> in.validateTarget(target + 11), "never past the start");
        assertThrows(WinchException.class, () -> in.validateTarget(target - 21));
        MoveTargetValidator near = new MoveTargetValidator(device, device.GetCommandAPI(), model, 12.0, 32, 20);
        near.initStartCounts(target - 5);
        // Starting 5 counts short of the target, a target 6 counts short lies behind the start.
        // The refusal must carry a non-empty message.
        assertFalse(assertThrows(WinchException.class, () -> near.validateTarget(target - 6)).getMessage().isEmpty());
    }
}
