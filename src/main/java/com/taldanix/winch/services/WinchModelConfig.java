package com.taldanix.winch.services;

import com.taldanix.util.MapUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringEscapeUtils;

import static com.taldanix.winch.services.StdNumberFormat.metersFmt;
import static com.taldanix.winch.services.WinchPortField.*;

/**A configuration object for the winch.
 *
 * Models the underlying physical winch hardware, PDC register values, and
 * internal computed values.
 */
public class WinchModelConfig implements Comparable<WinchModelConfig>
{
  // Constants
    
  /** cosine pi/6 radians, needed for some computations */
  public static final double cosPiOver6 = Math.cos(Math.PI/6.0);
  /** Clip number of layers to this value */
  private static final int maxLayersAllowed = 255;
        
  // -- MAP and property testing keys --
  
  /** Map and Test configuration key for cable diameter.  value: [0.0001,1.0]*/
  public static final String cableDiaMParam = "cableDiaM";
  /** Map and Test configuration key for motor/drum ratio denominator.  value: [1,32767]*/
  public static final String mdRatioDenParam = "mdRatioDen";
  /** Map and Test configuration key for motor/drum ratio numerator.  value: [1,32767]*/
  public static final String mdRatioNumParam = "mdRatioNum";
  /** Map and Test configuration key for model code.  value: int*/
  public static final String modelCodeParam = "modelCode";
  /** Map and Test configuration key for model name.  value: String*/
  public static final String modelNameParam = "modelName";
  /** Map and Test configuration key for spool outside diameter.  value: [0.0001,1]*/
  public static final String spoolODMParam = "spoolODM";
  /** Map and Test configuration key for number of layers of cable on the spool.  value: [1,255]*/
  public static final String maxLayersParam = "maxLayers";
  /** Map and Test configuration key for stop collar length.  value: [0.0001,8.0]*/
  public static final String stopCollarLengthMParam = "stopCollarLengthM";
  /** Map and Test configuration key for number of turns per layer of cable on the spool.  value: [0.0625, 255]*/
  public static final String turnsPerLayerParam = "turnsPerLayer";
  /** Map and Test configuration key for reel capacity in meters.*/
  public static final String reelCapacityMParam = "reelCapacityM";
  /** Map and Test configuration key for reel-in torque.*/
  public static final String reelInTorqueParam = "reelInTorque";
  /** Map and Test configuration key for minimum reserve length in meters.*/
  public static final String minReserveLineLengthMParam = "minReserveLineLengthM";

  /** Map and Test configuration key for the minimum keep (working) length in meters.*/
  public static final String minWorkingLengthMParam = "minWorkingLengthM";
  /** Map and Test configuration key for maximum keep (working) in meters.*/
  public static final String maxWorkingLengthMParam = "maxWorkingLengthM";
  /** Map and Test configuration key for minimum segment length in meters.*/
  public static final String segmentLengthMParam = "segmentLengthM";
  /** Map and Test configuration key for the inter segment wait time in seconds.*/
  public static final String i_s_waitParam = "i_s_waitParam";
  
  /** Map and Test configuration key for considered usable line length.*/
  public static final String usableLineLengthNPParam = "usableLineLengthNP";
  /** Map and Test configuration key for current number of line length counts past the reserve.*/
  public static final String usableLineCountsNPParam = "usableLineCountthNP";
  /** Map and Test configuration key for total line length.*/
  public static final String totalLengthNPParam = "totalLengthNP";
  /** Map and Test configuration key for total wind turns.*/
  public static final String numTurnsTotalNPParam = "numTurnsTotalNP";
  /** Map and Test configuration key for current reserve length.*/
  public static final String reserveLineLengthNPParam = "reserveLineLengthNP";
  /** Map and Test configuration key for current number of reserve counts.*/
  public static final String reserveLineCountsParam = "reserveLineCounts";
  
  // -- End of MAP and property testing key --

  // -- Main configuration values --
  private final double cableDiaM; // 4 decimal places
  private final int mdRatioDen; // 1 to 32767
  private final int mdRatioNum; // 1 to 32767
  private final String modelName;
  private final int modelCode;
  private final double spoolODM; // 4 decimal places
  public final double stopCollarLengthM; // 1 decimal place
  private final double turnsPerLayer; // 1/16 turn resolution
  /**
   * Set only by the constructors, from the layer table, rounded to tenths.
   */
  private double reelCapacityM; // Autocalculated
  
  // -- End of main configuration values --
  
  // -- Winch configuration and mission settings --
  
  // int values controlled via the winch port
  private int reelInTorque; // milliAmps: 0-30000
  
  // continuous and integer values
  private double minReservedLineLengthM; // meters: minimum
  private double usableLineLengthNP; // meters
  private double reserveLineLengthNP; // meters
  /**
   * Bottom-up counts, from the empty spool to the end of the reserve.
   */
  private int reserveLineLengthCounts; // counts
  /**
   * Reserve plus usable. This is the outer end from which countsAtLength measures inward.
   */
  private double totalLengthNP; // meters: 0 to reel capacity
  private double maxWorkingLengthM; // meters
  private double minWorkingLengthM; // meters
  private double segmentLengthM; // meters
  
  private int i_s_waitSec; // Seconds: 0-65535
  private int maxLayers;
  
  // -- End of winch configuration and mission settings --
  
  // -- Calculated (current) fields --
  private double numTurnsTotalNP; // turns: 0 to reelCapacityM
  // -- End of calculated fields

  private int usableLineLengthCounts;
	private final AtomicReference<LayerInfo[]> layerInfo = new AtomicReference<>();
	
	
  public LayerInfo[] getLayerInfo()
	{
		// The table is built once and never rebuilt, so maxLayers, turnsPerLayer, spoolODM and
		// cableDiaM must hold their final values before the first call. Two threads racing here
		// may each build a table, but both come from the same fields. maxLayers below 1 gives an
		// empty table, and every lookup that reads its last element then throws.
		if (layerInfo.get() == null)
			layerInfo.set(LayerInfo.makeLayersWithMax(Math.min(maxLayers, maxLayersAllowed),turnsPerLayer,spoolODM,cableDiaM));
		return layerInfo.get();
	}
  
  //-- Constructors --
	
	
  /**Construct a model based on the criterion values given.
   * 
   * @param configMap a map containing configuration values
   * @see #toMap() 
   * @see #cableDiaMParam
   * @see #mdRatioDenParam
   * @see #mdRatioNumParam
   * @see #modelNameParam
   * @see #spoolODMParam
   * @see #maxLayersParam
   * @see #stopCollarLengthMParam
   * @see #turnsPerLayerParam
   * @see #reelInTorqueParam
   * @see #minReserveLineLengthMParam
   * @see #reserveLineLengthNPParam
   * @see #usableLineLengthNPParam
   * @see #minWorkingLengthMParam
   * @see #maxWorkingLengthMParam
   * @see #segmentLengthMParam
   * @see #i_s_waitParam
   * @throws IllegalArgumentException configMap lacks all needed parameters or has bad parameter
   */
	public WinchModelConfig( Map<String,Object> configMap )
	{
		// The keys read here match those toMap writes, so toMap output can be passed back in. The
		// derived keys toMap also writes are ignored. modelCode is required as well.
		this( Val.notNullOrBlank(getStringParam(configMap,modelNameParam), modelNameParam)	
			, getIntParam(configMap,modelCodeParam)
			, getDoubleParam(configMap,cableDiaMParam)
			, getIntParam(configMap,mdRatioDenParam)
			, getIntParam(configMap,mdRatioNumParam)
			, getDoubleParam(configMap,spoolODMParam)
			, getDoubleParam(configMap,stopCollarLengthMParam)
			, getDoubleParam(configMap,turnsPerLayerParam)
			, getIntParam(configMap,maxLayersParam)
			, getIntParam(configMap,reelInTorqueParam)
			, getDoubleParam(configMap,minReserveLineLengthMParam)
			, getDoubleParam(configMap,reserveLineLengthNPParam)
			, getDoubleParam(configMap,usableLineLengthNPParam)
			, getDoubleParam(configMap,minWorkingLengthMParam)
			, getDoubleParam(configMap,maxWorkingLengthMParam)
			, getDoubleParam(configMap,segmentLengthMParam)
			, getIntParam(configMap,i_s_waitParam) 
		);
	}

	private static double getDoubleParam( Map<String,Object> m, String key) throws IllegalArgumentException
	{
		Object item = m.get(key);
		if ( item == null )
			throw new IllegalArgumentException(key + " is missing from configuration");
		Number n = (Number)MapUtilities.toClass(Number.class,item);
		if ( n == null )
			throw new IllegalArgumentException(key + " (" + item + ") cannot be represented as a number");
		double v = n.doubleValue();
		// NaN and infinities are rejected here. Ranges are checked later by the field constructor.
		if ( Double.isInfinite( v ) || Double.isNaN( v ) )
			throw new IllegalArgumentException(key + " (" + item + ") is not a usable number");
		return n.doubleValue();
	}
	
	private static int getIntParam( Map<String,Object> m, String key) throws IllegalArgumentException
	{
		Object item = m.get(key);
		if ( item == null )
			throw new IllegalArgumentException(key + " is missing from configuration");
		Number n = (Number)MapUtilities.toClass(Number.class,item);
		if ( n == null )
			throw new IllegalArgumentException(key + " (" + item + ") cannot be represented as a number");
		// intValue drops the fraction, so 2.7 arrives as 2. No range check is done here.
		return n.intValue();
	}

	private static String getStringParam( Map<String,Object> m, String key) throws IllegalArgumentException
	{
		Object item = m.get(key);
		if ( item == null )
			throw new IllegalArgumentException(key + " is missing from configuration");
		// Any non-null object is accepted through toString. Blankness is checked by the caller.
		return item.toString();
	}

