/*
 * Shared string keys for cloud serialization and messaging. As CloudUtilities.buildEvent shows for
 * CORRELATIONID, RESPONSE_CODE and ERROR_MESSAGE, a key is passed to BCloudDevice.getConstant, and
 * the result names a field in an event's JSON body. Each value spells its field name, except
 * COMPONENT_ORD and RETURN_VALUE, whose values have no underscore. Interface fields are implicitly
 * public, static and final.
 */
package com.tridium.nc;

/**
 * The class for various names used in the cloud needed for serialization and
 * messaging.
 *
 */
public interface CloudConstantNames {
  // Generic Keys
  public static final String ACKREQUIRED = "ACKREQUIRED";
  /**
   * The acknowledgement keys are four distinct values that share the ACK prefix.
   */
  public static final String ACKSTATE = "ACKSTATE";
  public static final String ACKTIME = "ACKTIME";
  public static final String ACKUSER = "ACKUSER";
  public static final String ACTION = "ACTION";
  public static final String ALARM = "ALARM";
  public static final String ALARMS = "ALARMS";
  public static final String ALARMACKNAME = "ALARMACKNAME";
  public static final String ALARMCLASS = "ALARMCLASS";
  public static final String ALARMID = "ALARMID";
  public static final String ALARMSTATE = "ALARMSTATE";
  public static final String ALARMTRANSITION = "ALARMTRANSITION";
  public static final String ARGUMENT = "ARGUMENT";
  public static final String BODY = "BODY";
  public static final String BODYPROPERTIES = "BODYPROPERTIES";
  public static final String CALLINGID = "CALLINGID";
  public static final String CLOUDCONNECTORVERSION = "CLOUDCONNECTORVERSION";
  public static final String COMMAND = "COMMAND";
  public static final String COMMANDID = "COMMANDID";
  public static final String COMMANDPARAMETERS = "COMMANDPARAMETERS";
  public static final String COMMAND_PAYLOAD = "COMMAND_PAYLOAD";
  public static final String COMMANDTYPE = "COMMANDTYPE";
  /**
   * The value is COMPONENTORD without an underscore, so refer to this field rather than building
   * the string from its name.
   */
  public static final String COMPONENT_ORD = "COMPONENTORD";
  /**
   * buildEvent puts the messageId under this key, the same id it also passes to EventData.
   */
  public static final String CORRELATIONID = "CORRELATIONID";
  public static final String CREATORID = "CREATORID";
  public static final String CREATEDTIME = "CREATEDTIME";
  public static final String CREATORTYPE = "CREATORTYPE";
  /**
   * This value keeps its underscore, unlike COMPONENT_ORD, so DEVICE_ID and DEVICEID would be
   * different keys.
   */
  public static final String DEVICE_ID = "DEVICE_ID";
  public static final String DEVICE_CONFIGURATION = "DEVICE_CONFIGURATION";
  public static final String ERROR_CODE = "ERROR_CODE";
  /**
   * buildEvent stores its responseText argument under this key.
   */
  public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
  public static final String EVENTTYPE = "EVENTTYPE";
  public static final String EVENTID = "EVENTID";
  public static final String EVENTS = "EVENTS";
  public static final String FORMAT = "FORMAT";
  public static final String GENERATORID = "GENERATORID";
  public static final String GENERATORTYPE = "GENERATORTYPE";
  public static final String HISTORYSAMPLES = "HISTORYSAMPLES";
  public static final String HOST = "HOST";
  public static final String ID = "ID";
  public static final String ISSUCCESSFUL = "ISSUCCESSFUL";
  public static final String KEY = "KEY";
  public static final String LASTUPDATETIME = "LASTUPDATETIME";
  public static final String MESSAGE = "MESSAGE";
  public static final String MODEL = "MODEL";
  public static final String NAME = "NAME";
  public static final String NIAGARA_VERSION = "NIAGARA_VERSION";
  public static final String NORMALTIME = "NORMALTIME";
  public static final String OBJECTTYPE = "OBJECTTYPE";
  public static final String OBJECTVERSION = "OBJECTVERSION";
  public static final String POINTID = "POINTID";
  public static final String POINTIDS = "POINTIDS";
  public static final String POINTVALUES = "POINTVALUES";
  public static final String POINTWRITEDETAILS = "POINTWRITEDETAILS";
  public static final String POINTWRITES = "POINTWRITES";
  public static final String PRIORITY = "PRIORITY";
  public static final String REGISTERCOMMANDS = "REGISTERCOMMANDS";
  public static final String RESPONSE_PARAMETERS = "RESPONSE_PARAMETERS";
  /**
   * buildEvent stores its int responseCode argument under this key.
   */
  public static final String RESPONSE_CODE = "RESPONSE_CODE";
  public static final String RESULT = "RESULT";
  /**
   * The value is RETURNVALUE with no underscore.
   */
  public static final String RETURN_VALUE = "RETURNVALUE";
  public static final String STATUS = "STATUS";
  public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
  public static final String SYSTEMGUID = "SYSTEMGUID";
  public static final String SYSTEMTIME = "SYSTEMTIME";
  public static final String SYSTEMTYPE = "SYSTEMTYPE";
  public static final String SYSTEMVERSION = "SYSTEMVERSION";
  public static final String TARGETID = "TARGETID";
  public static final String TARGETTYPE = "TARGETTYPE";
  public static final String TRIGGERINGEVENTS = "TRIGGERINGEVENTS";
  /**
   * In a class that implements this interface and declares its own TYPE field, as Niagara types
   * such as BNiagaraCloudNetwork do, the simple name TYPE means that class's field, so this key
   * has to be written CloudConstantNames.TYPE there.
   */
  public static final String TYPE = "TYPE";
  public static final String VALUE = "VALUE";
  public static final String VERSION = "VERSION";

