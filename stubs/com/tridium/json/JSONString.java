// Stand-in for the framework's JSON package (com.tridium.json): a value that writes itself as JSON
// text (the org.json JSONString, so the org.json writers take it verbatim).
package com.tridium.json;

public interface JSONString extends org.json.JSONString
{
}
