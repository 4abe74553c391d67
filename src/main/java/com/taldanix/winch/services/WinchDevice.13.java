package com.taldanix.winch.services;

import com.taldanix.logging.Logger;
import com.taldanix.regulus.amps.AMPSCmd;
import com.taldanix.regulus.amps.AMPSCmdResponse;
import com.taldanix.regulus.amps.AMPSCommsResponse;
import com.taldanix.regulus.amps.AMPSDomain;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.AMPSModule;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.LocationService;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.regulus.services.TimeService;
import com.taldanix.util.ByteUtilities;
import com.taldanix.util.Dependency;
import com.taldanix.util.ISO8601Date;
import com.taldanix.util.ObservableObject;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.web.WinchWSEndpoint;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

@WGDevice
@Scriptable("winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {
	@Dependency @StartWhen(ServiceState.Running)
	AMPSManager 	ampsManager;
	@Dependency @StartWhen(ServiceState.Running)
	LocationService	location;
	@Dependency @StartWhen(ServiceState.Running)
	TimeService 	time;
	private final AtomicReference<AMPSAccess> 		ampsAccess = new AtomicReference<>();

	/**
	 * Each constant's index selects the matching entry in a port's observables array, so the order
	 * and indexes must stay in line with that array.
	 */
	public enum PortOO {
		AVAILABILITY(0),
		STATUS(1),
		ERRORS(2),
		WARNINGS(3);

		private final int idx;

		PortOO(int idx) {
			this.idx = idx;
		}

		public int getIdx() {
			return idx;
		}
	}

	public class WinchModule {
		final private static int META_SIZE = 13;
		private AMPSManager	manager;
		private AMPSDomain domain;
		private AMPSModule module;
		private Map<Integer,WinchPort> ports;
		private int slotNum;
		protected  final ObservableObject<Boolean> available = new ObservableObject<>(Boolean.TRUE);
		private boolean timeSet = false;
		private long uptimeSeconds = -1L;

		public WinchModule(AMPSManager manager, AMPSDomain domain, AMPSModule module, int slotNum) {
			this.manager = manager;
			this.domain = domain;
			this.module = module;
			this.ports = new HashMap<>();
			module.GetPorts().stream().forEach(ap->{
				// Ports are keyed by port address; if two ports share an address, the later one
				// replaces the earlier.
				ports.compute(ap.portAddress, (k,v)->new WinchPort(this.manager, this.domain, this.module,ap, 0, 0 ));
			});
			// Only a change to false is acted on: all ports are disabled and timeSet is cleared so
			// the next setTime resends the clock. A change to true does not re-enable ports here.
			available.addListener((observable, oldValue, newValue) ->{
				Boolean current = (Boolean) newValue;
				if(!current){
					WinchDevice.this.note((Supplier<String>) ()->"availability", current, ", disabling ports for module", slotNum);
					ports.entrySet().stream().forEach(e->e.getValue().setAvailability(current));
					timeSet=false;
				}
			});
			this.slotNum = slotNum;
		}
		public WinchPort getPort(int portAddress) throws WinchException{
			WinchPort port = Optional.ofNullable(ports.get(portAddress)).orElseThrow(()->new WinchException(WinchException.Subtype.PORT_IS_NULL,"invalid port"));
			return port;
		}
		public void addPortSubscriber(int portAddress,PortOO oo,ObservableObject.Listener listener) throws WinchException {
			WinchPort port = Optional.ofNullable(getPort(portAddress)).orElseThrow(()-> new WinchException(WinchException.Subtype.PORT_IS_NULL,"port not found"));
			port.observables[oo.getIdx()].addListener(listener);
		}
		public boolean domainAvailable(){
			return domain.IsAvailable();
		}
		public final boolean getStatus() {
			boolean ret=false;
			final AMPSCmd myCmd = new AMPSCmd(1, 8, domain.GetPDCAddress(), module.GetModuleAddress(), 0, 0, 127);
			AMPSCommsResponse result = WinchDevice.this.ampsManager.SendAMPSCommand(myCmd);
			if (result.IsOK()) {
				final AMPSCmdResponse response = new AMPSCmdResponse(WinchDevice.this.ampsManager, myCmd, result);

				WinchDevice.this.note((Supplier<String>) ()->Logger.hereMethod(),"module",slotNum,"response result",result.getResultStatus());
				if (response.IsCmdAcked()) {
					// The reply must carry more than the 13 metadata fields. Index 1 holds the
					// module type, index 12 the port count, and port types follow from index 13.
					if( response.GetFieldCount(0)>META_SIZE){
						int[] moduleparams = response.GetPortData(0);
						int type = moduleparams[1];
						if(type == module.GetModuleType()){
							int portCnt = moduleparams[12];
							if(portCnt == module.GetPorts().size()){
								WinchDevice.this.note((Supplier<String>) ()->Logger.hereMethod(),"module",slotNum,"response size",moduleparams.length,"type", Integer.toHexString(type),"count", portCnt);
								// Only 1 to 127 ports are accepted.
								if ((portCnt > 0) && (portCnt < 128)){
									// port types follow the module metadata block
									int[] portType = new int[moduleparams[12]];
									// Copies one type per port. For example, a count of 3 copies
									// indexes 13 to 15.
									System.arraycopy(moduleparams, META_SIZE, portType, 0, moduleparams[META_SIZE-1]);
									ret = true;
									// Port addresses are taken to run from 1 up to the port count,
									// in reply order. The first type mismatch fails the module and
									// stops the loop. Otherwise every port's getStatus still runs
									// while the domain is available, even after an earlier port
									// has failed.
									for(int i = 0;i<portType.length;i++){
										WinchPort specifiedPort = ports.get(i+1);
										int specifiedType = specifiedPort.port.portType;
										if(portType[i] != specifiedType){
											ret=false;
											WinchDevice.this.warn(Logger.hereMethod(),"module",slotNum,"mismatched port types specifiedType:",specifiedType,"read:",portType[i]);
											break;
										} else ret&= domainAvailable() && specifiedPort.getStatus();
									}
								}
							}
						}
					} else {
						WinchDevice.this.warn(Logger.hereMethod(),"module",slotNum,"insufficient fields, received",response.GetFieldCount(0),"expected at at least", META_SIZE);
					}
				} else {
					WinchDevice.this.warn(Logger.hereMethod(),"module", slotNum,String.format("NACK seq:%d node:%d, dst:%d",
															result.GetSequence(),
															result.getNodeID(),
															result.GetDestination()));
					ret = false;
				}
			} else {
				WinchDevice.this.warn(Logger.hereMethod(),"module", slotNum,"result from status was not ok", "status", result.getResultStatus(),"code", result.getResultCode());
				ret = false;
			}
			// Setting false fires the listener, which disables every port.
			available.set(ret);
			return ret;
		}
		public WinchModule setAvailability(boolean isAvailable,boolean tickle, boolean setTime) {
			WinchDevice.this.note((Supplier<String>) ()->Logger.hereMethod(),"module",slotNum,"state", isAvailable,"tickle",tickle, "setTime",setTime);
			if (!isAvailable){
				available.set(isAvailable);
			} else {
				// getStatus already stores its own result; the store below overwrites it with the
				// result of the tickle as well.
				boolean result=domainAvailable() && getStatus();
				if(!result) {
					WinchDevice.this.warn(Logger.hereMethod(),"module", slotNum,"get status failed");
				} else{
					if(tickle){
						// Any non-empty tickle reply counts as success.
						result &= tickle().length>0;
						if(!result) {
							WinchDevice.this.warn(Logger.hereMethod(),"module", slotNum,"tickle failed");
						}
					}
					if(setTime){
						boolean setResuit=setTime();
						WinchDevice.this.inform(Logger.hereMethod(),"module", slotNum,"set time status", setResuit);
					}
				}
				available.set(result);
			}
			return this;
		}
		public boolean setTime() {
			// The clock is sent once and is not sent again until availability drops to false.
			if(timeSet){
				return true;
			}
			boolean retval=false;
			// Milliseconds become whole seconds held in an int. A zero result skips the send.
			int linuxTime = (int) (WinchDevice.this.location.getGPSorSystemLLT().getTime() / 1000);
			if (linuxTime != 0 && available.isTrue()) {
				byte[] time = new byte[4];
				// Sent as 4 little-endian bytes: 0x12345678 goes out as 78 56 34 12.
				ByteBuffer bb = ByteBuffer.wrap(time).order(ByteOrder.LITTLE_ENDIAN);
				bb.putInt(linuxTime);
				bb.rewind();
				AMPSCmd command = new AMPSCmd(0, 97, domain.GetPDCAddress());
				command.AddPayload(time);
				AMPSCommsResponse response = manager.SendAMPSCommand(command);
				if (response.getResultStatus() == AMPSCommsResponse.Status.SEND_FAILED) {
					WinchDevice.this.severe(Logger.hereMethod(),"module", slotNum,"response error status=", response.getResultStatus());
				}
				if (response.IsOK() ) {
					byte[] buf = response.getPayload();
					// Success needs a reply of at least 3 bytes whose third byte is 0xE1. Anything
					// else leaves timeSet false, so the next call tries again.
					if (buf.length >= 3 && buf[2] == (byte)0xe1) {
						WinchDevice.this.inform(Logger.hereMethod(),"module", slotNum,"time set to", linuxTime, ISO8601Date.toString(TimeUnit.SECONDS.toMillis(linuxTime)));
						retval=true;
					}
				}
			}
			timeSet =retval;
			return timeSet;
		}
		public byte[] tickle(){
			if(ampsAccess.get()!=null){
				byte[] data=ampsAccess.get().tickle(WinchModule.this.slotNum);
				// The 4 bytes at offset 6 are read as unsigned, so a raw -1 becomes 4294967295.
				// Without an AMPS access, the uptime is left as it was.
				uptimeSeconds = ByteUtilities.getInt(data, 6) & 0xFFFFFFFFL;
				return data;
			}
			return AMPSAccess.AMPS_ERROR_PAYLOAD;
		}
		public ObservableObject<Boolean> getModuleAvailability(){
			return available;
		}

		public boolean isAvailable() {
			return available.isTrue();
		}

		public Map<String,Object> getStatusRecord(){
			Map<String,Object> record = new TreeMap<>();
			record.put("m_available", available.isTrue());
			record.put("slot",slotNum);
			record.put("timeSet",timeSet);
			record.put("type",module.GetModuleType());
			record.put("description", module.GetModuleDescription());
			record.put("bootloader",module.GetBootVersion());
			record.put("firmware",module.GetFWVersion());
			// uptimeSeconds stays -1 until a tickle has gone through.
			record.put("uptimeSec", ISO8601Date.toPeriodString(TimeUnit.SECONDS.toMillis(uptimeSeconds)));
			Map<String,Object> portsMap = new TreeMap<>();
			// The TreeMap sorts keys as strings, so "port-10" comes before "port-2".
			ports.entrySet().stream().forEach(e->portsMap.put(String.format("port-%d", e.getKey()), e.getValue().getStatusRecord()));
			record.put("ports",portsMap);
			return record;
		}
	}
	@FunctionalInterface
	public interface Formatter{
		String format(Object value);
	}
}
