/*
 * Turns an integer error code into a readable label for messages and logs. Codes 1 to 30 and 108
 * to 117 map to fixed names. Any other value, including zero, negatives and the gap from 31 to
 * 107, comes back as its decimal text. Many of the returned labels end in trailing spaces, and
 * they are not all padded to the same width, so treat the text as display-only rather than as a
 * lookup key.
 */
package com.tridium.ace.message;

public class ErrUtil
{

  /**
   * Has no state and never returns null. Each listed case returns a string literal, and every
   * other input falls through to the default branch.
   */
  public static final String errToString(int err)
  {
    switch (err)
    {
      case 1:    return "INVALID_OBJECT_ID    ";
      case 2:    return "INVALID_PROP_ID      ";
      case 3:    return "INVALID_TYPE_FOR_PROP";
      case 4:    return "INVALID_MSG_TYPE     ";
      case 5:    return "INVALID_MSG_FORMAT   ";
      case 6:    return "INVALID_TYPE         ";
      case 7:    return "INVALID_DEBUG_OPCODE ";
      case 8:    return "INVALID_STRING_LEN   ";
      case 9:    return "EXCEEDED_MAX_MSG_SIZ ";
      case 10:   return "PROP_NOT_WRITEABLE   ";
      case 11:   return "PROP_NOT_READABLE    ";
      case 12:   return "NO_MSG_BUFFERS       ";
      case 13:   return "GENERAL_FAILURE      ";
      case 14:   return "EXCEEDED_MAX_NAME_LEN";
      case 15:   return "UNSUPPORTED_TYPE     ";
      case 16:   return "OPERATION_FAILED     ";
      case 17:   return "UNKNOWN_COMPONENT    ";
      case 18:   return "UNKNOWN_SLOT         ";
      case 19:   return "UNKNOWN_LINK         ";
      case 20:   return "CANNOT_INVOKE        ";
      case 21:   return "UNSUPPORTED_ACTION   ";
      case 22:   return "PATH_TOO_DEEP         ";
      case 23:   return "EXCEEDED_MAX_MSG_SZ   ";
      case 24:   return "INVALID_ACTION        ";
      case 25:   return "INVALID_COV_TYPE      ";
      case 26:   return "UNSUPPORTED_VERSION   ";
      case 27:   return "UNSUPPORTED_NAME      ";
      case 28:   return "UNFOUND_TYPE          ";
      case 29:   return "ERROR_MAX_TYPE        ";
      case 30:   return "EXCEEDED_MAX_COV      ";
      case 108:  return "SESSION_IN_PROGRESS   ";
      case 109:  return "CAN_NOT_HANDLE_SIZE   ";
      case 110:  return "NO_SESSION_IN_PROGRESS";
      case 111:  return "MAX_SZ_VIOLATION      ";
      case 112:  return "INVALID_SESSION       ";
      case 113:  return "INVALID_SEQUENCE      ";
      case 114:  return "CAN_NOT_OPEN_FILE     ";
      case 115:  return "INVALID_DIRECTION     ";
      case 116:  return "INVALID_DATA_LENGTH   ";
      case 117:  return "ILLEGAL_FILE          ";

      // Unlisted codes keep their numeric value. For example, 42 returns "42" and -1 returns "-1",
      // so an unknown code is still visible in output.
      default:
        return Integer.toString(err);
    }
  }

}
