/*
 * Holds the state used while printing a wire sheet to PDF: paint flags, the graphics target, the
 * scale and three fonts read from the "wiresheet" lexicon. The `addStubLink` and `addKnobLink`
 * methods name links so that related links share one name. A stub link reuses the name of the
 * first earlier link with the same target, and a knob link reuses the name of the first earlier
 * link with the same source; otherwise a new name "L" plus a counter is issued. For example, knob
 * A→B gives L1, knob A→C gives L1 again, stub D→B gives L1, and stub E→F gives L2.
 */
package com.tridium.wiresheet;

import java.util.ArrayList;

import javax.baja.gx.BFont;
import javax.baja.gx.Graphics;
import javax.baja.util.Lexicon;

/**
 * Used with PDF printing
 *
 */
public class WsPrinting
{
  /**
   * The first match in insertion order wins, and a new entry is appended even when an existing
   * name is reused.
   */
  public String addStubLink(String source, String target)
  {
    for(int i=0; i<links.size(); i++)
    {
      Link test = links.get(i);
      if (test.target.equals(target))
      {
        links.add(new Link(test.name, source, target));
        return test.name;
      }
    }

    return addLink(source, target);
  }

  public String addKnobLink(String source, String target)
  {
    for(int i=0; i<links.size(); i++)
    {
      Link test = links.get(i);
      if (test.source.equals(source))
      {
        links.add(new Link(test.name, source, target));
        return test.name;
      }
    }

    return addLink(source, target);
  }

  private String addLink(String source, String target)
  {
    // The counter starts at 1 and post-increments, so names run L1, L2, L3 and so on.
    String name = "L" + count++;
    links.add(new Link(name, source, target));
    return name;
  }

  public ArrayList<Link> getLinks()
  {
    // Returns the internal list itself, so any change a caller makes affects later name lookups.
    return links;
  }

  class Link
  {
    public Link(String n, String s, String t)
    {
      name   = n;
      source = s;
      target = t;
    }

    public String name;
    public String source;
    public String target;
  }

  private ArrayList<Link> links = new ArrayList<>();
  private int     count = 1;

  public Graphics graphics;
  public boolean  showTitleBox;
  public boolean  paintValues;
  public boolean  paintLinks;

  public double   wixel;

  static Lexicon lex   = Lexicon.make("wiresheet");
  /**
   * All three font specifications are read from the lexicon when the object is constructed.
   */
  public BFont bold    = BFont.make(lex.getText("ws.pdf.font.bold"));
  public BFont plain   = BFont.make(lex.getText("ws.pdf.font.plain"));
  public BFont small   = BFont.make(lex.getText("ws.pdf.font.small"));
}