  // Commands
  public static final String POINT_READ_COMMAND = "POINT_READ_COMMAND";
  /**
   * Each single-point command and its multi-point form are separate values.
   */
  public static final String POINT_WRITE_COMMAND = "POINT_WRITE_COMMAND";
  public static final String MULTI_POINT_READ_COMMAND = "MULTI_POINT_READ_COMMAND";
  public static final String MULTI_POINT_WRITE_COMMAND = "MULTI_POINT_WRITE_COMMAND";

  // Command Status
  public static final String CMD_STATUS_UNKNOWN = "CMD_STATUS_UNKNOWN";
  /**
   * Same three outcomes as the CommandStatus enum in CloudUtilities (Unknown 0, Success 1, Error
   * 2), here kept as string keys.
   */
  public static final String CMD_STATUS_SUCCESS = "CMD_STATUS_SUCCESS";
  public static final String CMD_STATUS_ERROR   = "CMD_STATUS_ERROR";

  // Error Response messages
  public static final String ERR_ACCESS_NOT_ALLOWED = "ERR_ACCESS_NOT_ALLOWED";
  /**
   * The error message keys each keep the ERR_ prefix in their values.
   */
  public static final String ERR_SYSTEM_COMMAND_NOT_ALLOWED = "ERR_SYSTEM_COMMAND_NOT_ALLOWED";
  public static final String ERR_UNAUTHORIZED = "ERR_UNAUTHORIZED";
  public static final String ERR_BAD_REQUEST = "ERR_BAD_REQUEST";
  public static final String ERR_UNAVAILABLE = "ERR_UNAVAILABLE";

  // Normal Response messages
  public static final String RESP_ACCEPTED = "RESP_ACCEPTED";
  public static final String ERR_TIMEOUT = "ERR_TIMEOUT";
  public static final String RESP_DONE = "RESP_DONE";
  public static final String RESP_OK = "RESP_OK";

  // Normal response code
  @NumericConstant
  public static final String CMD_ERR_CODE_OK = "CMD_ERR_CODE_OK";
  @NumericConstant
  public static final String CMD_RESP_CODE_OK = "CMD_RESP_CODE_OK";
  @NumericConstant
  public static final String CMD_RESP_CODE_ACCEPTED = "CMD_RESP_CODE_ACCEPTED";
  @NumericConstant
  public static final String CMD_RESP_CODE_DONE = "CMD_RESP_CODE_DONE";

  // Error response code
  @NumericConstant
  public static final String CMD_ERR_CODE_GENERAL = "CMD_ERR_CODE_GENERAL";
  /**
   * CMD_ERR_CODE_OK is grouped with the normal codes, while the CMD_ERR_CODE_ keys from here on
   * are the error codes.
   */
  @NumericConstant
  public static final String CMD_ERR_CODE_UNAUTHORIZED = "CMD_ERR_CODE_UNAUTHORIZED";
  @NumericConstant
  public static final String CMD_ERR_CODE_FORBIDDEN = "CMD_ERR_CODE_FORBIDDEN";
  @NumericConstant
  public static final String CMD_ERR_CODE_FAILURE = "CMD_ERR_CODE_FAILURE";
  @NumericConstant
  public static final String CMD_ERR_CODE_UNAVAILABLE = "CMD_ERR_CODE_UNAVAILABLE";
  @NumericConstant
  public static final String CMD_ERR_CODE_TIMEOUT = "CMD_ERR_CODE_TIMEOUT";
  /**
   * Last key in the interface.
   */
  @NumericConstant
  public static final String CMD_ERR_CODE_INSUFFICIENT_STORAGE = "CMD_ERR_CODE_INSUFFICIENT_STORAGE";
}
