package com.taldanix.winch.services;

import com.taldanix.alarms.Regulus32AlarmTypeIds;
import com.taldanix.commandmanifest.UsedByPilots;
import com.taldanix.logging.Logger;
import com.taldanix.math.LLT;
import com.taldanix.regulus.devices.Device;
import com.taldanix.regulus.devices.WGDevice;
import com.taldanix.regulus.services.LocationService;
import com.taldanix.regulus.services.Scriptable;
import com.taldanix.regulus.services.ServiceState;
import com.taldanix.regulus.services.StartWhen;
import com.taldanix.util.ByteUtilities;
import com.taldanix.util.Dependency;
import com.taldanix.util.JSON2POJO;
import com.taldanix.util.ObservableObject;
import com.taldanix.util.StringUtilities;
import com.taldanix.winch.amps.AMPSAccess;
import com.taldanix.winch.amps.AMPSAccessForWinch;
import com.taldanix.winch.amps.AMPSPorts;
import com.taldanix.winch.amps.PressureAndTemperature_0x600A_0000;
import com.taldanix.winch.amps.SerialConfiguration;
import com.taldanix.winch.amps.SinkerModemAggregator_0x6010_2100;
import com.taldanix.winch.amps.WinchModemAggregator_0x6010_2000;
import com.taldanix.winch.web.WinchWSEndpoint;
import com.taldanix.winch.web.WinchWebStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Winch device exposed to scripts as "winch". It powers and configures the PDC sinker modules,
 * calibrates the sinker's pressure and temperature sensor and feeds the winch web status page.
 */
@WGDevice
@Scriptable("winch")
public class WinchDevice extends Device implements WinchWSEndpoint.ServerOperations {

   @Dependency
   @StartWhen(ServiceState.Running)
   LocationService location;

   private LogToDisk winchLog;

   private final AtomicReference<AMPSAccess> ampsAccess = new AtomicReference<>();
   protected final AtomicReference<AMPSAccessForWinch> ampsAccessForWinch = new AtomicReference<>();

   private ObservableObject<String> xpPortName = new ObservableObject<>("T1", new BlankValidator("xpPortName", "T1", this));

   /**
    * These four serial values are the plugin's stored user serial configuration.
    * configureAggregator builds a SerialConfiguration from them and pushes it to the sinker modem
    * when the modem's copy differs.
    */
   private ObservableObject<Integer> baudRate = new ObservableObject<>(9600);
   private ObservableObject<Integer> stopBits = new ObservableObject<>(SerialConfiguration.StopBitsInfo.OneStopBit.value);
   private ObservableObject<Integer> dataSizeAndParityType = new ObservableObject<>(SerialConfiguration.Parity.NoParity.firmwareType);
   private ObservableObject<Integer> parityType = new ObservableObject<>(SerialConfiguration.DataSize.EightBits.firmwareType);

   private final ObservableObject<Boolean> thinLinePowerState = new ObservableObject<>(false);
   private final ObservableObject<Boolean> pdcSinkerAvailable = new ObservableObject<>(false);
   private final ObservableObject<Boolean> sinkerPayloadPowerState = new ObservableObject<>(false);

   private WinchWebStatus winchWebStatus = new WinchWebStatus(this);

   private ObservableObject<Boolean> depthSensorRequired = new ObservableObject<>(false);
   private ObservableObject<Boolean> autoPowerOnThinLine = new ObservableObject<>(false);
   private ObservableObject<Boolean> autoPowerOnSinkerPayload = new ObservableObject<>(false);

   private final ObservableObject<DepthUpdate> lastDepthUpdate = new ObservableObject<>(new DepthUpdate());
   private final AtomicReference<WinchModelConfig> winchModel = new AtomicReference<>();

   // Requested state of the sinker payload power port, applied on the next module enumeration.
   volatile boolean enableSinkerPowerPort = false;

   public ObservableObject<Boolean> debugSinker = new ObservableObject<>(Boolean.FALSE);

   /**
    * Only records the preference. It is acted on in postSinkerEnumerationActions, after the next
    * sinker enumeration.
    */
   public String autoPowerOnSinkerPayload(boolean autoPowerOn)  {
      String methodName = "autoPowerOnSinkerPayload";

      inform(methodName, methodName + " autoPowerOn=" + autoPowerOn);
      autoPowerOnSinkerPayload.set(autoPowerOn);

      String result = "Auto Power On Sinker Payload = " + autoPowerOnSinkerPayload;
      return result;
   }

