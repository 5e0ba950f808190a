/*
 * Shared content types and header names for hx requests: form encodings for submits, the update
 * and event content types, and the headers carrying an event's path, id and CSRF token.
 */
package javax.baja.hx;

/**
 * HxConst contains hx related constants.
 */
public class HxConst
{                 
  public static final String FORM_URL_ENCODED = "application/x-www-form-urlencoded";
  public static final String FORM_MULTI_PART = "multipart/form-data";
  public static final String UPDATE = "application/x-niagara-hx-update";
  public static final String EVENT = "application/x-niagara-hx-event";
  public static final String EVENT_PATH = "x-niagara-hx-path";
  public static final String EVENT_ID = "x-niagara-hx-eventId";
  public static final String CSRF_TOKEN = "x-niagara-csrfToken";
}