  /**Use a model from a registry of {@link WinchPortField} values. This will create
   * an independant copy of the configured winch defined by the register values
   * <p>
   * If the {@link WinchPortField#WINCH_MODEL} value is zero, the {@code backupModel}
   * will define the cable, motor/drum, and spool parameters.
   *
   * @param backupModel model definition supplying the name, layer count, torque and minimum reserve length.
   * @param pdcRegisters A register representation of the winch mission state.
   * Must contain all mandatory fields and be within field ranges.
   * @see RegCache#get(com.taldanix.winch.services.WinchPortField) 
   * @see #isValidConfig(RegCache) 
   * @throws IllegalArgumentException {@code pdcRegisters} is {@code null}
   * @throws IllegalArgumentException if a mandatory register value is missing
   * @throws IllegalArgumentException if register value is out of range
   */
	public WinchModelConfig( WinchModelConfig backupModel, RegCache pdcRegisters )
	{
		// backupModel is read in both branches below, so it must not be null even when the model
		// number is set.
		Val.notNull(pdcRegisters, "pdcRegisters");
		Val.isTrue(isValidConfig(pdcRegisters), "winch configuration is incomplete and does not contain all the mandatory fields");

		// Model number 0 means unset. In that case the cable, ratio, spool, collar and turns
		// values come from backupModel, and those registers are not read.
		int pdcModelNum = pdcRegisters.get(WINCH_MODEL).value;
		if ( pdcModelNum == UNINITALIZED_MODEL_NUMBER )
		{
			// use the backup model values if the model number isn't set
			modelCode = backupModel.getModelCode();
			cableDiaM = backupModel.getCableDiameterM();
			mdRatioDen = backupModel.getMotorDrumRatioDenominator();
			mdRatioNum = backupModel.getMotorDrumRatioNumerator();
			spoolODM = backupModel.getSpoolOuterDiameterM();		  
			stopCollarLengthM = backupModel.getStopCollarLengthM();
			turnsPerLayer = backupModel.getTurnsPerLayer();
		}
		else
		{
			// use the PDC model number
			modelCode = pdcModelNum;
			// Registers hold scaled integers. Cable and spool diameters are in 1/10000 m (25 is
			// 0.0025 m), and the stop collar is in 1/10 m (15 is 1.5 m).
			cableDiaM = forceTo10000ths(Val.inclusiveBetween(0.0001, 1., pdcRegisters.get(CABLE_DIA).value/1e4, cableDiaMParam).doubleValue());
			mdRatioDen = Val.inclusiveBetween(1, 32767, pdcRegisters.get(MD_RATIO_DEN).value, mdRatioDenParam).intValue();
			mdRatioNum = Val.inclusiveBetween(1, 32767, pdcRegisters.get(MD_RATIO_NUM).value, mdRatioNumParam).intValue();
			spoolODM = forceTo10000ths(Val.inclusiveBetween(0.0001, 1.0, pdcRegisters.get(REEL_DIA).value/1e4, spoolODMParam).doubleValue());
			// A register value of 0 fails the 0.0001 minimum.
			stopCollarLengthM = forceTo10ths( Val.inclusiveBetween(0.0001, 8.0, pdcRegisters.get(STOP_LENGTH).value/1e1, stopCollarLengthMParam).doubleValue());
			// countsToTurns converts the 1/16-turn register before the range check, so the
			// accepted register values are 1 to 4080. Example: 200 is 12.5 turns.
			turnsPerLayer = forceToFractionalTurns( Val.inclusiveBetween( 0.0625, 255., countsToTurns(pdcRegisters.get(TURNS_PER_LAYER).value), turnsPerLayerParam).doubleValue());
		}      
		// Name, layer count and torque come from backupModel in both branches. This constructor
		// does not read the REELIN_TORQUE register.
		modelName = backupModel.getModelName();
		maxLayers = backupModel.getMaxLayers();
		reelInTorque = backupModel.getReelInTorque();
		
		// Must follow the assignment of maxLayers and the spool, cable and turns fields, because
		// this first call builds and caches the layer table from them.
		reelCapacityM = forceTo10ths(computeMaxReelCapacity());
	
		// Order matters here. The reserve minimum feeds the check in updateTotalWithCount, and
		// that call sets usableLineLengthCounts, which bounds the working counts checked next.
		// Segment info goes last so its cropLengths sees the final usable length.
		minReservedLineLengthM = backupModel.getReserveLengthMin();
		updateTotalWithCount(pdcRegisters.get(RESERVE_LENGTH).value, 
							 pdcRegisters.get(USE_LINE_LENGTH).value);
		
		// Segment and working lengths are just numbers to be checked
		updateWorkingLengthWithCounts(pdcRegisters.get(MIN_WORKING_LENGTH).value
									,pdcRegisters.get(MAX_WORKING_LENGTH).value);
		
		updateSegmentInfoWithCount(pdcRegisters.get(SEGMENT_LEN).value,pdcRegisters.get(I_S_WAIT).value);		
	}

  /**Constructor to define the model's description.
   * 
   * @param modelName descriptive name
   * @param modelCode model code
   * @param cableDiaM cable diameter in meters between [1e-4, 1.]
   * @param mdRatioDen motor/drum ratio denominator between [1,32767]
   * @param mdRatioNum motor/drum ratio numerator between [1,32767]
   * @param spoolODM spool outside diameter in meters between [1e-4,1]
   * @param stopDistanceM stop collar length in meters between [1e-4, 8]
   * @param turnsPerLayer number of turns per layer between [0.0625, 255]
   * @param maxLayers number of cable layers between [1,255]
   * @param reelInTorque the torque applied when in reel in mode in milliamps: [0-30000]
   * @param minReservedLineLengthM minimum line remaining in meters
   * @param reserveLineLengthM line swallowed by the winch in meters
   * @param usableLineLengthM usable line length in meters
   * @param minWorkingLengthM deployed line length at the starting working point in meters
   * @param maxWorkingLengthM deployed line length at the ending working point in meters
   * @param segmentLengthM most common segment length in meters
   * @param i_s_waitSec number of seconds to wait at the beginning of each segment
   * @throws IllegalArgumentException if any of the following limitations are violated:
   * <ul>
   * <li>modelName is null or blank</li>
   * <li>cableDiaM must be [1e-4, 1.0]</li>
   * <li>mdRatioDen must be [1,32767]</li>
   * <li>mdRatioNum must be [1,32767]</li>
   * <li>spoolODM must be [1e-4, 1.0]</li>
   * <li>stopDistanceM must be [1e-4, 8]</li>
   * <li>turnsPerLayer is not in the range [0.0625, 255.]</li>
   * <li>maxLayers is not in the range [1,255]</li>
   * <li>reelInTorque is not in the range [0,30000]</li>
   * <li>reserveLineLengthM is less than minReservedLineLengthM</li>
   * <li>usableLineLengthM is not in the range [0.1, reel capacity less reserve]</li>
   * <li>working lengths are outside the usable line length or maximum is below minimum</li>
   * <li>segmentLengthM is negative</li>
   * <li>i_s_waitSec is not in the range [0,65535]</li>
   * </ul>
   * @see #cropLengths() 
   * @see #updateTotalWithLength(double, double) 
   * @see #updateWorkingLengthWithLengths(double, double) 
   * @see #updateSegmentInfoWithLength(double, int) 
   */
	  
  public WinchModelConfig(  
           String modelName
          ,int modelCode
          ,double cableDiaM
          ,int mdRatioDen
          ,int mdRatioNum
          ,double spoolODM
          ,double stopDistanceM
          ,double turnsPerLayer
          ,int maxLayers
          ,int reelInTorque          
          ,double minReservedLineLengthM
          ,double reserveLineLengthM
          ,double usableLineLengthM
          ,double minWorkingLengthM
          ,double maxWorkingLengthM
          ,double segmentLengthM
          ,int i_s_waitSec
  )
  {
    this.modelName = Val.notNullOrBlank(modelName, "modelName");
    // modelCode is not range-checked.
    this.modelCode = modelCode;    
    this.cableDiaM = forceTo10000ths(Val.inclusiveBetween(0.0001, 1., cableDiaM, WinchModelConfig.cableDiaMParam).doubleValue());
    this.mdRatioDen = Val.inclusiveBetween(1, 32767, mdRatioDen, WinchModelConfig.mdRatioDenParam).intValue();
    this.mdRatioNum = Val.inclusiveBetween(1, 32767, mdRatioNum, WinchModelConfig.mdRatioNumParam).intValue();
    this.spoolODM = forceTo10000ths(Val.inclusiveBetween(0.0001, 1., spoolODM, WinchModelConfig.spoolODMParam).doubleValue());
    this.stopCollarLengthM = forceTo10ths(Val.inclusiveBetween(0.0001, 8.0, stopDistanceM, WinchModelConfig.stopCollarLengthMParam).doubleValue());
    this.turnsPerLayer = forceToFractionalTurns(Val.inclusiveBetween(0.0625, 255.0, turnsPerLayer, WinchModelConfig.turnsPerLayerParam).doubleValue());
    // The same 255 limit caps the layer table when it is built.
    this.maxLayers = Val.inclusiveBetween(1, maxLayersAllowed,maxLayers, "maxLayers");
			
		// As in the register constructor, the layer table is cached on this first call, so spool,
		// cable, turns and maxLayers must already be set.
		this.reelCapacityM = forceTo10ths(computeMaxReelCapacity());
		
		this.reelInTorque = Val.inclusiveBetween(0, 30000, reelInTorque, WinchModelConfig.reelInTorqueParam);
    
    // Not range-checked. It only becomes the lower bound for the reserve in the next call.
    this.minReservedLineLengthM = minReservedLineLengthM;		
		// Must run before the working and segment updates, which are checked against the usable
		// length set here. Its own cropLengths still sees the working and segment lengths at their
		// 0.0 defaults, and the next two calls overwrite them.
		updateTotalWithLength(reserveLineLengthM,usableLineLengthM);
		updateWorkingLengthWithLengths(minWorkingLengthM, maxWorkingLengthM);
		updateSegmentInfoWithLength(segmentLengthM,i_s_waitSec);
  }

