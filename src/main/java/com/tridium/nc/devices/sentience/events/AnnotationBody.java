/*
 * Holds an event annotation body as a string, paired with the type and format tags that describe
 * it. The two constructors fix the pairing, so a body is either Text with Html or Json with Json,
 * and never a mix. All fields are final, so an instance cannot change after it is built.
 */
package com.tridium.nc.devices.sentience.events;

import com.tridium.json.JSONObject;

/**
 * The body of an event: HTML text, or a JSON object; its type and format say which.
 */
public class AnnotationBody
{
  public enum BodyType
  {
    TEXT("Text"),
    JSON("Json");

    BodyType(String type) { this.type = type; }

    public String getType() { return type; }

    private final String type;
  }

  public enum BodyFormat
  {
    HTML("Html"),
    JSON("Json");

    BodyFormat(String format) { this.format = format; }

    public String getFormat() { return format; }

    private final String format;
  }

  public AnnotationBody(String bodyHtml)
  {
    this.body = bodyHtml;
    this.type = BodyType.TEXT;
    this.format = BodyFormat.HTML;
  }

  public AnnotationBody(JSONObject body)
  {
    // The object is serialized once here, so changes made to it afterwards do not reach this body.
    this.body = body.toString();
    this.type = BodyType.JSON;
    this.format = BodyFormat.JSON;
  }

  public BodyType getType()
  {
    return type;
  }

  public BodyFormat getFormat()
  {
    return format;
  }

  public String getBody()
  {
    return body;
  }

  private final String body;
  private final BodyType type;
  private final BodyFormat format;
}
