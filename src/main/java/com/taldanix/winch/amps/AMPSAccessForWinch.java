package com.taldanix.winch.amps;

import com.taldanix.logging.Logger;
import com.taldanix.regulus.amps.AMPSDomain;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.AMPSModule;
import com.taldanix.regulus.services.Service;
import com.taldanix.winch.amps.AMPSPorts.WinchAmpsPorts;
import com.taldanix.winch.amps.AMPSPorts.WinchDeviceIndentifiers;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000.PressureTemperaturePortDefinition;
import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchDevice;
import com.taldanix.winch.services.WinchException;
import com.taldanix.winch.services.WinchException.Subtype;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import static java.lang.Boolean.FALSE;
import static com.taldanix.winch.amps.AMPSPorts.WinchAmpsPorts.PressureAndTemperatureInternal;
import static com.taldanix.winch.amps.AMPSPorts.WinchAmpsPorts.SinkerModemAggregator;
import static com.taldanix.winch.amps.AMPSPorts.WinchAmpsPorts.ThinLinePowerControl;
import static com.taldanix.winch.amps.AMPSPorts.WinchAmpsPorts.WinchController;
import static com.taldanix.winch.amps.AMPSPorts.WinchDeviceIndentifiers.PDCSinker;
import static com.taldanix.winch.amps.AMPSPorts.WinchDeviceIndentifiers.PDCWinch;
import static com.taldanix.winch.amps.AMPSPorts.WinchDeviceIndentifiers.ThinLinePowerComs;
import static com.taldanix.winch.services.WinchException.Subtype.DOMAIN_NOT_ENUMERATED;
import static com.taldanix.winch.services.WinchException.Subtype.EXECUTION_ERROR;
import static com.taldanix.winch.services.WinchException.Subtype.INTERNAL_BAD_PARAMETER;
import static com.taldanix.winch.services.WinchException.Subtype.MODULE_FOUND_BUT_PDC_SINKER_NOT_FOUND;
import static com.taldanix.winch.services.WinchException.Subtype.MODULE_FOUND_BUT_PDC_WINCH_NOT_FOUND;
import static com.taldanix.winch.services.WinchException.Subtype.MODULE_FOUND_BUT_THIN_LINE_POWER_COMMS_NOT_FOUND;
import static com.taldanix.winch.services.WinchException.Subtype.MODULE_NOT_AVAILABLE;
import static com.taldanix.winch.services.WinchException.Subtype.RETHROWN_EXCEPTION;
import static com.taldanix.winch.services.WinchException.Subtype.UNEXPECTED_FORMAT;

/**
 * class AMPSAccessForWinch
 *
 * This class is meant to handle the AMPS layer for the winch. It finds the
 * winch AMPS ports and reads and writes their fields.
 *
 */
public class AMPSAccessForWinch {

    //Private must-have pieces
    private final WinchDevice parent;
    @SuppressWarnings("FieldCanBeLocal")
    private final AMPSManager ampsManager;

    public Service getParentService() {
        return parent;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String sep = "";
        Map<WinchDeviceIndentifiers, Boolean> found = new HashMap<>();
        // foundModulesMap seeds every id with FALSE, so found.get below never returns null.
        foundModulesMap(found);
        for (WinchDeviceIndentifiers id : WinchDeviceIndentifiers.values()) {
            if (found.get(id)) {
                sb.append(sep + id.name() + " found");
                sep = ". ";
            }
        }
        return sb.toString();
    }

    private final Map<Address, Boolean> foundWinchAmpsPorts;

    public void foundModulesMap(Map<WinchDeviceIndentifiers, Boolean> found) {
        for (WinchDeviceIndentifiers id : WinchDeviceIndentifiers.values()) {
            found.put(id, FALSE);
        }
        for (WinchDeviceIndentifiers id : WinchDeviceIndentifiers.values()) {
            for (Address iter : foundWinchAmpsPorts.keySet()) {
                // Each found port marks its own module type; an id is true if at least one port of
                // that module was found.
                found.put(iter.moduleType, true);
            }
        }
    }

    public void addStatusInformation(Map<String, Object> map) {
        for (Address iter : foundWinchAmpsPorts.keySet()) {
            map.put(iter.portEnum.name(), iter.toString());
        }
    }

    /**
     * class Address
     *
     * This is most of the information that is required to be able to access an
     * AMPS register. A complicating factor is that AMPS does not always know
     * about a part of the winch right away. Therefore, reads and writes check
     * whether the port is in the list of foundWinchAmpsPorts and, if not, poll
     * the AMPS bus for new devices.
     */
    public class Address {