  // Mandatory fields for PDC
	public final static WinchPortField[] mandatryFields = 
	{
		REELIN_TORQUE
		,SEGMENT_LEN
		,I_S_WAIT
		,USE_LINE_LENGTH
		,MIN_WORKING_LENGTH
		,MAX_WORKING_LENGTH
		,RESERVE_LENGTH
		,STOP_LENGTH
		,TURNS_PER_LAYER
		,MD_RATIO_NUM
		,MD_RATIO_DEN
		,REEL_DIA
		,CABLE_DIA
		,WINCH_MODEL
	};
	
	// Mission related register fields
	public static final WinchPortField[] missionFields = 
	{
		SEGMENT_LEN
		,I_S_WAIT
		,USE_LINE_LENGTH
		,MIN_WORKING_LENGTH
		,MAX_WORKING_LENGTH
		,RESERVE_LENGTH
	};

	// Model related register fields
	public static final WinchPortField[] modelFields = 
	{
		REELIN_TORQUE
		,STOP_LENGTH
		,TURNS_PER_LAYER
		,MD_RATIO_NUM
		,MD_RATIO_DEN
		,REEL_DIA
		,CABLE_DIA
		,WINCH_MODEL
	};
	
	/**
	 * config must not be null. Only the presence of each mandatory reading is checked, not its
	 * range.
	 */
	public static final boolean isValidConfig( RegCache config )
	{
		for ( WinchPortField field : mandatryFields )
			if ( !config.hasReading(field) )
				return false;
		return true;
	}	
	
	/**The model number indicating that the winch model is not set.
	 */
  public static final int UNINITALIZED_MODEL_NUMBER = 0;

  // -- helper methods --

  /**Compute parameter value rounded to the 1/10,000ths place
   * 
   * @param value parameter
   * @return rounded parameter
   */
  public static double forceTo10000ths( double value )
  {
    // Math.round returns a long, and it is cast to double before dividing so the division is not
    // integral. Example: 0.00254 becomes round(25.4) = 25, then 0.0025.
    return (double) Math.round(value * 10000.0) / 10000;
  }
  
  /**Compute parameter value rounded to the 1/10th place
   * 
   * @param value parameter
   * @return rounded parameter
   */
  public static double forceTo10ths( double value )
  {
    // Ties round toward positive infinity. Example: 1.25 gives 1.3, and -1.25 gives -1.2.
    return (double) Math.round(value * 10) / 10;
  }
  
  /**Truncate parameter value so it has a 1/10th precision
   * 
   * @param value parameter
   * @return truncated parameter
   */
  public static double truncateTo10ths( double value )
  {
    // The int cast truncates toward zero. Example: 12.39 gives 12.3, and -0.15 gives -0.1.
    return (double) (int) (value * 10) / 10;
  }
	
  /**
   * Sixteen counts per spool turn, so one count is 1/16 turn, the 0.0625 lower bound for turns per
   * layer.
   */
  public static final double turnsToCountsFactor = 0x10;
  
  /**Compute parameter value rounded to the 1/16th place
   * 
   * @param value parameter
   * @return rounded parameter
   */
  public static double forceToFractionalTurns( double value )
  {
    // Example: 12.53 turns gives round(200.48) = 200, then 12.5.
    return (double) Math.round(value * turnsToCountsFactor) / turnsToCountsFactor;
  }
  
	/**Compute the maximum capacity of the winch in meters.
	 * 
	 * @return maximum reel capacity in meters
   */
  public final double computeMaxReelCapacity()
  {
		LayerInfo[] layers =  getLayerInfo();
		// Capacity is the end of the last cached layer. Example: one layer with a 0.2 m spool,
		// 0.01 m cable and 10 turns gives 2π·0.105·10 ≈ 6.597 m.
		LayerInfo last = layers[layers.length-1];
		return last.startLength+last.layerSize;
	}	
  
  //-- Validators --
  
  /**Keep only the lower 16 bits of a value.
   * 
   * @param val value to mask
   * @return the lower 16 bits of {@code val}
   */  
  public final int mask_upper16( int val )
  {
    // Example: 0x12345 gives 0x2345.
    return val & 0xFFFF;
  }
  
	/**Update the internal total length based on new count parameters
	 * 
	 * <p>
   * Exceptions are thrown for parameter values that are outside of
   * the inclusive range defined by the external and internal limitations 
	 *
	 * @param reservedCount number of counts required for the reserve line
	 * @param usuableCount number of counts required for the usable line
   * @throws IllegalArgumentException a parameter is outside of the acceptable inclusive range
   */
	public final void updateTotalWithCount( int reservedCount, int usuableCount )
	{
    // Both checks run before any field is written, so a rejected call leaves the instance
    // unchanged. Example: with 160 reserve counts and a reel capacity of 3200 counts, usable
    // counts must lie in [1, 3040].
    Val.atLeast(bottomUpCountsAtLength(minReservedLineLengthM), reservedCount, reserveLineCountsParam);
    Val.inclusiveBetween(1,bottomUpCountsAtLength(reelCapacityM)-reservedCount, usuableCount, usableLineCountsNPParam);
		numTurnsTotalNP = countsToTurns(reservedCount+usuableCount);
		totalLengthNP = bottomUpLengthAtTurns(numTurnsTotalNP);
		reserveLineLengthCounts = reservedCount;
		reserveLineLengthNP = bottomUpLengthAtCounts(reserveLineLengthCounts);
		usableLineLengthCounts = usuableCount;
		// Needs numTurnsTotalNP from above, because lengthAtCounts measures inward from the outer
		// end. The usable counts are therefore the outermost counts of the total. Example: 480
		// total and 320 usable counts give the length between bottom-up counts 160 and 480.
		usableLineLengthNP = lengthAtCounts(usableLineLengthCounts);
		cropLengths();
	}
	
	/**Update the internal total length based on new length parameters.
	 * Sets {@link #numTurnsTotalNP}, {@link #totalLengthNP} and the bottom up
	 * counts for the line segments from the value of the length parameters.
	 * 
	 * <p>
   * Exceptions are thrown for parameter values that are outside of
   * the inclusive range defined by the external and internal limitations 
   * 
	 *
	 * @param reservedLengthM length meters of the reserve line
	 * @param usuableLengthM length meters of the usable line
   * @throws IllegalArgumentException a parameter is outside of the acceptable inclusive range
	 */
	public final void updateTotalWithLength( double reservedLengthM, double usuableLengthM )
	{
    // The reserve is compared after rounding to tenths, so 4.96 m passes a 5.0 m minimum. The
    // usable range below uses the unrounded reserve.
    Val.atLeast(minReservedLineLengthM, forceTo10ths(reservedLengthM), reserveLineLengthNPParam);
    Val.inclusiveBetween(0.1, reelCapacityM-reservedLengthM, usuableLengthM, usableLineLengthNPParam);
		totalLengthNP = reservedLengthM + usuableLengthM;		
		// Turns are quantized to whole counts while totalLengthNP keeps the exact sum, so the two
		// can disagree by a fraction of a count's length.
		numTurnsTotalNP = countsToTurns(bottomUpCountsAtLength(totalLengthNP));
		reserveLineLengthNP = forceTo10000ths(reservedLengthM);
		reserveLineLengthCounts = bottomUpCountsAtLength(reserveLineLengthNP);
		usableLineLengthNP = forceTo10000ths(usuableLengthM);
		// Reads reserveLineLengthNP and reserveLineLengthCounts assigned just above. Both must be
		// set before this call.
		usableLineLengthCounts = insideOutCountsAtLength(usableLineLengthNP);
		cropLengths();
	}
	
	/**Adjust all usable line quantities to ensure they are consistent with each other.
	 * 
	 * <p>
	 * If the working length range is not valid, {@link #maxWorkingLengthM} is limited
	 * to {@link #usableLineLengthNP}, and {@link #minWorkingLengthM} is set to one count
	 * less than {@link #maxWorkingLengthM} if it is not below both of them.
	 * <p>
	 * If {@link #segmentLengthM} is larger than {@link #usableLineLengthNP} it
	 * will be set to {@link #usableLineLengthNP}.
	 */
	public final void cropLengths()
	{
		// If the working length range is not valid
		if ( !(minWorkingLengthM < maxWorkingLengthM) || !(maxWorkingLengthM <= usableLineLengthNP) )
		{
			// Make sure the working line length is not too big
			maxWorkingLengthM = maxWorkingLengthM > usableLineLengthNP ? usableLineLengthNP : maxWorkingLengthM;
			// make sure it is less than the max and the usable line length
			minWorkingLengthM = (minWorkingLengthM >= maxWorkingLengthM) || (minWorkingLengthM >= usableLineLengthNP)  ? lengthAtCounts(countsAtLength(maxWorkingLengthM)-1) : minWorkingLengthM;
		}

		// check the segment length.
		segmentLengthM = segmentLengthM > usableLineLengthNP ? usableLineLengthNP : segmentLengthM;
	}
		
	/**Update the internal working length based new values in counts.
	 * 
	 * <p>
	 * The working length count values are converted from counts into 
	 * line segment lengths and the corresponding internal working 
	 * length variables are updated.
	 * <p>
   * Exceptions are thrown for parameter values that are outside of
   * the inclusive range defined by the external and internal limitations 
	 *
	 * @param minCount a non-negative integer of counts
   * @param maxCount an integer of counts
   * @throws IllegalArgumentException a parameter is outside of the acceptable inclusive range
	 */
	public final void updateWorkingLengthWithCounts( int minCount, int maxCount )
	{
    // Working counts are measured inward from the outer end of the line, unlike segment counts,
    // which are bottom-up. A min equal to max passes here, but cropLengths then moves the minimum
    // one count below the maximum.
    Val.inclusiveBetween(0, usableLineLengthCounts, minCount, "minCount");
    Val.inclusiveBetween(minCount, usableLineLengthCounts, maxCount, "maxCount");
		minWorkingLengthM = lengthAtCounts(minCount);
		maxWorkingLengthM = lengthAtCounts(maxCount);
		cropLengths();
	}
	