   public String getSinkerPayloadStateAndAutoPowerOn() {
      return "Sinker Payload is " + (sinkerPayloadPowerState.get() ? "ON" : "OFF") + " and will " + (autoPowerOnSinkerPayload.get() ? "" : "not") + " auto power on during Sinker power on";
   }

   @UsedByPilots(label = "Get Sinker Payload Port State", tooltip = "Get Sinker Payload Port State", expert = false)
   public String getSinkerPayloadPowerState() {
      return "Sinker Payload is " + (sinkerPayloadPowerState.get() ? "ON" : "OFF");
   }


   /**
    * The port is not switched here. The flag is set first and then enumeration is requested,
    * because enumeration applies enableSinkerPowerPort. The power state may still read OFF when
    * this returns.
    */
   public String powerOnSinkerPayload() throws WinchException {
      String methodName = "powerOnSinkerPayload";
      verifyStartedAndAccessible(methodName);

      // Already on and sinker missing are reported as text rather than thrown, so scripted callers
      // and auto power on see no error.
      if (sinkerPayloadPowerState.get()) return "Sinker Payload Port was already on";
      if (!pdcSinkerAvailable.get()) return "PDC Sinker is not available. Unable to power on the Sinker Payload.";

      enableSinkerPowerPort = true;
      ampsAccess.get().enumerateModules();

      return "Powering on sinker payload power port, enableSinkerPowerPort=" + Boolean.toString(enableSinkerPowerPort);
   }

   @UsedByPilots(label = "Sinker Payload Power Off", tooltip = "Power off Sinker payload power port", expert = false)
   public String powerOffSinkerPayload() throws WinchException {
      String methodName = "powerOffSinkerPayload";
      verifyStartedAndAccessible(methodName);

      // The state check comes before the availability check, so a port already off reports that
      // even when the sinker is gone.
      if (!sinkerPayloadPowerState.get()) return "Sinker Payload Port was already off";
      if (!pdcSinkerAvailable.get()) return "Sinker is not available";

      enableSinkerPowerPort = false;
      ampsAccess.get().enumerateModules();

      return "Powering off sinker payload power port, enableSinkerPowerPort=" + Boolean.toString(enableSinkerPowerPort);
   }

   public String setSinkerPTCalibrationOffsets(double P_ref_kPa, double T_ref_C) throws WinchException {
      String methodName = "setSinkerPTCalibrationOffsets";
      verifyStartedAndAccessible(methodName);

      try {
         PressureAndTemperature_0x600A_0000 port = searchForPressTemp(PressureAndTemperature_0x600A_0000.PressAndTempLocation.PDCSinkerExternal);

         // The reading already includes the current offset, so the offset is removed to get the
         // raw value. Otherwise each calibration would stack on the previous one. Example: read
         // 102.0 kPa with offset 1.0 gives raw 101.0. A reference of 101.3 then gives a new offset
         // of 0.3.
         double[] value = port.readPT();
         double[] offset = port.readOffsetPT();

         double P_raw_kPa = value[0] - offset[0];
         double P_offset_kPa = P_ref_kPa - P_raw_kPa;

         double T_raw_C = value[1] - offset[1];
         double T_offset_C = T_ref_C - T_raw_C;

         port.writeOffsetPT(P_offset_kPa, T_offset_C);

      } catch (WinchException ex) {
         throw new WinchException(WinchException.Subtype.MODULE_NOT_AVAILABLE, "Unable to reach the sinker's external pressure and temperate sensor", ex);
      } catch (NullPointerException ex) {
         throw new WinchException(WinchException.Subtype.DOMAIN_NOT_AVAILABLE, "Unable to reach the Winch Regulus domain because the AMPSAccessForWinch was null");
      }

      String result = "OK";
      inform(methodName + ": " + result);
      return result;
   }

   public String resetSinkerPTCalibrationOffsets() throws WinchException {
      String methodName = "resetSinkerPTCalibrationOffsets";
      verifyStartedAndAccessible(methodName);

      try {
         PressureAndTemperature_0x600A_0000 port = searchForPressTemp(PressureAndTemperature_0x600A_0000.PressAndTempLocation.PDCSinkerExternal);

         // Zero offsets make later readPT values equal the raw sensor values.
         double P_offset_kPa = 0;
         double T_offset_C = 0;

         port.writeOffsetPT(P_offset_kPa, T_offset_C);

      } catch (WinchException ex) {
         throw new WinchException(WinchException.Subtype.MODULE_NOT_AVAILABLE, "Unable to reach the sinker's external pressure and temperate sensor", ex);
      } catch (NullPointerException ex) {
         throw new WinchException(WinchException.Subtype.DOMAIN_NOT_AVAILABLE, "Unable to reach the Winch Regulus domain because the AMPSAccessForWinch was null");
      }

      String result = "OK";
      inform(methodName + ": " + result);
      return result;
   }

