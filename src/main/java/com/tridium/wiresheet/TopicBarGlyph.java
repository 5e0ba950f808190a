/*
 * A slot bar glyph for a component topic that keeps the Topic it was built for in a final field.
 */
package com.tridium.wiresheet;

import javax.baja.sys.BComponent;
import javax.baja.sys.Topic;

public class TopicBarGlyph
    extends SlotBarGlyph
{
    protected
    TopicBarGlyph(BWireSheetPane ws, ComponentGlyph parent, BComponent component, Topic topic)
    {
        super(ws, parent, component, topic);
        this.topic = topic;
    }

    final Topic topic;
}