	/**Update the internal working length based on supplied lengths in meters.
	 * <p>
   * Exceptions are thrown for parameter values that are outside of
   * the inclusive range defined by the external and internal limitations 
	 *
	 * @param minWorkingLengthM minimum working length in meters of the usable line
	 * @param maxWorkingLengthM maximum working length in meters of the usable line
   * @throws IllegalArgumentException a parameter is outside of the acceptable inclusive range
	 */
	public final void updateWorkingLengthWithLengths( double minWorkingLengthM, double maxWorkingLengthM )
	{	
    // The upper bound is the usable length truncated to tenths. With 123.47 m usable, any working
    // length above 123.4 m is rejected.
    Val.inclusiveBetween(0., truncateTo10ths(usableLineLengthNP), minWorkingLengthM, "minReserveLineLengthM");			
    Val.inclusiveBetween(minWorkingLengthM,truncateTo10ths(usableLineLengthNP), maxWorkingLengthM, "maxWorkingLengthM");
		
		this.minWorkingLengthM = forceTo10000ths(minWorkingLengthM);
		this.maxWorkingLengthM = forceTo10000ths(maxWorkingLengthM);
		cropLengths();
	}
	
	/**Update the most common segment length based on new segment count information.
	 * 
	 * <p>
	 * The segment and inter segment wait parameters are assigned to the internal
	 * segmentLengthM variables.
	 * <p>
   * Exceptions are thrown for parameter values that are outside of
   * the inclusive range defined by the external and internal limitations 
	 *
	 * @param segmentCount number of counts for segment
	 * @param i_s_waitSec number of sleep seconds between segments
   * @throws IllegalArgumentException a parameter is outside of the acceptable inclusive range
	 */
	public final void updateSegmentInfoWithCount( int segmentCount, int i_s_waitSec )
	{		
    // Both checks run before either assignment, so a rejected wait leaves the segment length
    // unchanged too.
    Val.atLeast( 0, segmentCount, "count" );
    Val.inclusiveBetween(0, 65535, i_s_waitSec, i_s_waitParam );
		// Segment counts are converted bottom-up from the empty spool, so a count maps to the
		// length of the innermost counts.
		this.segmentLengthM = bottomUpLengthAtCounts(segmentCount);
		this.i_s_waitSec = i_s_waitSec;
		cropLengths();
	}
		
	/**Update the most common segment length based on new segment length information.
	 * 
	 * <p>
   * Exceptions are thrown for parameter values that are outside of
   * the inclusive range defined by the external and internal limitations 
	 *
	 * @param segmentLengthM length meters of the segment line
	 * @param i_s_waitSec number of sleep seconds between segments
   * @throws IllegalArgumentException a parameter is outside of the acceptable inclusive range
	 */
	public final void updateSegmentInfoWithLength( double segmentLengthM, int i_s_waitSec )
	{
    Val.atLeast( 0., segmentLengthM, "segmentLengthM" );
    Val.inclusiveBetween(0, 65535, i_s_waitSec, i_s_waitParam );

		// Rounded to tenths after the check, so 0.04 m is accepted and stored as 0.0.
		this.segmentLengthM = forceTo10ths(segmentLengthM);
		this.i_s_waitSec = i_s_waitSec;
		cropLengths();
	}
		
	/**Update the reel in torque level.
	 * 
	 * <p>
	 * If the {@code torqueMilliAmps} parameter is outside the range [0,30000],
	 * a {@code IllegalArgumentException} is thrown and
	 * {@link #reelInTorque} is not adjusted.
	 * 
	 * @param torqueMilliAmps winch reel in torque level [0,30000]
   * @throws IllegalArgumentException torque is outside of the acceptable inclusive range
	 */
	public final void updateReelinTorque( int torqueMilliAmps)
	{
    Val.inclusiveBetween(0, 30000, torqueMilliAmps, "reelInTorque");
		reelInTorque = torqueMilliAmps;
	}
	
	
	//-- exported converters --
	   
	/**Compare the corresponding field values for two register caches.
	 * 
	 * <p>
	 * All parameter caches must define a value for every field in the
	 * array parameter.
	 * 
	 * @param currentRegisters first register cache
	 * @param pdcRegisters second register cache
	 * @param fields fields to be compared
	 * @return true if every field in argument fields is in both caches and the values match
	 */
	public static boolean fieldsMatches( RegCache currentRegisters, RegCache pdcRegisters, WinchPortField[] fields )
	{
		Val.notNull(currentRegisters, "currentRegisters");
		Val.notNull(pdcRegisters, "pdcRegisters");
		Val.notNull(fields, "fields");
		
		// Returns false on the first field missing from either cache. An empty array returns true.
		for ( WinchPortField field : fields )
		{
			if ( !pdcRegisters.hasReading(field)  )
				return false;
			if ( !currentRegisters.hasReading(field) )
				return false;
			if ( !currentRegisters.hasMatch(field, pdcRegisters.get(field).value) )
				return false;
		}	
		return true;
	}
	
	/**Update the mission parameters from a set of register values.
	 * 
	 * <p>The model fields must match this instance; the mission fields and
	 * reel in torque are taken over when the mission fields differ.
	 * 
	 * @param pdcRegisters A registry defining all of the field contained in {@link #mandatryFields}.
	 * @return true if the mission values were updated
   * @throws IllegalArgumentException a register value is out of range
	 */
	public boolean updateFromRegisters( RegCache pdcRegisters) throws WinchException
	{	
		Val.notNull(pdcRegisters, "pdcRegisters");
		
		if ( !isValidConfig(pdcRegisters) )
			return false;
		
		// A snapshot of this instance in register units, compared field by field below.
		RegCache current = toRegisters();
		
		// only registers for the same model are accepted
		if ( !WinchModelConfig.fieldsMatches(current, pdcRegisters, WinchModelConfig.modelFields) )
			return false;
		
		// REELIN_TORQUE is one of modelFields, so by here it equals the current torque. The four
		// updates are not atomic: if a later one throws, the earlier ones have already changed
		// this instance.
		if ( !WinchModelConfig.fieldsMatches(current, pdcRegisters, WinchModelConfig.missionFields) )
		{
			// mission info changed so update it
			updateTotalWithCount(pdcRegisters.get(RESERVE_LENGTH).value, pdcRegisters.get(USE_LINE_LENGTH).value);
			// also update the working length and segment lengths
			updateWorkingLengthWithCounts(pdcRegisters.get(MIN_WORKING_LENGTH).value, pdcRegisters.get(MAX_WORKING_LENGTH).value);
			updateSegmentInfoWithCount(pdcRegisters.get(SEGMENT_LEN).value, pdcRegisters.get(I_S_WAIT).value);
			updateReelinTorque(pdcRegisters.get(REELIN_TORQUE).value);
			return true;
		}

		// Also reached when every mission field already matches. Nothing is written then.
		return false;
	}
	/**Export the configuration as a map keyed by the parameter names.
	 * 
	 * @return a map of the configuration values
	 */
	public Map<String,Object> toMap()
	{
		// A TreeMap, so keys come out sorted by name.
		Map<String,Object> result = new TreeMap<>();
		result.put(modelNameParam, modelName);
		result.put(modelCodeParam, modelCode);
		result.put(cableDiaMParam, cableDiaM);
		result.put(mdRatioDenParam, mdRatioDen);
		result.put(mdRatioNumParam, mdRatioNum);
		result.put(spoolODMParam, spoolODM);
		result.put(stopCollarLengthMParam, stopCollarLengthM);
		result.put(turnsPerLayerParam, turnsPerLayer);
		result.put(maxLayersParam, maxLayers);
		result.put(reelCapacityMParam, reelCapacityM);
		result.put(reelInTorqueParam, reelInTorque);
		result.put(reserveLineLengthNPParam, reserveLineLengthNP);
		result.put(usableLineLengthNPParam, usableLineLengthNP);
		result.put(totalLengthNPParam, totalLengthNP);
		result.put(numTurnsTotalNPParam, numTurnsTotalNP);
		result.put(reserveLineCountsParam, reserveLineLengthCounts);
		result.put(maxWorkingLengthMParam, maxWorkingLengthM);
		result.put(minWorkingLengthMParam, minWorkingLengthM);
		result.put(minReserveLineLengthMParam, minReservedLineLengthM);
		result.put(segmentLengthMParam, segmentLengthM);
		result.put(i_s_waitParam, i_s_waitSec);
		return result;
	}
	
  /**Create a winch register representation of the mission state.
   * 
   * @return a new cache of values in register representation
   */
  public RegCache toRegisters() throws WinchException
  {
    // Scaled inverse of the register constructor. Example: a 0.0025 m cable writes 25, a 1.5 m
    // stop collar writes 15, and 12.5 turns per layer writes 200. Working lengths are written as
    // counts from the outer end and the segment as bottom-up counts, matching how the count-based
    // update methods read them back.
    RegCache result = new RegCache();
		
    long now = System.nanoTime();
    result.put(new RegCache.Reading(WINCH_MODEL, modelCode, now)	);
    result.put(new RegCache.Reading(CABLE_DIA, (int)Math.round(cableDiaM * 1e4), now) );
    result.put( new RegCache.Reading(MD_RATIO_DEN,mdRatioDen, now));
    result.put( new RegCache.Reading(MD_RATIO_NUM, mdRatioNum, now));
    result.put(new RegCache.Reading(REEL_DIA, (int)Math.round(spoolODM * 1e4), now)) ;
    result.put(new RegCache.Reading(STOP_LENGTH, (int)Math.round(stopCollarLengthM * 1e1), now));
    result.put(new RegCache.Reading(TURNS_PER_LAYER, (turnsToCounts(turnsPerLayer)), now));
    result.put(new RegCache.Reading(RESERVE_LENGTH, reserveLineLengthCounts, now));
    result.put(new RegCache.Reading(USE_LINE_LENGTH, usableLineLengthCounts, now));
    result.put(new RegCache.Reading(REELIN_TORQUE, reelInTorque, now));
    // These four readings carry no timestamp, unlike the readings above.
    result.put(new RegCache.Reading(MIN_WORKING_LENGTH, countsAtLength(minWorkingLengthM)));
    result.put(new RegCache.Reading(MAX_WORKING_LENGTH, countsAtLength(maxWorkingLengthM)));
    result.put(new RegCache.Reading(SEGMENT_LEN, bottomUpCountsAtLength(segmentLengthM)));
    result.put(new RegCache.Reading(I_S_WAIT, i_s_waitSec));

    return result;
  }

