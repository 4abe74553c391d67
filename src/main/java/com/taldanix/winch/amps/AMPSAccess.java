package com.taldanix.winch.amps;

import com.taldanix.logging.Logger;
import com.taldanix.regulus.MapToJSON;
import com.taldanix.regulus.amps.AMPSCmd;
import com.taldanix.regulus.amps.AMPSCmdResponse;
import com.taldanix.regulus.amps.AMPSCommsResponse;
import com.taldanix.regulus.amps.AMPSDomain;
import com.taldanix.regulus.amps.AMPSManager;
import com.taldanix.regulus.amps.AMPSModule;
import com.taldanix.regulus.services.Service;
import com.taldanix.util.ByteUtilities;
import com.taldanix.util.ISO8601Date;
import com.taldanix.util.ObservableObject;
import com.taldanix.winch.services.RegCache;
import com.taldanix.winch.services.Val;
import com.taldanix.winch.services.WinchException;
import com.taldanix.winch.services.WinchPortField;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Represents a connection to the AMPS, providing methods to read and write fields
 * on Winch devices.
 * Each AMPSAccess object is tied to the Winch PDC module and its Winch Controller
 * port on a specific amps domain.
 * It offloads the details of CAN addresses, ports, and fields to a single location,
 * so callers don't have to worry about getting that right.
 * Field reads and writes report failures as WinchExceptions.
 */