        public Address(String domainName, int moduleAddress, int moduleType, int portAddress, int port, boolean typical, WinchAmpsPorts portEnum) {
            this.domainName = domainName;
            this.moduleAddress = moduleAddress;
            this.moduleType = WinchDeviceIndentifiers.FromInt(moduleType);
            this.portAddress = portAddress;
            this.portID = port;
            this.typical = typical;
            this.portEnum = portEnum;
        }
        @SuppressWarnings("FieldMayBeFinal")
        public final String domainName;
        @SuppressWarnings("FieldMayBeFinal")
        public final int moduleAddress;
        @SuppressWarnings("FieldMayBeFinal")
        public final WinchDeviceIndentifiers moduleType;
        @SuppressWarnings("FieldMayBeFinal")
        public final int portAddress;
        @SuppressWarnings("FieldMayBeFinal")
        public final int portID;
        @SuppressWarnings("FieldMayBeFinal")
        public final boolean typical;
        public final WinchAmpsPorts portEnum;

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (obj instanceof Address) {
                Address addr = (Address) obj;
                return domainName.equals(addr.domainName)
                    && moduleAddress == addr.moduleAddress
                    && moduleType == addr.moduleType
                    && portAddress == addr.portAddress
                    && portID == addr.portID
                    && typical == addr.typical
                    && portEnum.equals(addr.portEnum);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            // Uses the same fields as equals, which Address needs as a HashMap key.
            hash = 41 * hash + Objects.hashCode(this.domainName);
            hash = 41 * hash + this.moduleAddress;
            hash = 41 * hash + Objects.hashCode(this.moduleType);
            hash = 41 * hash + this.portAddress;
            hash = 41 * hash + this.portID;
            hash = 41 * hash + (this.typical ? 1 : 0);
            hash = 41 * hash + Objects.hashCode(this.portEnum);
            return hash;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // portID is printed as unsigned hex, so IDs with the top bit set do not show as
            // negative.
            sb.append("domain=").append(domainName).append(" moduleAddr=").append(moduleAddress).append(" moduleType=").append(moduleType).append(" portAddress=").append(portAddress).append(" portID=0x").append(Integer.toUnsignedString(portID, 16)).
                append(" portIdName=").append(portEnum.name());
            return sb.toString();
        }

        public String GetDomainName() {
            return domainName;
        }
    }

    public Address GetAddress(WinchDeviceIndentifiers module, WinchAmpsPorts port, boolean searchForPort) throws WinchException {
        Address fullAddress = null;
        this.parent.note("Looking for " + module + "(" + module.type + ") and portID " + port.toString());
        // Matching uses only module type and port enum. If several modules of one type are found,
        // which one is returned follows HashMap iteration order.
        for (Address addr : foundWinchAmpsPorts.keySet()) {
            if (addr.moduleType.equals(module)
                && addr.portEnum.equals(port)) {
                fullAddress = addr;
                parent.note("Found " + module + "(" + module.type + ") and port " + port + " in Address " + addr.toString());
                break;
            }
        }
        // Only the three-argument form with searchForPort true re-runs discovery; the two-argument
        // overload just looks in what is already known.
        if (null == fullAddress && searchForPort) {
            this.discoverAMPS();
            for (Address addr : foundWinchAmpsPorts.keySet()) {
                if (addr.moduleType.equals(module)
                    && addr.portEnum.equals(port)) {
                    fullAddress = addr;
                    parent.note("Found " + module + "(" + module.type + ") and port " + port + " in Address " + addr.toString());
                    break;
                }
            }
        }
        if (null == fullAddress) {
            throw new WinchException(Subtype.MODULE_NOT_AVAILABLE, "Unable to find module " + module + " port " + port);
        }
        return fullAddress;
    }

    public Address GetAddress(WinchDeviceIndentifiers module, WinchAmpsPorts port) throws WinchException {
        return GetAddress(module, port, false);
    }

    public AMPSAccessForWinch(WinchDevice in_parent, AMPSManager ampsManager) {
        foundWinchAmpsPorts = new HashMap<>();
        this.parent = Val.notNull(in_parent, "parent");
        this.ampsManager = Val.notNull(ampsManager, "ampsManager");
        // Discovery runs at construction, so a failing module, other than one that does not answer,
        // makes the constructor throw unchecked.
        discoverAMPS();
    }