  @Override
  public String toString()
  {
    return modelInfoWithSeparator(' ')+ ' '+configuredInfoWithSeparator(' ');
  }

  public String modelInfoWithSeparator(char separator) {
      StringBuilder sb = new StringBuilder();

      // escapeJava keeps quotes and line breaks in the name from breaking the quoted field.
      sb.append("modelName=\"").append(StringEscapeUtils.escapeJava(modelName)).append("\"").append(separator)
              .append("modelCode=").append(modelCode).append(separator)

              .append("cableDia=").append(String.format("%.4fm", cableDiaM)).append(separator)
              .append("mdRatioDen=").append(mdRatioDen).append(separator)
              .append("mdRatioNum=").append(mdRatioNum).append(separator)

              .append("spoolOD=").append(String.format("%.4fm", spoolODM)).append(separator)
              .append("stopCollarLengthM=").append(metersFmt.format(stopCollarLengthM)).append(separator)
              .append("turnsPerLayer=").append(turnsPerLayer).append(separator)

              .append("reelCapacityM=").append(metersFmt.format(reelCapacityM)).append(separator)
              .append("reelInTorque=").append(reelInTorque);

      return sb.toString();
  }

  public String configuredInfoWithSeparator(char separator) {
      StringBuilder sb = new StringBuilder();

      // These lengths are truncated to tenths, so the text can read lower than the stored values.
      sb.append("reserveLineLengthM=").append(metersFmt.format(getReserveLengthMTruncated())).append(separator)
              .append("segmentLengthM=").append(metersFmt.format(segmentLengthM)).append(separator)
              .append("interSegWaitSec=").append(i_s_waitSec).append(separator)

              .append("minWorkingLengthM=").append(metersFmt.format(getMinWorkingLengthMTruncated())).append(separator)
              .append("maxWorkingLengthM=").append(metersFmt.format(getMaxWorkingLengthMTruncated())).append(separator)
              .append("usableLineLengthM=").append(metersFmt.format(getUsableLineLengthMTruncated()));

      return sb.toString();
  }

	/** Compute an estimated meter line length estimate from a number of 
   * total counts.
   * 
   * <b>Notice</b> Only an average line length estimate. 
   * The true winch model is mechanical and dependent on number of turns.
   * 
   * @param counts number of counts
   * @return average line length in meters
   * @throws WinchException the model has zero total counts
   */
	public final double averageCountsToMeters( int counts ) throws WinchException
	{
    double result = averageTurnsToMeters(countsToTurns(counts));
		return result;
	}
	
	/** Compute an estimated line length estimate from a number of 
   * total turns.
   * 
   * <b>Notice</b> Only an average line length estimate. 
   * The true winch model is mechanical and not linear due to turns per layer.
   * 
   * @param turns winch turns
   * @return average line length in meters
   * @throws WinchException the model has zero total counts
   */
	public final double averageTurnsToMeters( double turns ) throws WinchException
	{
		int counts = turnsToCounts(turns);
		int fullCounts = turnsToCounts(numTurnsTotalNP);
    // turnsToCounts rounds, so totals under half a count also read as zero here.
    if (fullCounts == 0)
      throw new WinchException( WinchException.Subtype.INTERNAL_BAD_PARAMETER, "Winch model indicates zero counts");
    // Linear scale over the whole line. Example: with 480 total counts and 100 m total, 48 counts
    // gives 10 m.
    double result = counts*totalLengthNP/fullCounts;
		return result;
	}

	/** Compute an average number of winch turn count estimate from a line 
   * length.
   * 
   * <b>Notice</b> Only an average line length estimate. 
   * The true winch model is not linear and dependent on number of turns.
   *
   * @param meters line length in meters
   * @return average number of winch counts
   * @throws WinchException length is zero
   * @see #metersToAverageTurns(double) 
   * @see #turnsToCounts(double) 
   */
  public int metersToAverageCounts(double meters) throws WinchException
  {
    int result = turnsToCounts(metersToAverageTurns(meters));
    return result;
  }

  /** Compute an average number of turns estimate from a line length.
    * 
    * <b>Notice</b> Only an average estimate. 
    * The true winch model is not linear.
    * 
    * @param meters line length in meters
    * @return average number of winch turns
    * @throws WinchException the {@link #totalLengthNP} is 0.0
    */
	public double metersToAverageTurns( double meters ) throws WinchException
	{
    if (totalLengthNP == 0.0)
      throw new WinchException( WinchException.Subtype.INTERNAL_BAD_PARAMETER, "Winch model indicates zero length");
		// The same linear scale in reverse. Example: 10 m of a 100 m line with 30 total turns
		// gives 3 turns.
		double result = meters*numTurnsTotalNP/totalLengthNP;
		return result;
	}
	
	/**Compute meters per count estimate at the outermost layer.
   * 
   * <b> Notice</b> The value is determine from turnsPerLayer and layer radius
   * 
   * @see #getMaxMetersPerTurn()
   * @return meters of line per winch count at highest radius
   */
	public double getMaxMetersPerCount()
	{
		// Example: 0.66 m per turn is about 0.041 m per count.
		return getMaxMetersPerTurn()/turnsToCountsFactor;
	}
	
	/**Compute meters per turn estimate at the outermost layer.
   * 
   * <b> Notice</b> The value is determine from turnsPerLayer and layer radius
   * 
   * @see #getMaxMetersPerCount()
   * @return meters of line per winch turn at highest radius
   */
  public double getMaxMetersPerTurn()
  {    
		LayerInfo[] layers =  getLayerInfo();
		LayerInfo layer = layers[layers.length-1]; // last one has largest cable diameter
		
    // Evaluates as (layerSize / numCounts) * 16, the outermost layer's circumference. Example:
    // 6.597 m over 160 counts gives about 0.66 m per turn. numCounts is at least 1 because turns
    // per layer is at least 1/16.
    double metersPerTurn = layer.layerSize/layer.numCounts*turnsToCountsFactor;
		return metersPerTurn;
  }
		
	/**Convert winch counts into turns.
   * 
   * @param counts count value
   * @return number of turns at counts
   */
	public static double countsToTurns( int counts )
	{
		// Example: 200 counts is 12.5 turns.
		return counts/turnsToCountsFactor;
	}
	
  /**Convert turns into winch counts, rounded to the nearest count.
   * 
   * @param turns value
   * @return counts at turns
   */
	public static int turnsToCounts( double turns )
	{
		// Half a count rounds up. Example: 0.03125 turns gives 1 count.
		return (int) Math.round(turns*turnsToCountsFactor);
	}

	/**Compute the length given the counts at the beginning winch counts. 
	 * Any value between 0 and numTurnsTotalNP is valid.
	 * 
	 * @param counts number of counts to reel in at the beginning of unwinding (full capacity)
	 * @return the difference in length between uniquely identifiable winch counts
	 */
	public final double lengthAtCounts( int counts )
	{
		int stopperCount = turnsToCounts(numTurnsTotalNP);
		// Counts are measured inward from the outer end of the total line. Example: with 480 total
		// counts, 16 counts give the length between bottom-up counts 464 and 480. Counts beyond
		// the total reach bottom-up counts below zero, which read as length 0, so the result stops
		// growing at the full total.
		return bottomUpLengthAtCounts(stopperCount)-bottomUpLengthAtCounts(stopperCount-counts);
	}
    
	/**Compute the length difference between two positions on the null winch turn model.
	 * <p>
	 * Turns start at zero at the beginning of reel out. Large numbers of turns
	 * have smaller line length differences between adjacent turns.
	 * 
	 * @param turns turns on the null model
	 * @return the difference in length between uniquely identifiable winch turns
	 */
	public double lengthAtTurns(double turns)
	{
		return lengthAtCounts(turnsToCounts(turns));
	}
	
	/**Compute the number of winch counts needed to pay out a given amount of
	 * line, starting from the total line length.
	 * 
	 * @param lengthM deployed line length in meters
	 * @return counts for the deployed line
	 */
	public final int countsAtLength( double lengthM )
	{
		// Mirror of lengthAtCounts. Returns the counts between the outer end of totalLengthNP and
		// the point lengthM further in.
		return bottomUpCountsAtLength(totalLengthNP)-bottomUpCountsAtLength(totalLengthNP-lengthM);
	}
  
	/**Compute the number of winch turns needed to pay out a given amount of
	 * line, starting from the total line length.
	 * 
	 * @param lengthM deployed line length in meters
	 * @return turns for the deployed line
	 */	
	public double turnsAtLength( double lengthM )
	{    
		return countsToTurns(countsAtLength(lengthM));
	}
	
	/**Compute the number of counts on the spool for a given length parameter.
	 * 
	 * <p>
	 * The length parameter specifies the amount of line relative to the usable 
	 * part of the line, i.e. above the reserve line.
	 * 
	 * @param lengthM usable length in meters
	 * @return counts above the reserve line
	 */
	public int insideOutCountsAtLength( double lengthM )
	{
		// Counts from the empty spool to lengthM above the reserve, minus the reserve's own
		// counts.
		return LayerInfo.countsAtLength(getLayerInfo(),lengthM+reserveLineLengthNP)-reserveLineLengthCounts;
	}
		
	/**Compute the length of the usable part of the cable on the spool for a given 
	 * number of counts.
	 * 
	 * <p>
	 * The counts parameter specifies the amount of line relative to the usable 
	 * part of the line, i.e. above the reserve line.
	 * 
	 * @param counts the number of counts on the reel relative to the usable line 
	 * @return the length in meters of the usable line
	 */
	public double insideOutLengthAtCounts( int counts )
	{
		// Length between the reserve point and the given counts further out. Both lookups are
		// bottom-up.
		return LayerInfo.lengthAtCounts(getLayerInfo(),counts+reserveLineLengthCounts)
							- LayerInfo.lengthAtCounts(getLayerInfo(),reserveLineLengthCounts);
	}	
	
