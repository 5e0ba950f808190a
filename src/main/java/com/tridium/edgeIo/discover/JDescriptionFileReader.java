package com.tridium.edgeIo.discover;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;
import com.tridium.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Read the InputStream's Json object and return its points as JPoints objects.
 */
public class JDescriptionFileReader
{
  
  /**
   * Parse a JSON object from the given InputStream.
   *
   * @param is stream of file data
   * @return a array on JPoint for the "points" object
   * @exception <code>IOException</code> thrown on read error
   **/
  public static JPoints[] parse(InputStream is) throws IOException
  {
    // Input is decoded as UTF-8 regardless of the platform default charset.
    JSONTokener tok = new JSONTokener(new InputStreamReader(is, Charset.forName("UTF-8")));
    JSONObject fileObj = new JSONObject( tok );
    ArrayList<JPoints> pnts = new ArrayList<>();

    // A file with no "points" array yields no groups rather than an error.
    if(!fileObj.has("points"))
        return new JPoints[0];
  
    JSONArray kits = fileObj.getJSONArray("points");
    for(int i=0; i< kits.length(); i++)
    {
      JSONObject kit = kits.getJSONObject(i);
      JPoints jps = new JPoints();
      // Every group must have type, idx, ids and modes; a missing key throws while parsing.
      jps.type = kit.getString("type");
      String points = kit.getString("idx");
      // Indexes are decimal and ids hexadecimal, so "10" is ten as an index but sixteen as an id.
      jps.idx = getPointArray( points, 10 );
      points = kit.getString("ids");
      jps.ids = getPointArray( points, 16 );
      points = kit.getString("modes");
      jps.modes = getModeEnumArray( points );
      pnts.add( jps );
    }
    
    return pnts.toArray(new JPoints[pnts.size()]);    
  }

  /**
   * The point list in the point description file can either be a range "N-M",
   * a list "N, M, O, P" or a single value.
   */
  private static int[] getPointArray(String points, int radix)
  {
    int ndx;
    // A dash at position 0 is not a range, so a leading minus parses as a single negative value.
    if ( (ndx = points.indexOf('-')) > 0 )
    {
      int min = Integer.parseInt(points.substring(0, ndx), radix);
      int max = Integer.parseInt(points.substring(ndx+1), radix);
      // Range is inclusive: "1-5" gives 1,2,3,4,5. If max is below min the array size is negative
      // and creation throws.
      int[] result = new int[ (max-min) + 1];
      for (int i=0; i<result.length; i++)
          result[i] = min+i;
      return result;
    }
    
    // A range takes priority, so "1-3,5" is not split as a list and its upper bound fails to
    // parse.
    if ( points.indexOf(',') > 0 )
    {
      return getIntArray(points, radix);
    }
    
    int[] result = new int[1];
    result[0] = Integer.parseInt(points, radix);
    return result;
  }

  /**
   * Return an array of integers represented by s and radix.
   * @param s an string of integer numbers seperated by ','
   * @param radix the radix of the integer representation
   * @return the array of integer from s
   */
  public static int[] getIntArray(String s, int radix)
  {
    StringTokenizer st = new StringTokenizer(s, ",");
    int tokCnt = st.countTokens();
    int[] result = new int[tokCnt];
    
    for (int i=0; i<tokCnt; i++)
      result[i] = Integer.parseInt(st.nextToken().trim(), radix);

    return result;
  }
  
  /**
   * Return a string comprised of arrya of string representing io point mode enums 
   * @param s an string of strings seperated by ','
   * @return string of mode enums
   */
  public static String getModeEnumArray(String s) throws IOException
  {
    StringTokenizer st = new StringTokenizer(s, ",");
    int tokCnt = st.countTokens();
    StringBuilder modeStr = new StringBuilder();

    // An empty or comma-only string has no tokens and throws NoSuchElementException here.
    modeStr.append(st.nextToken().trim());
    for (int i=1; i<tokCnt; i++)
    {
      modeStr.append(",");
      modeStr.append(st.nextToken().trim());
    }
    
    return modeStr.toString();
  }

}