    public boolean isDeviceFound(WinchDeviceIndentifiers module) {
        // module must be PDCWinch, PDCSinker or ThinLinePowerComs, since only those keys exist;
        // any other id gets null, which cannot be unboxed.
        return whichModulesAreEnumerated().get(module);
    }

    private Map<WinchDeviceIndentifiers, Boolean> whichModulesAreEnumerated() {
        Map<WinchDeviceIndentifiers, Boolean> found = new HashMap<>();
        found.put(PDCWinch, false);
        found.put(PDCSinker, false);
        found.put(ThinLinePowerComs, false);
        foundWinchAmpsPorts.entrySet().stream().forEach((entry) -> {
            // computeIfPresent only flips the three seeded ids; ports of any other module type are
            // ignored.
            Boolean b = found.computeIfPresent(entry.getKey().moduleType, (k, v) -> v = true);
        });
        return found;
    }

    /**
     * Look at Winch Domain to see if it is an actual Winch Domain.
     *
     * @param domain The Winch Domain
     * @return true if the modules list PDCWinch
     */
    protected boolean isWinchDomain(AMPSDomain domain) {
        if (null == domain) {
            return false;
        }
        for (AMPSModule module : domain.GetModules()) {
            // A domain counts as a winch domain if any module has the PDCWinch type. Sinker and
            // thin-line modules are only searched inside such domains.
            if (module.GetModuleType() == PDCWinch.type) {
                return true;
            }
        }
        return false;
    }

    AtomicReference<AMPSDomain> winchDomain = new AtomicReference<>(null);

    private final String genericModuleName = "Module";

    private void discoverAMPS() {
        List<AMPSDomain> domains = ampsManager.GetDomains();
        // Order matters: a failure in the PDCWinch step skips the sinker and thin-line steps. A
        // module that does not answer is only warned about.
        discoverPDCWinchAMPS(domains);
        discoverWinchSinkerAMPS(domains);
        discoverWinchThinLinePowerCommsAMPS(domains);
    }

    private void discoverPDCWinchAMPS(List<AMPSDomain> domains) {
        if (null == domains) {
            domains = ampsManager.GetDomains();
        }
        for (AMPSDomain domain : domains) {
            if (isWinchDomain(domain)) {
                findPDCForOneTypeOfAMPSModules(domain, PDCWinch, MODULE_FOUND_BUT_PDC_WINCH_NOT_FOUND, WinchController);
            }
        }

    }

    public void discoverWinchSinkerAMPS(List<AMPSDomain> domains) {
        if (null == domains) {
            domains = ampsManager.GetDomains();
        }
        for (AMPSDomain domain : domains) {
            if (isWinchDomain(domain)) {
                findPDCForOneTypeOfAMPSModules(domain, PDCSinker, MODULE_FOUND_BUT_PDC_SINKER_NOT_FOUND, SinkerModemAggregator);
            }
        }
    }

    private void discoverWinchThinLinePowerCommsAMPS(List<AMPSDomain> domains) {
        if (null == domains) {
            domains = ampsManager.GetDomains();
        }
        for (AMPSDomain domain : domains) {
            if (isWinchDomain(domain)) {
                findPDCForOneTypeOfAMPSModules(domain, ThinLinePowerComs, MODULE_FOUND_BUT_THIN_LINE_POWER_COMMS_NOT_FOUND, ThinLinePowerControl);
            }
        }
    }