	/**Compute the length of usable cable on the spool for a given spool reel turns.
	 * <p>
	 * The turns parameter specifies the amount of line relative to the usable 
	 * part of the line, i.e. above the reserve line.
	 * 
	 * @param turns spool turns relative to the usable line
	 * @return length at turns relative to the usable line position in meters
	 */
	private double insideOutLengthAtTurns( double turns )
	{
		return insideOutLengthAtCounts(turnsToCounts(turns));
	}
	
	/**Compute the cable length wound on the spool from the bottom layer up
	 * to a given number of spool reel turns.
	 * <p>
	 * Cable turns will gather at the smallest diameter first so the turns parameter
	 * represents an absolute count and length value.
	 * 
	 * @param turns spool turns with 0 at the empty spool
	 * @return length at turns in meters
	 */
	public final double bottomUpLengthAtTurns( double turns )
	{
		return LayerInfo.lengthAtCounts(getLayerInfo(),turnsToCounts(turns));
	}
	
	/**Compute the cable length wound on the spool from the bottom layer up
	 * to a given number of counts.
	 * <p>
	 * Cable counts will gather at the smallest diameter first so the counts parameter
	 * represents an absolute count and length value. 
	 * 
	 * @param counts spool counts with 0 at the empty spool
	 * @return length at counts in meters
	 */
	public final double bottomUpLengthAtCounts( int counts )
	{
		return LayerInfo.lengthAtCounts(getLayerInfo(),counts);
	}
	
	/**Compute the number of reel counts from the bottom layer up for a
	 * wound length.
	 * <p>
	 * The counts represent an absolute count and length value.
	 * 
	 * @param lengthM length in meters
	 * @return number of reel counts relative to {@code lengthM} parameter
	 * @see #bottomUpTurnsAtLength(double) 
	 */
	public final int bottomUpCountsAtLength( double lengthM )
	{
		return LayerInfo.countsAtLength(getLayerInfo(),lengthM);
	}
	
	/**Compute the number of reel turns from the bottom layer up for a
	 * wound length.
	 * <p>
	 * Cable turns will gather at the smallest diameter first so the turns
	 * represent an absolute count and length value.
	 * 
	 * @param lengthM length in meters
	 * @return number of reel turns relative to {@code lengthM} parameter
	 * @see #bottomUpCountsAtLength(double) 
	 */
	public final double bottomUpTurnsAtLength( double lengthM ) 
	{
		double result = countsToTurns(LayerInfo.countsAtLength(getLayerInfo(),lengthM));
		return result;
	}
		
	/**Compute the layer number corresponding to a line length position uses
	 * the spool length + cable length model.
	 * <p>
	 * The layer value is determined from the cable diameter and the outside
	 * diameter of the spool.
	 * <p>
	 * The first layer is layer zero. The layer for the outermost diameter
	 * is maxLayers-1
	 * 
	 * @param lengthM the position on the reel, within the reel capacity.
	 * @return the layer number between 0 and {@link #maxLayers}-1
	 */
	public final int  findLayerForLength( double lengthM )
	{
		// Negative lengths and lengths at or beyond the reel capacity find no layer. The null
		// lookup result then makes this throw NullPointerException.
		return LayerInfo.findLayerForLength(getLayerInfo(),lengthM).layerNum;
	}
	
	/**Compute the circumference in meters of the bottom up view a cable layer on the spool
	 * 
	 * <p>
	 * The layer value is determined from the cable diameter and the outside
	 * diameter of the spool.
   * <p>
	 * The first layer is layer zero. The layer for the outermost diameter
	 * is maxLayers-1
   * 
   * <p>
   * An exception is thrown for parameter values that are outside of
   * the inclusive range defined by the winch capabilities: [0, 254].
	 * 
	 * @param layerNumber the layer number between 0 and 254
   * @return real bottom-up view circumference of the layerNumbers's cable 
   * @throws IllegalArgumentException layerNumber is outside of range [0,254]
	 */
  public double bottomUpLengthAtLayer( int layerNumber )
  {
    // The bound is 254 whatever maxLayers is, so layers beyond the cached table can still be
    // computed.
    Val.inclusiveBetween(0, maxLayersAllowed-1, layerNumber, "layerNumber");
    
    // Layers nest hexagonally, each cable center sitting cableDia·cos(π/6) ≈ 0.866·cableDia above
    // the one below. Example: a 0.2 m spool, 0.01 m cable and layer 2 give a radius of 0.1 +
    // 0.01·(0.5 + 1.732) ≈ 0.1223 m.
    double radiusM = spoolODM/2.0+cableDiaM*(0.5+layerNumber*cosPiOver6);
    double result = 2.0*Math.PI * radiusM;
    return result;    
  }
  
	/**Compute the cable length in meters of a single layer on the spool
	 * 
	 * <p>
	 * The value is the layer circumference times the turns per layer.
   * <p>
	 * The first layer is layer zero. The layer for the outermost diameter
	 * is maxLayers-1
   * 
   * <p>
   * An exception is thrown for parameter values that are outside of
   * the inclusive range defined by the winch capabilities: [0, 254].
	 * 
	 * @param layerNumber the layer number between 0 and 254
   * @return cable length of the layer in meters
   * @throws IllegalArgumentException layerNumber is outside of range [0,254]
	 */
  public double bottomUpSizeOfLayer( int layerNumber )
  {
    Val.inclusiveBetween(0, maxLayersAllowed-1, layerNumber, "layerNumber");
    // Example: a radius of 0.105 m and 10 turns give about 6.597 m.
    double result = bottomUpLengthAtLayer(layerNumber)*turnsPerLayer;
    return result;    
  }
  
	/**Compute the total length in meters to reach the layer number on the spool.
  * 
  * <p>
  * The computation starts at layer 0 and includes the given layer, each layer
  * holding {@link WinchModelConfig#turnsPerLayer} turns.
	 * 
	 * <p>
   * An exception is thrown for parameter values that are outside of
   * the inclusive range defined by the winch capabilities: [0, 254].
	 *
	 * @param layerNumber between [0,254]
   * @return length of all layers below and including the layer in meters
	 * @throws IllegalArgumentException layerNumber is outside of range [0,254]
	 */
  public double bottomUpCumulativeOfLayer( int layerNumber )
  {
    Val.inclusiveBetween(0, maxLayersAllowed-1, layerNumber, "layerNumber"); // includes the current layer
    
    // n(n+1) is always even, so the integer division is exact. Example: layer 2 gives 3.
    double triangle = (layerNumber*(layerNumber+1))/2; // triangular number of the layer
    // Sum of the radii of layers 0 through n: n+1 spool radii and half-cable offsets, plus
    // cos(π/6)·cableDia times the triangular number. After 2π and turnsPerLayer, this equals the
    // sum of bottomUpSizeOfLayer over those layers.
    double radiusCumulativeM = (layerNumber+1)*spoolODM/2.0 + cableDiaM*(0.5*(layerNumber+1) + triangle*cosPiOver6);
    
    double lengthCumulative = 2.0*Math.PI * radiusCumulativeM;
    double result = lengthCumulative*turnsPerLayer;
    return result;
  }
  
  // --- Getters ---
  
  public String getModelName()
  {
    return modelName;
  }
  
  public int getModelCode()
  {
    return modelCode;
  }
  
  public double getCableDiameterM()
  {
    return cableDiaM;
  }
  
  public int getMotorDrumRatioDenominator()
  {
    return mdRatioDen;
  }
  
  public int getMotorDrumRatioNumerator()
  {
    return mdRatioNum;
  }
  
  public double getSpoolOuterDiameterM()
  {
    return spoolODM;
  }
  
  public double getStopCollarLengthM()
  {
    return stopCollarLengthM;
  }
  
  public double getTurnsPerLayer()
  {
    return turnsPerLayer;
  }
  
  public double getReelCapacity() 
  {
    return reelCapacityM;
  }
	
  public double getReserveLengthMTruncated()
	{
		return truncateTo10ths(reserveLineLengthNP);
	}
  
   public double getReserveLength()
  {
    return reserveLineLengthNP;
  }
	
  public double getReserveLengthMin()
  {
    return minReservedLineLengthM;
  }

  public double getReserveLengthTurns()
  {
    return bottomUpTurnsAtLength(reserveLineLengthNP);
  }
	
  public double getUsableLineLengthMTruncated()
  {
    return truncateTo10ths(getUsableLineLength());
  }

  public double getUsableLineLength()
  {
    return usableLineLengthNP;
  }

  public int getUsableLineLengthCounts()
  {
    // Recomputed from usableLineLengthNP measured from the outer end, rather than returning the
    // count stored by the update methods.
    return countsAtLength(usableLineLengthNP);
  }

  public double getTotalLengthMTruncated()
  {
    return truncateTo10ths(getTotalLength());
  }
  
  public double getTotalLength()
  {
    return totalLengthNP;
  }

  public double getTotalTurns()
  {
    return numTurnsTotalNP;
  }
  
  public int getReelInTorque()
  {
    return reelInTorque;
  }
	
  public double getReelCapacityM() 
  {
    return reelCapacityM;
  }
  
  public double getMaxWorkingLengthMTruncated()
	{
		return truncateTo10ths(getMaxWorkingLengthM());
	}

  public double getMaxWorkingLengthM()
  {
    return maxWorkingLengthM;
  }
  
  public double getMinWorkingLengthMTruncated()
	{
		return truncateTo10ths(getMinWorkingLengthM());
	}

  public double getMinWorkingLengthM()
  {
    return minWorkingLengthM;
  }

  public double getSegmentLengthMTruncated()
	{
		return truncateTo10ths(getSegmentLengthM());
	}

