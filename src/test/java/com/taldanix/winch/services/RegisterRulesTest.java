/*
 * Checks the static rules of WinchPortField, the decoding and composing of the WinchStatus word,
 * WinchStatus.fieldMask, and the TurnCmdBits command word, using only constructed values.
 */
package com.taldanix.winch.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldanix.winch.amps.SerialConfiguration;
import org.junit.jupiter.api.Test;

/** The controller port's register fields, its status word and the turn command word. */
class RegisterRulesTest {

    @Test
    void groupsAreConsecutiveFieldsFromTheirIndex() {
        // Each member's index must equal the group's index plus its position. For STATUS_SET, that
        // is 0 to 8.
        for (WinchPortField group : new WinchPortField[] { WinchPortField.STATUS_SET, WinchPortField.FULL_STATUS_MANUALLY_DEFINED }) {
            for (int i = 0; i < group.group.length; i++)
                assertEquals(group.index + i, group.group[i].index, group + "[" + i + "]");
            assertFalse(group.isConfig);
        }
        assertTrue(java.util.Arrays.asList(WinchPortField.STATUS_SET.group).contains(WinchPortField.DRUM_POS));
        // Every config field must be readable. TS_ID, which is read-only and config, passes this
        // check.
        for (WinchPortField f : WinchPortField.values())
            if (f.isConfig)
                assertTrue(f.rwState.readable, f + " is read back by readAllConfigs");
    }

    @Test
    void lookupsByIndex() {
        // Index 0 must give the single field, not the groups declared later with the same index.
        assertSame(WinchPortField.CONTROL_OR_STATUS, WinchPortField.fromIndex(0));
        assertSame(WinchPortField.REEL_DIA, WinchPortField.fromIndex(0x0D));
        assertNull(WinchPortField.fromIndex(99));
        assertTrue(WinchPortField.describe(99).startsWith("unknown field 99"));
        // The hex in describe is lowercase and unpadded: 0x0D shows as "0xd".
        assertTrue(WinchPortField.describe(0x0D).startsWith("REEL_DIA(index=0xd, RW, config"));
    }

    @Test
    void statusWordDecoding() {
        // A word that is powered with the NOP fault must not count as faulted.
        WinchStatus idle = new WinchStatus(WinchStatus.compose(true, false, false, ControlFieldCommandFault.NOP), 0);
        assertTrue(idle.isPowered());
        assertFalse(idle.isControlField_CommandBusy());
        assertEquals(ControlFieldCommandFault.NOP, idle.controlFieldCommandFault());
        assertFalse(idle.actuallyFaulted());
        // A word with all bits zero must not count as faulted.
        assertFalse(new WinchStatus(0, 0).isFaultedAndIgnoreNOP());
        WinchStatus faulted = new WinchStatus(
                WinchStatus.compose(true, true, true, ControlFieldCommandFault.MOVEMENT_TARGET_OUT_OF_BOUNDS), 0);
        assertTrue(faulted.actuallyFaulted());
        assertTrue(faulted.isFaultedAndIgnoreNOP());
        assertTrue(faulted.isControlField_CommandBusy());
        assertTrue(faulted.isBrakeReleased());
        // A word of -1 sets every bit, including the whole 4-bit fault field, along with all
        // flags.
        WinchStatus all = new WinchStatus(-1, 0);
        assertEquals(ControlFieldCommandFault.TSMC_FAULT_CONDITION_COMMAND_NOT_SET, all.controlFieldCommandFault());
        assertTrue(all.isWMC_NoResponse() && all.isUnderVoltage() && all.isMoveAborted());
        // toString gives 14 parts: the hex word plus 13 decoded items.
        assertEquals(14, all.toString(',').split(",").length);
        // The word is printed as "0x%08X", which is uppercase and padded to eight digits.
        assertTrue(all.toString().startsWith("0xFFFFFFFF powered=true"));
    }

    @Test
    void fieldMaskAndTheSerialWordItDecodes() {
        assertEquals(0x000FFFFF, WinchStatus.fieldMask(0, 19));
        assertEquals(0x00300000, WinchStatus.fieldMask(20, 21));
        assertEquals(0x01000000, WinchStatus.fieldMask(24, 24));
        // A width of 32 takes the -1 branch instead of the shift. Reversed bounds such as (5, 4)
        // give 0.
        assertEquals(-1, WinchStatus.fieldMask(0, 31));
        assertEquals(0, WinchStatus.fieldMask(5, 4));
        assertTrue(new SerialConfiguration(0x00A1C200).toString().contains("115200 baud"));
    }

    @Test
    void turnCommandWord() {
        TurnCmdBits abs = TurnCmdBits.absolute(472);
        assertTrue(abs.isAbsolute());
        assertEquals(472, abs.getCounts());
        // An absolute turn of 472 sets 0x20000000 together with the count itself.
        assertEquals(0x20000000 | 472, abs.getBits());
        TurnCmdBits in = TurnCmdBits.relative(-100);
        assertTrue(in.isRelative() && in.isReelingIn());
        // A relative turn of -100 is reeling in and stores the count as 100. A positive relative
        // turn is reeling out.
        assertEquals(100, in.getCounts());
        assertTrue(TurnCmdBits.relative(100).isReelingOut());
        assertThrows(IllegalArgumentException.class, () -> TurnCmdBits.absolute(-1));
        // Absolute counts below 0, and counts of 0x800000 or more, are refused.
        assertThrows(IllegalArgumentException.class, () -> TurnCmdBits.absolute(0x800000));
    }
}