   // Returns human-readable string with the PT calibration offsets
   // and the PT sensor measurements, and the surface weather PT
   // measurements
   public String getSinkerPTCalibrationOffsets() throws WinchException {
      String methodName = "getSinkerPTCalibrationOffsets";
      verifyStartedAndAccessible(methodName);

      // This buffer first collects the weather response body, or the masked IOException text. It
      // is appended to the log line but never to the returned result.
      StringBuilder buffer = new StringBuilder();

      double sensor_P_kPa;
      double sensor_T_C;
      double offset_P_kPa;
      double offset_T_C;
      double surface_P_kPa;
      double surface_T_C;

      try {
         PressureAndTemperature_0x600A_0000 port = searchForPressTemp(PressureAndTemperature_0x600A_0000.PressAndTempLocation.PDCSinkerExternal);

         double[] value = port.readPT();
         sensor_P_kPa = value[0];
         sensor_T_C = value[1];

         double[] offset = port.readOffsetPT();
         offset_P_kPa = offset[0];
         offset_T_C = offset[1];

         // Get surface PT from OpenWeatherMap
         ObservableObject<LLT> gpsLoc = location.getLocation();
         double lat = gpsLoc.get().getLatitude();
         double lon = gpsLoc.get().getLongitude();

         // The surface values stay NaN when the request fails, and the result then prints them as
         // "NaN". A failed request is not an error for this method.
         surface_P_kPa = Double.NaN;
         surface_T_C = Double.NaN;

         try {
            // The same limit applies to connect and to read, so a call can block for about 5 s on
            // each.
            int timeout_ms = 5000;
            URL url = new URL(String.format("https://api.openweathermap.org/data/2.5/weather?lat=%f&lon=%f&appid=YOUR_OPENWEATHERMAP_API_KEY", lat, lon));
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(timeout_ms);
            conn.setReadTimeout(timeout_ms);
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line;
            while ((line = br.readLine()) != null) {
               buffer.append(line);
            }
            br.close();

            HashMap<String, Object> temp;
            HashMap<String, Object> root = (HashMap<String, Object>) new JSON2POJO().readPOJO(new StringReader(buffer.toString()));
            temp = (HashMap) root.get("main");
            // The service reports pressure in hPa, so dividing by 10 gives kPa: 1013 hPa is 101.3
            // kPa.
            surface_P_kPa = ((Short)temp.get("pressure")) / (double)10.0; // hPa
            // Kelvin to Celsius: 288.15 K becomes 15.0 C.
            surface_T_C = (Double)temp.get("temp") - 273.15; // K

         } catch (IOException e) {
            // The exception text may contain the request URL; keep the API key out of the log
            buffer.append(e.toString().replaceAll("appid=[^&\\s]*", "appid=***"));
         }
      } catch (WinchException ex) {
         throw new WinchException(WinchException.Subtype.MODULE_NOT_AVAILABLE, "Unable to reach the sinker's external pressure and temperate sensor", ex);
      } catch (NullPointerException ex) {
         throw new WinchException(WinchException.Subtype.DOMAIN_NOT_AVAILABLE, "Unable to reach the Winch Regulus domain because the AMPSAccessForWinch was null");
      }

      String result = String.format("Offset P = %.2f kPa | Offset T = %.1f C | Sensor P = %.2f kPa | Sensor T = %.1f C | Surface P = %.2f kPa | Surface T = %.1f C", offset_P_kPa, offset_T_C, sensor_P_kPa, sensor_T_C, surface_P_kPa, surface_T_C);
      inform(methodName + ": " + result + buffer.toString());
      return result;
   }