  public double getSegmentLengthM()
  {
    return segmentLengthM;
  }

  public int getI_s_waitSec()
  {
    return i_s_waitSec;
  }

  // --- Testers ---
  @Override
  public int compareTo(WinchModelConfig other) throws NullPointerException
  {
    if ( other == null )
      throw new NullPointerException("other instance cannot be null");

    int result;
    // Fields are compared in this fixed order and the first difference decides. maxLayers, the
    // working lengths, segment, wait time and stored counts are not compared, so configs that
    // differ only in those compare equal.
    if ( (result = Double.compare(cableDiaM, other.cableDiaM)) == 0   
      && (result = Integer.compare(mdRatioDen, other.mdRatioDen)) == 0   
      && (result = Integer.compare(mdRatioNum, other.mdRatioNum)) == 0   
      && (result = modelName.compareTo(other.modelName)) == 0    
      && (result = Integer.compare(modelCode, other.modelCode)) == 0    
      && (result = Double.compare(spoolODM, other.spoolODM)) == 0
      && (result = Double.compare(stopCollarLengthM, other.stopCollarLengthM)) == 0
      && (result = Double.compare(turnsPerLayer, other.turnsPerLayer)) == 0
      && (result = Double.compare(reelCapacityM, other.reelCapacityM)) == 0
      && (result = Integer.compare(reelInTorque, other.reelInTorque)) == 0
      && (result = Double.compare(minReservedLineLengthM, other.minReservedLineLengthM)) == 0
      && (result = Double.compare(usableLineLengthNP, other.usableLineLengthNP)) == 0
      && (result = Double.compare(reserveLineLengthNP, other.reserveLineLengthNP)) == 0
      && (result = Double.compare(totalLengthNP, other.totalLengthNP)) == 0
      )
      result = Double.compare(numTurnsTotalNP, other.numTurnsTotalNP);

    return result;
  }

  @Override
  public boolean equals(Object other) throws NullPointerException
  {
    // Equality is compareTo equality. Null and non-WinchModelConfig arguments throw instead of
    // returning false.
    if ( other instanceof WinchModelConfig )
      return compareTo((WinchModelConfig)other) == 0;
    
    if ( other == null )
      throw new NullPointerException("other instance cannot be null");
    throw new IllegalArgumentException("other is not an instance of WinchModelConfig");  }

  @Override
  public int hashCode()
  {
    // Hashes exactly the fields compareTo compares, so instances that compare equal hash equally.
    // reelInTorque is widened to double before hashing.
    int hash = 5;
    hash = 47 * hash + (int) (Double.doubleToLongBits(this.cableDiaM) ^ (Double.doubleToLongBits(this.cableDiaM) >>> 32));
    hash = 47 * hash + this.mdRatioDen;
    hash = 47 * hash + this.mdRatioNum;
    hash = 47 * hash + Objects.hashCode(this.modelName);
    hash = 47 * hash + this.modelCode;
    hash = 47 * hash + (int) (Double.doubleToLongBits(this.spoolODM) ^ (Double.doubleToLongBits(this.spoolODM) >>> 32));
    hash = 47 * hash + (int) (Double.doubleToLongBits(this.stopCollarLengthM) ^ (Double.doubleToLongBits(this.stopCollarLengthM) >>> 32));
    hash = 47 * hash + (int) (Double.doubleToLongBits(this.turnsPerLayer) ^ (Double.doubleToLongBits(this.turnsPerLayer) >>> 32));
    hash = 47 * hash + (int) (Double.doubleToLongBits(this.reelCapacityM) ^ (Double.doubleToLongBits(this.reelCapacityM) >>> 32));
    hash = 47 * hash + (int) (Double.doubleToLongBits(this.reelInTorque) ^ (Double.doubleToLongBits(this.reelInTorque) >>> 32));
    hash = 47 * hash + (int) (Double.doubleToLongBits(this.minReservedLineLengthM) ^ (Double.doubleToLongBits(this.minReservedLineLengthM) >>> 32));
    hash = 47 * hash + (int) (Double.doubleToLongBits(this.usableLineLengthNP) ^ (Double.doubleToLongBits(this.usableLineLengthNP) >>> 32));
    hash = 47 * hash + (int) (Double.doubleToLongBits(this.reserveLineLengthNP) ^ (Double.doubleToLongBits(this.reserveLineLengthNP) >>> 32));
    hash = 47 * hash + (int) (Double.doubleToLongBits(this.totalLengthNP) ^ (Double.doubleToLongBits(this.totalLengthNP) >>> 32));
    hash = 47 * hash + (int) (Double.doubleToLongBits(this.numTurnsTotalNP) ^ (Double.doubleToLongBits(this.numTurnsTotalNP) >>> 32));
    return hash;
  }

    /**
     * Converts meters to register counts and writes SEGMENT_LEN, MIN_WORKING_LENGTH and
     * MAX_WORKING_LENGTH into cache, which must hold a USE_LINE_LENGTH reading. All three counts,
     * segment included, are measured inward from the outer end through countsAtLength. Lengths
     * beyond the usable line are written as the usable count itself.
     */
    public void updateSegmentAndWorkingLengths(RegCache cache, double segmentLengthM, double minimumWorkingLengthM, double maximumWorkingLengthM)
    {
        // Lengths beyond the usable line are limited to the usable line count
        int ullCount = cache.get(WinchPortField.USE_LINE_LENGTH).value;
        // The cap comes from the usable count in the cache, measured above this instance's
        // reserve, not from this instance's own usable length.
        double maxUllMeters = insideOutLengthAtCounts(ullCount);

        int maxWorkingLengthCount = 0;
        if ( maximumWorkingLengthM > maxUllMeters )
            maxWorkingLengthCount = ullCount;
        else 
            maxWorkingLengthCount = countsAtLength(maximumWorkingLengthM);

        int minWorkingLengthCount = 0;
        if ( minimumWorkingLengthM > maxUllMeters )
            minWorkingLengthCount = ullCount;
        else
            minWorkingLengthCount = countsAtLength(minimumWorkingLengthM);

        int segmentLengthCount = 0;
        if ( segmentLengthM > maxUllMeters )
            segmentLengthCount = ullCount;
        else
            segmentLengthCount = countsAtLength(segmentLengthM);
        
        cache.put(new RegCache.Reading(WinchPortField.SEGMENT_LEN,segmentLengthCount));
        cache.put( new RegCache.Reading(WinchPortField.MIN_WORKING_LENGTH,minWorkingLengthCount));
        cache.put(new RegCache.Reading(WinchPortField.MAX_WORKING_LENGTH,maxWorkingLengthCount));
    }
    
    /**Clamp the usable line, maximum and minimum working length registers so
     * they are consistent with the reel capacity and each other.
     * 
     * @param cache registers to adjust
     * @param reelCapacityCounts reel capacity in counts
     * @return true if any register was changed
    */
    public static boolean cropValues(RegCache cache, int reelCapacityCounts) {
        boolean result = false;

        RegCache.Reading rmax = cache.get(WinchPortField.MAX_WORKING_LENGTH);
        RegCache.Reading rmin = cache.get(WinchPortField.MIN_WORKING_LENGTH);
        RegCache.Reading usable = cache.get(WinchPortField.USE_LINE_LENGTH);

        int value;
        // Usable counts are clamped to [1, reelCapacityCounts]. Example: 0 becomes 1, and 9000
        // with a capacity of 8000 becomes 8000. A missing reading is skipped.
        if ( usable != null && ( value = Math.max(1, Math.min(reelCapacityCounts,usable.value)) ) != usable.value)
        {
            usable = new RegCache.Reading(usable.field, value);
            cache.put(usable);
            result = true;
        }

        // Uses the usable reading as clamped above, so the three steps must keep this order. The
        // maximum is clamped to [1, usable].
        if ( rmax != null && ( value = Math.max(1, usable == null ? rmax.value : Math.min(rmax.value, usable.value)) ) != rmax.value)
        {
            rmax = new RegCache.Reading(rmax.field, value);
            cache.put(rmax);
            result = true;
        }

        // Compares against the maximum as already clamped above: the minimum stays below it. With no
        // maximum reading, only the lower bound of 0 applies.
        if ( rmin != null && ( value = Math.max(0, rmax == null ? rmin.value : Math.min(rmin.value, rmax.value-1)) ) != rmin.value)
        {
            rmin = new RegCache.Reading(rmin.field, value);
            cache.put(rmin);
            result = true;
        }
        return result;
    }

  private int getMaxLayers()
  {
    return maxLayers;
  }
    
  /**Description of a layer of cable on the reel.
   * 
   * <p>This structure defines the counts and lengths of a single layer;
   * a table of layers spans the entire capacity of the reel.
   */
  public static class LayerInfo
  {
    /**The counting number of the layer beginning with zero*/
    public final int layerNum;
    /**The number of counts from the beginning of the stroke of winding*/
    public final int startCount;
    /**The number of the winch counts that are collected within the layer*/
    public final int numCounts; 
    /**The cumulative cable length of all lower layers in meters*/
    public final double startLength;
    /**The cable length of this layer in meters*/
    public final double layerSize;

  
    /**Construct a layer description
     * 
     * @param layerNum layer number beginning with 0.
     * @param startCount counts since the beginning of the stroke
     * @param numCounts number of counts
     * @param startLength the length of the lower limit of the layer to the winch fulcrum
     * @param layerSize the length of the layer in meters based on the outer circumference
     */
    public LayerInfo( int layerNum, int startCount, int numCounts, double startLength, double layerSize )
    {
      this.layerNum = layerNum;
      this.startCount = startCount;
      this.numCounts = numCounts;
      this.startLength = startLength;
      this.layerSize = layerSize;
    }

    /**Header info producing a simple string value
     * 
     * @return single line string including the member data
     */
    @Override
    public String toString()
    {
      return "layer "+layerNum+" counts "+startCount+":"+numCounts+" length "+metersFmt.format(startLength)+":"+metersFmt.format(layerSize);
    }
    