public class AMPSAccess
  {

  public class Address
    {
    public final String domainName;
    public final int moduleAddress;
    public final int portAddress;
    public final int portID;
    public final boolean typical;
    public final AMPSDomain domain;

    public Address(AMPSDomain domain, String domainName, int moduleAddress, int portAddress, int portType,
                   boolean typical)
      {
      this.domain = domain;
      this.domainName = domainName;
      this.moduleAddress = moduleAddress;
      this.portAddress = portAddress;
      this.portID = portType;
      this.typical = typical;
      }

    @Override
    public String toString()
      {
      return toString(false);
      }

    public String toString(boolean forceDisplay)
      {
      StringBuilder sb = new StringBuilder();
      // Typical addresses render as an empty string unless forced, so routine log lines for the
      // normal winch port stay short.
      if (!typical || forceDisplay)
        {
        sb.append("domain=").append(domainName)
          .append(" canNode=").append(domain.GetPDCAddress())
          .append(" module=").append(moduleAddress)
          .append(" portIndex=").append(portAddress)
          .append(" port=0x").append(Integer.toUnsignedString(portID, 16));
        }
      return sb.toString();
      }

    }

  public Address buildAddress(AMPSDomain domain, String domainName, int moduleAddress, int portAddress,
                              int portType, boolean typical)
    {
    return new Address(domain, domainName, moduleAddress, portAddress, portType, typical);
    }

  private final Service parent;
  private final AMPSManager ampsManager;
  private final ScheduledExecutorService schedular;
  private final Address winchPDCAddress;

  public AMPSAccess(Service parent, AMPSManager ampsManager, AMPSDomain ampsDomain,
                    ScheduledExecutorService schedular)
    throws WinchException, IllegalArgumentException
    {
    this.parent = Val.notNull(parent, "parent");
    this.ampsManager = Val.notNull(ampsManager, "ampsManager");
    this.schedular = schedular;
    // Make sure a domain was given.
    String domainName = Val.notNull(ampsDomain, "ampsDomain").GetDomainName();
    //  Find the PDC module
    AMPSModule foundModule = null;
    for (AMPSModule module : ampsDomain.GetModules())
      {
      // The first module of the PDC winch type is used, and any later ones are ignored.
      if (module.GetModuleType() == AMPSPorts.WinchDeviceIndentifiers.PDCWinch.type)
        {
        foundModule = module;
        break;
        }
      }
    if (foundModule == null)
      {
    throw new IllegalArgumentException(domainName + " does not have a module of type "
                               + AMPSPorts.WinchDeviceIndentifiers.PDCWinch.toString());
      }

    int moduleAddress = foundModule.GetModuleAddress();
    // Check if the module has the winch controller on it.
    Address discoveryAddress = new Address(ampsDomain, domainName, moduleAddress, 0, 0, false);
    // The discovery address uses port 0 to read module-level fields. It is marked not typical so
    // its details always appear in log text.
    int numPorts = readIntField(discoveryAddress, 0x0C); // number of ports present
    // A count of zero or less is rejected here, before any dump is requested.
    if (numPorts < 1)
      {
      throw new IllegalArgumentException(domainName + " module " + moduleAddress
                                   + " has " + numPorts + " ports");
      }
    // This goes through parsePortDumpNCResult, so construction fails with INTERNAL_BAD_PARAMETER
    // unless 0x0D resolves through WinchPortField.fromIndex.
    int[] ports = readIntFields(discoveryAddress, 0x0D, numPorts); // port types, starting with the first port
    int portIndex = 0;
    // Check which port is for the Winch
    parent.inform("Checking for Winch PDC address");
    boolean foundWinchDevice = false;
    // The first port whose type matches wins.
    for (portIndex = 0; portIndex < ports.length; portIndex++)
      {
      if (ports[portIndex] == AMPSPorts.WinchAmpsPorts.WinchController.portID)
        {
        parent.inform("Port index " + portIndex + " port address 0x"
                      + Integer.toUnsignedString(ports[portIndex], 16));
        foundWinchDevice = true;
        break;
        }
      }
    if (!foundWinchDevice)
      {
      throw new IllegalArgumentException("Didn't find Winch Controller Port during initialization in: "
                                   + domainName + " module " + moduleAddress + " does not contain port type 0x"
                                   + Integer.toUnsignedString(AMPSPorts.WinchAmpsPorts.WinchController.portID, 16));
      }
    // Port addresses are 1-based while the type list is 0-based, so a Winch Controller found at
    // ports[2] is addressed as port 3.
    winchPDCAddress = new Address(ampsDomain, domainName, moduleAddress, portIndex + 1, ports[portIndex], true);
    // The listener is registered only after winchPDCAddress is set, because handleModuleUpdates
    // dereferences it. The modules field initializer has already run by this point.
    modules.addListener(this::handleModuleUpdates); // listen for module changes to
                                                    // enumerate
    parent.inform("Address domain: " + winchPDCAddress.toString(true));
    }
    /**
     * Entries are only ever added or flipped between available and unavailable, never removed. A
     * slot seen once therefore stays in the map.
     */
    Map<Integer, AbstractMap.SimpleEntry<AMPSModule, Boolean>> moduleMap = new HashMap<>();
    CopyOnWriteArrayList<Consumer<Map<Integer, AbstractMap.SimpleEntry<AMPSModule, Boolean>>>> moduleStateCallback =
            new CopyOnWriteArrayList<>();
  /**
   * This single zero-length array is returned for every tickle failure, so callers can test for it
   * by identity or by a length of 0.
   */
  public static final byte[] AMPS_ERROR_PAYLOAD = new byte[0];
  /**
   * Tickles the module slot given to this method. Returns a byte[] of the
   * payload.
   *
   * @param slotNum
   * @return
   */
  public byte[] tickle(int slotNum)
    {
      AMPSDomain domain = winchPDCAddress.domain;
      parent.inform("AMPSAccess.tickle()", domain.GetDomainName(), "canNode=", domain.GetPDCAddress(), "slot=", slotNum);
      // module tickle command
      AMPSCmd command = new AMPSCmd(1, 3, domain.GetPDCAddress(), slotNum);
      AMPSCommsResponse response = ampsManager.SendAMPSCommand(command);
      // A send failure and a missing acknowledgement both yield the same empty payload. Only the
      // log level tells them apart.
      if (response.getResultStatus() != AMPSCommsResponse.Status.SEND_OK) 
        {
          parent.severe("AMPSAccess.tickle()", "response error status=", response.getResultStatus(), command);
          return AMPS_ERROR_PAYLOAD;
        }
      AMPSCmdResponse parsed = new AMPSCmdResponse(ampsManager, command, response);
      if (!parsed.IsCmdAcked()) 
        {
          parent.warn("AMPSAccess.tickle()","!parsed.IsCmdAcked()",command);
          return AMPS_ERROR_PAYLOAD;
        }
    // The uptime is taken as an unsigned 32-bit value at data offset 4. The mask keeps values of
    // 2^31 and above positive, so 0xFFFFFFFF gives 4294967295 seconds.
    long uptimeSeconds = ByteUtilities.getInt(response.GetData(), 4) & 0xffffffffL;
    parent.note(() -> "AMPSAccess.tickle()", "module", slotNum,
            ByteUtilities.toHexString(response.getPayload()), "uptime",
            ISO8601Date.toPeriodString(TimeUnit.SECONDS.toMillis(uptimeSeconds)));
    return response.getPayload();
    }
  /*
   * With any amps module list change, marks advertised modules as available and
   * dropped ones as unavailable, forcing a domain status when a module is not recognized.
   * At the end, it provides the ModuleState map to all who registered it for updates.
   */
  CompletableFuture<?> domainStatusTask = null;
  public void handleModuleUpdates(ObservableObject<Integer[]> oo, Integer[] current, Integer[] update)
    {
    Set<Integer> advertisedSet = new HashSet<>(Arrays.asList(update));
    Set<Integer> currentSet = new HashSet<>(Arrays.asList(current));
    
    advertisedSet.forEach((slotNum)->
      {
      AMPSModule module = winchPDCAddress.domain.GetModule(slotNum);
      if (module != null) 
        {
          moduleMap.put(slotNum, new AbstractMap.SimpleEntry<>(module, Boolean.TRUE));
        }
      else
        {
          parent.warn(() -> "handleModuleUpdates", winchPDCAddress.domain.GetDomainInformation(), "does not recognize module", slotNum, "forcing domain status again");
           // At most one forced DoStatus runs at a time. If one is still in progress, this unknown
           // slot only logs. The task runs on the common pool, not on the scheduler.
           if (domainStatusTask==null || domainStatusTask.isDone()) domainStatusTask = CompletableFuture.runAsync(()->getDomain().DoStatus());
        }
      });
    // After removeAll, currentSet holds only the dropped slots. For example, current {1,2,3} and
    // update {2,3} leave {1}, and an empty update leaves them all. If every current slot is
    // re-advertised, the set is empty and nothing is marked.
    currentSet.removeAll(advertisedSet);
    if (!currentSet.isEmpty())
      {
        parent.note(() -> Logger.hereMethod(), "available:", advertisedSet, "removing:", currentSet);
        currentSet.stream()
                .map((slotNum)->
                  {
                  parent.note(() -> Logger.hereMethod(), "removing slot:", slotNum);
                  return slotNum;
                  })
                .forEachOrdered((slotNum)->
                  {
                  AMPSModule module = winchPDCAddress.domain.GetModule(slotNum);
                  // Only slots already in the map are marked unavailable. A dropped slot that was
                  // never recognized is not added.
                  if ((module != null) && moduleMap.containsKey(slotNum))
                    {
                    moduleMap.put(slotNum, new AbstractMap.SimpleEntry<>(module, Boolean.FALSE));
                    }
                });
      }
    if (!moduleStateCallback.isEmpty())
      {
      moduleStateCallback.stream().forEach((handler)->
        {
        // Each handler runs separately on the scheduler. It receives a read-only view of the live
        // map rather than a snapshot, so later updates show through it.
        CompletableFuture.runAsync(() -> handler.accept(Collections.unmodifiableMap(moduleMap)), schedular);
        });
      }
    parent.note(() -> "ampsAccess:", printModules());
    }
    /**
     * This stays true after a module drops, because dropped slots are flagged, not removed. Check
     * the Boolean in the map for current availability.
     */
    public boolean isEnumerated(int slotNum)
    {
      return moduleMap.containsKey(slotNum);
    }
    public void addModuleStateHandler(Consumer<Map<Integer, AbstractMap.SimpleEntry<AMPSModule, Boolean>>> handler)
    {
      moduleStateCallback.add(handler);
    }
    public void removeModuleStateHandler(Consumer<Map<Integer, AbstractMap.SimpleEntry<AMPSModule, Boolean>>> handler)
    {
      moduleStateCallback.remove(handler);
    }
    public String printModules()
    {
      StringBuilder sb = new StringBuilder();
      moduleMap.entrySet().stream()
              .forEach((e)->sb.append("\nslot:")
                              .append(e.getKey())
                              .append(" ")
                              .append(MapToJSON.mapToJSON(e.getValue().getKey().getStatusRecord()))
                              .append(" available:")
                              .append(e.getValue().getValue())
                              .append("\n"));
      return sb.toString();
    }
  /*
   * The current list of modules reported by the amps domain.
   */
  ObservableObject<Integer[]> modules = new ObservableObject<>(new Integer[0]);

  public ObservableObject<Integer[]> getModuleObservable()
    {
    return modules;
    }
  /*
   * Keeps track of enumerator, which may take time and needs to be
   * wrapped in a completablefuture
   */
  CompletableFuture<?> enumerating = null;

  /**
   * Reads the module list from the PDC address and makes it available as a
   * list.
   */
  public void enumerateModules()
    {
    String methodName = "enumerateModules";
    // A call made while an enumeration is still running returns without queuing another.
    if (enumerating != null && !enumerating.isDone())
      {
      parent.note(() -> methodName, "module enumeration still active");
      return;
      }
    enumerating = CompletableFuture.runAsync(() ->
      {
      // module enumeration command
      AMPSCmd myCmd = new AMPSCmd(0, 96, winchPDCAddress.domain.GetPDCAddress());
      AMPSCommsResponse response = ampsManager.SendAMPSCommand(myCmd);
      Integer[] modulesRead = extractModules(new AMPSCmdResponse(ampsManager, myCmd, response));
      parent.note(() -> methodName, "enumerated modules:", Arrays.toString(modulesRead));
      parent.note(() -> methodName, winchPDCAddress.toString(true));
      // Setting the observable fires handleModuleUpdates with the previous and the new slot lists.
      this.modules.set(modulesRead);
      }, schedular);
    }

  /**
   * Parses an amps enumeration response to see if it was acked, and if so, pull the module
   * list from it.
   * @param resp
   * @return 
   */
  protected Integer[] extractModules(AMPSCmdResponse resp)
    {
    // A null or unacknowledged response yields an empty list. handleModuleUpdates then treats
    // every previously known slot as dropped.
    if ( (resp == null) || !resp.IsCmdAcked()) { return new Integer[0]; }
    return Arrays.stream(resp.GetEnumeratedModuleList()).boxed().toArray(Integer[]::new);
    }
  
  /** Format communication information -AFTER- construction. 
   * 
   * @return 
   */
  @Override
  public String toString()
    {
    StringBuilder result = new StringBuilder();
    
    result.append("domain ").append(winchPDCAddress.domainName);
    // The domain is looked up by name on each call, so availability reflects the manager's current
    // state, not the cached domain.
    AMPSDomain domain = ampsManager.GetDomain(winchPDCAddress.domainName);
    if ((domain==null) || !domain.IsAvailable())
      {
      result.append(" (not available)");
      }
    
    result.append(" module ").append(winchPDCAddress.moduleAddress);
    AMPSModule module = (domain==null) ? null : domain.GetModule(winchPDCAddress.moduleAddress);
    if ((module==null) || !module.IsAvailable())
      {
      result.append(" (not available)");
      }
    
    result.append(" port ").append(winchPDCAddress.portAddress);
    
    return result.toString();
    }
  
  /** Get Details related to amps connection. 
   * 
   * Overwrite's existing definitions, if they occur.
   * 
   * @param map 
   */
  public void addStatusInformation(Map<String,Object> map)
    {
    map.put("domain",      winchPDCAddress.domainName);
    map.put("module",      winchPDCAddress.moduleAddress);
    map.put("portIndex",   winchPDCAddress.portAddress);
    map.put("port",        Integer.toUnsignedString(winchPDCAddress.portID, 16));
    }
  
  /**
   * Reads the declared field, returning an int of the field.
   *
   * @param field
   * @return
   * @throws WinchException
   */
  public int readIntField(WinchPortField field) throws WinchException
    {
    int fieldNum = Val.notNull(field, "field").index;
    return readIntField(fieldNum);
    }

  /**
   * Both readIntField overloads are synchronized, so reads on this instance go out one at a time.
   */
  private synchronized int readIntField(int fieldNum) throws WinchException
    {
    String methodName = "readIntField";
    return parseReadPortFieldResult(winchPDCAddress, fieldNum, readPortField(winchPDCAddress, fieldNum, false),
                                    "readIntField");
    }

  private String readPortField(Address address, int fieldNum, boolean isFloat)
    {
    return ampsManager.readPortField(address.domainName, address.moduleAddress, address.portAddress, fieldNum, isFloat);
    }

  private synchronized int readIntField(Address address, int fieldNum) throws WinchException
    {
    String methodName = "readIntField";
    return parseReadPortFieldResult(address, fieldNum, readPortField(address, fieldNum, false), "readIntField");
    }

  private int parseReadPortFieldResult(Address address, int fieldNum, String output, String methodName)
    throws WinchException
    {
    parent.note(() -> methodName + " " + address + " fieldNum="
                + WinchPortField.describe(fieldNum) + " returned " + output);
    // The error check comes before the hex check. Any reply containing "Error" is an execution
    // error, even one that also carries data.
    if (output.contains("Error"))
      { // there was an error
      throw new WinchException(WinchException.Subtype.EXECUTION_ERROR, output);
      }
    if (output.toLowerCase().startsWith("0x"))
      { // we have data
      try
        {
        // The hex is parsed as unsigned, so replies up to 0xFFFFFFFF are accepted. Values above
        // 0x7FFFFFFF come back negative; for example "0xFFFFFFFF" returns -1.
        int result = Integer.parseUnsignedInt(output.substring(2), 16);
        return result;
        }
      catch (NumberFormatException nfx)
        { // not a valid hex number
        throw new WinchException(WinchException.Subtype.UNEXPECTED_FORMAT, "Failed to convert CAN response", nfx);
        }
      }
    throw new WinchException(WinchException.Subtype.UNEXPECTED_FORMAT, output);
    }

  /**
   * Reads a collection of fields in a single operation and returns a RegCache
   * object of the values. Note that the fields must be in sequence, and cannot
   * overlap groups. Only ints can be read these ways.
   *
   * @param groupField
   * @return
   * @throws WinchException
   */
  public synchronized RegCache readFieldGroup(WinchPortField groupField) throws WinchException
    {
    // Only group reads check domain availability before sending.
    if (!domainAvailable())
      {
      throw new WinchException(WinchException.Subtype.DOMAIN_NOT_AVAILABLE, "domain not available to readFieldGroup");
      }
    return readFieldGroup(winchPDCAddress, groupField);
    }

  private synchronized RegCache readFieldGroup(Address address, WinchPortField groupField) throws WinchException
    {
    String methodName = "readFieldGroup";
    RegCache result = new RegCache();
    // An empty group returns an empty cache without a device round trip.
    if (Val.notNull(groupField, "groupField cannot be null").group.length == 0)
      {
      return result;
      }
    int[] outputs = parsePortDumpNCResult(portDumpNC(address, groupField.index, groupField.group.length), address,
                                          groupField.index, groupField.group.length, "readFieldGroup");
    // One timestamp, taken after the dump returns, is shared by every reading in the group.
    long now = System.nanoTime();
    // parsePortDumpNCResult only returns exactly group.length values, so both bounds are equal
    // here.
    int maxIdx = Math.min(groupField.group.length, outputs.length);
    for (int idx = 0; idx < maxIdx; idx++)
      {
      try
        {
        // A NullPointerException while recording one index skips only that reading. The rest of
        // the group is still cached.
        result.put(new RegCache.Reading(groupField.group[idx], outputs[idx], now));
        }
      catch (NullPointerException ex)
        {
        parent.note("readFieldGroup: Ignoring readGroupField idx: " + idx);
        }
      }
    return result;
    }

  /**
   * Performs the portDumpNC command, which reads a consecutive set of register
   * values from the port. The response is comma delimited.
   */
  private String portDumpNC(Address address, int startField, int numFieldsToRead) throws WinchException
    {
    parent.note(() -> Logger.hereMethod(), address.toString(true), "startField", startField,
                "numFieldsToRead", numFieldsToRead);
    try
      {
      return ampsManager.portDumpNC(address.domainName, address.moduleAddress, address.portAddress, startField,
                                    numFieldsToRead);
      }
    catch (IllegalArgumentException | NullPointerException ex)
      {
      throw new WinchException(WinchException.Subtype.INTERNAL_BAD_PARAMETER, ex.getMessage(), ex);
      }
    catch (Exception ex)
      {
      throw new WinchException(WinchException.Subtype.RETHROWN_EXCEPTION, ex.getMessage(), ex);
      }
    }

  private int[] portDumpNC(Address address, int portAddress, int startField, int numFieldsToRead)
    throws WinchException
    {
    try
      {
      return ampsManager.portDumpNCData(address.domainName, address.moduleAddress, portAddress, startField,
                                        numFieldsToRead);
      }
    catch (IllegalArgumentException | NullPointerException ex)
      {
      throw new WinchException(WinchException.Subtype.INTERNAL_BAD_PARAMETER, ex.getMessage(), ex);
      }
    catch (Exception ex)
      {
      throw new WinchException(WinchException.Subtype.RETHROWN_EXCEPTION, ex.getMessage(), ex);
      }
    }

  /**
   * Reads a range of ints as defined by a pair of WinchFields.
   *
   * @param firstField
   * @param lastField
   * @return
   * @throws WinchException
   */
  public synchronized int[] readIntFields(WinchPortField firstField, WinchPortField lastField) throws WinchException
    {
    // Reversed arguments are swapped so the count stays positive. Fields with indices 5 and 3 read
    // 3, 4 and 5, which is a count of 3.
    if (Val.notNull(firstField, "firstField").index > Val.notNull(lastField, "lastField").index)
      {
      WinchPortField temp = firstField;
      firstField = lastField;
      lastField = temp;
      }
    return readIntFields(winchPDCAddress, firstField.index, lastField.index - firstField.index + 1);
    }

  private synchronized int[] readIntFields(Address address, int firstField, int numFields) throws WinchException
    {
    String methodName = "readIntFields";
    return parsePortDumpNCResult(portDumpNC(address, firstField, numFields), address, firstField, numFields,
                                 "readIntFields");
    }

  private int[] parsePortDumpNCResult(String readResult, Address address, int fieldNum, int numExpected,
                                      String methodName) throws WinchException
    {
    // The start field must map to a known WinchPortField even when the caller passes a raw index.
    WinchPortField wpf = WinchPortField.fromIndex(fieldNum);
    if (wpf == null)
      {
      throw new WinchException(WinchException.Subtype.INTERNAL_BAD_PARAMETER, fieldNum + " is not a known field");
      }
    String preamble = methodName + " " + address + " fieldNum=" + wpf.describe() + " for " + numExpected + " ports";

    if (readResult.contains("Error"))
      {
      String message = preamble + " returned an error: " + readResult;
      parent.severe(methodName + ": " + message);
      throw new WinchException(WinchException.Subtype.EXECUTION_ERROR, message);
      }
    // A reply must begin with "Hex:" in any case, followed by comma-separated hex values. The
    // count must match exactly, otherwise the reply is an unexpected format. For example, "Hex:1A,
    // 2B" with 2 expected gives {0x1A, 0x2B}, since each value is trimmed.
    if (readResult.regionMatches(true, 0, "Hex:", 0, "Hex:".length()))
      { // some results
      parent.note(() -> preamble + " returned " + readResult);
      String[] split = readResult.substring("Hex:".length()).split("[,]");
      if (split.length == numExpected)
        {
        int[] result = new int[numExpected];
        for (int idx = 0; idx < numExpected; idx++)
          {
          try
            {
            result[idx] = Integer.parseUnsignedInt(split[idx].trim(), 16);
            }
          catch (NumberFormatException nfx)
            {
            String message = preamble + ": Failed to convert " + split[idx] + " to integer";
            parent.severe(methodName, message);
            throw new WinchException(WinchException.Subtype.UNEXPECTED_FORMAT, message, nfx);
            }
          }
        return result;
        }
      }
    String message = preamble + " returned an unexpected result: " + readResult;
    parent.severe(message);
    throw new WinchException(WinchException.Subtype.UNEXPECTED_FORMAT, message);

    }

  /**
   * Writes an int value to a field.
   *
   * @param field
   * @param value
   * @return
   * @throws WinchException
   */
  public int writeIntField(WinchPortField field, int value) throws WinchException
    {
    String methodName = "writeIntField";
    // The write reply is parsed like a read, so the returned value is what the device reports back
    // after the write.
    return parseReadPortFieldResult(winchPDCAddress, field.index, writePortFieldNumbers(winchPDCAddress, field.index, value),
                                    "writeIntField with value=" + field.format(value));
    }

  private String writePortFieldNumbers(Address address, int startField, Number... values)
    {
    return ampsManager.writePortFieldNumbers(address.domainName, address.moduleAddress, address.portAddress, startField,
                                             values);
    }

  private String writePortFieldNumbers(String domainName, int moduleAddress, int portAddress, int startField,
                                       Number... values)
    {
    return ampsManager.writePortFieldNumbers(domainName, moduleAddress, portAddress, startField, values);
    }

  /**
   * Write an integer value to a location, and then read it back to make sure it
   * was successful. If a readable field reads back a different value, throws a
   * WinchException with message
   * "Attempted to write " + field.describe() + " with value " + value + ", but
   * read back " + result;
   *
   * @param field
   * @param value
   * @throws WinchException
   */
  public void writeIntFieldChecked(WinchPortField field, int value) throws WinchException
    {
    parent.note(() -> Logger.hereMethod(), field, value);

    int result = writeIntField(Val.notNull(field, "field"), value);
    // A mismatch fails only for readable fields. For write-only fields the reply value is not
    // compared.
    if ((result != value) && field.rwState.readable)
      {
      throw new WinchException(WinchException.Subtype.READBACK_ERROR, "Attempted to write " + field.describe()
                                                 + " with value " + value + ", but read back " + result);
      }
    }

  /**
   * get the domain currently assigned to this AMPSAccess.
   *
   * @return
   */
  public AMPSDomain getDomain()
    {
    return winchPDCAddress.domain;
    }

  public boolean domainAvailable()
    {
    return getDomain().IsAvailable();
    }

  }
