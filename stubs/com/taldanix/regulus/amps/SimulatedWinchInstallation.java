// Stand-in for the winch hardware on the AMPS bus: one simulated winch installation (the PDC winch with
// its controller, the thin-line power and comms module, and the PDC sinker that appears once the thin
// line and the modem are powered). It is a plain simulation so that the plug-in's own code runs; the
// register indexes and status bits come from the plug-in's classes.
package com.taldanix.regulus.amps;

import com.taldanix.winch.amps.AMPSPorts;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000.PressAndTempType;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000.PressureAndTemperatureStatusBits;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000.PressureTemperaturePortDefinition;
import com.taldanix.winch.amps.ThinLinePower_0x600D_0000.ThinLinePowerCtrlStatus;
import com.taldanix.winch.amps.ThinLine_Ground_Fault_Detection_0x6012_0000.ThinLineGroundFaultStatus;
import com.taldanix.winch.amps.ThinLine_Ground_Fault_Detection_0x6012_0000.ThinLinePowerCtrlFields;
import com.taldanix.winch.amps.WaterDetect_0x6009_0000.WaterDetect;
import com.taldanix.winch.amps.WaterDetect_0x6009_0000.WaterDetectStatus;
import com.taldanix.winch.services.ControlFieldCommandFault;
import com.taldanix.winch.services.MoveCommandSubFunction;
import com.taldanix.winch.services.RegCache;
import com.taldanix.winch.services.TSMCHwBits;
import com.taldanix.winch.services.TurnCmdBits;
import com.taldanix.winch.services.WinchControlBits;
import com.taldanix.winch.services.WinchControllerCommand;
import com.taldanix.winch.services.WinchDevice;
import com.taldanix.winch.services.WinchException;
import com.taldanix.winch.services.WinchModelConfig;
import com.taldanix.winch.services.WinchPortField;
import com.taldanix.winch.services.WinchStatus;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.ToIntFunction;

public class SimulatedWinchInstallation {
	/** Cable paid out plus umbilical, stop collar and sensor offset: the depth of the sinker's sensor. */
	static final double SENSOR_BELOW_CABLE_END_M = 11.0;
	public static final int SURFACE_PRESSURE = 1013; // 0.1 kPa
	public static final int SURFACE_TEMPERATURE = 150; // 0.1 C
	static final double PRESSURE_PER_METRE = 100.6;
	static final int DRUM_COUNTS_PER_SECOND = 200;
	static final long BOOT_MILLIS = 1000;
	static final int SERIAL_9600_8N1 = 0x80002580;

	private final AMPSManager manager;
	private final AMPSDomain domain = new AMPSDomain("winch", 5);
	private final AMPSModule pdcWinch;
	private final AMPSModule thinLinePowerComs;
	private final AMPSModule pdcSinker;
	private final WinchControllerPort controller = new WinchControllerPort();
	private final PowerPort thinLinePower;
	private final PowerPort modemPower;
	private volatile boolean busPowered = false;

	public SimulatedWinchInstallation(AMPSManager manager) {
		this.manager = manager;
		pdcWinch = module(AMPSPorts.WinchDeviceIndentifiers.PDCWinch, "PDC Winch");
		for (AMPSPorts.WinchPorts p : AMPSPorts.WinchPorts.values())
			if (p.getPortIdx() > 0)
				pdcWinch.addPort(port(p.getPortIdx(), p.getPortType(), PressAndTempType.Internal, false));
		thinLinePowerComs = module(AMPSPorts.WinchDeviceIndentifiers.ThinLinePowerComs, "Thin Line Power and Comms");
		int thinLinePowerIdx = AMPSPorts.ThinLinePowerCommsPort.ThinLinePower.getPortIdx();
		int modemIdx = AMPSPorts.ThinLinePowerCommsPort.WinchModemHW.getPortIdx();
		thinLinePower = new PowerPort(thinLinePowerIdx, AMPSPorts.ThinLinePowerCommsPort.ThinLinePower.getPortType(),
				ThinLinePowerCtrlStatus.PowerMonitorActive.bitMask, ThinLinePowerCtrlStatus.TurningOn.bitMask);
		modemPower = new PowerPort(modemIdx, AMPSPorts.ThinLinePowerCommsPort.WinchModemHW.getPortType(), 1 << 16, 0);
		for (AMPSPorts.ThinLinePowerCommsPort p : AMPSPorts.ThinLinePowerCommsPort.values())
			if (p.getPortIdx() > 0)
				thinLinePowerComs.addPort(p.getPortIdx() == thinLinePowerIdx ? thinLinePower
						: p.getPortIdx() == modemIdx ? modemPower : port(p.getPortIdx(), p.getPortType(), null, false));
		pdcSinker = module(AMPSPorts.WinchDeviceIndentifiers.PDCSinker, "PDC Sinker");
		PressAndTempType[] sinkerSensors = { PressAndTempType.Internal, PressAndTempType.External, PressAndTempType.HighSensitivity };
		int sensor = 0;
		for (AMPSPorts.SinkerPorts p : AMPSPorts.SinkerPorts.values())
			if (p.getPortIdx() > 0)
				pdcSinker.addPort(port(p.getPortIdx(), p.getPortType(),
						p.getPortType() == AMPSPorts.WinchAmpsPorts.PressureAndTemperatureInternal.portID ? sinkerSensors[sensor++] : null, true));
		domain.addModule(pdcWinch).addModule(thinLinePowerComs).addModule(pdcSinker);
	}