    private void CollectWinchAmpsPorts(int[] ports, //List of ports in the module
        String domainName, //Winch domain name
        int moduleAddress, //AMPS module address
        int moduleType, //AMPS module type
        String name //PDCWinch, etc
    ) {
        for (WinchAmpsPorts value : WinchAmpsPorts.values()) {
            for (int portIndex = 0; portIndex < ports.length; portIndex++) {
                if (value.portID == ports[portIndex]) {
                    WinchAmpsPorts type = value;
                    if (value.portID == PressureAndTemperatureInternal.portID) {
                        try {
                            // Port addresses are 1-based: the list from processModule holds port
                            // IDs for ports 1..n, so list index i is port address i + 1. For
                            // example, ports {A, B, C} put B at portAddress 2. This temporary
                            // Address only carries the coordinates for reading CONFIG and is never
                            // stored.
                            Address addr = new Address(domainName, moduleAddress, moduleType, portIndex + 1, type.portID, false, value);
                            int[] out = portDumpNCData(addr.domainName, addr.moduleAddress, addr.portAddress, PressureTemperaturePortDefinition.CONFIG.fieldIndex, 1);
                            // The internal pressure/temperature port is re-typed from its CONFIG
                            // field. If the read fails, the generic PressureAndTemperatureInternal
                            // type is kept and discovery goes on; the failure is logged only in
                            // verbose mode.
                            type = PressureAndTemperature_0x600A_0000.GetConfigType(out[0]);
                        } catch (WinchException ex) {
                            if (parent.isVerbose()) {
                                parent.warn("Unable to determine Pressure and Temperature type: " + ex);
                            }
                        }
                    }
                    // Address equality includes portEnum, so a port that was re-typed is a
                    // different key from the same slot stored under the generic type.
                    Address address = new Address(domainName, moduleAddress, moduleType, portIndex + 1, type.portID, false, type);
                    // Discovery runs again from the constructor and after every missed lookup. The
                    // containsKey check makes repeated runs add nothing new, and a repeat is only
                    // logged.
                    if (!foundWinchAmpsPorts.containsKey(address)) {
                        foundWinchAmpsPorts.put(address, Boolean.TRUE);
                        parent.inform("Found " + name + " PDC port " + type.toString() + " at index " + portIndex + " (" + (portIndex + 1) + ")" + " and the address:" + address.toString());
                    } else {
                        // Effectively-final copies so the lambda below can capture them.
                        WinchAmpsPorts t = type;
                        int p = portIndex;
                        // The Supplier lambda picks the lazy note overload, so the message is only
                        // formatted if it is logged.
                        parent.note(() -> String.format("Duplicate %s PDC port %s at index %d (%d) and the address: %s",
                            name, t.toString(), p, p + 1, address.toString()));
                    }
                }
            }
        }
    }

    /**
     * Testable code.
     *
     * @param domain AMPS Domain
     * @param module AMPS Module
     * @param moduleID The ID of the module
     * @param portToFind The port looking for.
     * @param ifNotFound The error if the port is not found.
     * @param toDebug Debug Supplier
     * @throws WinchException If the module is not available or the port is not found.
     */
    protected void processModule(AMPSDomain domain, AMPSModule module,
        WinchDeviceIndentifiers moduleID, WinchAmpsPorts portToFind,
        Subtype ifNotFound, Supplier<Boolean> toDebug) throws WinchException {

        String domainName = domain.GetDomainName();
        int moduleAddress = module.GetModuleAddress();
        int numPorts = 0;
        try {
            // Port 0 describes the module itself: field 12 is read as the port count, and fields
            // from 13 hold one port ID per port. A null result, or an NPE inside the read, is
            // reported as MODULE_NOT_AVAILABLE.
            numPorts = ampsManager.readPortFieldReturnNumber(domainName, moduleAddress, 0 /*port*/, 12, false).intValue();
        } catch (NullPointerException ex) {
            throw new WinchException(MODULE_NOT_AVAILABLE, moduleID.name() + " not available. This can happen when the thin line is powered off and the PDC Sinker is off.");
        }
        // A zero or negative count is an unchecked exception, not a WinchException. In
        // findPDCForOneTypeOfAMPSModules it is wrapped like any other failure.
        if (numPorts < 1) {
            throw new IllegalArgumentException(domainName + " module " + moduleAddress + " has " + numPorts + " ports");
        }

        int[] ports = portDumpNCData(domainName, moduleAddress, 0, 13, numPorts);
        int portIndex = 0;
        if (toDebug.get()) {
            parent.inform("Checking for " + moduleID.name() + " address");
        }

        boolean foundDevice = false;
        // The module must contain portToFind before any of its ports are collected. When it does,
        // every recognised port in the module is recorded, not just this one.
        for (portIndex = 0; portIndex < ports.length; portIndex++) {
            if (ports[portIndex] == portToFind.portID) {
                if (toDebug.get()) {
                    parent.inform("Port index " + portIndex + " port address 0x" + Integer.toUnsignedString(ports[portIndex], 16));
                }
                foundDevice = true;
                break;
            }
        }
        if (!foundDevice) {
            throw new WinchException(ifNotFound, "Didn't find " + portToFind.name() + " during discovery in: " + domainName + " module " + moduleAddress + " does not contain port type 0x" + Integer.toUnsignedString(portToFind.portID, 16));
        } else {
            CollectWinchAmpsPorts(ports, domainName, moduleAddress, moduleID.type, moduleID.name());
        }
    }