    public boolean lengthInRange( double length )
    {
      // Half-open, so a length exactly on a boundary belongs to the upper layer.
      return length >= startLength && length < startLength + layerSize;
    }
    
    /** Find the number of layer counts at a length
     * 
     * @param length a length in meters
     * @return winch counts if in cached layer, null otherwise
     */
    public Integer countsAtLength( double length )
    {
      // Linear inside the layer. Example: start 6.597 m, size 7.0 m and 160 counts put 10.097 m
      // halfway, giving startCount + 80. Returns null outside [startLength, startLength +
      // layerSize).
      Integer result = lengthInRange(length) 
              ? this.startCount + (int) Math.round((length-this.startLength)/this.layerSize*this.numCounts) 
              : null;
      return result;
    }
    
    public static int countsAtLength( LayerInfo[] table, double length )
    {
      LayerInfo li = findLayerForLength(table,length);
      int result;
      // Lengths past the table map to the last valid count, countOverflow minus one, never the
      // overflow itself. Negative lengths map to 0. The table must not be empty.
      if ( li != null )
        result = li.countsAtLength(length);
      else
      if ( length < 0 )
        result = 0;
      else // length is large so we return the largest index count value
        result = table[table.length-1].countOverflow()-1; 
      
      return result;
    }
    
    /**The count value that is outside of the range for this layerInfo
     * 
     * @return the exclusive upper limit of the winch counts included in this layer
     */
    public int countOverflow()
    {
      return startCount+numCounts;
    }
    
    /** Determine whether a count is within this layerInfo range
     * 
     * @param counts 
     * @return true if in range false otherwise
     */
    public boolean countsInRange( int counts )
    {
      return counts >= startCount && counts < startCount + numCounts;
    }
    
    /** Get the length for a count
     * 
     * @param counts counts for this layer
     * @return length for this layer or null if counts is out of range
     */
    public Double lengthAtCounts( int counts )
    {
      // Example: start count 200, 160 counts, 7.0 m starting at 6.597 m. Count 280 gives 6.597 +
      // 80·7.0/160 = 10.097 m.
      Double result = countsInRange(counts) 
              ? (counts-startCount)*this.layerSize/this.numCounts + this.startLength 
              : null;
      return result;
    }
    
        /** Find the length at a number of counts
     * 
     * @param table ordered table sequentially, not sparsely, containing all usable layers
     * @param counts bottom up counts value for the usable line positive and indexed from 0
     * @return length in meters; 0 for negative counts, the last count's length beyond the table
     */
    public static double lengthAtCounts( LayerInfo[] table, int counts )
    {
      
      LayerInfo li = findLayerForCount(table,counts);
      double result;
      if ( li != null )
        result = li.lengthAtCounts(counts);
      else
      if ( counts < 0 )
        result = 0.;
      else // count is large so we return the length of the largest count value
      {
        LayerInfo lastLayer = table[table.length-1];
        // Counts past the table give the length of the last count, one count short of the reel
        // capacity.
        result = lastLayer.lengthAtCounts(lastLayer.countOverflow()-1); 
      }
        
      return result;
    }

    /**The length value that is outside of the range for this layerInfo
     * 
     * @return the exclusive upper limit of the length included in this layer
     */
    public Double lengthOverflow()
    {
      return startLength+layerSize;
    }
    
    private static final Comparator<LayerInfo> lengthComparator = new Comparator<LayerInfo>()
    {
      @Override
      public int compare( LayerInfo o1, LayerInfo o2 )
      {
        return Double.compare(o1.startLength, o2.startLength);
      }
    };
    
    /**Find the layer that contains a length, uses binary search for speed
     * 
     * @param table ordered table sequentially, not sparsely, containing all usable layers
     * @param length bottom up length in meters
     * @return layer containing length value
     */
    public static LayerInfo findLayerForLength(LayerInfo[] table, double length ) 
    {
      LayerInfo result;
      // Negative lengths and lengths at or past the end of the last layer have no layer. The
      // static callers fall back to fixed values.
      if ( length < 0 || length >= table[table.length-1].lengthOverflow() )
      {
        result = null;
      }
      else
      {
        // Only startLength matters in this probe; the comparator ignores the other fields.
        LayerInfo searchItem = new LayerInfo(0,0,0,length,0.);
        // The search relies on the table being in ascending startLength order with no gaps, as
        // makeLayersWithMax builds it.
        int idx = Arrays.binarySearch(table, searchItem , lengthComparator);
        
        // if the item wasn't found we got the insertion point so one less than that is actual index
        if ( idx < -1 && -idx-2 < table.length && table[-idx-2].lengthInRange(length) )
          idx = -idx-2;

        result = idx >= 0 && idx < table.length ? table[idx] : null;
      }
      return result;
    }

    private static final Comparator<LayerInfo> countComparator = new Comparator<LayerInfo>()
    {
      @Override
      public int compare( LayerInfo o1, LayerInfo o2 )
      {
        // Int counts widen exactly to double, so this orders like an int comparison.
        return Double.compare(o1.startCount, o2.startCount);
      }
    };

    /**Find the layer that contains a count, uses binary search for speed
     * 
     * @param table ordered table sequentially, not sparsely, containing all usable layers
     * @param count bottom up count value for the usable line positive and indexed from 0
     * @return layer containing count value
     */
    public static LayerInfo findLayerForCount(LayerInfo[] table, int count ) 
    {
      LayerInfo result;
      if ( count < 0 || count >= table[table.length-1].countOverflow() )
      {
        result = null;
      }
      else
      {
        LayerInfo searchItem = new LayerInfo(0,count,0,0.,0.);
        int idx = Arrays.binarySearch(table, searchItem , countComparator);
        
        // if the item wasn't found we got the insertion point so one less than that is actual index
        if ( idx < -1 && -idx-2 < table.length && table[-idx-2].countsInRange(count) )
          idx = -idx-2;

        result = idx >= 0 && idx < table.length ? table[idx] : null;
      }
      return result;
    }

    
    /**Create a bottom up for all the cable angle layers on the reel
     * 
     * @param reelCapacityM desired total capacity of the layers
     * @param turnsPerLayer asserted angular cable turns per layer
     * @param spoolODM outer diameter of the spool in meters (the fulcrum point)
     * @param cableDiaM diameter of the cable in meters (loaded in hexagon)
     * @return a list containing all of the layers
     */
    public static LayerInfo[] makeLayers( 
          double reelCapacityM
          , double turnsPerLayer
          , double spoolODM
          , double cableDiaM
        )
    {
      List<LayerInfo> list = new ArrayList<>();
			int layer = 0;
			int counts = 0;
			int countsPerLayer = turnsToCounts(turnsPerLayer);
			double layerLength;
      for ( double offset = 0.
              ; offset <= reelCapacityM && list.size() < maxLayersAllowed
						  ; offset += layerLength
                      )
      {
				double layerRadius = spoolODM/2.0 + cableDiaM*(0.5+layer*cosPiOver6);
				layerLength = 2.0*Math.PI * layerRadius * turnsPerLayer;
        list.add( new LayerInfo( layer++, counts, countsPerLayer, offset, layerLength));
				counts += countsPerLayer;
      }
       
      LayerInfo[] result = list.toArray(new LayerInfo[0]);
      return result;
    }

    /**Create a bottom up for all the cable angle layers on the reel
     * 
     * @param maxLayers number of layers to create
     * @param turnsPerLayer asserted angular cable turns per layer
     * @param spoolODM outer diameter of the spool in meters (the fulcrum point)
     * @param cableDiaM diameter of the cable in meters (loaded in hexagon)
     * @return a list containing all of the layers
     */
    public static LayerInfo[] makeLayersWithMax( 
          int maxLayers 
          , double turnsPerLayer
          , double spoolODM
          , double cableDiaM
        )
    {
      List<LayerInfo> list = new ArrayList<>();
      int layer = 0;
			int counts = 0;
			// Every layer spans the same count range, turnsPerLayer rounded to whole counts.
			// Example: 12.5 turns gives 200 counts, so layer k starts at count 200k. Lengths use
			// the exact turnsPerLayer, which the constructors already force to 1/16 turns, so
			// count and length spans agree.
			int countsPerLayer = turnsToCounts(turnsPerLayer);
			double offset = 0.;
      // maxLayers of 0 or less returns an empty array.
      while ( list.size() < maxLayers )
      {
				// Same hexagonal radius as bottomUpLengthAtLayer. Each layer starts where the
				// previous layer's length ends.
				double layerM = 2.0*Math.PI * (spoolODM/2.0 + cableDiaM*(0.5+(layer)*cosPiOver6));
				list.add( new LayerInfo( layer++, counts, countsPerLayer, offset, layerM*turnsPerLayer));
				offset += layerM*turnsPerLayer;
				counts += countsPerLayer;
      }
       
      LayerInfo[] result = list.toArray(new LayerInfo[0]);
      return result;
    }
    
    
    @Override
    public int hashCode()
    {
      int hash = 7;
      hash = 61 * hash + this.layerNum;
      hash = 61 * hash + this.startCount;
      hash = 61 * hash + this.numCounts;
      hash = 61 * hash + (int) (Double.doubleToLongBits(this.startLength) ^ (Double.doubleToLongBits(this.startLength) >>> 32));
      hash = 61 * hash + (int) (Double.doubleToLongBits(this.layerSize) ^ (Double.doubleToLongBits(this.layerSize) >>> 32));
      return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      if (getClass() != obj.getClass())
      {
        return false;
      }
      final LayerInfo other = (LayerInfo) obj;
      if (this.layerNum != other.layerNum)
      {
        return false;
      }
      if (this.startCount != other.startCount)
      {
        return false;
      }
      if (this.numCounts != other.numCounts)
      {
        return false;
      }
      if (Double.doubleToLongBits(this.startLength) != Double.doubleToLongBits(other.startLength))
      {
        return false;
      }
      if (Double.doubleToLongBits(this.layerSize) != Double.doubleToLongBits(other.layerSize))
      {
        return false;
      }
      return true;
    }

  }// end of class LayerInfo
}
