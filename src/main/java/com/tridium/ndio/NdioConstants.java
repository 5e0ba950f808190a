package com.tridium.ndio;

/**
 * Point type codes, fault bit masks and tables mapping the ndio io ports to processor addresses.
 */
public interface NdioConstants
{
  // Point Type Constants
  
  static final int POINT_TYPE_BOOLEAN_INPUT  = 0;
  static final int POINT_TYPE_COUNTER_INPUT  = 1;
  static final int POINT_TYPE_RESISTIVE_INPUT = 2;
  static final int POINT_TYPE_VOLTAGE_INPUT = 3;

  static final int POINT_TYPE_BOOLEAN_OUTPUT = 4;
  static final int POINT_TYPE_VOLTAGE_OUTPUT = 5;
  
////////////////////////////////////////////////////////////////
// fault bits
////////////////////////////////////////////////////////////////

  // Modules with addresses that do not have two configuration jumper plugs
  static final int FAULT_BITS_INVALID_ADDRESS   = 2;
  // Modules attempting to use addresses that another module has already used
  static final int FAULT_BITS_DUPLICATE_ADDRESS = 4;
  // Devices intended to be masters that are not on the bottom port
  static final int FAULT_BITS_INVALID_HOME      = 8;
    // An invalid value specified on the display
  static final int FAULT_BITS_INVALID_VALUE     = 16;

////////////////////////////////////////////////////////////////
// NDIO
////////////////////////////////////////////////////////////////

  // map the processor number to the i/o port
  // this is the port that the processor is attached to (0,1)->1; 
  // (2,3)->4; (4,5)->2; (6,7)->3

  static final int PROC_TO_IO_PORT[] = {
    1,1,
    4,4,
    2,2,
    3,3};
  
  // converts the device's ioport number to it's first 
  // processor's address
  static final int IO_PORT_TO_PROC_0[] = {
     -1, //0
      0, //1
      4, //2
      6, //3
      2}; //4
  
  // converts the device's ioport number to it's second 
  // processor's address
  static final int IO_PORT_TO_PROC_1[] = {
     -1,//0
      1,//1
      5,//2
      7, //3
      3};//4
}