	private static AMPSModule module(AMPSPorts.WinchDeviceIndentifiers id, String description) {
		return new AMPSModule(id.type, id.slotNumber, description);
	}

	private AMPSPort port(int address, int type, PressAndTempType sensor, boolean onSinker) {
		if (type == AMPSPorts.WinchAmpsPorts.WinchController.portID)
			return controller;
		if (type == AMPSPorts.WinchAmpsPorts.Power.portID && onSinker)
			return new PowerPort(address, type, 0, 0);
		if (type == AMPSPorts.WinchAmpsPorts.PressureAndTemperatureInternal.portID)
			return new PressureTemperaturePort(address, type, sensor, onSinker);
		if (type == AMPSPorts.WinchAmpsPorts.WaterDetect.portID)
			return new WaterDetectPort(address, type);
		if (type == AMPSPorts.WinchAmpsPorts.ThinLineGroundFaultDetection.portID)
			return new GroundFaultPort(address, type);
		AMPSPort p = new AMPSPort(address, type);
		// the serial configuration words of the modem aggregators must decode from the start
		p.fields.put(1, SERIAL_9600_8N1);
		p.fields.put(7, SERIAL_9600_8N1);
		return p;
	}

	/** Power from the expansion port: the domain boots and answers, or goes away. */
	public synchronized void setBusPowered(boolean on) {
		if (on == busPowered)
			return;
		busPowered = on;
		if (on) {
			Thread boot = new Thread(() -> {
				try {
					Thread.sleep(BOOT_MILLIS);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (this) {
					if (!busPowered)
						return;
					pdcWinch.setAvailable(true);
					thinLinePowerComs.setAvailable(true);
					manager.addDomain(domain);
				}
			}, "winch-domain-boot");
			boot.setDaemon(true);
			boot.start();
		} else {
			manager.removeDomain(domain);
			controller.powerLost();
			thinLinePower.write(0, 0);
			modemPower.write(0, 0);
			pdcWinch.setAvailable(false);
			thinLinePowerComs.setAvailable(false);
			pdcSinker.setAvailable(false);
		}
	}

	/** The sinker boots once both the thin line and its modem are powered, and goes when either goes off. */
	private void thinLineChanged() {
		boolean on = thinLinePower.isOn() && modemPower.isOn();
		if (!on) {
			pdcSinker.setAvailable(false);
			return;
		}
		Thread boot = new Thread(() -> {
			try {
				Thread.sleep(BOOT_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
			pdcSinker.setAvailable(thinLinePower.isOn() && modemPower.isOn() && busPowered);
		}, "sinker-boot");
		boot.setDaemon(true);
		boot.start();
	}

	/** Sets or clears a leak on the water-detect ports of the PDC winch or the PDC sinker. */
	public String setLeak(boolean sinker, boolean leak) {
		return setFault(sinker ? pdcSinker : pdcWinch, WaterDetectPort.class, leak);
	}

	/** Sets or clears a thin-line ground fault on the ground-fault ports of the PDC winch or the PDC sinker. */
	public String setGroundFault(boolean sinker, boolean fault) {
		return setFault(sinker ? pdcSinker : pdcWinch, GroundFaultPort.class, fault);
	}

	private static String setFault(AMPSModule module, Class<? extends FaultPort> kind, boolean on) {
		int n = 0;
		for (AMPSPort p : module.GetPorts())
			if (kind.isInstance(p)) {
				((FaultPort) p).faulted = on;
				n++;
			}
		return n == 0 ? module.GetModuleDescription() + " has no " + kind.getSimpleName()
				: module.GetModuleDescription() + ": " + kind.getSimpleName() + " fault " + on;
	}

	/** The depth of the sinker's sensor from the cable paid out. */
	private double sinkerDepthM() {
		return WinchDevice.thinLinePowered.lengthAtCounts(Math.max(0, controller.drumPos())) + SENSOR_BELOW_CABLE_END_M;
	}

	/** A port that answers group reads under an alias index with the group's fields. */
	static class AliasPort extends AMPSPort {
		private final Map<Integer, int[]> aliases = new HashMap<>();

		AliasPort(int address, int type) {
			super(address, type);
		}

		<E> void alias(int index, E[] group, ToIntFunction<E> fieldIndex) {
			aliases.put(index, Arrays.stream(group).mapToInt(fieldIndex).toArray());
		}

		@Override
		public synchronized int[] read(int start, int count) {
			int[] fieldsOfAlias = aliases.get(start);
			if (fieldsOfAlias == null)
				return super.read(start, count);
			int[] values = new int[count];
			for (int i = 0; i < count && i < fieldsOfAlias.length; i++)
				values[i] = readField(fieldsOfAlias[i]);
			return values;
		}
	}

	/** A port whose status fields read healthy, or show the fault bits that the console sets. */
	static class FaultPort extends AliasPort {
		volatile boolean faulted = false;
		private final int statusField;
		private final int healthy;
		private final int faultBits;

		FaultPort(int address, int type, int statusField, int healthy, int faultBits) {
			super(address, type);
			this.statusField = statusField;
			this.healthy = healthy;
			this.faultBits = faultBits;
		}

		@Override
		protected int readField(int field) {
			if (field == 0 || field == statusField)
				return healthy | (faulted ? faultBits : 0);
			return super.readField(field);
		}
	}

	/** Field 0 written 1 or 0 turns the power bit on or off; a wait bit shows while it turns on. */
	class PowerPort extends AMPSPort {
		private final int onBits;
		private final int waitBit;
		private volatile long onSince = -1;

		PowerPort(int address, int type, int onBits, int waitBit) {
			super(address, type);
			this.onBits = onBits;
			this.waitBit = waitBit;
		}

		boolean isOn() {
			return onSince >= 0;
		}

		@Override
		protected int readField(int field) {
			if (field != 0)
				return super.readField(field);
			if (!isOn())
				return 0;
			return System.currentTimeMillis() - onSince < BOOT_MILLIS / 2 && waitBit != 0 ? waitBit : 1 | onBits;
		}

		@Override
		protected void writeField(int field, int value) {
			if (field != 0) {
				super.writeField(field, value);
				return;
			}
			boolean on = (value & 1) != 0;
			if (on != isOn()) {
				onSince = on ? System.currentTimeMillis() : -1;
				if (this == thinLinePower || this == modemPower)
					thinLineChanged();
			}
		}
	}

	/** Pressure in 0.1 kPa and temperature in 0.1 C, each with the calibration offset of field 125 added. */
	class PressureTemperaturePort extends AliasPort {
		private final PressAndTempType sensor;
		private final boolean onSinker;

		PressureTemperaturePort(int address, int type, PressAndTempType sensor, boolean onSinker) {
			super(address, type);
			this.sensor = sensor;
			this.onSinker = onSinker;
			fields.put(PressureTemperaturePortDefinition.CONFIG.fieldIndex, sensor.type << 28 | 1);
			alias(PressureTemperaturePortDefinition.STATUS_AND_NOW.fieldIndex,
					PressureTemperaturePortDefinition.STATUS_AND_NOW.group, f -> f.fieldIndex);
		}

		@Override
		protected int readField(int field) {
			int offset = fields.getOrDefault(PressureTemperaturePortDefinition.fixed_offset.fieldIndex, 0);
			if (field == 0)
				return PressureAndTemperatureStatusBits.SamplingOn.bitMask | 1 << 15;
			if (field == PressureTemperaturePortDefinition.p_now.fieldIndex) {
				boolean inWater = onSinker && sensor == PressAndTempType.External;
				return (int) Math.round(SURFACE_PRESSURE + (inWater ? PRESSURE_PER_METRE * sinkerDepthM() : 0)) + (short) offset;
			}
			if (field == PressureTemperaturePortDefinition.t_now.fieldIndex)
				return (onSinker && sensor == PressAndTempType.External ? SURFACE_TEMPERATURE : 200) + (short) (offset >> 16);
			return super.readField(field);
		}
	}

	static class WaterDetectPort extends FaultPort {
		WaterDetectPort(int address, int type) {
			super(address, type, WaterDetect.status.fieldIndex,
					WaterDetectStatus.PowerState.bitMask | WaterDetectStatus.SampleValid.bitMask,
					WaterDetectStatus.Fault.bitMask | WaterDetectStatus.LeakDetectAlert.bitMask);
			alias(WaterDetect.STATUS_AND_NOW.fieldIndex, WaterDetect.STATUS_AND_NOW.group, f -> f.fieldIndex);
			alias(WaterDetect.PORT_STATUS_0_RESET.fieldIndex, WaterDetect.PORT_STATUS_0_RESET.group, f -> f.fieldIndex);
			alias(WaterDetect.PORT_STATUS_0_NO_RESET.fieldIndex, WaterDetect.PORT_STATUS_0_NO_RESET.group, f -> f.fieldIndex);
		}
	}

	static class GroundFaultPort extends FaultPort {
		GroundFaultPort(int address, int type) {
			super(address, type, ThinLinePowerCtrlFields.status.fieldIndex,
					ThinLineGroundFaultStatus.PowerState.bitMask | ThinLineGroundFaultStatus.SampleValid.bitMask,
					ThinLineGroundFaultStatus.GroundFaultLow.bitMask);
			alias(ThinLinePowerCtrlFields.CONTROL_CONFIG_AND_NOW.fieldIndex, ThinLinePowerCtrlFields.CONTROL_CONFIG_AND_NOW.group, f -> f.fieldIndex);
			alias(ThinLinePowerCtrlFields.RETRIEVE_PORT_STATUS_RESET.fieldIndex, ThinLinePowerCtrlFields.RETRIEVE_PORT_STATUS_RESET.group, f -> f.fieldIndex);
		}
	}

	/**
	 * The winch controller: a register file by WinchPortField. A CONTROL_OR_STATUS write carries the
	 * power bit and a command; the drum moves toward its target at a fixed rate while busy.
	 */
	class WinchControllerPort extends AMPSPort {
		private boolean powered = false;
		private boolean brakeReleased = false;
		private double position = 0;
		private int target = 0;
		private long lastMillis = System.currentTimeMillis();
		private long busyUntil = 0;
		private ControlFieldCommandFault fault = ControlFieldCommandFault.NO_ERROR;

		WinchControllerPort() {
			super(AMPSPorts.WinchPorts.WinchControl.getPortIdx(), AMPSPorts.WinchPorts.WinchControl.getPortType());
			try {
				RegCache model = WinchDevice.thinLinePowered.toRegisters();
				for (WinchPortField f : WinchPortField.values())
					if (model.get(f) != null)
						fields.put(f.index, model.get(f).value);
			} catch (WinchException e) {
				throw new IllegalStateException(e);
			}
			fields.put(WinchPortField.CONFIG.index, 0x7E0);
		}

		synchronized int drumPos() {
			advance();
			return (int) Math.round(position);
		}

		synchronized void powerLost() {
			powered = false;
			brakeReleased = false;
			target = drumPos();
			busyUntil = 0;
		}

		private boolean moving() {
			return Math.round(position) != target;
		}

		private void advance() {
			long now = System.currentTimeMillis();
			double step = DRUM_COUNTS_PER_SECOND * (now - lastMillis) / 1000.0;
			lastMillis = now;
			if (!moving())
				return;
			position = Math.abs(target - position) <= step ? target : position + Math.signum(target - position) * step;
			if (!moving())
				brakeReleased = false;
		}

		private int status() {
			boolean busy = moving() || System.currentTimeMillis() < busyUntil;
			return WinchStatus.compose(powered, busy, brakeReleased || moving(), fault);
		}

		private int hardwareBits() {
			if (!powered)
				return 0;
			long t = System.currentTimeMillis();
			TSMCHwBits bits = new TSMCHwBits().setReady(true, t).setReset(true, t).setAsleep(true, t)
					.setBrakeCommanded(!(brakeReleased || moving()), t).setBusy(moving(), t);
			return bits.getBits();
		}

		@Override
		protected int readField(int field) {
			advance();
			int pos = (int) Math.round(position);
			if (field == WinchPortField.CONTROL_OR_STATUS.index)
				return status();
			if (field == WinchPortField.TSMC_HW_BITS.index)
				return hardwareBits();
			if (field == WinchPortField.DRUM_POS.index || field == WinchPortField.PDC_DRUM_POS.index)
				return pos;
			if (field == WinchPortField.MOTOR_POS.index)
				return (int) ((long) pos * fields.get(WinchPortField.MD_RATIO_NUM.index) / fields.get(WinchPortField.MD_RATIO_DEN.index));
			if (field == WinchPortField.MC_TEMP.index)
				return powered ? 250 : 0;
			if (field == WinchPortField.MC_VOLTAGE.index)
				return powered ? 240 : 0;
			return super.readField(field);
		}

		@Override
		protected void writeField(int field, int value) {
			advance();
			if (field != WinchPortField.CONTROL_OR_STATUS.index) {
				super.writeField(field, value);
				return;
			}
			WinchControlBits control = new WinchControlBits(value);
			WinchControllerCommand command = control.getWinchControllerCommand();
			fault = ControlFieldCommandFault.NO_ERROR;
			if (control.getAbort()) {
				target = (int) Math.round(position);
				position = target;
				powered = control.getPower();
				brakeReleased = false;
				busyUntil = 0;
				return;
			}
			int interlock = fields.getOrDefault(WinchPortField.INTERLOCK.index, 0);
			fields.put(WinchPortField.INTERLOCK.index, 0);
			if (command != null && command.needsInterlock && interlock != (1 << command.code) + command.code) {
				fault = ControlFieldCommandFault.INTERLOCK_NOT_SET;
				return;
			}
			powered = control.getPower();
			if (!powered) {
				target = (int) Math.round(position);
				brakeReleased = false;
			}
			if (command == null)
				return;
			switch (command) {
			case MOVE_COMMAND:
				move(control);
				break;
			case SET_HOME:
				position = target = 0;
				break;
			case BRAKE_RELEASE:
				brakeReleased = true;
				break;
			case BRAKE_HOLD:
				brakeReleased = false;
				break;
			case LOAD_CODE_ONTO_TSMC_FROM_PDC:
				busyUntil = System.currentTimeMillis() + 3000;
				break;
			default:
				break;
			}
		}

		private void move(WinchControlBits control) {
			if (!powered) {
				fault = ControlFieldCommandFault.TSMC_POWERED_OFF;
				return;
			}
			MoveCommandSubFunction sub = MoveCommandSubFunction.fromCode(control.getCommandIndex());
			int newTarget;
			if (sub == MoveCommandSubFunction.MOVE_AUTO || sub == MoveCommandSubFunction.MOVE_MANUAL) {
				TurnCmdBits turn = new TurnCmdBits(fields.getOrDefault(WinchPortField.TURN_CMD.index, 0));
				int here = (int) Math.round(position);
				newTarget = turn.isAbsolute() ? turn.getCounts()
						: here + (turn.isReelingIn() ? -turn.getCounts() : turn.getCounts());
				if (newTarget < fields.get(WinchPortField.MIN_WORKING_LENGTH.index)
						|| newTarget > fields.get(WinchPortField.MAX_WORKING_LENGTH.index)) {
					fault = ControlFieldCommandFault.MOVEMENT_TARGET_OUT_OF_BOUNDS;
					return;
				}
			} else if (sub != null) {
				newTarget = 0; // MOVE_HOME and SEEK_HOME
			} else {
				fault = ControlFieldCommandFault.VARIABLE_OUT_OF_RANGE;
				return;
			}
			target = newTarget;
			brakeReleased = true;
		}
	}
}
