package com.tridium.mobile.fieldeditors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.baja.file.types.text.BJavascriptFile;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.context.InternalContextAdapter;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.Renderable;

/**
 * MobileFieldEditorUtil is a utility that extends the VelocityContext of a view with the javascript file and type information
 * about the field editors.
 */
public class MobileFieldEditorUtil
{

  /**
   * Tokenize a string by using ",".  This is used to get the listing of all the field editors.
   * @param typeSpecs the string to tokenize.
   * @return an array of tokenized strings.
   */
  private static String[] tokenize(String typeSpecs)
  {
    List<String> list = new ArrayList<>();
    StringTokenizer tok = new StringTokenizer(typeSpecs, ",");
    while (tok.hasMoreElements())
    {
      String typeSpec = tok.nextToken();
      list.add(typeSpec);
    }
    return list.toArray(new String[]{});
  }

  /**
   * Extend a context from the view to include raw file output and arrays of typeSpecs and feTypeSpec
   * @param context passed from the view to insert key-value pairs to
   * @param file the file to include in the context
   * @param feTypeSpec the current feTypeSpec to display
   * @param typeSpecs the comma separated listing of field editor type specs
   * @throws IllegalArgumentException if the view parameters are missing.
   */
  public static VelocityContext extendVelocityContext( VelocityContext context, final BJavascriptFile file, String feTypeSpec, String typeSpecs )
  {
    //verify the view parameters exist.
    if(typeSpecs == null || feTypeSpec == null)
      throw new IllegalArgumentException("typeSpecs/feTypeSpec view parameters are required");

    int index = typeSpecs.indexOf("&");
    if (index > 0)
      typeSpecs = typeSpecs.substring(0, index);

    context.put("contents", new Renderable()
    {
      public boolean render(InternalContextAdapter context, Writer writer) throws IOException,
        MethodInvocationException, ParseErrorException, ResourceNotFoundException
      {
        try (InputStream in = file.getInputStream();
             BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
        {
          String line;
          while ((line=reader.readLine()) != null)
          {
            writer.write(line + "\n");
          }
        }
        return true;
      }
    });
    context.put("typeSpecs", tokenize(typeSpecs));
    context.put("feTypeSpec", feTypeSpec);
    return context;
  }
}