    /**
     * Process every module of one type in a domain.
     *
     * @param ampsDomain An amps domain.
     * @param moduleID The Device ID to find
     * @param ifNotFound The Exception subtype to use if the module isn't found.
     * @param portToFind The port the module must contain.
     */
    private void findPDCForOneTypeOfAMPSModules(
        AMPSDomain ampsDomain,
        WinchDeviceIndentifiers moduleID,
        Subtype ifNotFound, WinchAmpsPorts portToFind) {

        Val.notNull(ampsDomain, "ampsDomain");

        //Collect the modules the list filtered by moduleType == moduleID
        List<AMPSModule> modules = ampsDomain.GetModules();
        //Process each module of the wanted type
        modules.stream().filter((m) -> (m.GetModuleType() == moduleID.type)).forEach((m) -> {
            try {
                processModule(ampsDomain, m, moduleID, portToFind, ifNotFound, () -> parent.isVerbose());
            } catch (Throwable t) {
                parent.warn(Logger.hereMethod(), t.getMessage());
                // A listed module that does not answer, such as the sinker while the thin line is
                // off, only leaves its ports unfound, so the rest of discovery still runs.
                if (!(t instanceof WinchException && ((WinchException) t).subtype == MODULE_NOT_AVAILABLE)) {
                    throw new RuntimeException(t);
                }
            }
        }
        );
    }

    public static int getMaskedValue(final int value, final int bitMask, final int shift) {
        // The shift is arithmetic. When bit 31 is in the mask the result is sign-extended, e.g.
        // (0x80000000, 0x80000000, 31) gives -1. A normal case: (0xABCD, 0x0F00, 8) gives 0xB.
        return (value & bitMask) >> shift;
    }

    public static long getMaskedValue(final long value, final long bitMask, final long shift) {
        // Java uses only the low 6 bits of a long shift distance.
        return (value & bitMask) >> (int) shift;
    }

    public static boolean testBit(int bitNum, int bits) {
        boolean result = (AMPSAccessForWinch.makeMask(bitNum) & bits) != 0;
        return result;
    }

    public static int fieldMask(int lowBit, int highBit) {
        int result;
        // An inverted range gives an empty mask. Example: fieldMask(4, 7) = 0xF << 4 = 0xF0.
        if (lowBit > highBit) {
            result = 0;
        } else {
            result = (int) ((1L << (highBit - lowBit + 1)) - 1) << lowBit;
        }
        return result;
    }

    public static int makeMask(int... bitNum) {
        int result = 0;
        for (int bit : bitNum) {
            // Bit numbers outside 0..31 are skipped rather than wrapped, since Java would
            // otherwise take the shift mod 32. Example: makeMask(0, 3) = 0x9, makeMask(40) = 0.
            if ((bit < 0) || (bit > 31)) {
                continue;
            }
            result = result | (1 << bit);
        }
        return result;
    }

    private int[] portDumpNCData(String domain, int module, int port, int startField, int numFieldsToRead) throws WinchException {
        try {
            return ampsManager.portDumpNCData(domain, module, port, startField, numFieldsToRead);
        } catch (IllegalArgumentException | NullPointerException ex) {
            throw new WinchException(INTERNAL_BAD_PARAMETER, ex.getMessage(), ex);
        } catch (Exception ex) {
            throw new WinchException(RETHROWN_EXCEPTION, ex.getMessage(), ex);
        }
    }

    /**
     * Take the output of the AMPS command and convert it to the int value of
     * the returned hex string.
     *
     * @param address The port address.
     * @param fieldNum The PDC configuration register we're interested in
     * @param output The port output.
     * @param methodName The method name.
     * @return The parsed int value
     * @throws WinchException If the output reports an error or is not a hex
     * string.
     */
    private int parseReadPortFieldResult(Address address, int fieldNum, String output, String methodName) throws WinchException {
        parent.note(methodName + " " + address.toString() + " fieldNum=" + fieldNum + " returned " + output);
        // "Error" anywhere in the reply wins over hex parsing. The prefix check is
        // case-insensitive, so "0X" is accepted too.
        if (output.contains("Error")) {
            throw new WinchException(EXECUTION_ERROR, output);
        } else if (output.toLowerCase().startsWith("0x")) {
            try {
                // Parsed as unsigned, so "0xFFFFFFFF" returns -1 instead of failing.
                int result = Integer.parseUnsignedInt(output.substring(2), 16);
                return result;
            } catch (NumberFormatException nfx) {
                throw new WinchException(UNEXPECTED_FORMAT, "Failed to convert CAN response", nfx);
            }
        } else {
            throw new WinchException(UNEXPECTED_FORMAT, output);
        }
    }

