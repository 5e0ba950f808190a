package com.tridium.platNdio;

public interface NdioPlatformServiceConstants
{
////////////////////////////////////////////////////////////////
// PlatformServiceDescription
////////////////////////////////////////////////////////////////

  public static final int NDIO_MAX_PROC_COUNT        = 8;  // maximum ndio processors

////////////////////////////////////////////////////////////////
// I/O Board Types
////////////////////////////////////////////////////////////////

  public static final int NDIO_TYPE_UNIVERSAL_INPUT = 0;   // 8 UI, 4 AO, 16 DO
  public static final int NDIO_TYPE_DIGITAL_INPUT   = 1;   // 16 DI, 16 DO
  public static final int NDIO_TYPE_ANALOG_OUTPUT   = 2;
  public static final int NDIO_TYPE_DIGITAL_OUTPUT  = 3;

////////////////////////////////////////////////////////////////
// I/O Definition Subtypes for Universal Inputs
////////////////////////////////////////////////////////////////

  public static final int NDIO_SUBTYPE_D_NORMAL      = 1;    // 1 sec slow scan digital
  public static final int NDIO_SUBTYPE_D_HIGH_SPEED  = 2;    // high speed digital
  public static final int NDIO_SUBTYPE_A_THERMISTOR  = 3;    // 10K OHM thermistor
  public static final int NDIO_SUBTYPE_A_PLATINUM    = 4;    // PT1000 thermistor
  public static final int NDIO_SUBTYPE_A_0_TO_10_VOLT = 5;   // 0-10 volt input
  public static final int NDIO_SUBTYPE_A_4_TO_20_MA  = 6;    // 4-20 mA input

////////////////////////////////////////////////////////////////
// Configuration States
////////////////////////////////////////////////////////////////

  public static final int NDIO_UNKNOWN_STATE        = 0;    // state is unknown
  public static final int NDIO_UNCONFIGURED_STATE   = 1;    // no config information downloaded
  public static final int NDIO_CONFIGURED_STATE     = 2;    // config information downloaded

////////////////////////////////////////////////////////////////
// Index I/O Point Counts
////////////////////////////////////////////////////////////////

  public static final int NDIO_UNDEFINED_INDEX = -1;    // no index specified

  public static final int NDIO_MAX_UI_COUNT    = 8;     // maximum number of UIs
  public static final int NDIO_MAX_AO_COUNT    = 4;     // maximum number of AOs
  public static final int NDIO_MAX_DO_COUNT    = 16;    // maximum number of DOs
  public static final int NDIO_MAX_DI_COUNT    = 16;    // maximum number of DIs

////////////////////////////////////////////////////////////////
// Analog Output Types
////////////////////////////////////////////////////////////////

  public static final int NDIO_AO_TYPE_MA             = 0; // calibration values in mA
  public static final int NDIO_AO_TYPE_V              = 1; // calibration values in Volts

////////////////////////////////////////////////////////////////
// Error Flags
////////////////////////////////////////////////////////////////

  public static final int NDIO_READ_CONFIG_ERROR_FLAG         = 0x00000001; // error reading config
  public static final int NDIO_WRITE_CONFIG_ERROR_FLAG        = 0x00000002; // error writing config
  public static final int NDIO_READ_INPUT_ERROR_FLAG          = 0x00000004; // error reading inputs
  public static final int NDIO_WRITE_OUTPUT_ERROR_FLAG        = 0x00000008; // error writing outputs

  /**
   * Keeps the low 24 bits of a config code.
   */
  public static final int CONFIG_CODE_MASK = 0x00FFFFFF;

}