   /**
    * The response arrives as a hex string with two characters per byte, so the offsets count
    * characters. A string shorter than 24 characters throws from substring. TickleModule's
    * catch-all turns that into false.
    */
   private boolean TickleModuleValidator(AMPSPorts.WinchDeviceIndentifiers id, String out) {

      if (!StringUtilities.isBlank(out) && !StringUtilities.isEmpty(out)) {
         // The hex response holds the little-endian module uptime at offset 12
         // and the little-endian module status flags at offset 20.
         long uptime = Integer.toUnsignedLong(Integer.reverseBytes(Integer.parseUnsignedInt(out.substring(12, 20), 16))); // offset 12

         short modStatus = Short.reverseBytes(Short.parseShort(out.substring(20, 24), 16)); // offset 20

         boolean crcValid = AMPSAccessForWinch.testBit(6, modStatus);
         boolean bootloaderActive = AMPSAccessForWinch.testBit(5, modStatus);
         boolean dataPending = AMPSAccessForWinch.testBit(4, modStatus);
         boolean criticalErrorPending = AMPSAccessForWinch.testBit(3, modStatus);
         boolean errorPending = AMPSAccessForWinch.testBit(2, modStatus);
         boolean warningPending = AMPSAccessForWinch.testBit(1, modStatus);

         inform(Logger.hereMethod(), "uptime(s):", uptime, "crcValid:", crcValid, "bootloaderActive:", bootloaderActive, "dataPending:", dataPending, "criticalErrorPending:", criticalErrorPending, "errorPending:", errorPending, "warningPending:", warningPending);
         // crcValid and dataPending are logged only. A module is rejected for any warning, error,
         // critical error or active bootloader flag, or for zero uptime.
         if (criticalErrorPending || errorPending || warningPending
               || bootloaderActive || uptime <= 0) {
            warn(Logger.hereMethod(), "unable to load module due to some test bits failing", "uptime(s):", uptime, "crcValid:", crcValid, "bootloaderActive:", bootloaderActive, "dataPending:", dataPending, "criticalErrorPending:", criticalErrorPending, "errorPending:", errorPending, "warningPending:", warningPending);
            return false;
         }

         return true;
      }
      return false;
   }

   /**
    * "|=" is used rather than "||" so that every setting is written. The result is true if any set
    * call returned true.
    */
   public boolean updateWebStatus() {
      boolean update = false;
      update |= winchWebStatus.set(WinchWebStatus.Setting.externalDepthM, !lastDepthUpdate.get().isStale() && Double.isFinite(lastDepthUpdate.get().getDepth()) ? StdNumberFormat.metersFmt.format(lastDepthUpdate.get().getDepth()) : "");
      update |= winchWebStatus.set(WinchWebStatus.Setting.autoPowerOnThinLineDisplay, autoPowerOnThinLine.get());
      update |= winchWebStatus.set(WinchWebStatus.Setting.cmdArg_autoPowerOnThinLineArg, autoPowerOnThinLine.get());
      update |= winchWebStatus.set(WinchWebStatus.Setting.thinLinePower, thinLinePowerState.get() ? Device.PowerState.ON.toString() : Device.PowerState.OFF.toString());
      update |= winchWebStatus.set(WinchWebStatus.Setting.cmdArg_rdsRequired, depthSensorRequired.get());
      update |= winchWebStatus.set(WinchWebStatus.Setting.winchSinkerFnd, pdcSinkerAvailable.get());
      // This must follow the earlier externalDepthM set, so that a missing sinker blanks the depth
      // even when a fresh depth update exists.
      if (!pdcSinkerAvailable.get()) {
         update |= winchWebStatus.set(WinchWebStatus.Setting.externalDepthM, "");
         update |= winchWebStatus.set(WinchWebStatus.Setting.cfgUserSerial, "");
      }
      update |= winchWebStatus.set(WinchWebStatus.Setting.payloadPower, sinkerPayloadPowerState.get() ? Device.PowerState.ON.toString() : Device.PowerState.OFF.toString());

      update |= winchWebStatus.setWinchExpansionPort(xpPortName.get());

      update |= winchWebStatus.set(WinchWebStatus.Setting.winchPower, getActualPowerProperty().get());
      update |= winchWebStatus.set(WinchWebStatus.Setting.winchState, state().get());
      update |= winchWebStatus.set(WinchWebStatus.Setting.winchModelLoaded, winchModel.get() != null);
      update |= winchWebStatus.set(WinchWebStatus.Setting.winchFnd, domainAvailable());

      return update;
   }

