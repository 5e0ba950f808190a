// Stand-in for the batch job module's view query parameter (com.tridium.batchJob.ui): a value (a
// list of device ids, a job step) carried in a view query, as its value document in base64url.
package com.tridium.batchJob.ui;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.baja.io.ValueDocDecoder;
import javax.baja.io.ValueDocEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;

public final class ViewQueryParameter
{
  public static String encode(BValue value) throws Exception
  {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(ValueDocEncoder.marshal(value).getBytes(StandardCharsets.UTF_8));
  }

  public static BObject decode(String parameter) throws Exception
  {
    return ValueDocDecoder.unmarshal(new String(Base64.getUrlDecoder().decode(parameter.trim()), StandardCharsets.UTF_8));
  }

  private ViewQueryParameter() {}
}
