// Stand-in for the embedded Chromium browser library that com/tridium/jx is built on (no registry serves
// it): a load the page is about to make.
package com.teamdev.jxbrowser.chromium;

public class LoadParams
{
  public enum LoadType { Other, LinkClicked, FormSubmitted, BackForward, Reload }

  public LoadParams(String url, LoadType type) { this.url = url; this.type = type; }

  public String getURL() { return url; }
  public LoadType getType() { return type; }
  public String getPolicy() { return "Use"; }

  private final String url;
  private final LoadType type;
}