   /**
    * attemptNumber is zero-based and is shown one-based in the log. Every failure, including
    * exceptions, comes back as false, so the caller sees only "not ready".
    */
   private boolean TickleModule(AMPSPorts.WinchDeviceIndentifiers id, int attemptNumber) {

      try {
         inform("Attempt #" + (attemptNumber + 1) + " to tickle slot " + id.slotNumber);

         // Send tickle command to the module in its slot.
         byte[] response = ampsAccess.get().tickle(id.slotNumber);

         // Verify response
         return response.length == 0 ? false : TickleModuleValidator(id, ByteUtilities.toHexString(response));
      }
      catch(IllegalArgumentException ex) {
         inform("Caught IllegalArgumentException when trying to tickle the " + id.name() + ": " + ex.toString());
      }
      catch (NullPointerException ex) {
         inform("Caught expected NullPointerException when trying to tickle the " + id.name());
      }
      catch (Throwable t) {
         warn(id.name() + " Tickler caught unknown throwable: " + t);
      }

      return false;
   }

   /*
    * Configures the passed SinkerModemAggregator_0x6010_2100 parameter (passed modem)
    * with the user serial configuration stored into winch memory.
    *
    * Also writes the Special Port 0x0042 and the port 0x0013 of the modem.
    *
    * Lastly, this method also reports the write of these two registries as informs.
    */
   protected void configureAggregator(SinkerModemAggregator_0x6010_2100 modem) throws WinchException {
      // Element 7 of the eight fields holds the modem's stored serial configuration word.
      int[] sinkerOutput = modem.ReadPortField(0,8);

      SerialConfiguration pluginUserConfig = new SerialConfiguration (baudRate.get(),
            SerialConfiguration.StopBitsInfo.fromStopBits(stopBits.get()),
            SerialConfiguration.Parity.FromInt(parityType.get()),
            SerialConfiguration.DataSize.FromInt(dataSizeAndParityType.get()));

      inform("Plugin's stored user serial configuration: " + pluginUserConfig.toString());
      SerialConfiguration modemConfig = modem.GetSerialConfig(sinkerOutput[7]);

      // Bit 31 of that word is extracted as 0 or 1. The modem is rewritten when the configuration
      // differs or when that bit is not 1.
      if (!modemConfig.equals(pluginUserConfig) || Integer.compare((sinkerOutput[7] & 0x80000000) >>> 31, 1) != 0 ) {
         inform("Plugin user serial configuration is different from the modem's user serial configuration. Updating the modem." );
         try {
            inform(modem.WriteSerialCommsConfig(pluginUserConfig));
         } catch (WinchException ex) {
            // A failed update of the modem is ignored
         }
      }

      // These port writes run even when the serial update above failed. Their results are only
      // logged.
      int targetResult = modem.writePortDirect(0x42, 0x5555);
      int routeResult = modem.writePortDirect(0x13, 0x00100108);

      inform(Logger.hereMethod(), modem.getClass().getCanonicalName(),
            "targetResult:", "0x" + Integer.toHexString(targetResult),
            "routeResult:", "0x" + Integer.toHexString(routeResult));
   }

   /*
    * Configures the passed WinchModemAggregator_0x6010_2000 parameter (passed modem) by
    * writing the Special Port 0x003C and the port 0x000D of the modem.
    *
    * Unlike the SinkerModemAggregator_0x6010_2100, the user serial configuration on the modem is
    * not changed by this method.
    *
    * Lastly, this method also reports the write of these two registries as informs.
    */
   protected void configureAggregator(WinchModemAggregator_0x6010_2000 modem) throws WinchException {
      int targetResult = modem.writePortDirect(0x003C, 0x5555);
      int routeResult = modem.writePortDirect(0x000D, 0x17042812);

      inform(Logger.hereMethod(), modem.getClass().getCanonicalName(),
            "targetResult:", "0x" + Integer.toHexString(targetResult),
            "routeResult:", "0x" + Integer.toHexString(routeResult));
   }

   /*
    * Sets the debugSinker property when the setDebugSinker maintainer
    * property is set. When set to true, this property prevents the
    * postSinkerEnumerationActions() method from configuring the
    * auxiliary SinkerModemAggregator_0x6010_2100 module.
    */
   public boolean setDebugSinker(boolean b) {
      return debugSinker.set(b);
   }

   /*
    * Gets the debugSinker property when the getDebugSinker maintainer
    * property is requested.
    */
   public boolean getDebugSinker() {
      return debugSinker.isTrue();
   }

