/*
 * Holds the field names, message type names, status texts and numeric codes for Sentience cloud
 * messages; as interface fields they are all implicitly public static final compile-time
 * constants, so any class can implement the interface and use the names unqualified.
 */
package com.tridium.nc.devices.sentience;

/**
 * Constants used in Sentience cloud messages.
 *
 */
public interface SentienceCloudConstants {

   /**
    * Field names used as keys in message bodies; matches on them are case-sensitive, so changing a
    * value here renames that field for anything that reads or writes it.
    */
   String ACKREQUIRED      = "AckRequired";
   String ACKSTATE         = "AckState";
   String ACKTIME          = "AckTime";
   String ACKUSER          = "AckUser";
   String ACTION           = "Action";
   String ALARM            = "Alarm";
   String ALARMS           = "Alarms";
   String ALARMACKNAME     = "AcknowledgingApplicationName";
   String ALARMCLASS       = "AlarmClass";
   String ALARMID          = "AlarmId";
   String ALARMSTATE       = "AlarmState";
   String ALARMTRANSITION  = "AlarmTransition";
   String ARGUMENT         = "Argument";
   String BODY             = "Body";
   String BODYPROPERTIES   = "BodyProperties";
   String CALLINGID        = "CallingIdentity";
   String CLOUDCONNECTORVERSION = "CloudConnectorVersion";
   String COMMAND          = "Command";
   String COMMANDID        = "CommandId";
   String COMMANDPARAMETERS = "CommandParameters";
   String COMMAND_PAYLOAD   = "CommandPayload";
   String COMMANDTYPE      = "CommandType";
   String COMPONENT_ORD    = "ComponentOrd";
   String CORRELATIONID    = "CorrelationId";
   String CREATORID        = "CreatorId";
   String CREATEDTIME      = "CreatedTime";
   String CREATORTYPE      = "CreatorType";
   String DEVICE_ID        = "DeviceId";
   String DEVICE_CONFIGURATION = "DeviceConfiguration";
   String ERROR_CODE       = "ErrorCode";
   String ERROR_MESSAGE    = "ErrorMessage";
   String EVENTTYPE        = "EventType";
   String EVENTID          = "EventId";
   String EVENTS           = "Events";
   String FORMAT           = "Format";
   String GENERATORID      = "GeneratorId";
   String GENERATORTYPE    = "GeneratorType";
   String HISTORYSAMPLES   = "HistorySamples";
   String HOST             = "Host";
   String ID               = "Id";
   String ISSUCCESSFUL     = "IsSuccessful";
   String KEY              = "Key";
   String LASTUPDATETIME   = "LastUpdateTime";
   String MESSAGE          = "Message";
   String MODEL            = "Model";
   String NAME             = "Name";
   String NIAGARA_VERSION  = "NiagaraVersion";
   String NORMALTIME       = "NormalTime";
   /**
    * Unlike the other keys, this one is lowercase; the factory's decodeMessage reads the incoming
    * message's properties under this exact key to choose which request type to build.
    */
   String OBJECTTYPE       = "objecttype";
   /**
    * The factory compares the version as a string, for example "1" for point commands and "2" for
    * AlarmAckRequest, so a property of "1.0" would match nothing and decodeMessage would return
    * null.
    */
   String OBJECTVERSION    = "objectversion";
   String POINTID          = "PointId";
   String POINTIDS         = "PointIds";
   String POINTVALUES      = "PointValues";
   String POINTWRITEDETAILS = "PointWriteDetails";
   String POINTWRITES       = "PointWrites";
   String PRIORITY         = "Priority";
   String REGISTERCOMMANDS = "RegisterCommands";
   String RESPONSE_PARAMETERS = "ResponseParameters";
   String RESPONSE_CODE    = "ResponseCode";
   String RESULT           = "Result";
   String RETURN_VALUE     = "ReturnValue";
   String STATUS           = "Status";
   String STATUS_MESSAGE   = "StatusMessage";
   String SYSTEMGUID       = "SystemGuid";
   String SYSTEMTIME       = "SystemTime";
   String SYSTEMTYPE       = "SystemType";
   String SYSTEMVERSION    = "SystemVersion";
   String TARGETCONTEXT    = "TargetContext";
   String TARGETID         = "TargetId";
   String TARGETTYPE       = "TargetType";
   String TRIGGERINGEVENTS = "TriggeringEvents";
   String TYPE             = "Type";
   String VALUE            = "Value";
   String VERSION          = "Version";

   /**
    * These are the objecttype values the factory's decodeMessage accepts for version "1" requests,
    * and getCloudMessageMapping maps Niagara request type names to them, so both sides change
    * together.
    */
   String POINT_READ_COMMAND = "PointReadCommand";
   String POINT_WRITE_COMMAND = "PointWriteCommand";
   String MULTI_POINT_READ_COMMAND = "MultiPointReadCommand";
   String MULTI_POINT_WRITE_COMMAND = "MultiPointWriteCommand";
   String SYSTEM_COMMAND = "SystemCommand";

   /**
    * Status strings for a command's outcome, kept separate from the numeric codes below.
    */
   String CMD_STATUS_UNKNOWN = "Unknown";
   String CMD_STATUS_SUCCESS = "Success";
   String CMD_STATUS_ERROR = "Error";

   /**
    * The OK error code is 0, while the response and error codes use the HTTP status numbers, for
    * example 202 for accepted and 504 for a timeout.
    */
   int CMD_ERR_CODE_OK = 0;
   int CMD_RESP_CODE_OK = 200;
   int CMD_RESP_CODE_ACCEPTED = 202;
   int CMD_RESP_CODE_DONE = 204;
   int CMD_ERR_CODE_GENERAL = 400;
   int CMD_ERR_CODE_UNAUTHORIZED = 401;
   int CMD_ERR_CODE_FORBIDDEN = 403;
   int CMD_ERR_CODE_FAILURE = 500;
   int CMD_ERR_CODE_UNAVAILABLE = 503;
   int CMD_ERR_CODE_TIMEOUT = 504;
   int CMD_ERR_CODE_INSUFFICIENT_STORAGE = 507;

   /**
    * Each text repeats the HTTP reason phrase of one code above, for example "Gateway Timeout" for
    * 504 and "Service Unavailable" for 503.
    */
   String ERR_ACCESS_NOT_ALLOWED = "Error: Access Not Allowed";
   String ERR_SYSTEM_COMMAND_NOT_ALLOWED = "Error: Command Not Allowed";
   String ERR_UNAUTHORIZED = "Error: Unauthorized";
   String ERR_BAD_REQUEST = "Error: Bad Request";
   String ERR_UNAVAILABLE = "Error: Service Unavailable";
   String RESP_ACCEPTED = "Status: Accepted";
   String ERR_TIMEOUT = "Error: Gateway Timeout";
   String RESP_DONE = "Status: Done";
   String RESP_OK = "Status: OK";

   /**
    * TARGET_CONTEXT_ALARM holds the same string as ALARM, so an equals test on the value alone
    * cannot tell the two apart.
    */
   String TARGET_TYPE_DEVICE = "Device";
   String TARGET_TYPE_POINT = "Point";
   String TARGET_TYPE_HISTORY = "History";
   String TARGET_CONTEXT_ALARM = "Alarm";
}