    /**
     * Read a number of consecutive fields of a port, starting at the given
     * field. For example, field=0 and numFieldsToRead=5 return the values for
     * fields 0, 1, 2, 3, 4.
     *
     * @param addr The device address.
     * @param field The field in AMPS you're looking to get
     * @param numFieldsToRead How many fields are you looking to get.
     * @return The fields obtained.
     * @throws WinchException If the port is not enumerated or the read fails.
     */
    public int[] portDumpNCData(Address addr, int field, int numFieldsToRead) throws WinchException {
        // Nothing is read while the parent reports no domain, and discovery is not attempted.
        if (!this.parent.domainAvailable()) {
            throw new WinchException(DOMAIN_NOT_ENUMERATED, addr.portEnum.toString() + " not enumerated.");
        }
        // An unknown address triggers a full rediscovery. The lookup needs every field to match,
        // including typical, which is false for all stored addresses.
        if ((!foundWinchAmpsPorts.containsKey(addr)) || (!foundWinchAmpsPorts.get(addr))) {
            this.discoverAMPS();
        }
        // Rechecked after discovery; an address that is still missing is reported as not
        // enumerated.
        if ((foundWinchAmpsPorts.get(addr) != null) && foundWinchAmpsPorts.get(addr)) {
            int[] output = portDumpNCData(addr.domainName, addr.moduleAddress, addr.portAddress, field, numFieldsToRead);
            // A short or long dump is treated as the module being unavailable, so callers can
            // index the result up to numFieldsToRead - 1.
            if (output.length != numFieldsToRead) {
                throw new WinchException(MODULE_NOT_AVAILABLE, addr.toString()
                    + ": Output from AMPS for field " + field + " had an invalid length of " + output.length + " and expected a length of " + numFieldsToRead);
            }
            return output;

        } else {
            throw new WinchException(DOMAIN_NOT_ENUMERATED, addr.portEnum.toString() + " not enumerated.");
        }
    }

    /**
     * Write an array of register values starting at 'int field(number)' which
     * changes the AMPS register.
     *
     * @param addr The device address.
     * @param field The field in AMPS you're looking to get
     * @param values The new values to write.
     * @return the result from the write command, parsed as a hex value.
     * @throws WinchException If the port is not enumerated or the write fails.
     */
    public int writeGroupField(Address addr, int field, Number... values) throws WinchException {
        if (!this.parent.domainAvailable()) {
            throw new WinchException(DOMAIN_NOT_ENUMERATED, addr.portEnum.toString() + " not enumerated.");
        }
        if ((!foundWinchAmpsPorts.containsKey(addr)) || (!foundWinchAmpsPorts.get(addr))) {
            this.discoverAMPS();
        }
        if ((foundWinchAmpsPorts.get(addr) != null) && foundWinchAmpsPorts.get(addr)) {
            // The write reply is a text string and goes through the same hex/error parsing as a
            // read.
            String output = ampsManager.writePortFieldNumbers(addr.domainName, addr.moduleAddress, addr.portAddress, field, values);
            return parseReadPortFieldResult(addr, field, output, "writeGroupField");

        } else {
            throw new WinchException(DOMAIN_NOT_ENUMERATED, addr.portEnum.toString() + " not enumerated.");
        }
    }

    public int writeIntField(Address address, int field, int value) throws WinchException {
        // The Supplier defers formatting the address until the note is logged; the value is shown
        // as 8-digit hex.
        parent.note(() -> address.toString(), "writeIntField field:", field, String.format("0x%08X", value));
        return writeGroupField(address, field, value);
    }

    public int[] readGroupField(Address address, int groupField, int groupLength) throws WinchException {
        return portDumpNCData(address, groupField, groupLength);
    }

    public String GetDomainname() throws WinchException {
        for (Address addr : foundWinchAmpsPorts.keySet()) {
            // Stored entries are always TRUE, so this returns the domain of the first port in
            // HashMap order. With no ports found it throws.
            if (foundWinchAmpsPorts.get(addr)) {
                return addr.GetDomainName();
            }
        }
        throw new WinchException(DOMAIN_NOT_ENUMERATED, "Unable to find the domain name");
    }

    public String WriteGenericAmpsCommandToModule(WinchDeviceIndentifiers module, WinchAmpsPorts port, int thirdNumber, String input) throws WinchException {
        // The command is addressed by the module's slot number in the first enumerated domain,
        // using the fixed generic module name.
        return ampsManager.genericAmpsCommand(genericModuleName, GetDomainname(), thirdNumber, module.slotNumber, input);
    }

}