   /*
    * Configures the sinker modem with the user serial configuration stored
    * into winch memory (unless debugSinker is set), then powers on the sinker
    * payload if auto power on is enabled.
    */   
   public void postSinkerEnumerationActions() {
      String methodName = "postSinkerEnumerationActions";

      SinkerModemAggregator_0x6010_2100 sinkerModem;

      // Execution continues after this warning. Modem construction below then decides whether
      // anything else happens.
      if(!pdcSinkerAvailable.get()) {
         warn("Unable to execute " + methodName + " if the PDC Sinker is not available.");
      }

      sinkerModem = null;

      try {
         sinkerModem = new SinkerModemAggregator_0x6010_2100(ampsAccessForWinch.get(),
               AMPSPorts.WinchDeviceIndentifiers.PDCSinker);

         // debugSinker skips only the modem configuration. Auto power on below still runs.
         if(debugSinker.isFalse())
            configureAggregator(sinkerModem);

      } catch (WinchException ex) {
         winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, 
               "Winch Error: User Serial from the sinker may not be available. " + ex.subtype + ": " + 
               ex.getMessage());
      }

      try {
         // sinkerModem stays null only if construction threw. A failure in configureAggregator
         // leaves it set, so auto power on is still tried.
         if ((sinkerModem != null) && autoPowerOnSinkerPayload.get()) {
            inform("Auto powering on Sinker Payload ...");
            String out = powerOnSinkerPayload();
            winchLog.reportEventAndLog(Regulus32AlarmTypeIds.WINCH, "Winch: auto power on sinker payload result: " + out);
         }
      } catch (WinchException e) {
         winchLog.reportAlarmAndLog(Regulus32AlarmTypeIds.WINCH, "Winch Error: Failed to auto power on Sinker Payload.");
      }
   }

   /*
    * Optionally logs all the sinker Aggregator 6010 AMPS module
    * configurations and settings. Returns the serialized
    * SerialConfiguration object reconstructed from the stored
    * Aggregator memory register.
    */
   public String getSinkerSerialSetting(boolean printInfo) throws WinchException {

      SinkerModemAggregator_0x6010_2100 saggr;
      SerialConfiguration conf;

      // Only the sinker availability flag is checked here. The winch variant also calls
      // verifyStartedAndAccessible.
      if(!pdcSinkerAvailable.get()) {
         String message = "Unable to execute getSinkerSerialSetting if the PDC Sinker is not available.";
         warn(Logger.hereMethod(), message);
         return message;
      }

      saggr = new SinkerModemAggregator_0x6010_2100(ampsAccessForWinch.get(), AMPSPorts.WinchDeviceIndentifiers.PDCSinker);

      if(printInfo)
         inform(Logger.hereMethod(), saggr.GetAllInfo());

      // Reads field 7 alone, the same serial configuration word that configureAggregator takes
      // from fields 0 to 7.
      conf = saggr.GetSerialConfig(saggr.ReadPortField(7,1)[0]);

      return conf.toString();
   }

   public String powerModem(boolean state) throws WinchException {
      SinkerModemAggregator_0x6010_2100 saggr;

      if(!pdcSinkerAvailable.get()) {
         String message = "Unable to execute getSinkerSerialSetting if the PDC Sinker is not available.";
         warn(Logger.hereMethod(), message);
         return message;
      }

      saggr = new SinkerModemAggregator_0x6010_2100(ampsAccessForWinch.get(), AMPSPorts.WinchDeviceIndentifiers.PDCSinker);

      // Returns the raw TogglePower result as hex for the caller to interpret.
      return "0x" + Integer.toHexString(saggr.TogglePower(state));

   }

   /*
    * Optionally logs all the winch Aggregator 6010 AMPS module
    * configurations and settings. Returns the serialized
    * SerialConfiguration object reconstructed from the stored
    * Aggregator memory register.
    */
   public String getWinchSerialSetting(boolean printInfo) throws WinchException {
      verifyStartedAndAccessible("getWinchSerialSetting");

      WinchModemAggregator_0x6010_2000 saggr;
      SerialConfiguration conf;

      saggr = new WinchModemAggregator_0x6010_2000(ampsAccessForWinch.get(), AMPSPorts.WinchDeviceIndentifiers.PDCWinch);

      if(printInfo)
         inform(Logger.hereMethod(), saggr.GetAllInfo());

      conf = saggr.GetSerialConfig(saggr.ReadPortField(7,1)[0]);

      return conf.toString();
   }
}
